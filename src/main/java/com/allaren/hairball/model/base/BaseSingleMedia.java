/*
 * Wraps one optional MediaBean built from a media URL. The setters return this so they can be
 * chained after construction. The getter's annotation keeps the media out of fastjson
 * serialization, and the bean travels inside a parcel as a nested Parcelable.
 */
package com.allaren.hairball.model.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.MediaBean;

public class BaseSingleMedia implements Parcelable {

    private MediaBean media;

    public BaseSingleMedia() {
    }

    protected BaseSingleMedia(Parcel in) {
        this.media = in.readParcelable(MediaBean.class.getClassLoader());
    }

    public static final Creator<BaseSingleMedia> CREATOR = new Creator<BaseSingleMedia>() {
        @Override
        public BaseSingleMedia createFromParcel(Parcel source) {
            return new BaseSingleMedia(source);
        }

        @Override
        public BaseSingleMedia[] newArray(int size) {
            return new BaseSingleMedia[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @JSONField(serialize = false)
    @Nullable
    public MediaBean getMedia() {
        return media;
    }

    /**
     * 通过媒体链接组装媒体实体
     */
    @JSONField(serialize = false)
    @WorkerThread
    public BaseSingleMedia setMediaFromUrl(String mediaUrl) {
        // An empty URL clears any existing media, unlike the two-argument overload.
        if (TextUtils.isEmpty(mediaUrl))
            this.media = null;
        else
            this.media = MediaBean.parseMediaUrl(mediaUrl);

        return this;
    }

    /**
     * 通过媒体链接组装媒体实体，并设置封面
     */
    @JSONField(serialize = false)
    @WorkerThread
    public BaseSingleMedia setMediaFromUrl(String mediaUrl, String coverUrl) {
        // An empty mediaUrl leaves the current media untouched, and coverUrl is then ignored.
        if (!TextUtils.isEmpty(mediaUrl)) {
            this.media = MediaBean.parseMediaUrl(mediaUrl);
            // The cover is applied only when parsing produced a non-null bean.
            if (media != null) {
                media.setCover(coverUrl);
            }
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.media, flags);
    }
}
