/*
 * Converts the numeric roles sent by the server into one of five client role constants, and
 * answers permission questions from that single int. The two factory methods read different server
 * codings, so a caller must pick the one that matches the response the number came from. The
 * permission checks build on each other, and isSkr combines isCreator, isManager, isJoinCircle and
 * isEditCircleRole.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 圈子成员角色
 */
public class ClientCircleMemberRole implements Parcelable {
    public static final int MEMBER_STRANGER = 0;
    public static final int MEMBER_AUDITING = 1;
    public static final int MEMBER_NORMAL = 2;
    public static final int MEMBER_MANAGER = 3;
    public static final int MEMBER_GOD = 4;

    private int role;

    public ClientCircleMemberRole() {
    }

    protected ClientCircleMemberRole(Parcel in) {
        this.role = in.readInt();
    }

    /**
     * 转换为客户端的权限
     */
    public static ClientCircleMemberRole convertCreateForCircleCard(int serverRole) {
        // Circle-card coding: -1 is stranger, 0 normal, 1 auditing, 10 creator and 20 manager; any
        // other value falls back to stranger.
        ClientCircleMemberRole memberRole = new ClientCircleMemberRole();
        switch (serverRole) {
            case -1:
                memberRole.role = MEMBER_STRANGER;
                break;
            case 0:
                memberRole.role = MEMBER_NORMAL;
                break;
            case 10:
                memberRole.role = MEMBER_GOD;
                break;
            case 20:
                memberRole.role = MEMBER_MANAGER;
                break;
            case 1:
                memberRole.role = MEMBER_AUDITING;
                break;
            default:
                memberRole.role = MEMBER_STRANGER;
                break;
        }
        return memberRole;
    }

    /**
     * 转换为客户端的权限
     */
    public static ClientCircleMemberRole convertCreateForMemberList(int serverRole) {
        // Member-list coding: 1 is creator, 2 is manager, and every other value, including 0,
        // becomes a normal member.
        ClientCircleMemberRole memberRole = new ClientCircleMemberRole();

        switch (serverRole) {
            case 1:
                memberRole.role = MEMBER_GOD;
                break;
            case 2:
                memberRole.role = MEMBER_MANAGER;
                break;
            default:
                memberRole.role = MEMBER_NORMAL;
                break;
        }

        return memberRole;
    }

    public static final Creator<ClientCircleMemberRole> CREATOR = new Creator<ClientCircleMemberRole>() {
        @Override
        public ClientCircleMemberRole createFromParcel(Parcel source) {
            return new ClientCircleMemberRole(source);
        }

        @Override
        public ClientCircleMemberRole[] newArray(int size) {
            return new ClientCircleMemberRole[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isCreator() {
        return role == MEMBER_GOD;
    }

    public boolean isManager() {
        return role == MEMBER_MANAGER;
    }

    public boolean isAuditing() {
        return role == MEMBER_AUDITING;
    }

    public boolean isJoinCircle() {
        // True only for normal members, managers and creators.
        return role != MEMBER_STRANGER && role != MEMBER_AUDITING;
    }

    /**
     * 是否可以编辑圈子
     */
    public boolean isEditCircleRole() {
        return role == MEMBER_GOD || role == MEMBER_MANAGER;
    }

    /**
     * 是否可以踢出成员
     */
    public boolean isSkr(ClientCircleMemberRole obsesedRole) {
        // Decides whether this role may remove the given member. A creator can never be removed, a
        // manager only by the creator, and anyone else by a creator or a manager. For example, a
        // manager against a manager gives false, and a manager against an auditing member gives
        // true.
        if (obsesedRole.isCreator()) {
            return false;
        }

        if (obsesedRole.isManager()) {
            // 群创踢群管理员
            return isCreator();
        }

        if (obsesedRole.isJoinCircle()) {
            // 群管理员踢普通群成员
            return isEditCircleRole();
        }
        // 1:审核中,0:普通成员,10:群创,20:群管理员
        return isEditCircleRole();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.role);
    }
}
