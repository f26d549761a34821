package com.allaren.hairball.model.event.media;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * 媒体封装
 */

public class MediaPayloadBuilder {

    /**
     * Count, type and caption are package-visible without getters.
     */
    int mediaCount;
    int mediaType;
    String caption;
    private MediaBean media;

    public int getMediaType() {
        return mediaType;
    }


    /**
     * Argument order is count then type, the reverse of the field order.
     */
    public MediaPayloadBuilder setTypeAndCount(int count, int type) {
        this.mediaType = type;
        this.mediaCount = count;
        return this;
    }

    public MediaPayloadBuilder setMedia(MediaBean bean) {
        this.media = bean;
        return this;
    }

    public MediaPayloadBuilder setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public MediaBean getMedia() {
        return media;
    }
}
