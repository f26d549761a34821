/*
 * Describes one piece of media (image, GIF or WebP, video, audio link or web link) built from a
 * local file, from a URL, from JSON or from a Parcel. Apart from Parcel reading, the int type is
 * set only through setFileType, which derives it from the fileType string. The is* and get*
 * methods then read type to decide how url, cover and linkUrl are returned. setUrl runs the string
 * through ImageUrlParser and, when that gives a result, also fills size, dimensions, duration and
 * color, so calling it after explicit setters can overwrite them. Equality and hashing use only
 * url, while getObjectId caches a numeric id from url and type.
 */
package com.allaren.hairball.model.entity;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CheckResult;
import android.support.annotation.IntDef;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.component.media.ImageUrlParser;
import com.allaren.component.media.MediaInfo;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.FileTypeUtils;
import com.allaren.hairball.utils.video.VideoCompressor;
import com.allaren.imageformat.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MediaBean implements Parcelable {

    /**
     * A lint-only set of ints that the TYPE_ constants belong to; with source retention it leaves
     * no trace at run time.
     */
    @IntDef(value = {TYPE_JPG, TYPE_GIF, TYPE_WEBP, TYPE_WEBP_GIF, TYPE_MP4, TYPE_VIDEO, TYPE_AUDIO, TYPE_HTML, TYPE_UNKNOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
    }

    /**
     * Int codes held in type. setFileType picks one from the matching string flag below; TYPE_JPG
     * also covers "jpeg" and "png" in any case, and every other string gives TYPE_UNKNOW.
     */
    public static final int TYPE_UNKNOW = -1;// 未知类型
    public static final int TYPE_JPG = 1; // 图片
    public static final int TYPE_GIF = 2; // gif
    public static final int TYPE_WEBP = 3; // webp
    public static final int TYPE_WEBP_GIF = 4; // webp序列gif
    public static final int TYPE_MP4 = 5; // mp4
    public static final int TYPE_VIDEO = 6; // 视频

    public static final int TYPE_AUDIO = 7; // 语音，后台传的是alink
    public static final int TYPE_HTML = 8; // 链接
    /**
     * String flags held in fileType and compared case-insensitively by setFileType; UNKNOW
     * replaces any value it does not recognise.
     */
    public static final String AUDIO = "alink";
    public static final String JPG = "jpg";
    public static final String GIF = "gif";
    public static final String MP4 = "mp4";
    public static final String WEBP = "webp";
    public static final String WEBP_GIF = "webpgif";
    public static final String VIDEO = "video";
    public static final String HTML = "link";
    public static final String UNKNOW = "unknow";

    /**
     * Rebuilds beans through the Parcel constructor, which reads the fields back in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<MediaBean> CREATOR = new Parcelable.Creator<MediaBean>() {
        @Override
        public MediaBean createFromParcel(Parcel in) {
            return new MediaBean(in);
        }

        @Override
        public MediaBean[] newArray(int size) {
            return new MediaBean[size];
        }
    };
    protected long size;
    protected int width;
    protected int height;
    /**
     * Stored under the JSON key printScreen; getCover returns it only for types other than JPG,
     * GIF and WebP-GIF.
     */
    @JSONField(name = "printScreen")
    protected String cover; // 封面
    /**
     * Not written to JSON; setFileType derives it from fileType, so the two stay in step.
     */
    @SuppressLint("WrongConstant")
    @MediaType
    @JSONField(serialize = false)
    protected int type = TYPE_UNKNOW;
    protected String fileType;

    protected String url;
    protected long duration; // 播放时长
    protected int color;
    protected String linkUrl;

    /**
     * Cache for getObjectId, where 0 means not yet computed. It is also written to the Parcel, so
     * a rebuilt bean keeps the same value.
     */
    private long objectId;

    public MediaBean() {
    }

    /**
     * Field order here must match writeToParcel exactly; adding or moving a field on one side only
     * shifts every later read.
     */
    protected MediaBean(Parcel in) {
        size = in.readLong();
        width = in.readInt();
        height = in.readInt();
        cover = in.readString();
        //noinspection WrongConstant
        type = in.readInt();
        fileType = in.readString();
        url = in.readString();
        duration = in.readLong();
        color = in.readInt();
        linkUrl = in.readString();
        objectId = in.readLong();
    }

    /**
     * 从文件创建
     */
    @CheckResult
    @Nullable
    @WorkerThread
    public static MediaBean createMediaFromFile(File file) {
        // Returns null for a null file, for a failed or unrecognised format probe, and for any
        // format other than GIF, JPG, MP4 and AMR. It reads the file, which is why it is marked
        // for a worker thread.
        if (file == null) {
            return null;
        }

        ImageFormat imageFormat = null;

        try {
            // An IOException is printed and leaves imageFormat null, which the next check turns
            // into a null result.
            imageFormat = FileTypeUtils.getFileType(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (imageFormat == null) {
            return null;
        }

        MediaBean media = new MediaBean();

        // Size is set before setUrl, which replaces it only if parsing the path gives a positive
        // file size.
        media.setSize(file.length());
        media.setUrl(file.getAbsolutePath());

        // Dimensions are set after setUrl, so the measured bounds win over any the URL parse
        // supplied.
        if (imageFormat == ImageFormat.GIF) {
            media.setFileType(GIF);
            Rect rect = BitmapUtils.getImageBounds(file.getAbsolutePath());
            media.setWidth(rect.width());
            media.setHeight(rect.height());
        } else if (imageFormat == ImageFormat.JPG) {
            media.setFileType(JPG);
            Rect rect = BitmapUtils.getImageBounds(file.getAbsolutePath());
            media.setWidth(rect.width());
            media.setHeight(rect.height());
        } else if (imageFormat == ImageFormat.MP4) {
            // An MP4 file is tagged VIDEO, which gives TYPE_VIDEO rather than TYPE_MP4; TYPE_MP4
            // only comes from an "mp4" fileType string.
            media.setFileType(VIDEO);
            Rect rect = VideoCompressor.getVideoSize(file.getAbsolutePath());
            media.setWidth(rect.width());
            media.setHeight(rect.height());
        } else if (imageFormat == ImageFormat.AMR) {
            // Audio gets no width or height, so both stay 0.
            media.setFileType(AUDIO);
        } else {
            media = null;
        }

        return media;
    }

    /**
     * 根据Url创建Media
     */
    @NonNull
    public static MediaBean createMediaFromUrl(String url) {
        // Never returns null. If parsing gives nothing, the url is stored through setUrl with
        // fileType UNKNOW, so isSupportType returns false.
        MediaBean media = parseMediaUrl(url);
        if (media == null) {
            media = new MediaBean();
            media.setUrl(url);
            media.setFileType(UNKNOW);
        }
        return media;
    }

    @Nullable
    public static String getTypeFlag(@MediaType int type) {
        // GIF, WebP, MP4 and WebP-GIF all share the flag "GIF" and video gives "video"; every
        // other type, including JPG and unknown, gives null.
        String typeFlag = null;
        switch (type) {
            case MediaBean.TYPE_GIF:
            case MediaBean.TYPE_WEBP:
            case MediaBean.TYPE_MP4:
            case MediaBean.TYPE_WEBP_GIF:
                typeFlag = "GIF";
                break;
            case MediaBean.TYPE_VIDEO:
                typeFlag = "video";
                break;
        }
        return typeFlag;
    }

    /**
     * 解析图片链接
     */
    @Nullable
    public static MediaBean parseMediaUrl(String url) {
        MediaBean mediaObject = null;

        MediaInfo mediaInfo = ImageUrlParser.parse(url);
        // A result counts only if it has a non-empty raw url; otherwise null is returned so
        // createMediaFromUrl can fall back.
        if (mediaInfo != null && !TextUtils.isEmpty(mediaInfo.getRawUrl())) {
            mediaObject = new MediaBean();
            // Fields are assigned directly rather than through setUrl, so a zero width, height or
            // size from the parser is copied as it is instead of being skipped.
            mediaObject.url = mediaInfo.getRawUrl();
            mediaObject.width = mediaInfo.getWidth();
            mediaObject.height = mediaInfo.getHeight();
            mediaObject.size = mediaInfo.getFileSize();
            // Integer division by 1000, so for example 2500 becomes 2.
            mediaObject.duration = mediaInfo.getDuration() / 1000;
            mediaObject.color = mediaInfo.getAvColor();
            // Called last so that type comes from the parser's file type string; a null or unknown
            // string gives TYPE_UNKNOW.
            mediaObject.setFileType(mediaInfo.getFileTypeStr());
        }

        return mediaObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor.
        dest.writeLong(this.size);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.cover);
        dest.writeInt(this.type);
        dest.writeString(this.fileType);
        dest.writeString(this.url);
        dest.writeLong(this.duration);
        dest.writeInt(this.color);
        dest.writeString(this.linkUrl);
        dest.writeLong(this.objectId);
    }

    @Override
    public String toString() {
        return "MediaBean{" +
                "size=" + size +
                ", width=" + width +
                ", height=" + height +
                ", cover='" + cover + '\'' +
                ", type=" + type +
                ", fileType='" + fileType + '\'' +
                ", url='" + url + '\'' +
                ", duration=" + duration +
                '}';
    }

    @Keep
    public void setImgUrl(String url) {
        // Empty or null values are ignored, so a url that is already set is not cleared.
        if (!TextUtils.isEmpty(url)) {
            setUrl(url);
        }
    }

    public boolean isSupportType() {
        // True for any recognised fileType; only unmatched or null strings lead to TYPE_UNKNOW.
        return type != TYPE_UNKNOW;
    }

    @MediaType
    @JSONField(serialize = false)
    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        // Null counts as unknown. Matching ignores case and keeps the given spelling: "PNG" stores
        // fileType "PNG" with TYPE_JPG, while "bmp" stores "unknow" with TYPE_UNKNOW.
        if (fileType == null) {
            fileType = UNKNOW;
        }
        if (MediaBean.MP4.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_MP4;
        } else if (MediaBean.WEBP.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_WEBP;
        } else if (MediaBean.WEBP_GIF.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_WEBP_GIF;
        } else if (MediaBean.GIF.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_GIF;
        } else if (MediaBean.VIDEO.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_VIDEO;
        } else if (MediaBean.AUDIO.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_AUDIO;
        } else if (MediaBean.HTML.equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_HTML;
        } else if (JPG.equalsIgnoreCase(fileType) || "JPEG".equalsIgnoreCase(fileType) || "PNG".equalsIgnoreCase(fileType)) {
            this.type = MediaBean.TYPE_JPG;
        } else {
            this.type = MediaBean.TYPE_UNKNOW;
            fileType = UNKNOW;
        }
        this.fileType = fileType;
    }

    @JSONField(serialize = false)
    public boolean isJpg() {
        return type == TYPE_JPG;
    }

    @JSONField(serialize = false)
    public boolean isGif() {
        // WebP sequences count as GIF here, but plain WebP and MP4 do not.
        return isWebPGif() || type == TYPE_GIF;
    }

    @JSONField(serialize = false)
    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public void setFileUrl(String fileUrl) {
        setUrl(fileUrl);
    }

    @JSONField(serialize = false)
    public boolean isImage() {
        // True for JPG, WebP, GIF and WebP-GIF; MP4, video, audio, HTML and unknown types are not
        // images.
        return type == TYPE_JPG || type == TYPE_WEBP || type == TYPE_GIF || type == TYPE_WEBP_GIF;
    }

    public String getLinkUrl() {
        // An HTML item's link is its own url. Audio prefers linkUrl, then, when this is a
        // ListTopMediaBean, its getImgUrlSource value, then an empty string. All other types give
        // an empty string.
        if (isHtml()) {
            return url;
        } else if (isAudio()) {
            if (!TextUtils.isEmpty(linkUrl)) {
                return linkUrl;
            }
            return (this instanceof ListTopMediaBean) ? ((ListTopMediaBean) this).getImgUrlSource() : "";
        }
        return "";
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @JSONField(serialize = false)
    public boolean isHtml() {
        return type == TYPE_HTML;
    }

    @JSONField(serialize = false)
    public boolean isAudio() {
        return type == TYPE_AUDIO;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // MediaBean even when the url is the same; only url is compared, which matches hashCode.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaBean mediaBean = (MediaBean) o;

        return url != null ? url.equals(mediaBean.url) : mediaBean.url == null;
    }

    @JSONField(serialize = false)
    public boolean isWebP() {
        return type == TYPE_WEBP;
    }

    @JSONField(serialize = false)
    public long getObjectId() {
        // Computed once, on the first call, from the url and type at that moment; later setUrl or
        // setFileType calls do not change it. Example: a url hash of 41 with TYPE_JPG gives -1 +
        // 42 = 41, and a null url gives -1.
        if (objectId == 0) {
            objectId = -1;

            if (url != null) {
                objectId += url.hashCode() + type;
            }

            // If the sum lands on 0, -1 is stored instead, so 0 still means not computed and the
            // value is not rebuilt on every call.
            if (objectId == 0) {
                objectId = -1;
            }
        }
        return objectId;
    }

    @JSONField(serialize = false)
    public boolean isMP4() {
        return type == TYPE_MP4;
    }

    public String getCover() {
        // JPG, GIF and WebP-GIF items use their own url as the cover; other types use the cover
        // field, with null turned into an empty string.
        if (isJpg() || isGif()) {
            return TextUtils.isEmpty(url) ? "" : url; // 自身作封面
        }
        return TextUtils.isEmpty(cover) ? "" : cover;
    }

    public void setUrl(String url) {
        // On a parser result, url becomes its raw url. Width, height and size change only when the
        // parsed value is positive, while duration (divided by 1000) and color are always
        // overwritten. With no result, the string is stored unchanged.
        MediaInfo mediaInfo = ImageUrlParser.parse(url);
        if (mediaInfo != null) {
            this.url = mediaInfo.getRawUrl();
            if (mediaInfo.getWidth() > 0) {
                this.width = mediaInfo.getWidth();
            }
            if (mediaInfo.getHeight() > 0) {
                this.height = mediaInfo.getHeight();
            }
            if (mediaInfo.getFileSize() > 0) {
                this.size = mediaInfo.getFileSize();
            }
            this.duration = mediaInfo.getDuration() / 1000;
            this.color = mediaInfo.getAvColor();
        } else {
            this.url = url;
        }
    }

    @JSONField(serialize = false)
    public boolean isWebPGif() {
        return type == TYPE_WEBP_GIF;
    }

    public String getUrl() {
        // A WebP-GIF returns CommonUtils.webpToGif applied to the stored url, without the empty
        // check; other types turn null into an empty string.
        if (isWebPGif()) {
            return CommonUtils.webpToGif(url);
        }
        return TextUtils.isEmpty(url) ? "" : url;
    }

    @Override
    public int hashCode() {
        // Uses url alone, consistent with equals.
        return url != null ? url.hashCode() : 0;
    }
}
