/*
 * Holds one circle member's id, role, avatar URL, nickname, user id and join time as parsed by
 * fastjson. The avatar URL is parsed lazily into a cached MediaBean that setHeadUrl clears. The
 * role int is converted lazily into a role entity using the member-list conversion. Equality
 * accepts a match on either id or userId.
 */
package com.allaren.hairball.model.entity.circle;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.ClientCircleMemberRole;
import com.allaren.hairball.model.entity.MediaBean;

public class CircleMemberBean {

    private int id;
    private int role;       // 用户在群的角色
    private String headUrl;
    @JSONField(serialize = false)
    private MediaBean headMediaBean;
    private String nickName;
    private String userId;
    private String createTime;
    private ClientCircleMemberRole roleEntity;//根据role转换的角色信息

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CircleMemberBean bean = (CircleMemberBean) o;

        // When both ids are 0, only userId decides, and two null userIds compare equal through
        // TextUtils.equals. Otherwise either key suffices: id 5 with userId "a" equals id 7 with
        // userId "a", and id 5 with "a" equals id 5 with "b".
        if (id == 0 && bean.id == 0) {
            return TextUtils.equals(userId, bean.userId);
        }
        return id == bean.id || TextUtils.equals(userId, bean.userId);
    }

    public String getCreateTime() {
        return createTime;
    }

    @Nullable
    public MediaBean getHeadMediaBean() {
        if (headMediaBean != null) {
            return headMediaBean;
        }
        // A null or empty URL gives null and caches nothing, so a URL set later is still parsed.
        if (TextUtils.isEmpty(headUrl)) {
            return null;
        }

        headMediaBean = MediaBean.parseMediaUrl(headUrl);
        return headMediaBean;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public int getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public int getRole() {
        return role;
    }

    public ClientCircleMemberRole getRoleEntity() {
        // Built once from role on first call and reused on later calls.
        if (roleEntity == null) {
            roleEntity = ClientCircleMemberRole
                    .convertCreateForMemberList(role);
        }
        return roleEntity;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // equals can match on id alone or on userId alone, so neither may feed the hash.
        return 0;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setHeadUrl(String headUrl) {
        this.headMediaBean = null;
        this.headUrl = headUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
