/*
 * Holds one banner's link, title, media, id and kind, as copied in by
 * CircleBannerAdapter.setBanners, with equality decided by id alone.
 */
package com.allaren.hairball.business.circle.adapter;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * 部落页头部banner实体
 */

public class CircleBannerItem {

    private String link;

    private String title;

    private MediaBean media;

    private int id;

    private int kind;

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public MediaBean getMedia() {
        return media;
    }

    public void setMedia(MediaBean media) {
        this.media = media;
    }

    /**
     * A null title is returned as an empty string, so callers such as the banner click handler can
     * call length() without a check. getLink does the same for a null link.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link == null ? "" : link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Two items with the same id are equal even if their link, title, media or kind differ.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CircleBannerItem)) {
            return false;
        }

        return ((CircleBannerItem) obj).getId() == this.id;
    }

    @Override
    public int hashCode() {
        // The hash is built from id, matching equals.
        return id;
    }
}
