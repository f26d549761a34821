/*
 * Carries one comments request: the post id, the asking user and the page position. No defaults
 * are set, so pageNum and pageSize stay 0 until a caller sets them, and whether pages count from 0
 * or 1 is not fixed here.
 */
package com.allaren.hairball.model.entity;

/**
 * Paging request for the comments of one post.
 */
public class DiscussGetEntity {

    private String originalId;
    private String userId;
    private int pageNum;
    private int pageSize;

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
