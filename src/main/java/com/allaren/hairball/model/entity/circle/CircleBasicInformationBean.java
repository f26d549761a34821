/*
 * Holds one circle's basic details (counts, avatar, fee, intro, creator, member avatars, invite
 * code, pending-audit count and the viewer's role) and moves them through Android Parcels and
 * fastjson. Avatar URLs are parsed lazily into cached MediaBean objects, and the role int is
 * converted lazily into a cached role entity. setImg, setUserHeadList and setRole drop those
 * caches so the next getter rebuilds them. Setting userNum or the avatar list calls
 * reviseMemberCountAndHead, which trims surplus avatars to the member count. Identity is the
 * circle id alone, and isDisplayChange compares the fields shown on screen.
 */
package com.allaren.hairball.model.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.ClientCircleMemberRole;
import com.allaren.hairball.model.entity.MediaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子基本信息
 */

public class CircleBasicInformationBean implements Parcelable {

    private int userNum;    // 圈子人数
    private String img; // 圈子头像url
    private float award;    // 房间的费用
    private String intro;       // 圈子介绍
    private boolean isAudit;    // 是否需要审核
    private String name;       // 圈子名称
    private int contentNum;     // 内容数量
    private int id;     // 圈子ID
    private String userId;       // 创建人id
    private String nickName;    // 创建人昵称
    private List<String> userHeadList; // 成员头像列表
    /**
     * Excluded from fastjson output; normally built from userHeadList by getUserHeadListMediaBean.
     */
    @JSONField(serialize = false)
    private ArrayList<MediaBean> userHeadListMediaBean; // 成员头像列表
    private long createTimeUnix;       // 创建时间
    private String groupInfoUrl;    // 圈子介绍网页
    private String inviteCode;   //圈子的邀请码
    private int auditCount; //待审核人数
    private int role; // 用户在群的角色
    /**
     * Cached result of converting role; setRole resets it to null so getRoleEntity converts again.
     */
    private ClientCircleMemberRole roleEntity;//根据role转换的角色信息

    /**
     * Lazily parsed from img by getImgMediaBean and cleared by setImg.
     */
    private MediaBean imgMediaBean; // 圈子头像自定义bean

    public CircleBasicInformationBean() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method but not the other shifts and corrupts every later value. The boolean
     * travels as a byte, nonzero meaning true.
     */
    protected CircleBasicInformationBean(Parcel in) {
        userNum = in.readInt();
        img = in.readString();
        award = in.readFloat();
        intro = in.readString();
        isAudit = in.readByte() != 0;
        name = in.readString();
        contentNum = in.readInt();
        id = in.readInt();
        userId = in.readString();
        nickName = in.readString();
        userHeadList = in.createStringArrayList();
        createTimeUnix = in.readLong();
        groupInfoUrl = in.readString();
        inviteCode = in.readString();
        auditCount = in.readInt();
        role = in.readInt();
        imgMediaBean = in.readParcelable(MediaBean.class.getClassLoader());
        // Comes back null when writeToParcel was given a null list, since writeTypedList then
        // writes a null marker.
        userHeadListMediaBean = in.createTypedArrayList(MediaBean.CREATOR);
        roleEntity = in.readParcelable(ClientCircleMemberRole.class.getClassLoader());
    }

    public static final Creator<CircleBasicInformationBean> CREATOR = new Creator<CircleBasicInformationBean>() {
        @Override
        public CircleBasicInformationBean createFromParcel(Parcel in) {
            return new CircleBasicInformationBean(in);
        }

        @Override
        public CircleBasicInformationBean[] newArray(int size) {
            return new CircleBasicInformationBean[size];
        }
    };

