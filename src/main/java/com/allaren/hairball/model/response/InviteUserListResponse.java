/*
 * Holds the users invited into a circle, each an InviteUser with only a nickname and an avatar URL
 * string; the list is stored by reference and is null until set.
 */
package com.allaren.hairball.model.response;

import java.util.List;

/**
 * Users invited into a circle.
 */
public class InviteUserListResponse {

    /**
     * Null until setList runs; getList returns the same list object.
     */
    private List<InviteUser> list;

    public List<InviteUser> getList() {
        return list;
    }

    public void setList(List<InviteUser> list) {
        this.list = list;
    }

    /**
     * One invited user.
     */
    public static class InviteUser {

        private String nickName;
        private String headUrl;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }

    }

}
