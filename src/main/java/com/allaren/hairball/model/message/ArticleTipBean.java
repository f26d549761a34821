/*
 * Holds the body of one article-tip push: the article id, a description, and a picture with its
 * width and height. All fields are plain, and strings stay null when the push omits them.
 */
package com.allaren.hairball.model.message;

/**
 * Body of an article-tip push (type 3000).
 */
public class ArticleTipBean {

    private String articleId;
    private String describe;
    private String picture;
    /**
     * Width and height are ints that stay 0 when unset, so an aspect ratio taken from them needs a
     * zero check before dividing.
     */
    private int pictureWidth;
    private int pictureHeight;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getPictureWidth() {
        return pictureWidth;
    }

    public void setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
    }

    public int getPictureHeight() {
        return pictureHeight;
    }

    public void setPictureHeight(int pictureHeight) {
        this.pictureHeight = pictureHeight;
    }

}
