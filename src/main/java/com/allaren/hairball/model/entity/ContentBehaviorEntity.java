/*
 * Holds four content counters plus historyAllCount, each set individually and passed between
 * components as a Parcelable. The parcel carries only contentCount, favoriteCount, disCussCount
 * and historyCount, written and read in that order.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 内容行为
 */
public class ContentBehaviorEntity implements Parcelable {
    private int contentCount;//内容
    private int favoriteCount;//喜欢
    private int disCussCount;//评论
    private int historyCount;//足迹
    private int historyAllCount;

    public ContentBehaviorEntity() {
    }

    /**
     * These four reads must stay in the same order as the writes in writeToParcel, since a parcel
     * stores values by position without names.
     */
    protected ContentBehaviorEntity(Parcel in) {
        this.contentCount = in.readInt();
        this.favoriteCount = in.readInt();
        this.disCussCount = in.readInt();
        this.historyCount = in.readInt();
    }

    public static final Creator<ContentBehaviorEntity> CREATOR = new Creator<ContentBehaviorEntity>() {
        @Override
        public ContentBehaviorEntity createFromParcel(Parcel source) {
            return new ContentBehaviorEntity(source);
        }

        @Override
        public ContentBehaviorEntity[] newArray(int size) {
            return new ContentBehaviorEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getContentCount() {
        return contentCount;
    }

    public int getDisCussCount() {
        return disCussCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public int getHistoryAllCount() {
        return historyAllCount;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
    }

    public void setDisCussCount(int disCussCount) {
        this.disCussCount = disCussCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    /**
     * Unlike the other setters it returns this, so it can be chained.
     */
    public ContentBehaviorEntity setHistoryAllCount(int historyAllCount) {
        this.historyAllCount = historyAllCount;
        return this;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here needs a matching read at the same position in the Parcel constructor.
        dest.writeInt(this.contentCount);
        dest.writeInt(this.favoriteCount);
        dest.writeInt(this.disCussCount);
        dest.writeInt(this.historyCount);
    }
}