    /**
     * 将当前数据复制给目标，目标为null时新建一个
     */
    public CircleBasicInformationBean cloneThis(@Nullable CircleBasicInformationBean srcThis) {
        // Copies the scalar fields onto the given target, or onto a new bean when it is null, and
        // returns it. The avatar lists, imgMediaBean and roleEntity are not copied, but setImg and
        // setRole clear the target's cached values so they are rebuilt from the new img and role.
        // auditCount passes through setAuditCount's clamp.
        CircleBasicInformationBean result = srcThis;
        if (result == null) {
            result = new CircleBasicInformationBean();
        }

        result.setAudit(isAudit);
        result.setIntro(intro);
        result.setName(name);
        result.setUserNum(userNum);
        result.setNickName(nickName);
        result.setAuditCount(auditCount);
        result.setAward(award);
        result.setContentNum(contentNum);
        result.setId(id);
        result.setRole(role);
        result.setImg(img);
        result.setUserId(userId);
        result.setInviteCode(inviteCode);
        result.setCreateTimeUnix(createTimeUnix);
        result.setGroupInfoUrl(groupInfoUrl);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CircleBasicInformationBean)) return false;

        CircleBasicInformationBean that = (CircleBasicInformationBean) o;

        // Only the id decides equality: two beans with id 7 are equal whatever their names or
        // counts, and hashCode returns id to stay consistent.
        return id == that.id;
    }

    public int getAuditCount() {
        return auditCount;
    }

    public float getAward() {
        return award;
    }

    public int getContentNum() {
        return contentNum;
    }

    public long getCreateTimeUnix() {
        return createTimeUnix;
    }

    public String getGroupInfoUrl() {
        return groupInfoUrl;
    }

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    @Nullable
    public MediaBean getImgMediaBean() {
        // Returns the cached parse when present. A null or empty img yields null and caches
        // nothing; otherwise the result of MediaBean.parseMediaUrl is stored and reused.
        if (imgMediaBean != null) {
            return imgMediaBean;
        }
        if (TextUtils.isEmpty(img)) {
            return null;
        }

        imgMediaBean = MediaBean.parseMediaUrl(img);
        return imgMediaBean;
    }

    public String getIntro() {
        return intro;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getName() {
        // Never returns null: a missing name becomes "".
        return name == null ? "" : name;
    }

    public String getNickName() {
        return nickName;
    }

    public long getObjectId() {
        // Same value as getId, widened to long.
        return id;
    }

    public int getRole() {
        return role;
    }

    /**
     * Kept out of fastjson output; built on first call from role via the circle-card conversion
     * and reused until setRole clears it.
     */
    @JSONField(serialize = false)
    public ClientCircleMemberRole getRoleEntity() {
        if (roleEntity == null) {
            roleEntity = ClientCircleMemberRole
                    .convertCreateForCircleCard(role);
        }
        return roleEntity;
    }

    public List<String> getUserHeadList() {
        return userHeadList;
    }

    @Nullable
    public ArrayList<MediaBean> getUserHeadListMediaBean() {
        // Builds the media list once, one parseMediaUrl result per avatar URL in the same order,
        // and caches it. A null or empty userHeadList gives null and caches nothing, so a later
        // non-empty list is still parsed.
        if (userHeadListMediaBean != null) {
            return userHeadListMediaBean;
        }
        if (userHeadList == null || userHeadList.size() == 0) {
            return null;
        }
        userHeadListMediaBean = new ArrayList<>();
        for (int i = 0; i < userHeadList.size(); i++) {
            userHeadListMediaBean.add(MediaBean.parseMediaUrl(userHeadList.get(i)));
        }
        return userHeadListMediaBean;
    }

    public String getUserId() {
        return userId;
    }

    public int getUserNum() {
        return userNum;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isAudit() {
        return isAudit;
    }

    /**
     * 对比对象，如果这些显示数据发生改变，则返回true
     */
    public boolean isDisplayChange(@NonNull CircleBasicInformationBean srcBean) {
        try {
            // Returns false when srcBean is this same object, and true as soon as any compared
            // field differs. id, userId, nickName, inviteCode, groupInfoUrl and createTimeUnix are
            // not compared. The avatar check only asks whether srcBean holds every avatar this
            // bean holds, so this [a, b] against srcBean [b, a, c] reports no change. Any
            // exception thrown during the comparison counts as a change.
            if (srcBean != this) {
                if (srcBean.isAudit == isAudit
                        && srcBean.auditCount == auditCount
                        && srcBean.award == award
                        && srcBean.contentNum == contentNum
                        && TextUtils.equals(img, srcBean.img)
                        && srcBean.userHeadList.containsAll(userHeadList)
                        && TextUtils.equals(name, srcBean.name)
                        && TextUtils.equals(intro, srcBean.intro)
                        && srcBean.role == role
                        && srcBean.userNum == userNum) {

                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            //srcBean.userHeadList可能为null
            return true;
        }

        return false;
    }

    /**
     * 尝试修正userNum和头像数量
     */
    public void reviseMemberCountAndHead() {
        // Returns early when userNum is zero or negative or there are no avatars, so a zero count
        // never empties the list.
        if (userNum <= 0 || userHeadList == null || userHeadList.size() <= 0) {
            //如果人数为0 或者 头像列表为空
            return;
        }
        // rel is the surplus. With 5 avatars and userNum 3, rel is 2 and the loop removes indexes
        // 4 then 3, leaving 3. With fewer avatars than userNum, rel is zero or negative and
        // nothing changes.
        int rel = userHeadList.size() - userNum;
        if (rel > 0) {
            //移除末尾多出的头像
            while (rel > 0) {
                rel--;
                int deleteIndex = userHeadList.size() - 1;
                if (deleteIndex <= -1) {
                    break;
                }
                userHeadList.remove(deleteIndex);
                // Removes the same index from the cached media list when that list is long enough,
                // keeping the two lists aligned.
                if (userHeadListMediaBean != null &&
                        userHeadListMediaBean.size() > deleteIndex) {
                    userHeadListMediaBean.remove(deleteIndex);
                }
            }
        }
    }

    public void setAudit(boolean audit) {
        isAudit = audit;
    }

    public void setAuditCount(int auditCount) {
        // Negative counts are stored as 0, so -3 becomes 0.
        this.auditCount = auditCount < 0 ? 0 : auditCount;
    }

    public void setAward(float award) {
        this.award = award;
    }

    public void setContentNum(int contentNum) {
        this.contentNum = contentNum;
    }

    public void setCreateTimeUnix(long createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    public void setGroupInfoUrl(String groupInfoUrl) {
        this.groupInfoUrl = groupInfoUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.imgMediaBean = null;
        this.img = img;
    }

    public void setImgMediaBean(MediaBean imgMediaBean) {
        this.imgMediaBean = imgMediaBean;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRole(int role) {
        this.role = role;
        this.roleEntity = null;
    }

    public void setUserHeadList(List<String> userHeadList) {
        // The list is kept by reference, so trimming in reviseMemberCountAndHead also shortens the
        // caller's list.
        this.userHeadList = userHeadList;
        // Drops the cached parse so getUserHeadListMediaBean reparses the new list.
        this.userHeadListMediaBean = null;
        // Trims against the current userNum. setUserNum also trims, so whichever of the two
        // setters runs last applies the trim with both values present.
        reviseMemberCountAndHead();
    }

    public void setUserHeadListMediaBean(ArrayList userHeadListMediaBean) {
        this.userHeadListMediaBean = userHeadListMediaBean;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
        reviseMemberCountAndHead();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeInt(userNum);
        dest.writeString(img);
        dest.writeFloat(award);
        dest.writeString(intro);
        dest.writeByte((byte) (isAudit ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(contentNum);
        dest.writeInt(id);
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeStringList(userHeadList);
        dest.writeLong(createTimeUnix);
        dest.writeString(groupInfoUrl);
        dest.writeString(inviteCode);
        dest.writeInt(auditCount);
        dest.writeInt(role);
        // The cached media and role entities are written too, so a parcel round trip keeps them
        // without reparsing.
        dest.writeParcelable(imgMediaBean, flags);
        dest.writeTypedList(userHeadListMediaBean);
        dest.writeParcelable(roleEntity, flags);
    }
}
