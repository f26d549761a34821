/*
 * Holds a circle invitation: the invite code, a user nickname and two award amounts, parcelled as
 * two floats followed by two strings. checkLegal decides whether the data forms a usable
 * invitation.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CircleInviteActionBean implements Parcelable {

    private float inviteeAward;//受邀者奖励
    private float firstAward;
    private String inviteCode;//邀请码
    private String inviteName;//用户昵称

    public CircleInviteActionBean() {
    }

    /**
     * Requires both strings to be non-empty and the code to be exactly six characters long. For
     * example, "AB12CD" with any nickname passes, while "AB12C" or an empty nickname fails.
     */
    public boolean checkLegal() {
        return !TextUtils.isEmpty(inviteCode) && !TextUtils.isEmpty(inviteName)
                && inviteCode.length() == 6;
    }

    /**
     * The read order must mirror writeToParcel (inviteeAward, firstAward, inviteCode, inviteName),
     * because parcel values are matched by position.
     */
    protected CircleInviteActionBean(Parcel in) {
        inviteeAward = in.readFloat();
        firstAward = in.readFloat();
        inviteCode = in.readString();
        inviteName = in.readString();
    }

    public static final Creator<CircleInviteActionBean> CREATOR = new Creator<CircleInviteActionBean>() {
        @Override
        public CircleInviteActionBean createFromParcel(Parcel source) {
            return new CircleInviteActionBean(source);
        }

        @Override
        public CircleInviteActionBean[] newArray(int size) {
            return new CircleInviteActionBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public float getFirstAward() {
        return firstAward;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getInviteName() {
        return inviteName;
    }

    public float getInviteeAward() {
        return inviteeAward;
    }

    public void setFirstAward(float firstAward) {
        this.firstAward = firstAward;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteName(String inviteName) {
        this.inviteName = inviteName;
    }

    public void setInviteeAward(float inviteeAward) {
        this.inviteeAward = inviteeAward;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.inviteeAward);
        dest.writeFloat(this.firstAward);
        dest.writeString(this.inviteCode);
        dest.writeString(this.inviteName);
    }
}
