/*
 * Holds one content item of a list: fastjson fills it from JSON, with the medias list under the
 * key "imgs", and Android components pass it between each other as a Parcelable. The Parcel
 * constructor and writeToParcel move every field in one fixed order that both sides must keep.
 * That includes client-only display state such as mode, scroll offset, position and read flag.
 * Identity rests on id alone through equals and hashCode. equalsDetailBody and equalsListTopBody
 * compare wider sets of fields to tell whether the shown content or its status has changed.
 * RawContentInfoBean carries the forwarded post's group and author data and is compared field by
 * field.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ListTopBean implements Parcelable, Cloneable
{

    private String            id;
    private String            userId;
    private String            title;
    private String            titleSource;
    private int               likeCount;
    private int               discussCount;
    private int               browseCount;
    private long              createTimeUnix; //创建时间
    private long              publishTimeUnix; //上架时间
    private String            modifyTime;
    private String            shareUrl;
    /**
     * Stays -1 when neither JSON nor a parcel supplies a value; isRecommend treats only 2 as
     * recommended, so the default reads as not recommended.
     */
    private int               status                  = -1; //状态
    private String            type;
    private String            domain;
    private String            classify;
    private String            removeTime;
    private String            removeReason;
    private String            removePerson;
    private int               removeStatus;
    /**
     * Read directly by equalsDetailBody and writeToParcel, where it can still be null; only
     * getMedias swaps a null for an empty list.
     */
    protected List<ListTopMediaBean> medias;
    private boolean           like;
    private boolean           collect;
    private String            headUrl;
    private int               collectCount;
    private String            favoriteContentId;
    private String            link;
    private String            nickName;
    private boolean           isNsfw;
    private int               isNoDiscuss                   = 0;    //是否禁止评论（0表示不禁止，非0表示禁止

    private int               mode;                                //切换显示模式
    private int               itemScrollOffset;
    private int               itemPosition;
    private boolean           clientIsRead;                        //是否已读（客户端控制）
    //圈子
    private String            bigType;
    private int               pid;
    /**
     * Holds the forwarded post's own group and author details; both equality methods compare it by
     * value and treat two nulls as equal.
     */
    private RawContentInfoBean pidBean;
    private boolean           isTranspond; //是否是转发
    private int               transpondCount;
    private int               groupId; //群组id
    private boolean           isStick; //是否为热门置顶标记
    private CircleBasicInformationBean groupDetail; //圈子详情

    //释义标签
    private List<LabelBean>   labels;
    //对象id，不参与JSON序列化
    @JSONField(serialize = false)
    private long              objectId;

    public ListTopBean()
    {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with publishTimeUnix before
     * createTimeUnix on both sides, unlike the declarations. Adding or moving a field means
     * changing both methods at the same position, otherwise every later value is read from the
     * wrong slot.
     */
    protected ListTopBean(Parcel in)
    {
        id = in.readString();
        userId = in.readString();
        title = in.readString();
        titleSource = in.readString();
        likeCount = in.readInt();
        discussCount = in.readInt();
        browseCount = in.readInt();
        publishTimeUnix = in.readLong();
        createTimeUnix = in.readLong();
        modifyTime = in.readString();
        status = in.readInt();
        type = in.readString();
        domain = in.readString();
        classify = in.readString();
        removeTime = in.readString();
        removeReason = in.readString();
        removePerson = in.readString();
        removeStatus = in.readInt();
        // A null list written by writeTypedList comes back as null here, and getMedias later
        // replaces it with an empty list.
        medias = in.createTypedArrayList(ListTopMediaBean.CREATOR);
        like = in.readByte() != 0;
        collect = in.readByte() != 0;
        headUrl = in.readString();
        collectCount = in.readInt();
        favoriteContentId = in.readString();
        link = in.readString();
        nickName = in.readString();
        shareUrl = in.readString();
        isNsfw = in.readByte() != 0;
        isNoDiscuss = in.readInt();
        mode = in.readInt();
        itemScrollOffset = in.readInt();
        itemPosition = in.readInt();
        clientIsRead = in.readByte() != 0;
        bigType = in.readString();
        pid = in.readInt();
        // A nested parcelable needs its own class loader so its CREATOR can be found.
        pidBean = in.readParcelable(RawContentInfoBean.class.getClassLoader());
        isTranspond = in.readByte() != 0;
        transpondCount = in.readInt();
        groupId = in.readInt();
        isStick = in.readByte() != 0;
        groupDetail = in.readParcelable(CircleBasicInformationBean.class.getClassLoader());
        labels = in.createTypedArrayList(LabelBean.CREATOR);
        // Restored rather than recomputed, so a copy keeps the same identifier as the item it came
        // from, even one given through setObjectId.
        objectId = in.readLong();
    }

    /**
     * Object.clone makes a shallow copy: the medias and labels lists, pidBean and groupDetail are
     * shared between original and clone, so changing them through one shows in the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Only id decides equality, so items with the same id but different titles or counts are
     * equal, and two items with null ids are equal too.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;

        if(!(obj instanceof ListTopBean))
            return false;

        ListTopBean other = (ListTopBean)obj;

        if(id != null)
            return id.equals(other.id);
        else
            return other.id == null;
    }

    /**
     * 是否和给定的item数据的主体相同
     */
    public boolean equalsDetailBody(ListTopBean b)
    {
        // link, headUrl and nickName are compared by calling equals on this item's value, and the
        // sizes by calling size on both lists, so a null there throws; every exception is caught,
        // printed and yields false.
        try
        {
            if(b == null)
                return false;

            // Covers the shown body (text, author, comment count, list sizes, forward data and
            // group); the like and collect flags are not part of this check.
            boolean isEqual = TextUtils.equals(title, b.title) && link.equals(b.link) && headUrl.equals(b.headUrl) &&
                    nickName.equals(b.nickName) && discussCount == b.discussCount && medias.size() == b.medias.size() &&
                    labels.size() == b.labels.size() && transpondCount == b.transpondCount && groupId == b.groupId &&
                    isTranspond == b.isTranspond && pid == b.pid &&
                    (pidBean == null ? b.pidBean == null : pidBean.equals(b.pidBean)) &&
                    TextUtils.equals(bigType, b.bigType);

            if(isEqual)
            {
                // The sizes are already known equal, so indexing b.medias by i stays in range; the
                // match is by position, so the same two images in swapped order give false.
                for(int i = 0; i < medias.size(); i++)
                {
                    ListTopMediaBean media = medias.get(i);
                    ListTopMediaBean otherMedia = b.medias.get(i);

                    if(!TextUtils.equals(media.url, otherMedia.url) ||
                            !TextUtils.equals(media.getDescription(), otherMedia.getDescription()))
                    {
                        isEqual = false;
                        break;
                    }
                }
            }

            if(isEqual)
            {
                String labelName;
                for(int i = 0; i < labels.size(); i++)
                {
                    labelName = labels.get(i).getName();

                    // An empty or null name on this side returns false even when the other item's
                    // name at that index is also empty, so two items that each have one unnamed
                    // label count as different.
                    if(TextUtils.isEmpty(labelName) || !labelName.equals(b.labels.get(i).getName()))
                        return false;
                }
            }

            return isEqual;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 是否和给定的item数据的状态部分相同
     */
    public boolean equalsListTopBody(ListTopBean b)
    {
        try
        {
            // Compares the status shown in list rows: title, like and comment counts, creation
            // time, collect flag, favorite id and forward data. The like flag and browse count are
            // left out. getMedias keeps media lists from being null, but a null b throws and is
            // caught as false.
            return TextUtils.equals(title, b.title) && TextUtils.equals(titleSource, b.titleSource) &&
                    likeCount == b.likeCount && discussCount == b.discussCount && createTimeUnix == b.createTimeUnix &&
                    collect == b.collect && getMedias().size() == b.getMedias().size() &&
                    TextUtils.equals(favoriteContentId, b.favoriteContentId) && transpondCount == b.transpondCount &&
                    groupId == b.groupId && isTranspond == b.isTranspond && pid == b.pid &&
                    (pidBean == null ? b.pidBean == null : pidBean.equals(b.pidBean)) &&
                    TextUtils.equals(bigType, b.bigType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public String getBigType()
    {
        return bigType;
    }

    public int getBrowseCount()
    {
        // Floors at 1, so a stored 0 or -5 reads as 1; getBrowseCountString formats this floored
        // value.
        return Math.max(1, browseCount);
    }

    public String getBrowseCountString()
    {
        return CommonUtils.formatCount(getBrowseCount());
    }

    public String getClassify()
    {
        return classify;
    }

    public boolean getCollect()
    {
        return collect;
    }

    public int getCollectCount()
    {
        return Math.max(0, collectCount);
    }

    public long getCreateTimeUnix()
    {
        return createTimeUnix;
    }

    public int getDiscussCount()
    {
        return Math.max(0, discussCount);
    }

    public String getDiscussCountString()
    {
        return CommonUtils.formatCount(discussCount);
    }

    public String getDomain()
    {
        return domain;
    }

    public String getFavoriteContentId()
    {
        return favoriteContentId;
    }

    /**
     * 获取第一项媒体信息（可能获取不到)
     */
    @JSONField(serialize = false)
    @Nullable
    public ListTopMediaBean getFirstMedia()
    {
        // Returns null for a null or empty list instead of creating one as getMedias does;
        // excluded from JSON output so it adds no key of its own.
        return medias == null || medias.isEmpty() ? null : medias.get(0);
    }

    public CircleBasicInformationBean getGroupDetail()
    {
        return groupDetail;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public String getHeadUrl()
    {
        return headUrl;
    }

    public String getId()
    {
        return id;
    }

    public int getIsNoDiscuss()
    {
        return isNoDiscuss;
    }

    public int getItemPosition()
    {
        return itemPosition;
    }

    public int getItemScrollOffset()
    {
        return itemScrollOffset;
    }

    public List<LabelBean> getLabels()
    {
        return labels;
    }

    public boolean getLike()
    {
        return like;
    }

    public int getLikeCount()
    {
        return Math.max(likeCount, 0);
    }

    public String getLink()
    {
        // Removes every plain space character and stores the result back into link, so reading
        // changes the field and later JSON or parcel output carries the stripped form; for example
        // "a b c" becomes "abc", while tabs are kept.
        if(!TextUtils.isEmpty(link))
            link = link.replace(" ", "");

        return link;
    }

    @JSONField(name = "imgs")
    @NonNull
    public List<ListTopMediaBean> getMedias()
    {
        // Creates and stores an empty list on first use, so the result is never null and items
        // added to it stay on this object.
        if(medias == null)
            medias = new ArrayList<>();

        return medias;
    }

    public int getMode()
    {
        return mode;
    }

    public String getModifyTime()
    {
        return modifyTime;
    }

    public String getNickName()
    {
        return nickName;
    }

    /**
     * 未明确赋值的情况下，首次调用（createTimeUnix + publishTimeUnix + id.hashCode()）
     */
    public long getObjectId()
    {
        // Computed once and cached, with 0 meaning not yet set. For example, createTimeUnix 1000,
        // publishTimeUnix 2000 and id "a" (hashCode 97) give 3097. A total of 0 becomes -1 so it
        // is not recomputed on the next call. Later changes to id or the times leave a cached
        // value as it is.
        if(objectId == 0)
        {
            objectId = createTimeUnix + publishTimeUnix;

            if(id != null)
                objectId += id.hashCode();

            if(objectId == 0)
                objectId = -1;
        }

        return objectId;
    }

    public int getPid()
    {
        return pid;
    }

    public RawContentInfoBean getPidBean()
    {
        return pidBean;
    }

    public long getPublishTimeUnix()
    {
        return publishTimeUnix;
    }

    public String getRemovePerson()
    {
        return removePerson;
    }

    public String getRemoveReason()
    {
        return removeReason;
    }

    public int getRemoveStatus()
    {
        return removeStatus;
    }

    public Object getRemoveTime()
    {
        return removeTime;
    }

    public String getShareUrl()
    {
        return shareUrl;
    }

    public int getStatus()
    {
        return status;
    }

    public String getTitle()
    {
        return title;
    }

    public String getTitleSource()
    {
        return titleSource;
    }

    public int getTranspondCount()
    {
        return transpondCount;
    }

    public String getType()
    {
        return type;
    }

    public String getUserId()
    {
        return userId;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: the same id gives the same hash, and a null id gives 0.
        return id != null ? id.hashCode() : 0;
    }

    public boolean isClientIsRead()
    {
        return clientIsRead;
    }

    public boolean isCircleBean()
    {
        // The match ignores case, so "Group" and "GROUP" also count; null or empty gives false.
        if(TextUtils.isEmpty(bigType))
            return false;
        return "group".equalsIgnoreCase(bigType);
    }

    public boolean isCollect()
    {
        return collect;
    }

    public boolean isLike()
    {
        return like;
    }

    public boolean isNsfw()
    {
        return isNsfw;
    }

    /**
     * 是否"推荐"模式
     */
    public boolean isRecommend()
    {
        return status == 2;
    }

    @JSONField(serialize = false)
    public boolean isStick()
    {
        return isStick;
    }

    public boolean isTranspond()
    {
        return isTranspond;
    }

    public void setBigType(String bigType)
    {
        this.bigType = bigType;
    }

    public void setBrowseCount(int browseCount)
    {
        this.browseCount = browseCount;
    }

    public void setClassify(String classify)
    {
        this.classify = classify;
    }

    public void setClientIsRead(boolean clientIsRead)
    {
        this.clientIsRead = clientIsRead;
    }

    public void setCollect(boolean collect)
    {
        this.collect = collect;
    }

    public void setCollectCount(int collectCount)
    {
        this.collectCount = collectCount;
    }

    /**
     * Returns this so calls can be chained, as setItemPosition, setMode, setObjectId,
     * setPublishTimeUnix and setRemoveStatus also do.
     */
    public ListTopBean setCreateTimeUnix(long createTimeUnix)
    {
        this.createTimeUnix = createTimeUnix;
        return this;
    }

    /**
     * Stores negative input as 0; getDiscussCount clamps again on read for values that arrive by
     * other paths.
     */
    public void setDiscussCount(int discussCount)
    {
        this.discussCount = discussCount < 0 ? 0 : discussCount;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setFavoriteContentId(String favoriteContentId)
    {
        this.favoriteContentId = favoriteContentId;
    }

    public void setGroupDetail(CircleBasicInformationBean groupDetail)
    {
        this.groupDetail = groupDetail;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public void setHeadUrl(String headUrl)
    {
        this.headUrl = headUrl;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setIsNoDiscuss(int isNoDiscuss)
    {
        this.isNoDiscuss = isNoDiscuss;
    }

    public ListTopBean setItemPosition(int itemPosition)
    {
        this.itemPosition = itemPosition;
        return this;
    }

    public void setItemScrollOffset(int itemScrollOffset)
    {
        this.itemScrollOffset = itemScrollOffset;
    }

    public void setLabels(List<LabelBean> labels)
    {
        this.labels = labels;
    }

    public void setLike(boolean like)
    {
        this.like = like;
    }

    public void setLikeCount(int likeCount)
    {
        this.likeCount = likeCount;

    }

    public void setLink(String link)
    {
        this.link = link;
    }

    /**
     * Uses the same "imgs" key as getMedias; null is accepted here, and getMedias replaces it on
     * the next read.
     */
    @JSONField(name = "imgs")
    public void setMedias(List<ListTopMediaBean> medias)
    {
        this.medias = medias;
    }

    public ListTopBean setMode(int mode)
    {
        this.mode = mode;
        return this;
    }

    public void setModifyTime(String modifyTime)
    {
        this.modifyTime = modifyTime;
    }

    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public void setNsfw(boolean nsfw)
    {
        isNsfw = nsfw;
    }

    /**
     * getObjectId keeps any nonzero value set here; setting 0 makes the next getObjectId call
     * compute it again from the times and id.
     */
    public ListTopBean setObjectId(long objectId)
    {
        this.objectId = objectId;
        return this;
    }

    public void setPid(int pid)
    {
        this.pid = pid;
    }

    public void setPidBean(RawContentInfoBean pidBean)
    {
        this.pidBean = pidBean;
    }

    public ListTopBean setPublishTimeUnix(long publishTimeUnix)
    {
        this.publishTimeUnix = publishTimeUnix;
        return this;
    }

    public void setRemovePerson(String removePerson)
    {
        this.removePerson = removePerson;
    }

    public void setRemoveReason(String removeReason)
    {
        this.removeReason = removeReason;
    }

    public ListTopBean setRemoveStatus(int removeStatus)
    {
        this.removeStatus = removeStatus;
        return this;
    }

    public void setRemoveTime(String removeTime)
    {
        this.removeTime = removeTime;
    }

    public void setShareUrl(String shareUrl)
    {
        this.shareUrl = shareUrl;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @JSONField(serialize = false)
    public void setStick(boolean stick)
    {
        isStick = stick;
    }

    public void setTitle(String title)
    {
        // The title is stored after CommonUtils.trimWhitespace, so getTitle may differ from the value
        // passed in. The parcel constructor assigns it directly because it was already formatted.
        this.title = CommonUtils.trimWhitespace(title);
    }

    public void setTitleSource(String titleSource)
    {
        this.titleSource = titleSource;
    }

    public void setTranspond(boolean transpond)
    {
        isTranspond = transpond;
    }

    public void setTranspondCount(int transpondCount)
    {
        this.transpondCount = transpondCount;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Must keep the same order as the Parcel constructor; writeParcelable and writeTypedList also
     * accept null, and the reading side restores it as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(title);
        dest.writeString(titleSource);
        dest.writeInt(likeCount);
        dest.writeInt(discussCount);
        dest.writeInt(browseCount);
        dest.writeLong(publishTimeUnix);
        dest.writeLong(createTimeUnix);
        dest.writeString(modifyTime);
        dest.writeInt(status);
        dest.writeString(type);
        dest.writeString(domain);
        dest.writeString(classify);
        dest.writeString(removeTime);
        dest.writeString(removeReason);
        dest.writeString(removePerson);
        dest.writeInt(removeStatus);
        dest.writeTypedList(medias);
        dest.writeByte(like ? (byte)1 : 0);
        dest.writeByte(collect ? (byte)1 : 0);
        dest.writeString(headUrl);
        dest.writeInt(collectCount);
        dest.writeString(favoriteContentId);
        dest.writeString(link);
        dest.writeString(nickName);
        dest.writeString(shareUrl);
        dest.writeByte(isNsfw ? (byte)1 : 0);
        dest.writeInt(isNoDiscuss);
        dest.writeInt(mode);
        dest.writeInt(itemScrollOffset);
        dest.writeInt(itemPosition);
        dest.writeByte(clientIsRead ? (byte)1 : 0);
        dest.writeString(bigType);
        dest.writeInt(pid);
        dest.writeParcelable(pidBean, flags);
        dest.writeByte(isTranspond ? (byte)1 : 0);
        dest.writeInt(transpondCount);
        dest.writeInt(groupId);
        dest.writeByte(isStick ? (byte)1 : 0);
        dest.writeParcelable(groupDetail, flags);
        dest.writeTypedList(labels);
        dest.writeLong(objectId);
    }

    /**
     * Android finds this public static field by name to rebuild instances from a Parcel; newArray
     * supplies typed arrays of the right length.
     */
    public static final Creator<ListTopBean> CREATOR = new Creator<ListTopBean>()
    {
        @Override
        public ListTopBean createFromParcel(Parcel in)
        {
            return new ListTopBean(in);
        }

        @Override
        public ListTopBean[] newArray(int size)
        {
            return new ListTopBean[size];
        }
    };

    /**
     * 转发时，帖子自身的信息
     *
     */
    public static class RawContentInfoBean implements Parcelable
    {

        /**
         * 圈子名称（话题名称）
         */
        private String groupName;

        /**
         * 发帖人昵称
         */
        private String nickName;

        /**
         * 圈子id
         */
        private int    groupId;

        /**
         * 发帖人头像
         */
        private String headUrl;

        public RawContentInfoBean()
        {
        }

        /**
         * Reads the four fields in the same order writeToParcel below writes them.
         */
        protected RawContentInfoBean(Parcel in)
        {
            groupName = in.readString();
            nickName = in.readString();
            groupId = in.readInt();
            headUrl = in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public int hashCode()
        {
            // String concatenation writes null fields as the text "null", so nulls hash without
            // throwing, and equal objects build the same string and so the same hash.
            return (groupName + nickName + groupId + headUrl).hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
                return true;
            // Uses getClass rather than instanceof, so an instance of a subclass never equals a
            // plain RawContentInfoBean.
            if(o == null || getClass() != o.getClass())
                return false;

            RawContentInfoBean that = (RawContentInfoBean)o;

            // TextUtils.equals counts two nulls as equal, matching the null handling in hashCode.
            return groupId == that.groupId && TextUtils.equals(groupName, that.groupName) &&
                    TextUtils.equals(nickName, that.nickName) && TextUtils.equals(headUrl, that.headUrl);

        }

        public int getGroupId()
        {
            return groupId;
        }

        public String getGroupName()
        {
            return groupName;
        }

        public String getHeadUrl()
        {
            return headUrl;
        }

        public String getNickName()
        {
            return nickName;
        }

        public void setGroupId(int groupId)
        {
            this.groupId = groupId;
        }

        public void setGroupName(String groupName)
        {
            this.groupName = groupName;
        }

        public void setHeadUrl(String headUrl)
        {
            this.headUrl = headUrl;
        }

        public void setNickName(String nickName)
        {
            this.nickName = nickName;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(groupName);
            dest.writeString(nickName);
            dest.writeInt(groupId);
            dest.writeString(headUrl);
        }

        public static final Creator<RawContentInfoBean> CREATOR = new Creator<RawContentInfoBean>()
        {
            @Override
            public RawContentInfoBean createFromParcel(Parcel in)
            {
                return new RawContentInfoBean(in);
            }

            @Override
            public RawContentInfoBean[] newArray(int size)
            {
                return new RawContentInfoBean[size];
            }
        };
    }

}
