/*
 * Recommended ranking response. To the inherited list it adds a total, a time string, a source
 * code that separates old and new lists, and start and end recommendation times. Most setters
 * return this for chaining.
 */
package com.allaren.hairball.model.response;

import com.alibaba.fastjson.annotation.JSONField;

public class ListTopRecommentResponse extends ListTopBaseResponse {

    private int total;
    private String time;
    /**
     * 区分是新老榜单
     */
    private int source;  // 旧: 1, 新: 2

    private long startRecommentTime;
    private long endRecommentTime;

    public int getSource() {
        return source;
    }

    public ListTopRecommentResponse setSource(int source) {
        this.source = source;
        return this;
    }

    /**
     * True only for source 2; the default 0, 1 and any other value count as not new.
     */
    public boolean isNewListTop() {
        return source == 2;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Both recommendation-time getters are marked serialize = false, so these times are left out
     * when this object is written to JSON.
     */
    @JSONField(serialize = false)
    public long getEndRecommentTime() {
        return endRecommentTime;
    }

    @JSONField(serialize = false)
    public long getStartRecommentTime() {
        return startRecommentTime;
    }

    public String getTime() {
        return time;
    }

    @JSONField(serialize = false)
    public void setEndRecommentTime(long endRecommentTime) {
        this.endRecommentTime = endRecommentTime;
    }

    @JSONField(serialize = false)
    public void setStartRecommentTime(long startRecommentTime) {
        this.startRecommentTime = startRecommentTime;
    }

    public ListTopRecommentResponse setTime(String time) {
        this.time = time;
        return this;
    }

    public ListTopRecommentResponse setTotal(int total) {
        this.total = total;
        return this;
    }

}
