/*
 * Holds the result of parsing a shared link, either as audio details or as a generic link preview.
 * The JSON sends arrays under the keys audio and link, and the list setters keep only the first
 * element of each. The two image-URL setters drop values that do not look like usable http images,
 * so the getters may return null even when the JSON contained a value.
 */
package com.allaren.hairball.model.response;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ParseLinkResponse {

    private AudioParseBean audioParseResult;
    private LinkParseBean linkParseResult;

    public AudioParseBean getAudioParseResult() {
        return this.audioParseResult;
    }

    public LinkParseBean getLinkParseResult() {
        return this.linkParseResult;
    }

    /**
     * Returns this for chaining; unlike setAudios it sets the field directly, including to null.
     */
    public ParseLinkResponse setAudioParseResult(AudioParseBean audioParseResult) {
        this.audioParseResult = audioParseResult;
        return this;
    }

    @JSONField(name = "audio")
    public void setAudios(List<AudioParseBean> list) {
        if ((list != null) && (!list.isEmpty())) {
            this.audioParseResult = list.get(0);
        }
    }

    public ParseLinkResponse setLinkParseResult(LinkParseBean linkParseResult) {
        this.linkParseResult = linkParseResult;
        return this;
    }

    @JSONField(name = "link")
    public void setLinks(List<LinkParseBean> list) {
        if ((list != null) && (!list.isEmpty())) {
            this.linkParseResult = list.get(0);
        }
    }

    public static class AudioParseBean {
        private String artName;
        private String artPicUrl;
        private String playUrl;
        private String songName;
        private String stemFrom;

        public String getArtName() {
            return this.artName;
        }

        public String getArtPicUrl() {
            return this.artPicUrl;
        }

        public String getPlayUrl() {
            return this.playUrl;
        }

        public String getSongName() {
            return this.songName;
        }

        public String getStemFrom() {
            return this.stemFrom;
        }

        public void setArtName(String artName) {
            this.artName = artName;
        }

        public void setArtPicUrl(String artPicUrl) {
            // Keeps only non-null values that start with "http" and do not end with "blank.gif";
            // any other value is ignored and the previous one is kept. For example, a value
            // starting "//" is dropped, as is an http value ending in blank.gif.
            if ((artPicUrl != null) && (!artPicUrl.endsWith("blank.gif")) && (artPicUrl.startsWith("http"))) {
                this.artPicUrl = artPicUrl;
            }
        }

        public void setPlayUrl(String playUrl) {
            this.playUrl = playUrl;
        }

        public void setSongName(String songName) {
            this.songName = songName;
        }

        public void setStemFrom(String stemFrom) {
            this.stemFrom = stemFrom;
        }
    }

    public static class LinkParseBean {
        private String imgUrl;
        private String stemFrom;
        private String title;

        public String getImgUrl() {
            return this.imgUrl;
        }

        public String getStemFrom() {
            return this.stemFrom;
        }

        public String getTitle() {
            return this.title;
        }

        public void setImgUrl(String imgUrl) {
            // Same filter as AudioParseBean.setArtPicUrl: only http-prefixed values that do not
            // end in blank.gif replace the stored URL.
            if ((imgUrl != null) && (!imgUrl.endsWith("blank.gif")) && (imgUrl.startsWith("http"))) {
                this.imgUrl = imgUrl;
            }
        }

        public void setStemFrom(String stemFrom) {
            this.stemFrom = stemFrom;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
