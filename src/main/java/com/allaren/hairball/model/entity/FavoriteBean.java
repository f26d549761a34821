/*
 * Describes one favourites folder and flattens it to a Parcel so it can travel between screens.
 * writeToParcel writes the nine fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Adding, removing or reordering a field
 * means changing both methods together; otherwise every later value lands in the wrong field or
 * the read runs past the data.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A favourites folder. Parcelable because screens pass it in the "entity" extra.
 */
public class FavoriteBean implements Parcelable {

    private String id;
    private String userId;
    private String name;
    private String type;
    private String coverUrl;
    private int width;
    private int height;
    private String createTime;
    private boolean isPrivate;

    public FavoriteBean() {
    }

    protected FavoriteBean(Parcel in) {
        // The order must match writeToParcel.
        this.id = in.readString();
        this.userId = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.coverUrl = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.createTime = in.readString();
        // The flag travels as a byte. Any non-zero byte reads back as true, and writeToParcel
        // writes only 1 or 0.
        this.isPrivate = in.readByte() != 0;
    }

    /**
     * Android calls createFromParcel to rebuild a bean from a Parcel. newArray only allocates an
     * array whose slots are all null.
     */
    public static final Creator<FavoriteBean> CREATOR = new Creator<FavoriteBean>() {
        @Override
        public FavoriteBean createFromParcel(Parcel source) {
            return new FavoriteBean(source);
        }

        @Override
        public FavoriteBean[] newArray(int size) {
            return new FavoriteBean[size];
        }
    };

    /**
     * 0 declares that the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.createTime);
        // Written as 1 for true and 0 for false, matching the != 0 test in the Parcel constructor.
        dest.writeByte(this.isPrivate ? (byte) 1 : (byte) 0);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
