/*
 * Holds one TV video of a time range: a numeric id and a separate sid string, a category id, a
 * title, and three URL strings for the thumbnail, the link and sharing, plus a like flag. Each
 * field has a plain getter and setter. No URL is checked or built here.
 */
package com.allaren.hairball.model.entity.tv;

/**
 * One TV video of a time range.
 */
public class VideoEntity {

    private int id;
    private String sid;
    private int categoryId;
    private String title;
    private String thumbnailUrl;
    private String linkUrl;
    private String shareUrl;
    /**
     * Has a setter, so the flag can be changed in place on the same object. The bean itself sends
     * nothing when it changes.
     */
    private boolean like;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

}
