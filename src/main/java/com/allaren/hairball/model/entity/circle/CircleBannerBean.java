/*
 * Holds one banner of the circles tab: an int id and kind, a title, a link string and a nested
 * MediaBean. All fields are plain and mutable.
 */
package com.allaren.hairball.model.entity.circle;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * One banner of the circles tab.
 */
public class CircleBannerBean {

    private int id;
    /**
     * No range is checked on kind; it is stored as given.
     */
    private int kind;
    private String title;
    private String link;
    /**
     * A nested MediaBean object, left null when never set, so readers must check it before using
     * it.
     */
    private MediaBean media;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public MediaBean getMedia() {
        return media;
    }

    public void setMedia(MediaBean media) {
        this.media = media;
    }

}
