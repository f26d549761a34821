/*
 * Response for one day of awards: a detail block with the date and amounts, a total count, and
 * entries whose element type is reused from AwardAllCircleResponse.EveryOneCircle. Fields are
 * filled through the setters and read back unchanged.
 */
package com.allaren.hairball.model.response;

import java.util.List;

public class AwardAllCircleOneDayResponse {

    private AwardDetailBean awardDetail;
    /**
     * total is kept separately from list and is not checked against its size.
     */
    private int total;
    private List<AwardAllCircleResponse.EveryOneCircle> list;

    public AwardDetailBean getAwardDetail() {
        return awardDetail;
    }

    public List<AwardAllCircleResponse.EveryOneCircle> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    public void setAwardDetail(AwardDetailBean awardDetail) {
        this.awardDetail = awardDetail;
    }

    public void setList(List<AwardAllCircleResponse.EveryOneCircle> list) {
        this.list = list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Day summary: curDate stays a raw string, and todayAward and totalAward are floats, so
     * amounts may carry binary rounding error.
     */
    public static class AwardDetailBean {

        private String curDate;
        private float todayAward;
        private float totalAward;

        public String getCurDate() {
            return curDate;
        }

        public float getTodayAward() {
            return todayAward;
        }

        public float getTotalAward() {
            return totalAward;
        }

        public void setCurDate(String curDate) {
            this.curDate = curDate;
        }

        public void setTodayAward(float todayAward) {
            this.todayAward = todayAward;
        }

        public void setTotalAward(float totalAward) {
            this.totalAward = totalAward;
        }
    }
}
