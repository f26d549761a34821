/*
 * Holds one entry of a discussion list: its text, author id, like and unlike counts, a picture
 * with width, height and a screenshot string, and several int flags. It moves between Android
 * components as a Parcelable, and the Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. Two entries are equal when both id and originalId match, and hashCode
 * combines the same two values.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 我的中心 跟帖列表实体类
 */

public class MineCenterDiscussEntity implements Parcelable {

    /**
     * The declaration order here matches the Parcel order, from unlikes through clickContentId.
     */
    private int unlikes;
    private int level;
    private String id;
    private String originalId;
    private String text;
    private String userId;
    private String picture;
    private long createTimeUnix;
    private int likes;
    private int pictureWidth;
    private int pictureHeight;
    private int isOperation;
    private int discussType;
    private String picturePrintScreen;
    private String clickContentId;

    public MineCenterDiscussEntity() {
    }

    /**
     * Reads in the same order writeToParcel writes; changing one side without the other makes
     * every later field read the wrong data.
     */
    protected MineCenterDiscussEntity(Parcel in) {
        unlikes = in.readInt();
        level = in.readInt();
        id = in.readString();
        originalId = in.readString();
        text = in.readString();
        userId = in.readString();
        picture = in.readString();
        createTimeUnix = in.readLong();
        likes = in.readInt();
        pictureWidth = in.readInt();
        pictureHeight = in.readInt();
        isOperation = in.readInt();
        discussType = in.readInt();
        picturePrintScreen = in.readString();
        clickContentId = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild entries and arrays when unparcelling.
     */
    public static final Creator<MineCenterDiscussEntity> CREATOR = new Creator<MineCenterDiscussEntity>() {
        @Override
        public MineCenterDiscussEntity createFromParcel(Parcel in) {
            return new MineCenterDiscussEntity(in);
        }

        @Override
        public MineCenterDiscussEntity[] newArray(int size) {
            return new MineCenterDiscussEntity[size];
        }
    };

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

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getUnlikes() {
        return unlikes;
    }

    public void setUnlikes(int unlikes) {
        this.unlikes = unlikes;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    public int getPictureWidth() {
        return pictureWidth;
    }

    /**
     * Unlike the other setters, the picture size setters return this so they can be chained, e.g.
     * entity.setPictureWidth(640).setPictureHeight(480).
     */
    public MineCenterDiscussEntity setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
        return this;
    }

    public int getPictureHeight() {
        return pictureHeight;
    }

    public MineCenterDiscussEntity setPictureHeight(int pictureHeight) {
        this.pictureHeight = pictureHeight;
        return this;
    }

    public int getIsOperation() {
        return isOperation;
    }

    public void setIsOperation(int isOperation) {
        this.isOperation = isOperation;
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

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two ints, five strings, a long, five ints and then two strings; the constructor must
        // read this same sequence.
        dest.writeInt(this.unlikes);
        dest.writeInt(this.level);
        dest.writeString(this.id);
        dest.writeString(this.originalId);
        dest.writeString(this.text);
        dest.writeString(this.userId);
        dest.writeString(this.picture);
        dest.writeLong(this.createTimeUnix);
        dest.writeInt(this.likes);
        dest.writeInt(this.pictureWidth);
        dest.writeInt(this.pictureHeight);
        dest.writeInt(this.isOperation);
        dest.writeInt(this.discussType);
        dest.writeString(this.picturePrintScreen);
        dest.writeString(this.clickContentId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MineCenterDiscussEntity that = (MineCenterDiscussEntity) o;

        // Both id and originalId must match, with two nulls counting as a match; text, counts and
        // picture fields play no part.
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        return originalId != null ? originalId.equals(that.originalId) : that.originalId == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, combined with the usual 31 multiplier. For example,
        // id "a" (hash 97) and a null originalId give 31 * 97 = 3007, and two nulls give 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (originalId != null ? originalId.hashCode() : 0);
        return result;
    }
}
