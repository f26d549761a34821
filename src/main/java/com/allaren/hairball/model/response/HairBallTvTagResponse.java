/*
 * Plain holder for a tag's id, name, image url, request time and media bean, with getters and
 * setters only.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.MediaBean;

public class HairBallTvTagResponse
{
    private int id;

    private String imgUrl;

    private MediaBean mediaBean;

    private String name;

    private String requestTime;

    public int getId()
    {
        return id;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    /**
     * Unlike the timeline response, this getter does no parsing of imgUrl; it returns only what
     * setMediaBean stored.
     */
    public MediaBean getMediaBean()
    {
        return mediaBean;
    }

    public String getName()
    {
        return name;
    }

    public String getRequestTime()
    {
        return requestTime;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setImgUrl(String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    public void setMediaBean(MediaBean mediaBean)
    {
        this.mediaBean = mediaBean;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRequestTime(String requestTime)
    {
        this.requestTime = requestTime;
    }


}
