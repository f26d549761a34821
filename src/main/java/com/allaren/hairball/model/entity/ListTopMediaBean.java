/*
 * Describes one media entry of a list item by adding content, authorship and source fields to
 * MediaBean. The Parcel constructor lets MediaBean read its part first, then reads this class's
 * fields in the same order writeToParcel writes them, so the two must change together. equals and
 * hashCode build on MediaBean's own versions by adding id and contentId, and getObjectId caches an
 * identifier derived from MediaBean's.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ListTopMediaBean extends MediaBean
{

    private String id;
    private String contentId;
    private String description;
    private String author   ;
    private String stemFrom ;
    private String imgUrlSource; //图片链接来源

    private boolean isCircle; //是否圈子信息

    private long    objectId;

    public ListTopMediaBean()
    {
    }

    protected ListTopMediaBean(Parcel in)
    {
        super(in);
        id = in.readString();
        contentId = in.readString();
        description = in.readString();
        author = in.readString();
        stemFrom = in.readString();
        imgUrlSource = in.readString();
        isCircle = in.readByte() != 0;
        objectId = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Equal only when MediaBean's equals agrees and both id and contentId match, with null
     * matching null; description, author and the other fields are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        if(!super.equals(o))
            return false;

        ListTopMediaBean that = (ListTopMediaBean)o;

        if(id != null ? !id.equals(that.id) : that.id != null)
            return false;
        return contentId != null ? contentId.equals(that.contentId) : that.contentId == null;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getContentId()
    {
        return contentId;
    }

    public String getDescription()
    {
        return description;
    }

    public String getId()
    {
        return id;
    }

    public String getImgUrlSource()
    {
        // A missing source reads as "", so callers get a string without checking for null.
        return imgUrlSource == null ? "" : imgUrlSource;
    }

    /**
     * 未明确赋值的情况下，首次调用（super.getObjectId() + id.hashCode() + contentId.hashCode()）
     */
    @Override
    public long getObjectId()
    {
        // Computed once and cached while objectId is 0. For example, a MediaBean value of 500, id
        // "a" (97) and contentId "b" (98) give 695. A total of 0 becomes -1 so it is not computed
        // again.
        if(objectId == 0)
        {
            objectId = super.getObjectId();

            if(id != null)
                objectId += id.hashCode();

            if(contentId != null)
                objectId += contentId.hashCode();

            if(objectId == 0)
                objectId = -1;
        }

        return objectId;
    }

    public String getStemFrom()
    {
        return stemFrom;
    }

    public boolean isCircle()
    {
        return isCircle;
    }

    @Override
    public int hashCode()
    {
        // Combines hashes with the multiplier 31; null id or contentId adds 0, matching the null
        // handling in equals.
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
        return result;
    }

    public ListTopMediaBean setAuthor(String author)
    {
        this.author = author;
        return this;
    }

    public void setCircle(boolean circle)
    {
        isCircle = circle;
    }

    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setImgUrlSource(String imgUrlSource)
    {
        this.imgUrlSource = imgUrlSource;
    }

    public ListTopMediaBean setStemFrom(String stemFrom)
    {
        this.stemFrom = stemFrom;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // MediaBean's fields go first to match the super(in) call in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(contentId);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(stemFrom);
        dest.writeString(imgUrlSource);
        dest.writeByte(isCircle ? (byte)1 : 0);
        // The cached identifier is parceled so a copy rebuilt from a Parcel keeps it.
        dest.writeLong(objectId);
    }

    public static final Parcelable.Creator<ListTopMediaBean> CREATOR = new Parcelable.Creator<ListTopMediaBean>()
    {
        @Override
        public ListTopMediaBean createFromParcel(Parcel in)
        {
            return new ListTopMediaBean(in);
        }

        @Override
        public ListTopMediaBean[] newArray(int size)
        {
            return new ListTopMediaBean[size];
        }
    };
}
