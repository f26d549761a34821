/*
 * Pairs a ListTopBean with a label and an int post action so a list can update the matching item.
 * One constructor takes a ready bean, which may be null; the other wraps a bare id string in a new
 * bean.
 */
package com.allaren.hairball.model.event;

import android.support.annotation.Nullable;

import com.allaren.hairball.model.entity.ListTopBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 带列表item更新的方法
 */

public class ListTopChangeEvent {

    @Retention(RetentionPolicy.SOURCE)
    public @interface POST_ACTION {
    }


    private ListTopBean topBean;
    private String label;//改变信息
    private int postAction;


    public ListTopChangeEvent(ListTopBean entity, String label, int postAction) {
        this.topBean = entity;
        this.label = label;
        this.postAction = postAction;
    }

    /**
     * 目标id 属性信息 和行为
     *
     * @param target id 可以是帖子 可以是圈子  可以是用户
     */
    public ListTopChangeEvent(String target, String label, int postAction) {
        topBean = new ListTopBean();
        // Only the id is set on the new bean.
        topBean.setId(target);
        this.label = label;
        this.postAction = postAction;
    }

    /**
     * Null only when the first constructor was given null; the id constructor always supplies a
     * bean.
     */
    @Nullable
    public ListTopBean getTopBean() {
        return topBean;
    }

    public String getLabel() {
        return label;
    }

    public int getPostAction() {
        return postAction;
    }

}
