/*
 * Carries a change to one or more circles as an event: a change type, a target id, an optional
 * ListTopBean, an optional circle or list of circles, and a message. The bean and ListTopBean
 * constructors call the three-argument form first, so type, target and message are set before the
 * extra field is attached.
 */
package com.allaren.hairball.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;

import java.util.List;

public class CircleInfoChangeEvent {

    /**
     * Marks the int parameters that carry a change type. It declares no members, and nothing here
     * checks the values passed.
     */
    public @interface CHANGE_TYPE {
    }

    private CircleBasicInformationBean circle;

    private List<CircleBasicInformationBean> circles;

    private int targetId;

    private ListTopBean topBean;

    private String message;

    private int changeType = 0;

    /**
     * 圈子信息发生变更的事件
     *
     * @param changeType 需要触发的事件类型
     * @param target     目标的id
     */

    public CircleInfoChangeEvent(@CHANGE_TYPE int changeType, int target, @Nullable ListTopBean bean, String message){
        this(changeType,target,message);
        this.topBean = bean;
    }

    public CircleInfoChangeEvent(@CHANGE_TYPE int changeType, int target, String message) {
        this.changeType = changeType;
        this.targetId = target;
        this.message = message;
    }

    /**
     * 圈子信息发生变更的事件
     *
     * @param changeType 需要触发的事件类型
     * @param bean       直接的圈子信息
     */
    public CircleInfoChangeEvent(@CHANGE_TYPE int changeType, @NonNull CircleBasicInformationBean bean, String message) {
        // The target id is read from the bean, so a null bean throws NullPointerException.
        this(changeType, bean.getId(), message);
        this.circle = bean;
    }

    public CircleInfoChangeEvent(List<CircleBasicInformationBean> list, String message) {
        // The list form always uses change type 8 and leaves targetId at 0, with circle and
        // topBean null.
        this.changeType = 8;
        this.message = message;
        this.circles = list;
    }

    public int getChangeType() {
        return changeType;
    }

    public int getTargetId() {
        return targetId;
    }

    public CircleBasicInformationBean getCircle() {
        return circle;
    }

    public ListTopBean getTopBean() {
        return topBean;
    }

    public String getMessage() {
        // A null message is returned as an empty string.
        return message == null ? "" : message;
    }

    public List<CircleBasicInformationBean> getCircles() {
        return circles;
    }
}
