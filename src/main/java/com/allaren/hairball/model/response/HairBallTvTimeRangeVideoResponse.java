/*
 * Response for one time range of TV videos: a tag category wrapper, the video list, a tag id, and
 * an integer dateKey with an optional timeline bean. The time accessors are aliases of dateKey, so
 * setTime and setDateKey overwrite the same value.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.tv.HairBallTVTimeLineBean;
import com.allaren.hairball.model.entity.tv.VideoEntity;

import java.util.ArrayList;

public class HairBallTvTimeRangeVideoResponse {

    private Category category;
    private ArrayList<VideoEntity> tvContents;
    private int tagId;
    private int dateKey;
    private HairBallTVTimeLineBean datekeyBean;

    public Category getCategory() {
        return category;
    }

    public int getDateKey() {
        return dateKey;
    }

    public HairBallTVTimeLineBean getDatekeyBean() {
        return datekeyBean;
    }

    public int getTagId() {
        return tagId;
    }

    /**
     * Returns dateKey as a decimal string; for example 123 gives "123", and an unset key gives
     * "0".
     */
    public String getTime() {
        return dateKey + "";
    }

    public ArrayList<VideoEntity> getTvContents() {
        return tvContents;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setDateKey(int dateKey) {
        this.dateKey = dateKey;
    }

    public void setDatekeyBean(HairBallTVTimeLineBean datekeyBean) {
        this.datekeyBean = datekeyBean;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public void setTime(int time) {
        this.dateKey = time;
    }

    public void setTvContents(ArrayList<VideoEntity> tvContents) {
        this.tvContents = tvContents;
    }

    /**
     * Wrapper whose list holds HairBallTvTagResponse entries; it stays null until setList is
     * called.
     */
    public static class Category {
        private ArrayList<HairBallTvTagResponse> list;

        public ArrayList<HairBallTvTagResponse> getList() {
            return list;
        }

        public void setList(ArrayList<HairBallTvTagResponse> list) {
            this.list = list;
        }
    }
}
