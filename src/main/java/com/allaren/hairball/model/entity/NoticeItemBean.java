/*
 * Holds one system notice: an int type code, its text and a long createTime. No type range or time
 * unit is checked or fixed here.
 */
package com.allaren.hairball.model.entity;

/**
 * One system notice.
 */
public class NoticeItemBean {

    private int type;
    private String text;
    private long createTime;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

}
