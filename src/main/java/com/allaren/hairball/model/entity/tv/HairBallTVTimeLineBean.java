/*
 * Holds one entry of the TV timeline: a category id, a date key string, a cover image URL, a title
 * and a watch state. The media and time objects are built from imgUrl and datekey the first time
 * they are asked for, then kept in fields. transitionClientTimeLine copies the entry into a client
 * HairBallTvModel.TimeLine that starts with an empty video list.
 */
package com.allaren.hairball.model.entity.tv;

import android.text.TextUtils;

import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.HairBallTvTimeEntity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.DateUtils;

import java.util.ArrayList;

public class HairBallTVTimeLineBean {
    private int categoryId;
    private String datekey;//开始时间戳 世界线
    private String	imgUrl;//封面视频
    private MediaBean mediaBean;
    private HairBallTvTimeEntity timeEntity; // 缓存时间点
    private String title;//标题
    private int watchState;//观看状态

    public int getCategoryId() {
        return categoryId;
    }

    public String getDatekey() {
        // A null key is handed out as an empty string, but the field keeps null, and
        // transitionClientTimeLine reads the field directly.
        return datekey == null ? "" : datekey;
    }



    public String getImgUrl() {
        return imgUrl;
    }

    public MediaBean getMediaBean(){
        // imgUrl is parsed only once, so a later setImgUrl does not replace a bean already held
        // here. Null is returned while imgUrl is empty and no bean was set.
        if (mediaBean == null && !TextUtils.isEmpty(imgUrl)) {
            mediaBean = MediaBean.parseMediaUrl(imgUrl);
        }
        return mediaBean;
    }

    public HairBallTvTimeEntity getTimeEntity() {
        // Uses the same build-once rule as getMediaBean, driven by datekey through
        // DateUtils.parseTvTimeEntity.
        if (timeEntity == null && !TextUtils.isEmpty(datekey)) {
            timeEntity = DateUtils.parseTvTimeEntity(datekey);
        }
        return timeEntity;
    }

    public String getTitle() {
        return title;
    }

    public int getWatchState() {
        return watchState;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDatekey(String datekey) {
        this.datekey = datekey;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setMediaBean(MediaBean mediaBean) {
        this.mediaBean = mediaBean;
    }

    public void setTimeEntity(HairBallTvTimeEntity timeEntity) {
        this.timeEntity = timeEntity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWatchState(int watchState) {
        this.watchState = watchState;
    }

    public HairBallTvModel.TimeLine transitionClientTimeLine() {
        HairBallTvModel.TimeLine timeLine = new HairBallTvModel.TimeLine();
        timeLine.setVideoList(new ArrayList<>());
        timeLine.setFirstTitle(title);
        timeLine.setFirstImgUrl(imgUrl);
        timeLine.setTimeStr(datekey);
        // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric key, and
        // for values beyond the int range such as "3000000000".
        timeLine.setTimeLong(Integer.parseInt(datekey));
        return timeLine;
    }
}
