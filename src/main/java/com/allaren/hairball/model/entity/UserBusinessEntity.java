/*
 * Holds the profile figures of one user (name, id, invite code, QR text, address and several
 * counts) and derives an image file name from them. generateFileName builds the name from the
 * toString text, so every field feeds it. Two entities with equal fields give equal input.
 * Changing any field, for instance publishCount from 3 to 4, yields a different input string.
 */
package com.allaren.hairball.model.entity;

import com.allaren.base.util.Md5Utils;

public class UserBusinessEntity
{
    /**
     * 用户名
     */
    private String userName;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 邀请码
     */
    private String inviteCode;

    /**
     * 二维码生成的文本
     */
    private String QRCodeString;

    /**
     * 用户地址
     */
    private String userAddress;

    /**
     * 加入天数
     */
    private int joinDuring;

    /**
     * 发贴数
     */
    private int publishCount;

    /**
     * 评论数
     */
    private int commentCount;

    /**
     * 参与圈子数量
     */
    private int jointCircleCount;

    /**
     * 获得的奖励
     */
    private int getAward;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getInviteCode()
    {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode)
    {
        this.inviteCode = inviteCode;
    }

    public String getQRCodeString()
    {
        return QRCodeString;
    }

    public void setQRCodeString(String QRCodeString)
    {
        this.QRCodeString = QRCodeString;
    }

    public String getUserAddress()
    {
        return userAddress;
    }

    public void setUserAddress(String userAddress)
    {
        this.userAddress = userAddress;
    }

    public int getJoinDuring()
    {
        return joinDuring;
    }

    public void setJoinDuring(int joinDuring)
    {
        this.joinDuring = joinDuring;
    }

    public int getPublishCount()
    {
        return publishCount;
    }

    public void setPublishCount(int publishCount)
    {
        this.publishCount = publishCount;
    }

    public int getCommentCount()
    {
        return commentCount;
    }

    public void setCommentCount(int commentCount)
    {
        this.commentCount = commentCount;
    }

    public int getJointCircleCount()
    {
        return jointCircleCount;
    }

    public void setJointCircleCount(int jointCircleCount)
    {
        this.jointCircleCount = jointCircleCount;
    }

    /**
     * The field itself is named getAward, which is why its accessors read getGetAward and
     * setGetAward.
     */
    public int getGetAward()
    {
        return getAward;
    }

    public void setGetAward(int getAward)
    {
        this.getAward = getAward;
    }

    public String generateFileName()
    {
        // Md5Utils.md5OfString turns the toString text into the base of the name, and .jpg is
        // appended. A null field shows as null inside its quotes, so a null userName and the
        // literal text "null" give the same input.
        return Md5Utils.md5OfString(toString()) + ".jpg";
    }

    /**
     * This exact format is the input to generateFileName, so reordering, renaming or adding fields
     * here changes every generated file name.
     */
    @Override
    public String toString()
    {
        return "UserBusinessEntity{" +
                "userName='" + userName + '\'' +
                ", userId='" + userId + '\'' +
                ", inviteCode='" + inviteCode + '\'' +
                ", QRCodeString='" + QRCodeString + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", joinDuring=" + joinDuring +
                ", publishCount=" + publishCount +
                ", commentCount=" + commentCount +
                ", jointCircleCount=" + jointCircleCount +
                ", getAward=" + getAward +
                '}';
    }
}
