/*
 * Holds one day's award ranking: a list of EveryOneCircle, one per circle with its id, name, image
 * and award, and a TodayTotalAward with the day's total. Awards are doubles. Nothing here sums the
 * list or checks it against realAward, and the list keeps whatever order was set.
 */
package com.allaren.hairball.model.response;

import java.util.List;

/**
 * Award ranking of all circles for one day: the circles and the day's total.
 */
public class AwardAllCircleResponse {

    /**
     * Null, not empty, when never set, so callers should check it before iterating.
     */
    private List<EveryOneCircle> list;
    private TodayTotalAward todayTotalAward;

    public List<EveryOneCircle> getList() {
        return list;
    }

    public void setList(List<EveryOneCircle> list) {
        this.list = list;
    }

    public TodayTotalAward getTodayTotalAward() {
        return todayTotalAward;
    }

    public void setTodayTotalAward(TodayTotalAward todayTotalAward) {
        this.todayTotalAward = todayTotalAward;
    }

    /**
     * One circle's award for the day.
     */
    public static class EveryOneCircle {

        private int groupId;
        private String groupName;
        private String groupImg;
        /**
         * A double, so fractional amounts such as 12.5 are kept as given.
         */
        private double award;

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupImg() {
            return groupImg;
        }

        public void setGroupImg(String groupImg) {
            this.groupImg = groupImg;
        }

        public double getAward() {
            return award;
        }

        public void setAward(double award) {
            this.award = award;
        }

    }

    /**
     * Total award handed out that day.
     */
    public static class TodayTotalAward {

        /**
         * The only field of the total. It is a double like the per-circle awards.
         */
        private double realAward;

        public double getRealAward() {
            return realAward;
        }

        public void setRealAward(double realAward) {
            this.realAward = realAward;
        }

    }

}
