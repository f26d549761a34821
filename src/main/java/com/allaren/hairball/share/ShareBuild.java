/*
 * Gathers the inputs for one share through chained setters that return the same instance, then
 * check() tests them against the target platform type and sets flags that later share code reads.
 * check() fills in a null description, marks the share image-only when the title or target URL is
 * missing, and detects the local file's format to set fileType and isMP4. It stores its verdict in
 * checkPassed, which toString prints.
 */
package com.allaren.hairball.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.allaren.hairball.share.callback.ShareCallback;
import com.allaren.imageformat.ImageFormat;
import com.allaren.imageformat.ImageFormatDetector;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * 分享实体
 */
public class ShareBuild {

    /**
     * Compared with the ShareClient SHARE_ constants in check(); a value matching none of them
     * leaves checkPassed as it was.
     */
    int shareType;

    String targetUrl; //分享地址
    String musicUrl; //音乐分享地址
    String[] imgUrls; //分享展示图片地址
    String title; //分享内容标题
    String description; //分享内容简介
    Bitmap bitmap; //分享图片
    Activity activity;
    String localFile; //分享所需的本地文件地址
    ShareCallback callback; //分享回调

    /*是否是只分享图片消息*/
    boolean onlyImageShare;

    /*是否分享的视频文件*/
    boolean isMP4;

    /*分享本地文件类型 默认为未知*/
    ImageFormat fileType = ImageFormat.UNKNOWN;

    /*是否通过条件检测*/
    private boolean checkPassed;
    /*是否只分享内容标题*/
    boolean titleOnly;

    public ShareBuild(int shareType) {
        this.shareType = shareType;
    }

    public ShareBuild setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ShareBuild setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public ShareBuild setCallback(ShareCallback callback) {
        this.callback = callback;
        return this;
    }

    public ShareBuild setLocalFile(String localFile) {
        this.localFile = localFile;
        return this;
    }

    public ShareBuild setMP4(boolean mp4) {
        isMP4 = mp4;
        return this;
    }
    /**
     * With no arguments this stores an empty array, which the QQ test in check() rejects just as
     * it rejects null.
     */
    public ShareBuild setImgUrls(String... imgUrls) {
        this.imgUrls = imgUrls;
        return this;
    }

    //--------------------------
    //方法

    /*构造完毕后检测合法性*/
    boolean check() {

        // False when ShareClient reports the SDK for shareType as not initialised; a title-only
        // share with a non-empty title passes with no other test.
        boolean result = false;
        // Runs before the SDK test, so the description is non-null even when check() returns
        // false.
        description = description == null ? "" : description;
        if (ShareClient.checkSdkInit(shareType)) {
            if (titleOnly && !TextUtils.isEmpty(title)) {
                result = checkPassed = true;
            } else {
                if (shareType == ShareClient.SHARE_QQ_FRIENDS || shareType == ShareClient.SHARE_QQ_CIRCLE || shareType == ShareClient.SHARE_WECHAT_CIRCLE || shareType == ShareClient.SHARE_WECHAT_FRIENDS) {
                    //标题或目标地址为空视为分享图片
                    if (TextUtils.isEmpty(title) || TextUtils.isEmpty(targetUrl)) {
                        // Nothing here clears this flag, so once it is set it stays set on later
                        // calls.
                        onlyImageShare = true;
                    }

                    boolean fileOk = true;
                    try {

                        if (!TextUtils.isEmpty(localFile)) {
                            // Format detection can throw IOException. For an image-only share, an
                            // unknown format fails the check. For a link share, only isMP4 takes
                            // the result.
                            fileType = ImageFormatDetector.detectImageFormat(new File(localFile));
                            isMP4 = fileType == ImageFormat.MP4;

                            if (onlyImageShare) {
                                fileOk = checkPassed = fileType != ImageFormat.UNKNOWN;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (onlyImageShare) {
                            fileOk = checkPassed = false;
                        }
                    }

                    if (shareType == ShareClient.SHARE_WECHAT_CIRCLE || shareType == ShareClient.SHARE_WECHAT_FRIENDS) {
                        if (!onlyImageShare) {
                            // A WeChat link share needs a bitmap. For an image-only WeChat share
                            // with no localFile, checkPassed keeps its earlier value, which is
                            // false on a new instance.
                            checkPassed = bitmap != null;
                        }
                    }

                    // For types 1 and 2 the activity and file results carry into the image URL
                    // test below.
                    if (shareType == ShareClient.SHARE_QQ_FRIENDS || shareType == ShareClient.SHARE_QQ_CIRCLE) {
                        // Example: QQ friends with an empty targetUrl, no localFile, an activity
                        // and imgUrls {"u"} gives onlyImageShare true, fileOk true and checkPassed
                        // true, which the image URL test keeps.
                        checkPassed = activity != null && fileOk;
                    }
                } else if (shareType == ShareClient.SHARE_SINA_WEIBO) {
                    checkPassed = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(targetUrl) && bitmap != null;
                }

                if (shareType == ShareClient.SHARE_QQ_FRIENDS || shareType == ShareClient.SHARE_QQ_CIRCLE) {
                    checkPassed = checkPassed && imgUrls != null && imgUrls.length > 0;
                }

                // These flags change after checkPassed is final, so the result does not depend on
                // them.
                if (shareType == ShareClient.SHARE_WECHAT_CIRCLE && (imgUrls != null && imgUrls.length > 0)) {
                    isMP4 = onlyImageShare = true;
                }

                result = checkPassed;
            }
        }
        return result;
    }

    /**
     * Labels differ from the field names: imgUrl, bmp, act and isCompleteCheck stand for imgUrls,
     * bitmap, activity and checkPassed. titleOnly is not printed.
     */
    @Override
    public String toString() {
        return "ShareBuild{" +
                "shareType=" + shareType +
                ", targetUrl='" + targetUrl + '\'' +
                ", musicUrl='" + musicUrl + '\'' +
                ", imgUrl=" + Arrays.toString(imgUrls) +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", bmp=" + bitmap +
                ", act=" + activity +
                ", localFile='" + localFile + '\'' +
                ", callback=" + callback +
                ", isOnlyImageShare=" + onlyImageShare +
                ", isMP4=" + isMP4 +
                ", fileType=" + fileType +
                ", isCompleteCheck=" + checkPassed +
                '}';
    }

    public ShareBuild setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareBuild setTitleOnly(boolean titleOnly) {
        this.titleOnly = titleOnly;
        return this;
    }

    public String getLocalFile() {
        return localFile;
    }

    public ShareBuild setTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareBuild setDescription(String description) {
        this.description = description;
        return this;
    }

    public ShareBuild setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
        return this;
    }
}
