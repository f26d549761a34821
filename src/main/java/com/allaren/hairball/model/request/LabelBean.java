/*
 * Tag data holding a name, id, parent id, level, status, image and recommend flag, built on
 * BaseSingleMedia so that setting the image URL also sets media in the base class. Equality and
 * hashing use only the name, ignoring case, so labels named "Cat" and "cat" with different ids
 * count as the same. It is Parcelable, with base-class data written before its own fields, and
 * newInstance copies the fields into a fresh bean.
 */
package com.allaren.hairball.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.base.BaseSingleMedia;

public class LabelBean extends BaseSingleMedia implements Parcelable, Cloneable {

    private int level;
    private String name;
    private int id;
    private int parentId;
    private int status;
    private String imgUrl;
    private boolean isRecommend;

    /**
     * Selection is UI state and is left out of fastjson output, though it is still parceled.
     */
    @JSONField(serialize = false)
    private boolean isSelect;
    /**
     * Holds the id computed by getObjectId; 0 means it has not been computed yet.
     */
    private long objectId;

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public long getObjectId() {
        if (objectId == 0L) {
            // The id is the sum of id, parentId and the name's hash code, so id 3, parentId 5 and
            // a null name give 8. A sum of 0 is stored as -1 so the cached value never looks unset
            // and is not recomputed.
            objectId = id + parentId;
            objectId += name != null ? (long) name.hashCode() : 0L;
            if (objectId == 0L) {
                objectId = -1L;
            }
        }
        return objectId;
    }

    public int getParentId() {
        return parentId;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    @JSONField(serialize = false)
    public boolean isSelect() {
        return isSelect;
    }

    public LabelBean newInstance() {
        LabelBean bean = new LabelBean();
        // objectId is not copied; the copy recomputes it from the same id, parentId and name on
        // its first getObjectId call.
        bean.isSelect = isSelect;
        bean.name = name;
        bean.id = id;
        bean.imgUrl = imgUrl;
        bean.isRecommend = isRecommend;
        bean.level = level;
        bean.parentId = parentId;
        bean.status = status;
        return bean;
    }

    public void setId(int id) {
        this.id = id;
    }

    @WorkerThread
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
        super.setMediaFromUrl(imgUrl);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setRecommend(boolean recommend) {
        isRecommend = recommend;
    }

    public LabelBean setSelect(boolean select) {
        isSelect = select;
        return this;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "LabelBean{" +
                "level=" + level +
                ", name='" + name + '\'' +
                ", id=" + id +
                ", parentId=" + parentId +
                ", status=" + status +
                ", isRecommend=" + isRecommend +
                '}';
    }

    public LabelBean() {
    }

    protected LabelBean(Parcel in) {
        // The base class reads its own data first, matching the super.writeToParcel call at the
        // start of writeToParcel.
        super(in);
        this.level = in.readInt();
        this.name = in.readString();
        this.id = in.readInt();
        this.parentId = in.readInt();
        this.status = in.readInt();
        this.imgUrl = in.readString();
        this.isRecommend = in.readByte() != 0;
        this.isSelect = in.readByte() != 0;
        // The cached objectId travels with the parcel, so the rebuilt bean does not recompute it.
        this.objectId = in.readLong();
    }

    public static final Parcelable.Creator<LabelBean> CREATOR = new Parcelable.Creator<LabelBean>() {
        @Override
        public LabelBean createFromParcel(Parcel source) {
            return new LabelBean(source);
        }

        @Override
        public LabelBean[] newArray(int size) {
            return new LabelBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.level);
        dest.writeString(this.name);
        dest.writeInt(this.id);
        dest.writeInt(this.parentId);
        dest.writeInt(this.status);
        dest.writeString(this.imgUrl);
        dest.writeByte(this.isRecommend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSelect ? (byte) 1 : (byte) 0);
        dest.writeLong(this.objectId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LabelBean) {
            String otherName = ((LabelBean) obj).name;
            // Two null names count as equal; a null name never equals a non-null one.
            return otherName != null ? otherName.equalsIgnoreCase(name) : name == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds case the same way as equalsIgnoreCase, so equal labels share a hash code.
        int h = 0;
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
            }
        }
        return h;
    }
}
