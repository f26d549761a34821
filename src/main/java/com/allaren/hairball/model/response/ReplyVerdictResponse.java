/*
 * Wraps one boolean read from the JSON key "flag", exposed as hasReply; the setter returns this
 * for chaining.
 */
package com.allaren.hairball.model.response;

import com.alibaba.fastjson.annotation.JSONField;

public class ReplyVerdictResponse {

    private boolean hasReply;

    @JSONField(name = "flag")
    public boolean hasReply() {
        return this.hasReply;
    }

    @JSONField(name = "flag")
    public ReplyVerdictResponse setHasReply(boolean hasReply) {
        this.hasReply = hasReply;
        return this;
    }
}
