/*
 * Holds one award-history row: a detail text, the award as a double and a long creation time;
 * every field is a plain value that defaults to null or 0.
 */
package com.allaren.hairball.model.response;

/**
 * One entry of the user's award history.
 */
public class UserAwardHistoryResponse {

    private String detail;
    private double award;
    private long createTimeUnix;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public double getAward() {
        return award;
    }

    public void setAward(double award) {
        this.award = award;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

}
