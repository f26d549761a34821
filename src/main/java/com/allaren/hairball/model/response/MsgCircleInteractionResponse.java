/*
 * Models one circle interaction notice as a flat bean, with kind marking which sort of interaction
 * it is. Besides plain accessors, getBodyMediaBean derives a MediaBean from body on first use and
 * caches it in bodyMediaBean. That getter is marked out of fastjson serialization, so the derived
 * object is not written when the bean is serialized.
 */
package com.allaren.hairball.model.response;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.DiscussCenterBean;
import com.allaren.hairball.model.entity.MediaBean;

/**
 * One circle interaction notice: a forward (kind 1), a like (kind 2) or a comment like (kind 3).
 */
public class MsgCircleInteractionResponse {

    private int kind;
    private String nickName;
    private String headUrl;
    /**
     * createTime is kept as a string; nothing in this class parses it.
     */
    private String createTime;
    private int groupId;
    private String group;
    private int contentId;
    /**
     * fileType is a plain string and is not consulted when body is parsed.
     */
    private String fileType;
    private String body;
    private DiscussCenterBean comment;
    /**
     * Cache for getBodyMediaBean with no setter; setBody does not reset it, so set body before the
     * first getBodyMediaBean call.
     */
    private MediaBean bodyMediaBean;

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public DiscussCenterBean getComment() {
        return comment;
    }

    public void setComment(DiscussCenterBean comment) {
        this.comment = comment;
    }

    /**
     * The picture of the post the interaction is about, parsed from body on first use. An empty
     * body gives null.
     */
    @JSONField(serialize = false)
    public MediaBean getBodyMediaBean() {
        // TextUtils.isEmpty treats null and empty text alike, so either gives null without
        // parsing. If parseMediaUrl returns null, nothing is cached and parsing runs again on the
        // next call.
        if (bodyMediaBean == null && !TextUtils.isEmpty(body)) {
            bodyMediaBean = MediaBean.parseMediaUrl(body);
        }
        return bodyMediaBean;
    }
}
