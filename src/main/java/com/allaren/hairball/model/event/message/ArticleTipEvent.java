/*
 * Message event that adds an ArticleTipBean to the base creation time and alert.
 */
package com.allaren.hairball.model.event.message;

import com.allaren.hairball.model.message.ArticleTipBean;

/**
 * 带文章提示的消息
 */
public class ArticleTipEvent extends BaseMessageEvent {

    private ArticleTipBean articleTip;

    public ArticleTipEvent(long createTime, String content) {
        super(createTime, content);
    }

    /**
     * Returns this, so the tip can be attached while the event is being built.
     */
    public ArticleTipEvent setArticleTip(ArticleTipBean articleTip) {
        this.articleTip = articleTip;
        return this;
    }
}
