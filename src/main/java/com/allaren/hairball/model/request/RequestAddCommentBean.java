/*
 * Request body for posting a comment. The constructor fixes userId, originalId, parentId and a
 * clamped level. The setters for clickContentId, picture, pictureType and text turn null or empty
 * input into "", so those four fields, which also start as "", are never null.
 */
package com.allaren.hairball.model.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class RequestAddCommentBean {

    private String userId;
    private String parentId;
    private String originalId;
    private String level;
    private String picture = "";
    private String text = "";
    private String pictureType = "";
    /**
     * 点击内容的id
     */
    private String clickContentId = "";
    /**
     * 截屏的图片路径
     */
    private String picturePrintScreen = "";
    /**
     * Picture size and discussType stay 0 until set.
     */
    private int pictureWidth;
    private int pictureHeight;
    private int discussType;

    /**
     * Level examples: parent level 1 gives "2", any level of 3 or more gives "4", and -5 is first
     * raised to -1, giving "0". A null or empty parentId falls back to originalId, so parentId
     * then equals originalId.
     */
    public RequestAddCommentBean(@NonNull String userId, String parentId, int level, @NonNull String originalId) {
        this.userId = userId;
        // Floor of the new comment: one below the parent, clamped to the range 0..4
        this.level = (level >= 3 ? 4 : (level < -1
                ? -1 : level) + 1) + "";
        this.originalId = originalId;
        if (TextUtils.isEmpty(parentId)) {
            this.parentId = originalId;
        } else {
            this.parentId = parentId;
        }
    }

    public String getClickContentId() {
        return clickContentId;
    }

    public int getDiscussType() {
        return discussType;
    }

    public String getLevel() {
        return level;
    }

    public String getOriginalId() {
        return originalId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getPicture() {
        return picture;
    }

    public int getPictureHeight() {
        return pictureHeight;
    }

    public String getPicturePrintScreen() {
        return picturePrintScreen;
    }

    public String getPictureType() {
        return pictureType;
    }

    public int getPictureWidth() {
        return pictureWidth;
    }

    public String getText() {
        return text;
    }

    public String getUserId() {
        return userId;
    }

    public void setClickContentId(String clickContentId) {
        // Null or empty input becomes ""; picture, pictureType and text follow the same rule.
        this.clickContentId = TextUtils.isEmpty(clickContentId) ? "" : clickContentId;
    }

    public void setDiscussType(int discussType) {
        this.discussType = discussType;
    }

    /**
     * Stores the string as given, bypassing the clamping done in the constructor.
     */
    public void setLevel(String level) {
        this.level = level;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPicture(String picture) {
        this.picture = TextUtils.isEmpty(picture) ? "" : picture;
    }

    public void setPictureHeight(int pictureHeight) {
        this.pictureHeight = pictureHeight;
    }

    public void setPicturePrintScreen(String picturePrintScreen) {
        // Unlike the other picture setters, this one stores the value as given, null included.
        this.picturePrintScreen = picturePrintScreen;
    }

    public void setPictureType(String pictureType) {
        this.pictureType = TextUtils.isEmpty(pictureType) ? "" : pictureType;
    }

    public void setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
    }

    public void setText(String text) {
        this.text = TextUtils.isEmpty(text) ? "" : text;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
