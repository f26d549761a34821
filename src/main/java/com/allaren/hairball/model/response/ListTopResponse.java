/*
 * Ranking list response that adds a separate stickList of ListTopBean next to the inherited list.
 * It also holds a total, a time string, an update count, and a read window given by
 * readStartTimeUnix and readEndTimeUnix. All setters except setStickList return this so calls can
 * chain.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.ListTopBean;

import java.util.List;

public class ListTopResponse extends ListTopBaseResponse {

    private int total;
    private String time;
    private int updateCount;
    /**
     * The read window bounds are plain longs stored as given; nothing checks that start is before
     * end.
     */
    private long readEndTimeUnix;
    private long readStartTimeUnix;
    /**
     * Null until set, and kept apart from the inherited list.
     */
    private List<ListTopBean> stickList;

    public long getReadEndTimeUnix() {
        return readEndTimeUnix;
    }

    public long getReadStartTimeUnix() {
        return readStartTimeUnix;
    }

    public List<ListTopBean> getStickList() {
        return stickList;
    }

    public String getTime() {
        return time;
    }

    public int getTotal() {
        return total;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public ListTopResponse setReadEndTimeUnix(long readEndTimeUnix) {
        this.readEndTimeUnix = readEndTimeUnix;
        return this;
    }

    public ListTopResponse setReadStartTimeUnix(long readStartTimeUnix) {
        this.readStartTimeUnix = readStartTimeUnix;
        return this;
    }

    public void setStickList(List<ListTopBean> stickList) {
        this.stickList = stickList;
    }

    public ListTopResponse setTime(String time) {
        this.time = time;
        return this;
    }

    public ListTopResponse setTotal(int total) {
        this.total = total;
        return this;
    }

    public ListTopResponse setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
        return this;
    }

}
