/*
 * Wraps one favourited item that holds either a content entry or a media entry. contentType marks
 * which one with TYPE_MEDIA or TYPE_CONTENT. The setters return this so calls can be chained. The
 * bean is Parcelable, and its constructor reads back what writeToParcel writes, in the same order.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;

public class FavoriteContentBean implements Parcelable {

    public static final int TYPE_MEDIA = 0;
    public static final int TYPE_CONTENT = 1;

    private String id;

    private String favoriteId;

    /**
     * Starts at -1, which matches neither TYPE_MEDIA (0) nor TYPE_CONTENT (1), so an instance
     * whose type was never set can be told apart.
     */
    private int contentType = -1;

    @Nullable
    private ListTopBean content;

    @Nullable
    private ListTopMediaBean media;

    public String getId() {
        return id;
    }

    public FavoriteContentBean setId(String id) {
        this.id = id;
        return this;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public FavoriteContentBean setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
        return this;
    }

    public int getContentType() {
        return contentType;
    }

    public FavoriteContentBean setContentType(int contentType) {
        this.contentType = contentType;
        return this;
    }

    @Nullable
    public ListTopBean getContent() {
        return content;
    }

    public FavoriteContentBean setContent(@Nullable ListTopBean content) {
        this.content = content;
        return this;
    }

    @Nullable
    public ListTopMediaBean getMedia() {
        return media;
    }

    public FavoriteContentBean setMedia(@Nullable ListTopMediaBean media) {
        this.media = media;
        return this;
    }

    /**
     * Looks at content first and returns its id. Only when content is null does it fall back to
     * media's contentId. If both are null it returns null. contentType is not consulted. serialize
     * = false keeps this derived value out of fastjson output.
     */
    @JSONField(serialize = false)
    public String getContentId() {
        String contentId = null;
        if (content != null) {
            contentId = content.getId();
        } else {
            if (media != null) {
                contentId = media.getContentId();
            }
        }
        return contentId;
    }

    public FavoriteContentBean() {
    }

    /**
     * Reads back id, favoriteId, contentType, content and media in write order. Each nested object
     * is loaded with its own class's loader and may come back null.
     */
    protected FavoriteContentBean(Parcel in) {
        this.id = in.readString();
        this.favoriteId = in.readString();
        this.contentType = in.readInt();
        this.content = in.readParcelable(ListTopBean.class.getClassLoader());
        this.media = in.readParcelable(ListTopMediaBean.class.getClassLoader());
    }

    public static final Creator<FavoriteContentBean> CREATOR = new Creator<FavoriteContentBean>() {
        @Override
        public FavoriteContentBean createFromParcel(Parcel source) {
            return new FavoriteContentBean(source);
        }

        @Override
        public FavoriteContentBean[] newArray(int size) {
            return new FavoriteContentBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.favoriteId);
        dest.writeInt(this.contentType);
        // Both nested objects are @Nullable. writeParcelable accepts null, and the constructor
        // reads it back as null.
        dest.writeParcelable(this.content, flags);
        dest.writeParcelable(this.media, flags);
    }

}
