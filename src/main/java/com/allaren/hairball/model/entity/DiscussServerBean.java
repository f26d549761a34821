/*
 * Holds one comment as parsed from server data, with nested replies of the same type in childs, so
 * a reply thread forms a tree. It implements Parcelable so it can travel between Android
 * components, and Serializable. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order and with the same types. copy() turns a record into the app's
 * DiscussLinkedList.DiscussBean, folding the flat picture fields into one MediaBean.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 评论（用于解析服务器返回的数据）
 */

public class DiscussServerBean implements Parcelable, Serializable {

    private int level;

    private String nickName;

    private String parentUserId;

    private String headUrl;

    private String userId;

    private String parentId;

    private String picture;

    private String parentNickName;

    private int unlikes;

    private String createTime;

    private String id;

    private String text;

    private int likes;

    private int isOperation;

    /**
     * Nested replies, which are also DiscussServerBean objects. Parcelling walks down this list
     * through CREATOR, so a deep thread is written and read one level at a time. The list may be
     * null; a null list is written as a marker and read back as null, not as an empty list.
     */
    private List<DiscussServerBean> childs;

    private String originalId;

    /**
     * Creation time as a number, kept apart from the createTime string; it is parcelled with
     * writeLong and readLong, not as an int.
     */
    private long createTimeUnix;

    private String pictureType;

    private int pictureWidth;

    private int pictureHeight;

    private int discussType;

    private String picturePrintScreen;

    private String clickContentId;

    private String topId;

    /**
     * Parcel has no boolean call here, so this flag and parentIsOutsider are stored as a single
     * byte each (1 or 0).
     */
    private boolean isOutsider;

    private boolean parentIsOutsider;

    public DiscussServerBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Adding, removing or reordering a
     * field on one side only shifts every later value and corrupts the whole object.
     */
    protected DiscussServerBean(Parcel in) {
        level = in.readInt();
        nickName = in.readString();
        parentUserId = in.readString();
        headUrl = in.readString();
        userId = in.readString();
        parentId = in.readString();
        picture = in.readString();
        parentNickName = in.readString();
        unlikes = in.readInt();
        createTime = in.readString();
        id = in.readString();
        text = in.readString();
        likes = in.readInt();
        isOperation = in.readInt();
        // Recurses through CREATOR for each child, so each child runs this same constructor.
        childs = in.createTypedArrayList(DiscussServerBean.CREATOR);
        originalId = in.readString();
        createTimeUnix = in.readLong();
        pictureType = in.readString();
        pictureWidth = in.readInt();
        pictureHeight = in.readInt();
        discussType = in.readInt();
        picturePrintScreen = in.readString();
        clickContentId = in.readString();
        topId = in.readString();
        // Any nonzero byte reads back as true; writeToParcel writes only 1 or 0.
        isOutsider = in.readByte() != 0;
        parentIsOutsider = in.readByte() != 0;
    }

    /**
     * Required by Parcelable to rebuild instances. The constructor above also uses it to rebuild
     * the childs list.
     */
    public static final Creator<DiscussServerBean> CREATOR = new Creator<DiscussServerBean>() {
        @Override
        public DiscussServerBean createFromParcel(Parcel in) {
            return new DiscussServerBean(in);
        }

        @Override
        public DiscussServerBean[] newArray(int size) {
            return new DiscussServerBean[size];
        }
    };

