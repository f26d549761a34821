/*
 * Carries an invitation to join a group: the share title, the join code and the group name. It is
 * Parcelable so it can pass between Android components.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 邀请码包装bean
 */

public class JoinCommandEntity implements Parcelable {

    public String body;         // 分享标题
    public String joinCode;     // 加群口令
    public String groupName;    // 群名称

    public JoinCommandEntity() {
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them: body, joinCode,
     * groupName. Any of them may be null.
     */
    protected JoinCommandEntity(Parcel in) {
        body = in.readString();
        joinCode = in.readString();
        groupName = in.readString();
    }

    public static final Creator<JoinCommandEntity> CREATOR = new Creator<JoinCommandEntity>() {
        @Override
        public JoinCommandEntity createFromParcel(Parcel in) {
            return new JoinCommandEntity(in);
        }

        @Override
        public JoinCommandEntity[] newArray(int size) {
            return new JoinCommandEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        dest.writeString(joinCode);
        dest.writeString(groupName);
    }

}
