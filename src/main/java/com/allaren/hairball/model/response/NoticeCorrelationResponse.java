/*
 * Models one notification entry about a discussion: who acted and what content it concerns, the
 * read state, type codes, timestamps, an image with its size and an embedded DiscussBean holding
 * the discussion itself. The three image fields are renamed in JSON through annotations on their
 * getters and setters, and every other field uses its own name.
 */
package com.allaren.hairball.model.response;

import com.alibaba.fastjson.annotation.JSONField;

public class NoticeCorrelationResponse {
    /**
     * Starts as an empty string rather than null, so the title is non-null unless the JSON or a
     * caller sets it to null.
     */
    private String contentTitle = "";
    private String contentTitleId;
    /**
     * Times come in two forms: createTime and updateTime as strings, and updateTimeUnix as a
     * number. The class does not convert between them, so keep them consistent when setting them
     * by hand.
     */
    private String createTime;
    private String discussUserId;
    private DiscussBean hbDiscuss;
    /**
     * Filled from the JSON key firstUrl; its width and height come from the keys width and height.
     */
    private String headUrl;
    private int headUrlHeight;
    private int headUrlWidth;
    /**
     * Has no getter or setter and appears only in toString.
     */
    private String id;
    private String nickName;
    private int noticeType;
    /**
     * Exposed through isReadStatus, following the bean naming rule for booleans, so the property
     * name is still readStatus.
     */
    private boolean readStatus;
    /**
     * Stored and returned unchanged; nothing in this class derives it from other fields.
     */
    private int total;
    private int type;
    private String updateTime;
    private long updateTimeUnix;

    public String getContentTitle() {
        return this.contentTitle;
    }

    public String getContentTitleId() {
        return this.contentTitleId;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public String getDiscussUserId() {
        return this.discussUserId;
    }

    public NoticeCorrelationResponse.DiscussBean getHbDiscuss() {
        return this.hbDiscuss;
    }

    /**
     * Maps the image URL to JSON key firstUrl; the paired setter uses the same key so that reading
     * and writing agree.
     */
    @JSONField(name = "firstUrl")
    public String getHeadUrl() {
        return this.headUrl;
    }

    /**
     * Height and width map to the plain keys height and width, not to names tied to headUrl.
     */
    @JSONField(name = "height")
    public int getHeadUrlHeight() {
        return this.headUrlHeight;
    }

    @JSONField(name = "width")
    public int getHeadUrlWidth() {
        return this.headUrlWidth;
    }

    public String getNickName() {
        return this.nickName;
    }

    public int getNoticeType() {
        return this.noticeType;
    }

    public int getTotal() {
        return this.total;
    }

    public int getType() {
        return this.type;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public long getUpdateTimeUnix() {
        return this.updateTimeUnix;
    }

    public boolean isReadStatus() {
        return this.readStatus;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setContentTitleId(String contentTitleId) {
        this.contentTitleId = contentTitleId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDiscussUserId(String discussUserId) {
        this.discussUserId = discussUserId;
    }

    public void setHbDiscuss(NoticeCorrelationResponse.DiscussBean hbDiscuss) {
        this.hbDiscuss = hbDiscuss;
    }

    @JSONField(name = "firstUrl")
    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    @JSONField(name = "height")
    public void setHeadUrlHeight(int headUrlHeight) {
        this.headUrlHeight = headUrlHeight;
    }

    @JSONField(name = "width")
    public void setHeadUrlWidth(int headUrlWidth) {
        this.headUrlWidth = headUrlWidth;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUpdateTimeUnix(long updateTimeUnix) {
        this.updateTimeUnix = updateTimeUnix;
    }

    @Override
    public String toString() {
        // Lists every field, including id, which is reachable only here.
        return "NoticeCorrelationResponse{id='" + this.id + '\'' + ", contentTitleId='" + this.contentTitleId + '\'' + ", contentTitle='" + this.contentTitle + '\'' + ", readStatus=" + this.readStatus + ", noticeType=" + this.noticeType + ", discussUserId='" + this.discussUserId + '\'' + ", type=" + this.type + ", createTime='" + this.createTime + '\'' + ", updateTime='" + this.updateTime + '\'' + ", updateTimeUnix=" + this.updateTimeUnix + ", headUrl='" + this.headUrl + '\'' + ", headUrlWidth=" + this.headUrlWidth + ", headUrlHeight=" + this.headUrlHeight + ", nickName='" + this.nickName + '\'' + ", total=" + this.total + ", hbDiscuss=" + this.hbDiscuss + '}';
    }

    /**
     * A non-static inner class, so any instance made in code needs an enclosing object, as in
     * outer.new DiscussBean(), unlike the static nested beans in the other response classes.
     */
    public class DiscussBean {
        private String clickContentId;
        private int discussType;
        private String headUrl;
        private int level;
        private int likes;
        private String nickName;
        /**
         * The picture comes with its own width, height, type string and a separate
         * picturePrintScreen URL, all stored exactly as received.
         */
        private String picture;
        private int pictureHeight;
        private String picturePrintScreen;
        private String pictureType;
        private int pictureWidth;
        private String text;
        /**
         * likes and unlikes are independent counters with no checks on range or sign.
         */
        private int unlikes;
        private String url;

        public String getClickContentId() {
            return this.clickContentId;
        }

        public int getDiscussType() {
            return this.discussType;
        }

        public String getHeadUrl() {
            return this.headUrl;
        }

        public int getLevel() {
            return this.level;
        }

        public int getLikes() {
            return this.likes;
        }

        public String getNickName() {
            return this.nickName;
        }

        public String getPicture() {
            return this.picture;
        }

        public int getPictureHeight() {
            return this.pictureHeight;
        }

        public String getPicturePrintScreen() {
            return this.picturePrintScreen;
        }

        public String getPictureType() {
            return this.pictureType;
        }

        public int getPictureWidth() {
            return this.pictureWidth;
        }

        public String getText() {
            return this.text;
        }

        public int getUnlikes() {
            return this.unlikes;
        }

        public String getUrl() {
            return this.url;
        }

        public void setClickContentId(String clickContentId) {
            this.clickContentId = clickContentId;
        }

        public void setDiscussType(int discussType) {
            this.discussType = discussType;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setLikes(int likes) {
            this.likes = likes;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public void setPictureHeight(int pictureHeight) {
            this.pictureHeight = pictureHeight;
        }

        public void setPicturePrintScreen(String picturePrintScreen) {
            this.picturePrintScreen = picturePrintScreen;
        }

        public void setPictureType(String pictureType) {
            this.pictureType = pictureType;
        }

        public void setPictureWidth(int pictureWidth) {
            this.pictureWidth = pictureWidth;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUnlikes(int unlikes) {
            this.unlikes = unlikes;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "DiscussBean{unlikes=" + this.unlikes + ", level=" + this.level + ", nickName='" + this.nickName + '\'' + ", headUrl='" + this.headUrl + '\'' + ", text='" + this.text + '\'' + ", url='" + this.url + '\'' + ", likes=" + this.likes + ", pictureType='" + this.pictureType + '\'' + ", picture='" + this.picture + '\'' + ", pictureWidth=" + this.pictureWidth + ", pictureHeight=" + this.pictureHeight + ", discussType=" + this.discussType + ", picturePrintScreen='" + this.picturePrintScreen + '\'' + ", clickContentId='" + this.clickContentId + '\'' + '}';
        }
    }
}
