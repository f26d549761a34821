/*
 * Media item for publishing: it adds local file paths, link metadata and a parsing flag to the
 * base MediaBean fields. It is rebuilt through CREATOR and the Parcel constructor, and written by
 * writeToParcel; both must keep the same field order after the superclass part. The static
 * factories copy plain MediaBean values into this type. equals and hashCode both extend the
 * superclass with the two local paths.
 */
package com.allaren.hairball.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.model.entity.MediaBean;

import java.util.ArrayList;
import java.util.List;

public class PublishMediaBean extends MediaBean {
    /**
     * Parcelable hook: createFromParcel delegates to the protected Parcel constructor, and
     * newArray returns a typed array of nulls.
     */
    public static final Parcelable.Creator<PublishMediaBean> CREATOR = new Parcelable.Creator<PublishMediaBean>() {
        @Override
        public PublishMediaBean createFromParcel(Parcel in) {
            return new PublishMediaBean(in);
        }

        @Override
        public PublishMediaBean[] newArray(int size) {
            return new PublishMediaBean[size];
        }
    };
    private String description;
    private String originFilePath;
    private String cacheFilePath;
    private String stemFrom;
    private String author;
    private String link;
    /**
     * A progress flag whose getter is marked serialize = false, so it is left out of JSON output
     * but still travels through Parcel.
     */
    private boolean isParsing = false;

    public PublishMediaBean() {
    }

    /**
     * Reads the base fields via super(in), then the six strings and the flag in exactly the order
     * writeToParcel writes them. Reordering either side shifts every later value. Any nonzero byte
     * becomes true.
     */
    protected PublishMediaBean(Parcel in) {
        super(in);
        description = in.readString();
        originFilePath = in.readString();
        cacheFilePath = in.readString();
        stemFrom = in.readString();
        author = in.readString();
        link = in.readString();
        isParsing = in.readByte() != 0;
    }

    public PublishMediaBean(String path) {
        this.originFilePath = path;
    }

    /**
     * Copies file type, url, width, height, size and cover; the cache and origin paths are copied
     * only when the source is itself a PublishMediaBean. Description, stemFrom, author, link and
     * the flag are never copied, so the copy starts with isParseSuccess() false.
     */
    public static PublishMediaBean createPublishMediaBean(@NonNull MediaBean sourceBean) {
        PublishMediaBean bean = new PublishMediaBean();
        bean.setFileType(sourceBean.getFileType());
        bean.setUrl(sourceBean.getUrl());
        bean.setWidth(sourceBean.getWidth());
        bean.setHeight(sourceBean.getHeight());
        bean.setSize(sourceBean.getSize());
        bean.setCover(sourceBean.getCover());
        if (sourceBean instanceof PublishMediaBean) {
            bean.setCacheFilePath(((PublishMediaBean) sourceBean).getCacheFilePath());
            bean.setOriginFilePath(((PublishMediaBean) sourceBean).getOriginFilePath());
        }
        return bean;
    }

    /**
     * A null list gives an empty list; otherwise each element, which must be non-null, is copied
     * in order by the single-bean factory.
     */
    public static List<PublishMediaBean> createPublishMediaBean(List<MediaBean> sourceBeans) {
        List<PublishMediaBean> mediaBeans = new ArrayList<>();
        if (sourceBeans != null) {
            for (MediaBean bean : sourceBeans) {
                mediaBeans.add(createPublishMediaBean(bean));
            }
        }
        return mediaBeans;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Equal only when super.equals agrees and both paths match, with TextUtils.equals treating
        // two nulls as equal. A non-PublishMediaBean never matches because the flag stays false,
        // and the same-reference shortcut still needs super.equals.
        boolean isEqualLocalPath = false;
        if (object instanceof PublishMediaBean) {
            PublishMediaBean entity = (PublishMediaBean) object;
            isEqualLocalPath = object == this || (TextUtils.equals(originFilePath, entity.originFilePath) && TextUtils.equals
                    (cacheFilePath, entity.cacheFilePath));
        }
        return super.equals(object) && isEqualLocalPath;
    }

    public String getAuthor() {
        return author;
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getOriginFilePath() {
        return originFilePath;
    }

    public String getStemFrom() {
        return stemFrom;
    }

    @Override
    public int hashCode() {
        // Mixes the same two paths used by equals into the superclass hash with a 31 multiplier, a
        // null path adding 0, keeping the hash in step with equals.
        int result = super.hashCode();
        result = 31 * result + (originFilePath != null ? originFilePath.hashCode() : 0);
        result = 31 * result + (cacheFilePath != null ? cacheFilePath.hashCode() : 0);
        return result;
    }

    /**
     * True once description is non-null and non-empty; the value is derived, so it is kept out of
     * JSON.
     */
    @JSONField(serialize = false)
    public boolean isParseSuccess() {
        return !TextUtils.isEmpty(description);
    }

    @JSONField(serialize = false)
    public boolean isParsing() {
        return isParsing;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters here.
     */
    public PublishMediaBean setLink(String link) {
        this.link = link;
        return this;
    }

    public void setOriginFilePath(String originFilePath) {
        this.originFilePath = originFilePath;
    }

    @JSONField(serialize = false)
    public void setParsing(boolean parsing) {
        isParsing = parsing;
    }

    public void setStemFrom(String stemFrom) {
        this.stemFrom = stemFrom;
    }

    @Override
    public String toString() {
        return "PublishMediaBean{" +
                "description='" + description + '\'' +
                ", originFilePath='" + originFilePath + '\'' +
                ", cacheFilePath='" + cacheFilePath + '\'' +
                ", stemFrom='" + stemFrom + '\'' +
                ", author='" + author + '\'' +
                ", link='" + link + '\'' +
                ", isParsing=" + isParsing +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, then the same order the Parcel constructor reads; the flag
        // is written as byte 1 or 0.
        super.writeToParcel(dest, flags);
        dest.writeString(description);
        dest.writeString(originFilePath);
        dest.writeString(cacheFilePath);
        dest.writeString(stemFrom);
        dest.writeString(author);
        dest.writeString(link);
        dest.writeByte(isParsing ? (byte) 1 : (byte) 0);
    }
}
