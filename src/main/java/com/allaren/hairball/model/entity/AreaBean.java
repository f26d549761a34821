package com.allaren.hairball.model.entity;

import java.util.List;

/**
 * A province or city from assets area.json; provinces hold their cities in childList.
 */
public class AreaBean {

    private int id;
    private String name;
    private List<AreaBean> childList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AreaBean> getChildList() {
        return childList;
    }

    public void setChildList(List<AreaBean> childList) {
        this.childList = childList;
    }

}
