/*
 * Holds one feedback submission: its type, description, contact, an img string and extra details.
 * Each is a plain string that stays null unless set, and no length or format is checked here.
 */
package com.allaren.hairball.model.request;

/**
 * Request body for submitting feedback.
 */
public class FeedBackSubmitBean {

    /**
     * Here type is a String, unlike the int type fields of other beans.
     */
    private String type;
    private String describe;
    private String contact;
    private String img;
    private String details;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

}
