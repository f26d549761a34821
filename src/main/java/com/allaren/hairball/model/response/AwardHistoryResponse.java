/*
 * Holds one circle's award history: the circle's details as a CircleBasicInformationBean and a
 * list of EveryDayInfo. Each entry pairs a createTime string with that day's award as a double.
 * The day stays text, and no date parsing or ordering happens here.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import java.util.List;

/**
 * Award history of one circle, day by day.
 */
public class AwardHistoryResponse {

    private CircleBasicInformationBean groupDetail;
    private List<EveryDayInfo> list;

    public CircleBasicInformationBean getGroupDetail() {
        return groupDetail;
    }

    public void setGroupDetail(CircleBasicInformationBean groupDetail) {
        this.groupDetail = groupDetail;
    }

    public List<EveryDayInfo> getList() {
        return list;
    }

    public void setList(List<EveryDayInfo> list) {
        this.list = list;
    }

    /**
     * The circle's award of one day.
     */
    public static class EveryDayInfo {

        /**
         * Kept as text, so any sort on it compares characters, not dates.
         */
        private String createTime;
        private double award;

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public double getAward() {
            return award;
        }

        public void setAward(double award) {
            this.award = award;
        }

    }

}
