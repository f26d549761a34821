/*
 * Message event that attaches a User and an extra string through chaining setters. The
 * constructor's content argument becomes the base alert.
 */
package com.allaren.hairball.model.event.message;

import com.allaren.hairball.model.entity.User;

/**
 * 带用户信息的消息
 */
public class UserMessageEvent extends BaseMessageEvent {

    private User user;
    private String extra;

    public UserMessageEvent(long createTime, String content) {
        super(createTime, content);
    }

    public UserMessageEvent setUser(User user) {
        this.user = user;
        return this;
    }

    public UserMessageEvent setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public User getUser() {
        return user;
    }
}
