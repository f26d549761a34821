package com.allaren.hairball.model.response;

import java.util.List;

/**
 * Response for the invite screen: award amounts as floats, invite code, image and URL, device and
 * user flags, and invited users grouped into AllUserBean entries that each hold InviteUserBean
 * rows. Every accessor reads or writes its field unchanged, so nulls and the defaults false and 0
 * pass straight through.
 */
public class CircleInviteResponse {

    /**
     * existsDevice and isReceived are plain flags that default to false.
     */
    private boolean existsDevice;
    /**
     * The award amounts are floats, so shown values may carry binary rounding error.
     */
    private float firstAward;
    private float inviteAllAward;
    private String inviteCode;
    private String inviteImg;
    private String inviteUrl;
    private float inviteeAward;
    /**
     * Backed by two accessor pairs, isIsNewUser/setIsNewUser and isNewUser/setNewUser. Both read
     * and write this one field, so a value set through either name is seen through the other.
     */
    private boolean isNewUser;
    private boolean isReceived;
    private float secondAward;
    /**
     * One AllUserBean per group, each with its own level, total and list; the list itself is null
     * until set.
     */
    private List<AllUserBean> allUser;

    public List<AllUserBean> getAllUser() {
        return allUser;
    }

    public float getFirstAward() {
        return firstAward;
    }

    public float getInviteAllAward() {
        return inviteAllAward;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getInviteImg() {
        return inviteImg;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public float getInviteeAward() {
        return inviteeAward;
    }

    public float getSecondAward() {
        return secondAward;
    }

    public boolean isExistsDevice() {
        return existsDevice;
    }

    /**
     * Returns the same value as isNewUser().
     */
    public boolean isIsNewUser() {
        return isNewUser;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setAllUser(List<AllUserBean> allUser) {
        this.allUser = allUser;
    }

    public void setExistsDevice(boolean existsDevice) {
        this.existsDevice = existsDevice;
    }

    public void setFirstAward(float firstAward) {
        this.firstAward = firstAward;
    }

    public void setInviteAllAward(float inviteAllAward) {
        this.inviteAllAward = inviteAllAward;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteImg(String inviteImg) {
        this.inviteImg = inviteImg;
    }

    public void setInviteUrl(String inviteUrl) {
        this.inviteUrl = inviteUrl;
    }

    public void setInviteeAward(float inviteeAward) {
        this.inviteeAward = inviteeAward;
    }

    public void setIsNewUser(boolean isIsNewUser) {
        this.isNewUser = isIsNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public void setReceived(boolean received) {
        isReceived = received;
    }

    public void setSecondAward(float secondAward) {
        this.secondAward = secondAward;
    }

    /**
     * A group of invited users. total is stored apart from list, so nothing ties it to
     * list.size(), and list may be null.
     */
    public static class AllUserBean {
        /**
         * level : 1
         * list : []
         * total : 0
         */

        private int level;
        private int total;
        private List<InviteUserBean> list;

        public int getLevel() {
            return level;
        }

        public List<InviteUserBean> getList() {
            return list;
        }

        public int getTotal() {
            return total;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setList(List<InviteUserBean> list) {
            this.list = list;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        /**
         * A single invited user: id, nickName and headUrl, all plain strings with no defaults.
         */
        public static class InviteUserBean {

            private String headUrl;
            private String id;
            private String nickName;

            public String getHeadUrl() {
                return headUrl;
            }

            public String getId() {
                return id;
            }

            public String getNickName() {
                return nickName;
            }

            public void setHeadUrl(String headUrl) {
                this.headUrl = headUrl;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setNickName(String nickName) {
                this.nickName = nickName;
            }
        }
    }
}
