/*
 * Post content sent for publishing: labels, a list of media items, title, group id, forward flag,
 * type, votes and permission. The first media item decides the content type and link reported by
 * the @Keep getters. The object is Parcelable, and both parcel methods use one field order.
 */
package com.allaren.hairball.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.allaren.hairball.model.entity.VoteBean;
import com.allaren.hairball.network.model.BasePostBean;
import com.allaren.hairball.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PostContentEntity extends BasePostBean implements Parcelable {

    /**
     * 其他文章
     */
    private static final String TYPE_DEFAULT = "default";
    /**
     * 视频文章
     */
    private static final String TYPE_VIDEO = "video";
    /**
     * 内部链接文章
     */
    public static final String TYPE_LINK = "link";

    //标签
    private List<LabelBean> labels;
    //文章数据
    private List<PublishMediaBean> imgs;
    //标题
    private String title;
    private int groupId;

    private boolean isTranspond;
    //2 提问，3 投票
    private int type;
    /**
     * May be null, since nothing here creates this list, unlike imgs.
     */
    private List<VoteBean> votes;
    private int permission;

    public boolean isTranspond() {
        return isTranspond;
    }

    public void setTranspond(boolean transpond) {
        isTranspond = transpond;
    }

    public PostContentEntity() {
    }

    @Override
    public String toString() {
        return "PostContentEntity{labelId=" + labels +
                ", content=" + imgs + '}';
    }

    @NonNull
    public List<PublishMediaBean> getImgs() {
        // Creates and stores an empty list on first use, so items callers add to the returned list
        // stay on this entity.
        if (imgs == null) {
            imgs = new ArrayList<>();
        }
        return imgs;
    }

    protected PostContentEntity(Parcel in) {
        // The order must match writeToParcel: labels, imgs, title, groupId, isTranspond, then type,
        // votes and permission.
        this.labels = in.createTypedArrayList(LabelBean.CREATOR);
        this.imgs = in.createTypedArrayList(PublishMediaBean.CREATOR);
        this.title = in.readString();
        this.groupId = in.readInt();
        this.isTranspond = in.readByte() != 0;
        this.type = in.readInt();
        // createTypedArrayList returns null where writeTypedList wrote a null list, so null
        // labels, imgs or votes come back as null.
        this.votes = in.createTypedArrayList(VoteBean.CREATOR);
        this.permission = in.readInt();
    }

    public static final Creator<PostContentEntity> CREATOR = new Creator<PostContentEntity>() {
        @Override
        public PostContentEntity createFromParcel(Parcel source) {
            return new PostContentEntity(source);
        }

        @Override
        public PostContentEntity[] newArray(int size) {
            return new PostContentEntity[size];
        }
    };

    public void setImgs(List<PublishMediaBean> imgs) {
        this.imgs = imgs;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<VoteBean> getVotes() {
        return votes;
    }

    public void setVotes(List<VoteBean> votes) {
        this.votes = votes;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public List<LabelBean> getLabels() {
        return labels;
    }

    public void setLabels(List<LabelBean> labels) {
        this.labels = labels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.labels);
        dest.writeTypedList(this.imgs);
        dest.writeString(this.title);
        dest.writeInt(this.groupId);
        dest.writeByte(this.isTranspond ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeTypedList(this.votes);
        dest.writeInt(this.permission);
    }

    /**
     * 根据第一个媒体判断文章类型
     */
    @Keep
    public String getContentType() {
        // Only the first item counts. HTML or audio gives "link", video gives "video", and
        // anything else, or a null or empty list, gives "default". For example, a video followed
        // by an HTML page yields "video".
        if (imgs != null && !imgs.isEmpty()) {
            PublishMediaBean bean = imgs.get(0);
            if (bean.isHtml() || bean.isAudio()) {
                return TYPE_LINK;
            } else if (bean.isVideo()) {
                return TYPE_VIDEO;
            } else {
                return TYPE_DEFAULT;
            }
        } else {
            return TYPE_DEFAULT;
        }
    }

    /**
     * 内部链接地址
     */
    @Keep
    public String getLink() {
        // Returns null when there are no media items; otherwise it returns the first item's link,
        // whatever its type.
        return imgs != null && !imgs.isEmpty() ? imgs.get(0).getLink() : null;
    }

    public String getTitle() {
        // The stored title is left as set; only the returned value passes through
        // CommonUtils.trimWhitespace.
        return CommonUtils.trimWhitespace(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
