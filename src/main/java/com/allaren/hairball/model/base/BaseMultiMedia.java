/*
 * Base for models that carry a list of MediaBean items built from URL strings. Each of the two
 * setters parses every non-empty URL with MediaBean.parseMediaUrl and replaces the list; one also
 * attaches a cover by index. The list travels through Parcel but is kept out of fastjson output by
 * the serialize=false annotations.
 */
package com.allaren.hairball.model.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.MediaBean;

import java.util.ArrayList;
import java.util.List;

public class BaseMultiMedia implements Parcelable
{
    /**
     * Null until a setter receives a non-empty list or a parcel carries one in.
     */
    private List<MediaBean> mediaList;

    @JSONField(serialize = false)
    @Nullable
    public List<MediaBean> getMediaList()
    {
        return mediaList;
    }

    @JSONField(serialize = false)
    @WorkerThread
    public BaseMultiMedia setMediaUrls(List<String> mediaUrls)
    {
        // A null or empty input leaves the current list as it was rather than clearing it.
        if (mediaUrls != null && !mediaUrls.isEmpty())
        {
            this.mediaList = new ArrayList<>(mediaUrls.size());
            for (String url : mediaUrls)
            {
                if (!TextUtils.isEmpty(url))
                {
                    mediaList.add(MediaBean.parseMediaUrl(url));
                }
            }
        }
        return this;
    }

    public BaseMultiMedia()
    {
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeTypedList records a null list as such and createTypedArrayList reads it back as
        // null, so nullability survives parceling.
        dest.writeTypedList(this.mediaList);
    }

    protected BaseMultiMedia(Parcel in)
    {
        this.mediaList = in.createTypedArrayList(MediaBean.CREATOR);
    }

    public static final Creator<BaseMultiMedia> CREATOR = new Creator<BaseMultiMedia>()
    {
        @Override
        public BaseMultiMedia createFromParcel(Parcel source)
        {
            return new BaseMultiMedia(source);
        }

        @Override
        public BaseMultiMedia[] newArray(int size)
        {
            return new BaseMultiMedia[size];
        }
    };

    @JSONField(serialize = false)
    @WorkerThread
    public BaseMultiMedia setMediaUrlsWithCovers(List<String> mediaUrls,List<String> covers)
    {
        if (mediaUrls != null && !mediaUrls.isEmpty())
        {
            this.mediaList = new ArrayList<>(mediaUrls.size());
            // Covers are matched by index, so covers must be non-null and hold at least as many
            // entries as mediaUrls. With urls [u0, u1] and covers [c0, c1], u1's bean gets c1. An
            // empty or unparsed URL is skipped, and its cover at that index goes unused instead of
            // shifting onto the next bean.
            for (int i = 0; i < mediaUrls.size(); i++) {
                String url = mediaUrls.get(i);
                if (!TextUtils.isEmpty(url))
                {
                    MediaBean mediaBean = MediaBean.parseMediaUrl(url);
                    if (mediaBean != null){
                        mediaBean.setCover(covers.get(i));
                        mediaList.add(mediaBean);
                    }

                }
            }
        }
        return this;
    }
}
