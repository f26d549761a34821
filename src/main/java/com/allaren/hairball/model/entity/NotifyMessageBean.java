package com.allaren.hairball.model.entity;

import java.util.ArrayList;

/**
 * One row of the messages tab: unread count, last text and, for circles, the detail lines.
 */
public class NotifyMessageBean {

    private int count;
    private String body;
    private ArrayList<String> detail;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public ArrayList<String> getDetail() {
        return detail;
    }

    public void setDetail(ArrayList<String> detail) {
        this.detail = detail;
    }

}
