/*
 * Holds a user's profile and account data (name, avatar, region, sign-in and money figures, post
 * and circle counts, and invite details) and passes it between Android components as a Parcelable.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them, with the
 * boolean carried as a single byte. getBusinessCardFileName hashes thirteen of these fields into a
 * .jpg file name.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.allaren.base.util.Md5Utils;

public class User implements Parcelable {

    private long date;
    private String signature;
    /**
     * Region is kept both as int codes (city, province) and as names; only the names go into the
     * business card file name.
     */
    private int city;
    /**
     * Starts as an empty string, and setNickName maps null to empty, so it is not null on those
     * paths; a null read from a Parcel is assigned as it is.
     */
    private String nickName = "";
    private int sex;
    private String headUrl;
    private String token;
    private int isMask;
    private int isForbidden;
    private int province;
    private String cityName;
    private String phone;
    private String id;
    private String provinceName;
    /**
     * award goes into the business card file name, but freezeAward does not.
     */
    private float freezeAward;
    private float award;
    /**
     * Dividend screens: consecutive sign-in days, money balance (yuan), exchangeable MQT and
     * whether an Alipay account is bound.
     */
    private int signInCount;
    private float balance;
    private float exchangeableAward;
    private boolean bindAli;
    /**
     * Business card: sign-up time (ms), post, circle and comment counts, invite code and link.
     */
    private long createTimeUnix;
    private int contentCount;
    private int groupCount;
    private int commentCount;
    private String inviteCode;
    private String inviteUrl;

    public User() {
    }

    /**
     * Reads every field in writeToParcel's order; a new field must be added at the same position
     * in both methods.
     */
    protected User(Parcel in) {
        date = in.readLong();
        signature = in.readString();
        city = in.readInt();
        nickName = in.readString();
        sex = in.readInt();
        headUrl = in.readString();
        token = in.readString();
        isMask = in.readInt();
        isForbidden = in.readInt();
        province = in.readInt();
        cityName = in.readString();
        phone = in.readString();
        id = in.readString();
        provinceName = in.readString();
        freezeAward = in.readFloat();
        award = in.readFloat();
        signInCount = in.readInt();
        balance = in.readFloat();
        exchangeableAward = in.readFloat();
        // Any nonzero byte reads back as true.
        bindAli = in.readByte() != 0;
        createTimeUnix = in.readLong();
        contentCount = in.readInt();
        groupCount = in.readInt();
        commentCount = in.readInt();
        inviteCode = in.readString();
        inviteUrl = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild users and arrays from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        // null becomes an empty string, so after setNickName(null) getNickName() returns "".
        this.nickName = nickName == null ? "" : nickName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIsMask() {
        return isMask;
    }

    public void setIsMask(int isMask) {
        this.isMask = isMask;
    }

    public int getIsForbidden() {
        return isForbidden;
    }

    public void setIsForbidden(int isForbidden) {
        this.isForbidden = isForbidden;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public float getFreezeAward() {
        return freezeAward;
    }

    public void setFreezeAward(float freezeAward) {
        this.freezeAward = freezeAward;
    }

    public float getAward() {
        return award;
    }

    public void setAward(float award) {
        this.award = award;
    }

    public int getSignInCount() {
        return signInCount;
    }

    public void setSignInCount(int signInCount) {
        this.signInCount = signInCount;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public float getExchangeableAward() {
        return exchangeableAward;
    }

    public void setExchangeableAward(float exchangeableAward) {
        this.exchangeableAward = exchangeableAward;
    }

    public boolean isBindAli() {
        return bindAli;
    }

    public void setBindAli(boolean bindAli) {
        this.bindAli = bindAli;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    public int getContentCount() {
        return contentCount;
    }

    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public void setInviteUrl(String inviteUrl) {
        this.inviteUrl = inviteUrl;
    }

    /**
     * File name of a user's rendered business card: a hash of what the card shows, so the same
     * values give the same file and any change gives a new one.
     */
    public static String getBusinessCardFileName(User user) {
        // The user must not be null, because its fields are read directly. Thirteen fields are
        // joined with | in a fixed order; a null string is added as the text null, and floats use
        // Java's default form, so an award of 1.5 adds 1.5. Signature, phone, token, balance and
        // the other fields are left out, so changing only those keeps the same name.
        // Md5Utils.md5OfString's result then gets ".jpg" appended.
        return Md5Utils.md5OfString(user.id + "|" + user.nickName + "|" + user.headUrl + "|" + user.sex + "|"
                + user.provinceName + "|" + user.cityName + "|" + user.createTimeUnix + "|" + user.contentCount + "|"
                + user.groupCount + "|" + user.commentCount + "|" + user.award + "|" + user.inviteCode + "|"
                + user.inviteUrl) + ".jpg";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout the Parcel constructor expects: 26 values, from date to
        // inviteUrl.
        dest.writeLong(this.date);
        dest.writeString(this.signature);
        dest.writeInt(this.city);
        dest.writeString(this.nickName);
        dest.writeInt(this.sex);
        dest.writeString(this.headUrl);
        dest.writeString(this.token);
        dest.writeInt(this.isMask);
        dest.writeInt(this.isForbidden);
        dest.writeInt(this.province);
        dest.writeString(this.cityName);
        dest.writeString(this.phone);
        dest.writeString(this.id);
        dest.writeString(this.provinceName);
        dest.writeFloat(this.freezeAward);
        dest.writeFloat(this.award);
        dest.writeInt(this.signInCount);
        dest.writeFloat(this.balance);
        dest.writeFloat(this.exchangeableAward);
        // Written as one byte, 1 or 0, because the constructor reads it with readByte and compares
        // it with 0.
        dest.writeByte((byte) (this.bindAli ? 1 : 0));
        dest.writeLong(this.createTimeUnix);
        dest.writeInt(this.contentCount);
        dest.writeInt(this.groupCount);
        dest.writeInt(this.commentCount);
        dest.writeString(this.inviteCode);
        dest.writeString(this.inviteUrl);
    }
}
