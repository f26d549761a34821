/*
 * Holds the body of one post to a circle: the session token, the target circle's id, a title, a
 * transpond flag, a list of label ids, and a list of ImgsBean with one entry per uploaded media
 * item. The bean only stores what the caller sets. Both lists stay null unless set, and the
 * setters keep the caller's list objects rather than copying them, so later changes to those lists
 * show up here.
 */
package com.allaren.hairball.model.request;

import java.util.List;

/**
 * Request body for publishing a post into a circle (group/content/add).
 */
public class CirclePostEntity {

    private String token;
    private int groupId;
    private String title;
    /**
     * Stored as given; it is false when never set.
     */
    private boolean transpond;
    /**
     * Label ids as boxed Integers, kept in the caller's order; duplicates are not removed here.
     */
    private List<Integer> labels;
    /**
     * Null rather than empty when never set, so a post without media leaves this unset unless the
     * caller supplies an empty list.
     */
    private List<ImgsBean> imgs;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTranspond() {
        return transpond;
    }

    public void setTranspond(boolean transpond) {
        this.transpond = transpond;
    }

    public List<Integer> getLabels() {
        return labels;
    }

    public void setLabels(List<Integer> labels) {
        this.labels = labels;
    }

    public List<ImgsBean> getImgs() {
        return imgs;
    }

    public void setImgs(List<ImgsBean> imgs) {
        this.imgs = imgs;
    }

    /**
     * One uploaded media item of the post.
     */
    public static class ImgsBean {

        /**
         * A free string, not checked against any set of values.
         */
        private String fileType;
        private String fileUrl;
        private String linkUrl;
        /**
         * printScreen, description, stemFrom and author are optional strings. They stay null when
         * left unset.
         */
        private String printScreen;
        private String description;
        private String stemFrom;
        private String author;

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        public String getPrintScreen() {
            return printScreen;
        }

        public void setPrintScreen(String printScreen) {
            this.printScreen = printScreen;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getStemFrom() {
            return stemFrom;
        }

        public void setStemFrom(String stemFrom) {
            this.stemFrom = stemFrom;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

    }

}
