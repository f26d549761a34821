/*
 * Holds one circle operation-log entry: who acted, on whom, in which group, the kind of operation
 * and its timestamps. Entries are identified by their id alone through equals and hashCode.
 * isSupportType checks that the kind falls in the handled range, and getNickName never yields
 * null.
 */
package com.allaren.hairball.model.entity.circle;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 圈子操作日志Bean
 */

public class CircleOperationLogBean {

    private String createTime;       // 创建时间
    private long createTimeUnix;    // 日志创建时间
    private int groupId;     // 群id
    private String headUrl; // 操作人头像
    private int id;     // 操作记录ID
    private String img;
    private int kind;       // 操作类别
    private String nickName;   // 操作人昵称
    private String operatorUid;      // 操作人id
    private String pNickName;   //被操作人昵称
    private String passivityUid;      // 被操作人id
    private String updateTime; // 更新时间

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CircleOperationLogBean that = (CircleOperationLogBean) o;

        // Two entries with the same id are equal even if every other field differs, so contains or
        // a HashSet treats a re-sent entry with id 12 as a duplicate.
        return id == that.id;

    }

    public String getCreateTime() {
        return createTime;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public int getKind() {
        return kind;
    }

    public String getNickName() {
        // Null and empty nicknames both become "".
        return TextUtils.isEmpty(nickName) ? "" : nickName;
    }

    public String getOperatorUid() {
        return operatorUid;
    }

    public String getPNickName() {
        return pNickName;
    }

    public String getPassivityUid() {
        return passivityUid;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public int hashCode() {
        // Hashes on id only, matching equals.
        return id;
    }

    /**
     * True only for kinds 1 through 5 inclusive; 0, 6 and negative kinds return false. The
     * annotation keeps fastjson from writing this getter out as a supportType property.
     */
    @JSONField(serialize = false)
    public boolean isSupportType() {
        return kind <= 5 && kind >= 1;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOperatorUid(String operatorUid) {
        this.operatorUid = operatorUid;
    }

    public void setPNickName(String pNickName) {
        this.pNickName = pNickName;
    }

    public void setPassivityUid(String passivityUid) {
        this.passivityUid = passivityUid;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
