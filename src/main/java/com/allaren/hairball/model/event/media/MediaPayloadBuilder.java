/*
 * Fluent builder that gathers a media type, count, caption, previous state and MediaBean for a
 * media event, with each setter returning the same instance. setTypeAndCount and setStates both
 * write mediaType, so whichever runs last decides what getMediaType returns.
 */
package com.allaren.hairball.model.event.media;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * 媒体封装
 */

public class MediaPayloadBuilder {

    int mediaCount;
    int mediaType;
    String caption;
    private MediaBean media;

    public int getMediaType() {
        return mediaType;
    }


    /**
     * Argument order is type (the play state) then count, as the callers pass them.
     */
    public MediaPayloadBuilder setTypeAndCount(int type, int count) {
        this.mediaType = type;
        this.mediaCount = count;
        return this;
    }

    int previousState;

    /**
     * oldState goes to previousState and newState becomes mediaType, so setStates(1, 2) leaves
     * mediaType at 2.
     */
    public MediaPayloadBuilder setStates(int oldState, int newState) {
        this.previousState = oldState;
        this.mediaType = newState;
        return this;
    }

    public MediaPayloadBuilder setUrl(String url) {
        this.caption = url;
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
