/*
 * Base for IM message events, holding a creation time and an alert text fixed at construction.
 * Subclasses add their payload through setters that return this.
 */
package com.allaren.hairball.model.event.message;

/**
 * IM 消息
 */

public class BaseMessageEvent {
    private long createTime; //消息下发时间
    private String alert;

    public BaseMessageEvent(long createTime, String alert) {
        this.createTime = createTime;
        this.alert = alert;
    }

    public String getAlert() {
        return alert;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        // A null alert is printed as null inside the quotes.
        return "BaseMessageEvent{" +
                "createTime=" + createTime +
                ", alert='" + alert + '\'' +
                '}';
    }
}
