/*
 * Holds only the id of the content whose favorite call succeeded, stored and returned unchanged.
 */
package com.allaren.hairball.model.response;

/**
 * 点击收藏成功后的回调
 */
public class FavoriteSuccessResponse {

    private String favoriteContentId;

    public String getFavoriteContentId() {
        return favoriteContentId;
    }

    public void setFavoriteContentId(String favoriteContentId) {
        this.favoriteContentId = favoriteContentId;
    }
}
