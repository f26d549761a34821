/*
 * Models one circle notice as a bean with a string creation time and a long createTimeUnix. It
 * also holds a role number that getRoleEntity turns into a ClientCircleMemberRole and caches on
 * first call. setRole clears that cache so the next call rebuilds it from the new number. The role
 * entity is kept out of fastjson serialization, so only the number is written.
 */
package com.allaren.hairball.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.ClientCircleMemberRole;

/**
 * One circle notice (award, violation, post, member request ...).
 */
public class MsgNoticeCircleNoticeResponse {

    private int id;
    private int kind;
    private String msg;
    private int groupId;
    private int contentId;
    /**
     * datekey and createTime are stored as given; nothing here parses them.
     */
    private String datekey;
    private int interactive;
    private String createTime;
    private long createTimeUnix;
    private int role;
    /**
     * Written only by getRoleEntity, which fills it from role, and by setRole, which clears it; so
     * it is either null or built from the current role.
     */
    private ClientCircleMemberRole roleEntity;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getDatekey() {
        return datekey;
    }

    public void setDatekey(String datekey) {
        this.datekey = datekey;
    }

    public int getInteractive() {
        return interactive;
    }

    public void setInteractive(int interactive) {
        this.interactive = interactive;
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

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    /**
     * Built from the server role on first use, as CircleBasicInformationBean does; left out of JSON.
     */
    @JSONField(serialize = false)
    public ClientCircleMemberRole getRoleEntity() {
        // If convertCreateForCircleCard returns null, nothing is cached and the conversion runs
        // again on each call.
        if (roleEntity == null) {
            roleEntity = ClientCircleMemberRole.convertCreateForCircleCard(role);
        }
        return roleEntity;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
        // Clearing here keeps the cache in step with role. For example, after role 1 has been
        // read, setRole(2) makes the next getRoleEntity convert 2 instead of returning the object
        // built for 1.
        this.roleEntity = null;
    }

}
