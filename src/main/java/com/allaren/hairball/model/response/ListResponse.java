/*
 * Generic paged list reply holding items, a total and a time string; setters return the raw type
 * for chaining.
 */
package com.allaren.hairball.model.response;

import java.util.List;

public class ListResponse<T> {

    private List<T> list;

    private int total;
    private String time;

    public List<T> getList() {
        return list;
    }

    public String getTime() {
        return time;
    }

    public int getTotal() {
        // Clamps totals below 1 to 0: -3 gives 0, while 5 gives 5.
        return total < 1 ? 0 : total;
    }

    public ListResponse setList(List<T> list) {
        this.list = list;
        return this;
    }

    public ListResponse setTime(String time) {
        this.time = time;
        return this;
    }

    public ListResponse setTotal(int total) {
        this.total = total;
        return this;
    }
}
