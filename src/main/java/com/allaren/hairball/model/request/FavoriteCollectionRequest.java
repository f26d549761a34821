/*
 * Request data for saving an item to favorites: content and favorite ids, types, an image URL, a
 * source URL and pixel size. It is Parcelable, writing and reading its fields in one fixed order
 * so it can pass between Android components.
 */
package com.allaren.hairball.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FavoriteCollectionRequest implements Parcelable {

    /**
     * String fields start as empty strings, so getters return "" rather than null unless a setter
     * stores null.
     */
    private String contentType = "";
    private String contentId = "";
    private String imgUrl = "";
    private String fileType = "";
    private String favoriteId = "";

    private int width;//宽
    private int height;//高

    /**
     * Lets Parcel rebuild instances through the protected Parcel constructor.
     */
    public final static Parcelable.Creator<FavoriteCollectionRequest> CREATOR = new Creator<FavoriteCollectionRequest>() {
        @Override
        public FavoriteCollectionRequest createFromParcel(Parcel source) {
            return new FavoriteCollectionRequest(source);
        }

        @Override
        public FavoriteCollectionRequest[] newArray(int size) {
            return new FavoriteCollectionRequest[size];
        }
    };

    /**
     * Holds "" or the last non-empty value, since setSourceUrl drops null and empty input.
     */
    private String sourceUrl = "";//源途径

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }


    public String getFavoriteId() {
        return favoriteId;
    }

    public String getFileType() {
        return fileType;
    }

    public int getHeight() {
        return height;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }


    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        // Because empty input is ignored, a value cannot be cleared through this setter once it is
        // set.
        if (!TextUtils.isEmpty(sourceUrl)) {
            this.sourceUrl = sourceUrl;
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public FavoriteCollectionRequest() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, width, height, then
     * sourceUrl. Changing one side without the other shifts every later field.
     */
    protected FavoriteCollectionRequest(Parcel in) {
        this.contentType = in.readString();
        this.contentId = in.readString();
        this.imgUrl = in.readString();
        this.fileType = in.readString();
        this.favoriteId = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.sourceUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.contentType);
        dest.writeString(this.contentId);
        dest.writeString(this.imgUrl);

        dest.writeString(this.fileType);
        dest.writeString(this.favoriteId);

        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.sourceUrl);
    }

}
