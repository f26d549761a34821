/*
 * Message event that adds a content string, set after construction through a setter that returns
 * this for chaining.
 */
package com.allaren.hairball.model.event.message;

/**
 * 带内容的消息
 */
public class ContentMessageEvent extends BaseMessageEvent {

    private String content;

    public ContentMessageEvent(long createTime, String alert) {
        super(createTime, alert);
    }

    public ContentMessageEvent setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }
}
