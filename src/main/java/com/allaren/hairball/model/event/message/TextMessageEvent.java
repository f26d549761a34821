/*
 * Text message event whose text is set after construction through a chaining setter and stays null
 * until then.
 */
package com.allaren.hairball.model.event.message;

/**
 * IM 文本消息
 */
public class TextMessageEvent extends BaseMessageEvent {

    private String text;

    public TextMessageEvent(long createTime, String alert) {
        super(createTime, alert);
    }

    public TextMessageEvent setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }
}
