/*
 * Bundles two lists, top-list entries and labels, that callers read and replace through paired
 * getters and setters.
 */
package com.allaren.hairball.model.entity;

import com.allaren.hairball.model.request.LabelBean;

import java.util.ArrayList;
import java.util.List;

public class DiscoverResultBean {

    private List<ListTopBean> listTopData;
    private List<LabelBean> labelData;

    /**
     * Both lists start empty, so callers can add to a getter's result without a null check until a
     * setter replaces it.
     */
    public DiscoverResultBean() {
        listTopData = new ArrayList<>();
        labelData = new ArrayList<>();
    }

    public List<LabelBean> getLabelData() {
        return labelData;
    }

    public List<ListTopBean> getListTopData() {
        return listTopData;
    }

    public void setLabelData(List<LabelBean> labelData) {
        this.labelData = labelData;
    }

    public void setListTopData(List<ListTopBean> listTopData) {
        this.listTopData = listTopData;
    }

}
