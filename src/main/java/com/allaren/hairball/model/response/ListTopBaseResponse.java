/*
 * Base that holds the ListTopBean list shared by ListTopResponse and ListTopRecommentResponse; the
 * list is null until set.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.ListTopBean;

import java.util.List;

public class ListTopBaseResponse {

    private List<ListTopBean> list;

    public List<ListTopBean> getList() {
        return list;
    }

    public void setList(List<ListTopBean> list) {
        this.list = list;
    }
}
