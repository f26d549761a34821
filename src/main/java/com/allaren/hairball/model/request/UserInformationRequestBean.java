/*
 * Holds the body sent when a profile is completed or edited: who is asking (id, token, phone) and
 * the profile values. setUser copies the first three from a User in one call, while the profile
 * values are set one by one. setUser touches nothing else, so it can be called before or after
 * them.
 */
package com.allaren.hairball.model.request;

import com.allaren.hairball.model.entity.User;

/**
 * Request body of user/addInformation (profile completion and profile edit).
 */
public class UserInformationRequestBean {

    private String id;
    private String token;
    private String phone;
    private String nickName;
    private String headUrl;
    /**
     * sex, province and city are ints that stay 0 when left unset.
     */
    private int sex;
    private String signature;
    private int province;
    private int city;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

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

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    /**
     * Takes the id, token and phone of the user whose profile is being completed.
     */
    public void setUser(User user) {
        // user is read without a null check, so a null argument throws NullPointerException. The
        // values are taken at call time, so later changes to the User do not reach this bean.
        this.id = user.getId();
        this.token = user.getToken();
        this.phone = user.getPhone();
    }
}
