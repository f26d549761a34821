/*
 * Holds one discover search result as three separate sections: posts, tags and circles. Each
 * section is a nested holder that pairs a list of items with a total count. The outer object only
 * groups the three holders and nothing links them, so any section the caller never sets stays
 * null. The nested classes are plain getter and setter pairs with no derived values.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.LabelBean;
import java.util.ArrayList;

/**
 * Search results: posts (title), tags (label) and circles (circle), each with its total.
 */
public class DiscoverDetailsResponse {

    /**
     * Posts section; null until setTitle is called, and label and circle behave the same way.
     */
    private InnerListTopResponse title;
    private InnerLabelResponse label;
    private InnerCircleTopResponse circle;

    public InnerListTopResponse getTitle() {
        return title;
    }

    public void setTitle(InnerListTopResponse title) {
        this.title = title;
    }

    public InnerLabelResponse getLabel() {
        return label;
    }

    public void setLabel(InnerLabelResponse label) {
        this.label = label;
    }

    public InnerCircleTopResponse getCircle() {
        return circle;
    }

    public void setCircle(InnerCircleTopResponse circle) {
        this.circle = circle;
    }

    /**
     * Matching posts.
     */
    public static class InnerListTopResponse {

        /**
         * setList stores the caller's list itself rather than a copy, so later changes to that
         * list show up through getList.
         */
        private ArrayList<ListTopBean> list;
        /**
         * Nothing ties total to list.size(), so total can differ from the size of the list; it
         * stays 0 when never set.
         */
        private int total;

        public ArrayList<ListTopBean> getList() {
            return list;
        }

        public void setList(ArrayList<ListTopBean> list) {
            this.list = list;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

    }

    /**
     * Matching tags.
     */
    public static class InnerLabelResponse {

        /**
         * Same pairing as the posts holder, with the list reference and the separate total kept as
         * given.
         */
        private ArrayList<LabelBean> list;
        private int total;

        public ArrayList<LabelBean> getList() {
            return list;
        }

        public void setList(ArrayList<LabelBean> list) {
            this.list = list;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

    }

    /**
     * Matching circles.
     */
    public static class InnerCircleTopResponse {

        /**
         * Circle items; the list is kept by reference and total defaults to 0.
         */
        private ArrayList<CircleBasicInformationBean> list;
        private int total;

        public ArrayList<CircleBasicInformationBean> getList() {
            return list;
        }

        public void setList(ArrayList<CircleBasicInformationBean> list) {
            this.list = list;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

    }

}
