/*
 * Holds one timeline entry's category id, date key, image url, title and watch state, and turns it
 * into the client's HairBallTvModel.TimeLine. The media and time entities are parsed from imgUrl
 * and datekey on their first get and cached in fields. Their setters can replace or clear those
 * cached values.
 */
package com.allaren.hairball.model.response;

import android.text.TextUtils;

import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.HairBallTvTimeEntity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.DateUtils;

import java.util.ArrayList;

public class HairBallTVTimeLineResponse
{

    private int categoryId;
    private String datekey;
    private String imgUrl;
    private String title;
    private int watchState;

    private HairBallTvTimeEntity timeEntity;
    private MediaBean mediaBean;

    public int getCategoryId()
    {
        return categoryId;
    }

    public String getDatekey()
    {
        // Returns "" instead of null, so callers can use the key as a string without checking; the
        // other getters return the raw field.
        return datekey == null ? "" : datekey;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public MediaBean getMediaBean()
    {
        // Parses only when nothing is cached and imgUrl is non-empty, otherwise returns the cached
        // value or null; a later setImgUrl does not refresh an already cached mediaBean.
        if (mediaBean == null && !TextUtils.isEmpty(this.imgUrl))
            mediaBean = MediaBean.parseMediaUrl(imgUrl);
        return mediaBean;
    }

    public HairBallTvTimeEntity getTimeEntity()
    {
        // Parsed at most once while cached; with an empty or null datekey nothing is parsed and
        // null is returned unless setTimeEntity stored a value.
        if (timeEntity == null && !TextUtils.isEmpty(datekey))
            timeEntity = DateUtils.parseTvTimeEntity(datekey);
        return timeEntity;
    }

    public String getTitle()
    {
        return title;
    }

    public int getWatchState()
    {
        return watchState;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public void setDatekey(String datekey)
    {
        this.datekey = datekey;
    }

    public void setImgUrl(String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    public void setMediaBean(MediaBean mediaBean)
    {
        this.mediaBean = mediaBean;
    }

    public void setTimeEntity(HairBallTvTimeEntity timeEntity)
    {
        this.timeEntity = timeEntity;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setWatchState(int watchState)
    {
        this.watchState = watchState;
    }

    public HairBallTvModel.TimeLine transitionClientTimeLine()
    {
        HairBallTvModel.TimeLine clientTimeLine = new HairBallTvModel.TimeLine();
        // The video list starts empty rather than null.
        clientTimeLine.setVideoList(new ArrayList<>());
        clientTimeLine.setFirstTitle(this.title);
        clientTimeLine.setFirstImgUrl(this.imgUrl);
        clientTimeLine.setTimeStr(this.datekey);
        // Reads the field directly, so a null or non-numeric datekey makes parseInt throw
        // NumberFormatException; "123" gives a time value of 123.
        clientTimeLine.setTimeLong(Integer.parseInt(this.datekey));
        return clientTimeLine;
    }
}
