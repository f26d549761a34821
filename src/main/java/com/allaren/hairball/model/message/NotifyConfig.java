/*
 * Describes a notification to show: type, user id, title, body, image, time and the Intent to
 * launch on tap. Title and body are stored whole and shortened only when read. setActionIntent and
 * setImg return this for chaining; the other setters return nothing.
 */
package com.allaren.hairball.model.message;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * 通知信息封装类
 */

public class NotifyConfig {

    private Intent actionIntent; //通知点击后的路由
    private String body;
    private long createTime; //通知时间
    private MediaBean img;

    private String title;
    private int type = 0;

    private String userId;

    public NotifyConfig(int type, @NonNull String userId) {
        this.type = type;
        this.userId = userId;
    }

    public Intent getActionIntent() {
        return actionIntent;
    }

    public String getBody() {
        // A body over 40 characters becomes its first 40 plus "...", so a 45-character body comes
        // back as 43 characters. Null, empty and shorter bodies are returned unchanged.
        if (!TextUtils.isEmpty(body) && body.length() > 40) {
            return String.format("%s...", body.substring(0, 40));
        }
        return body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public MediaBean getImg() {
        return img;
    }

    public String getTitle() {
        // Follows the same rule as getBody with a 20-character limit, so a 25-character title
        // returns 23 characters.
        if (!TextUtils.isEmpty(title) && title.length() > 20) {
            return String.format("%s...", title.substring(0, 20));
        }
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public NotifyConfig setActionIntent(Intent actionIntent) {
        this.actionIntent = actionIntent;
        return this;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public NotifyConfig setImg(MediaBean img) {
        this.img = img;
        return this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
