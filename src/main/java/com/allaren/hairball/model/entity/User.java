package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * There is no equals or hashCode override, so instances compare by identity.
 */
public class User implements Parcelable {

    private long date;
    private String signature;
    private int city;
    /**
     * Starts as "" and the setter turns null into "", so the nickname stays non-null through the
     * initializer and setter.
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
     * Award amounts are floats and travel through the parcel with writeFloat and readFloat.
     */
    private float freezeAward;
    private float award;

    public User() {
    }

    /**
     * Reads must mirror writeToParcel in order and type, floats included. A mismatch shifts every
     * later field.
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
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
    }
}
