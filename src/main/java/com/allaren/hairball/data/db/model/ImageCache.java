/*
 * Value object that pairs a file's MD5 with its cached URL. It also carries the table and column
 * names that the database classes use to build their queries. It is Parcelable so it can be passed
 * between Android components.
 */
package com.allaren.hairball.data.db.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageCache implements Parcelable {

    public static final String TABLE_NAME = "image_cache";
    public static final String CL_DB_ID = "dbID";
    public static final String CL_MD5 = "md5";
    public static final String CL_URL = "url";

    private String md5;
    private String url;

    public ImageCache() {
    }

    /**
     * Reads md5 and then url, the same order writeToParcel writes them; changing one side without
     * the other swaps the two fields.
     */
    protected ImageCache(Parcel in) {
        this.md5 = in.readString();
        this.url = in.readString();
    }

    public ImageCache(String md5, String url) {
        this.md5 = md5;
        this.url = url;
    }

    public static final Creator<ImageCache> CREATOR = new Creator<ImageCache>() {
        @Override
        public ImageCache createFromParcel(Parcel source) {
            return new ImageCache(source);
        }

        @Override
        public ImageCache[] newArray(int size) {
            return new ImageCache[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        return "ImageCache{" +
                ", md5='" + md5 + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.md5);
        dest.writeString(this.url);
    }
}
