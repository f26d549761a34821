/*
 * Holds an author's display data (name, avatar URL, avatar media, timestamp and type) so it can
 * travel between Android components as a Parcelable. writeToParcel and the Parcel constructor form
 * a pair that must agree field for field. CREATOR is what the framework calls to rebuild instances
 * from a parcel.
 */
package com.allaren.hairball.component.preview.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.allaren.hairball.model.entity.MediaBean;

public class AuthorInfo implements Parcelable
{

    /**
     * userName
     */
    private String name;

    /**
     * avatarUrl
     */
    private String avatarUrl;

    /**
     * 时间
     */
    private long timestamp;

    /**
     * avatarBean
     */
    private MediaBean avatar;

    /**
     * 作者类型
     */
    private int type;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl)
    {
        this.avatarUrl = avatarUrl;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * avatar and avatarUrl are stored independently; setting one never updates the other.
     */
    public MediaBean getAvatar()
    {
        return avatar;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setAvatar(MediaBean avatar)
    {
        this.avatar = avatar;
    }

    public AuthorInfo()
    {
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order is name, avatarUrl, timestamp, avatar, type. The Parcel constructor reads in
        // exactly this order, so a field added here must be read at the same position there, or
        // every later value shifts.
        dest.writeString(this.name);
        dest.writeString(this.avatarUrl);
        dest.writeLong(this.timestamp);
        dest.writeParcelable(this.avatar, flags);
        dest.writeInt(this.type);
    }

    protected AuthorInfo(Parcel in)
    {
        this.name = in.readString();
        this.avatarUrl = in.readString();
        this.timestamp = in.readLong();
        // MediaBean's class loader is needed to resolve the nested Parcelable; a null avatar
        // written above comes back as null.
        this.avatar = in.readParcelable(MediaBean.class.getClassLoader());
        this.type = in.readInt();
    }

    /**
     * Parcel reads and Intent extras use this to recreate AuthorInfo and to size typed arrays.
     */
    public static final Creator<AuthorInfo> CREATOR = new Creator<AuthorInfo>()
    {
        @Override
        public AuthorInfo createFromParcel(Parcel source)
        {
            return new AuthorInfo(source);
        }

        @Override
        public AuthorInfo[] newArray(int size)
        {
            return new AuthorInfo[size];
        }
    };
}
