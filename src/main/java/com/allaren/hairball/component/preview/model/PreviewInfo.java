/*
 * Wraps one media item for the preview screen: the MediaBean, an optional thumbnail address, a
 * thumbnail key and a start play position. The object is built through the create factories or
 * from a Parcel. Equality and hashing depend on the MediaBean alone, so lists and sets treat
 * previews of the same media as the same item.
 */
package com.allaren.hairball.component.preview.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * <p>预览页的单个预览封装类</p>
 *
 */
@Keep
public class PreviewInfo implements Parcelable
{

    //不可空
    private MediaBean mediaBean;

    /**
     * The short create overload sets this to 0. PreviewConfig.create sets it only for the selected
     * item.
     */
    private long startPlayPosition;

    //缩略图地址
    private String thumb;

    //缩略图key
    private String thumbKey;

    /**
     * Only thumb is marked nullable, but the short create overload passes null for thumbKey as
     * well.
     */
    private PreviewInfo(@NonNull MediaBean mediaBean, @Nullable String thumb, String thumbKey, long startPlayPosition)
    {
        this.mediaBean = mediaBean;
        this.thumb = thumb;
        this.thumbKey = thumbKey;
        this.startPlayPosition = startPlayPosition;
    }

    public static PreviewInfo create(@NonNull MediaBean mediaBean, @Nullable String thumb)
    {
        return new PreviewInfo(mediaBean, thumb, null, 0);
    }

    public static PreviewInfo create(@NonNull MediaBean mediaBean, @Nullable String thumb, String thumbKey, long startPlayPosition)
    {
        return new PreviewInfo(mediaBean, thumb, thumbKey, startPlayPosition);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PreviewInfo that = (PreviewInfo) o;
        // thumb, thumbKey and startPlayPosition are ignored. Two previews of the same media with
        // different thumbs or start positions compare equal.
        return mediaBean != null ? mediaBean.equals(that.mediaBean) : that.mediaBean == null;
    }

    /**
     * Must read in the order writeToParcel writes: media bean, start position, thumb, thumb key.
     */
    protected PreviewInfo(Parcel in)
    {
        this.mediaBean = in.readParcelable(MediaBean.class.getClassLoader());
        this.startPlayPosition = in.readLong();
        this.thumb = in.readString();
        this.thumbKey = in.readString();
    }

    @NonNull
    public MediaBean getMediaBean()
    {
        return mediaBean;
    }

    public long getStartPlayPosition()
    {
        return startPlayPosition;
    }

    public String getThumb()
    {
        return thumb;
    }

    public String getThumbKey()
    {
        return thumbKey;
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals by hashing only the media bean.
        return mediaBean != null ? mediaBean.hashCode() : 0;
    }

    /**
     * Mutates this instance in place and returns it for chaining.
     */
    public PreviewInfo setStartPlayPosition(long startPlayPosition)
    {
        this.startPlayPosition = startPlayPosition;

        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(this.mediaBean, flags);
        dest.writeLong(this.startPlayPosition);
        dest.writeString(this.thumb);
        dest.writeString(this.thumbKey);
    }

    public static final Parcelable.Creator<PreviewInfo> CREATOR = new Parcelable.Creator<PreviewInfo>()
    {
        @Override
        public PreviewInfo createFromParcel(Parcel source)
        {
            return new PreviewInfo(source);
        }

        @Override
        public PreviewInfo[] newArray(int size)
        {
            return new PreviewInfo[size];
        }
    };
}
