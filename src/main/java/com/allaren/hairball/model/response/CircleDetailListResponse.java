/*
 * Adds to the post page held by ListTopBaseResponse a time string, a total count and the circle's
 * details as a CircleBasicInformationBean.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;

/**
 * A page of one circle's posts with the circle's details.
 */
public class CircleDetailListResponse extends ListTopBaseResponse {

    private String time;
    /**
     * A stored count, not computed from the size of the page's list. It stays 0 when unset.
     */
    private int total;
    private CircleBasicInformationBean groupDetail;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public CircleBasicInformationBean getGroupDetail() {
        return groupDetail;
    }

    public void setGroupDetail(CircleBasicInformationBean groupDetail) {
        this.groupDetail = groupDetail;
    }

}
