/*
 * Holds one comment notice as a mutable bean: the comment's own author, text and picture fields, a
 * parallel set of parent-prefixed fields for the comment it answers, and the post it belongs to as
 * a nested ListTopBean. Nothing here validates or derives values. Each getter returns the field as
 * last set, so unset strings stay null, unset numbers stay 0 and outsider stays false.
 */
package com.allaren.hairball.model.entity;

/**
 * A comment shown in the comment-notice list, with the comment it answers and the post it belongs to.
 */
public class DiscussCenterBean {

    /**
     * Identifies this comment itself. originalId below is a separate value, and the paging request
     * DiscussGetEntity carries a field of the same name.
     */
    private String id;
    private String originalId;
    private String userId;
    private String nickName;
    private String headUrl;
    private int level;
    private boolean outsider;
    private String text;
    /**
     * Kept apart from parentDiscussType so the comment and the one it answers can each have their
     * own type; no range is checked on either int.
     */
    private int discussType;
    private String clickContentId;
    /**
     * picture, pictureType, pictureWidth, pictureHeight and picturePrintScreen belong together.
     * Width and height stay 0 when never set, so any aspect ratio taken from them, such as width 0
     * over height 0, needs a zero check first.
     */
    private String picture;
    private String pictureType;
    private int pictureWidth;
    private int pictureHeight;
    private String picturePrintScreen;
    /**
     * The parent-prefixed fields repeat the type, text and picture fields above for the comment
     * being answered. Unlike this comment, no width or height is kept for the parent picture.
     */
    private int parentDiscussType;
    private String parentText;
    private String parentPicture;
    private String parentPictureType;
    private String parentPicturePrintScreen;
    /**
     * Stored as a raw long; this class converts it to no date or text.
     */
    private long createTimeUnix;
    /**
     * The whole post object is held here rather than only its id; it is null when never set.
     */
    private ListTopBean content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isOutsider() {
        return outsider;
    }

    public void setOutsider(boolean outsider) {
        this.outsider = outsider;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDiscussType() {
        return discussType;
    }

    public void setDiscussType(int discussType) {
        this.discussType = discussType;
    }

    public String getClickContentId() {
        return clickContentId;
    }

    public void setClickContentId(String clickContentId) {
        this.clickContentId = clickContentId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPictureType() {
        return pictureType;
    }

    public void setPictureType(String pictureType) {
        this.pictureType = pictureType;
    }

    public int getPictureWidth() {
        return pictureWidth;
    }

    public void setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
    }

    public int getPictureHeight() {
        return pictureHeight;
    }

    public void setPictureHeight(int pictureHeight) {
        this.pictureHeight = pictureHeight;
    }

    public String getPicturePrintScreen() {
        return picturePrintScreen;
    }

    public void setPicturePrintScreen(String picturePrintScreen) {
        this.picturePrintScreen = picturePrintScreen;
    }

    public int getParentDiscussType() {
        return parentDiscussType;
    }

    public void setParentDiscussType(int parentDiscussType) {
        this.parentDiscussType = parentDiscussType;
    }

    public String getParentText() {
        return parentText;
    }

    public void setParentText(String parentText) {
        this.parentText = parentText;
    }

    public String getParentPicture() {
        return parentPicture;
    }

    public void setParentPicture(String parentPicture) {
        this.parentPicture = parentPicture;
    }

    public String getParentPictureType() {
        return parentPictureType;
    }

    public void setParentPictureType(String parentPictureType) {
        this.parentPictureType = parentPictureType;
    }

    public String getParentPicturePrintScreen() {
        return parentPicturePrintScreen;
    }

    public void setParentPicturePrintScreen(String parentPicturePrintScreen) {
        this.parentPicturePrintScreen = parentPicturePrintScreen;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    public ListTopBean getContent() {
        return content;
    }

    public void setContent(ListTopBean content) {
        this.content = content;
    }

}