    /**
     * Builds a new DiscussBean field by field from this record. childs, picture, pictureType,
     * pictureWidth, pictureHeight and picturePrintScreen are not set directly. The picture fields
     * reach the result only through a MediaBean.
     */
    public DiscussLinkedList.DiscussBean copy() {
        DiscussLinkedList.DiscussBean discussBean = new DiscussLinkedList.DiscussBean();
        discussBean.setLevel(level);
        discussBean.setNickName(nickName);
        discussBean.setParentUserId(parentUserId);
        discussBean.setHeadUrl(headUrl);
        discussBean.setUserId(userId);
        discussBean.setParentId(parentId);
        discussBean.setParentNickName(parentNickName);
        discussBean.setUnlikes(unlikes);
        discussBean.setCreateTime(createTime);
        discussBean.setId(id);
        discussBean.setText(text);
        discussBean.setLikes(likes);
        discussBean.setIsOperation(isOperation);
        discussBean.setOriginalId(originalId);
        discussBean.setCreateTimeUnix(createTimeUnix);
        discussBean.setDiscussType(discussType);
        discussBean.setClickContentId(clickContentId);
        discussBean.setTopId(topId);
        discussBean.setOutsider(isOutsider);
        discussBean.setParentIsOutsider(parentIsOutsider);

        // TextUtils.isEmpty is true for null and for "". In that case the result gets no
        // MediaBean, and pictureType, size and print screen are dropped even if set. Example:
        // picture "" with pictureWidth 300 gives a bean with no media.
        if (!TextUtils.isEmpty(picture)) {
            MediaBean mediaBean = new MediaBean();
            mediaBean.setUrl(picture);
            mediaBean.setFileType(pictureType);
            discussBean.setMediaBean(mediaBean);

            // Size and cover are set on the same mediaBean instance after it has been handed to
            // discussBean.
            mediaBean.setWidth(pictureWidth);
            mediaBean.setHeight(pictureHeight);
            mediaBean.setCover(picturePrintScreen);
        }
        return discussBean;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        dest.writeString(nickName);
        dest.writeString(parentUserId);
        dest.writeString(headUrl);
        dest.writeString(userId);
        dest.writeString(parentId);
        dest.writeString(picture);
        dest.writeString(parentNickName);
        dest.writeInt(unlikes);
        dest.writeString(createTime);
        dest.writeString(id);
        dest.writeString(text);
        dest.writeInt(likes);
        dest.writeInt(isOperation);
        // Writes each child with its own writeToParcel, so the whole reply subtree goes into the
        // parcel.
        dest.writeTypedList(childs);
        dest.writeString(originalId);
        dest.writeLong(createTimeUnix);
        dest.writeString(pictureType);
        dest.writeInt(pictureWidth);
        dest.writeInt(pictureHeight);
        dest.writeInt(discussType);
        dest.writeString(picturePrintScreen);
        dest.writeString(clickContentId);
        dest.writeString(topId);
        // Booleans become a byte, 1 for true and 0 for false, matching the != 0 test on read.
        dest.writeByte((byte) (isOutsider ? 1 : 0));
        dest.writeByte((byte) (parentIsOutsider ? 1 : 0));
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getParentUserId() {
        return parentUserId;
    }

    public void setParentUserId(String parentUserId) {
        this.parentUserId = parentUserId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getParentNickName() {
        return parentNickName;
    }

    public void setParentNickName(String parentNickName) {
        this.parentNickName = parentNickName;
    }

    public int getUnlikes() {
        return unlikes;
    }

    public void setUnlikes(int unlikes) {
        this.unlikes = unlikes;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getIsOperation() {
        return isOperation;
    }

    public void setIsOperation(int isOperation) {
        this.isOperation = isOperation;
    }

    /**
     * Returns the stored list itself, which may be null when the server sent no replies or nothing
     * set it.
     */
    public List<DiscussServerBean> getChilds() {
        return childs;
    }

    public void setChilds(List<DiscussServerBean> childs) {
        this.childs = childs;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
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

    public int getDiscussType() {
        return discussType;
    }

    public void setDiscussType(int discussType) {
        this.discussType = discussType;
    }

    public String getPicturePrintScreen() {
        return picturePrintScreen;
    }

    public void setPicturePrintScreen(String picturePrintScreen) {
        this.picturePrintScreen = picturePrintScreen;
    }

    public String getClickContentId() {
        return clickContentId;
    }

    public void setClickContentId(String clickContentId) {
        this.clickContentId = clickContentId;
    }

    public String getTopId() {
        return topId;
    }

    public void setTopId(String topId) {
        this.topId = topId;
    }

    public boolean isOutsider() {
        return isOutsider;
    }

    /**
     * The accessor pair is named for an "outsider" property while the field keeps the is prefix.
     */
    public void setOutsider(boolean outsider) {
        isOutsider = outsider;
    }

    public boolean isParentIsOutsider() {
        return parentIsOutsider;
    }

    public void setParentIsOutsider(boolean parentIsOutsider) {
        this.parentIsOutsider = parentIsOutsider;
    }

    @Override
    public String toString() {
        // Includes childs, so printing a comment also prints every nested reply through its own
        // toString.
        return "DiscussServerBean{" +
                "level=" + level +
                ", nickName='" + nickName + '\'' +
                ", parentUserId='" + parentUserId + '\'' +
                ", headUrl='" + headUrl + '\'' +
                ", userId='" + userId + '\'' +
                ", parentId='" + parentId + '\'' +
                ", picture='" + picture + '\'' +
                ", parentNickName='" + parentNickName + '\'' +
                ", unlikes=" + unlikes +
                ", createTime='" + createTime + '\'' +
                ", id='" + id + '\'' +
                ", text='" + text + '\'' +
                ", likes=" + likes +
                ", isOperation=" + isOperation +
                ", childs=" + childs +
                ", originalId='" + originalId + '\'' +
                ", createTimeUnix=" + createTimeUnix +
                ", pictureType='" + pictureType + '\'' +
                ", pictureWidth=" + pictureWidth +
                ", pictureHeight=" + pictureHeight +
                ", discussType=" + discussType +
                ", picturePrintScreen='" + picturePrintScreen + '\'' +
                ", clickContentId='" + clickContentId + '\'' +
                ", topId='" + topId + '\'' +
                ", isOutsider=" + isOutsider +
                ", parentIsOutsider=" + parentIsOutsider +
                '}';
    }
}
