/*
 * Message event that adds nothing to the base creation time and alert.
 */
package com.allaren.hairball.model.event.message;

/**
 * IM 信息
 */
public class EmptyMessageEvent extends BaseMessageEvent {


    public EmptyMessageEvent(long createTime, String alert) {
        super(createTime, alert);
    }
}
