package com.allaren.hairball.model.response;

/**
 * Answer of user/register: the new user's id and token.
 */
public class RegisterResponseBean {

    private String id;
    private String token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
