/*
 * Holds one user feedback entry and its replies, both parsed and written with fastjson. Each keeps
 * its image as a MediaBean but exchanges it in JSON as a plain URL string under the key "img".
 * setImg turns the string into a MediaBean through MediaBean.parseMediaUrl, and getImg gives back
 * just the URL. The MediaBean accessors are marked serialize = false, so the image appears in JSON
 * output only once, as "img". ReplyBean repeats the same pattern for each reply.
 */
package com.allaren.hairball.model.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class FeedbackBean {

    private String id;
    private String createTime;
    private String userId;
    private String disposePerson;
    private String type;
    private String description;
    private String contact;

    /**
     * Backs both the "img" string accessors and the getFeedbackImg/setFeedbackImg pair. Setting
     * either one replaces the other's view of the image.
     */
    private MediaBean feedbackImg;

    private String genre;

    private List<ReplyBean> replyList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisposePerson() {
        return disposePerson;
    }

    public void setDisposePerson(String disposePerson) {
        this.disposePerson = disposePerson;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Returns null when no image is held, so "img" carries no URL. Otherwise it returns only the
     * MediaBean's URL, and other MediaBean fields are not written out.
     */
    @JSONField(name = "img")
    public String getImg() {
        return feedbackImg == null ? null : feedbackImg.getUrl();
    }

    /**
     * Replaces any existing image with whatever MediaBean.parseMediaUrl returns for the given
     * string.
     */
    @JSONField(name = "img")
    public void setImg(String img) {
        this.feedbackImg = MediaBean.parseMediaUrl(img);
    }

    /**
     * serialize = false stops fastjson from writing the MediaBean as a second image field next to
     * "img".
     */
    @JSONField(serialize = false)
    public MediaBean getFeedbackImg() {
        return feedbackImg;
    }

    @JSONField(serialize = false)
    public void setFeedbackImg(MediaBean feedbackImg) {
        this.feedbackImg = feedbackImg;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public List<ReplyBean> getReplyList() {
        return replyList;
    }

    public void setReplyList(List<ReplyBean> replyList) {
        this.replyList = replyList;
    }

    /**
     * One reply to a feedback entry. It has the same fields as the outer bean, plus feedbackId, a
     * numeric createTimeUnix and a status string.
     */
    public static class ReplyBean {

        private String genre;
        private String feedbackId;
        private String disposePerson;
        private String description;
        private String id;
        private String createTime;
        private long createTimeUnix;
        private String userId;

        private MediaBean replyImg;

        private String status;

        public String getGenre() {
            return genre;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        public String getFeedbackId() {
            return feedbackId;
        }

        public void setFeedbackId(String feedbackId) {
            this.feedbackId = feedbackId;
        }

        public String getDisposePerson() {
            return disposePerson;
        }

        public void setDisposePerson(String disposePerson) {
            this.disposePerson = disposePerson;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public long getCreateTimeUnix() {
            return createTimeUnix;
        }

        /**
         * Unlike the other setters in this class, this one returns this, so it can start a chained
         * call.
         */
        public ReplyBean setCreateTimeUnix(long createTimeUnix) {
            this.createTimeUnix = createTimeUnix;
            return this;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * Same "img" mapping as the outer class, backed by replyImg.
         */
        @JSONField(name = "img")
        public String getImg() {
            return replyImg == null ? null : replyImg.getUrl();
        }

        @JSONField(name = "img")
        public void setImg(String img) {
            this.replyImg = MediaBean.parseMediaUrl(img);
        }

        /**
         * Named like the outer class's accessor but reads replyImg. serialize = false keeps the
         * MediaBean out of JSON.
         */
        @JSONField(serialize = false)
        public MediaBean getFeedbackImg() {
            return replyImg;
        }

        @JSONField(serialize = false)
        public void setFeedbackImg(MediaBean replyImg) {
            this.replyImg = replyImg;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
