/*
 * Builds the URL for an image request and can add CDN thumbnail size, quality and crop settings to
 * it. The fluent setters store the target size, the source size (reqWidth and reqHeight), the crop
 * mode and the raw and skip flags. toUrl checks the URL scheme and network. It may lower the size
 * and quality when the full thumbnail is not in the disk cache. It then calls buildUrl, which
 * picks between a quality-only URL, a cropped thumbnail and a sized thumbnail through CommonUtils.
 */
package com.allaren.hairball.component.imageloader;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.App;
import com.allaren.hairball.config.BuildConfig;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.image.ImageLoader;

public class ImageUrlBuilder
{
    public static final int MAX_IMAGE_WIDTH = Math.min(UiUtils.getScreenWidth(), 1000);  // 边长最长
    /**
     * Screen width capped at 1440 and never below 0; this is the target size when no setter
     * changes it.
     */
    public static final int DEFAULT_WIDTH = Math.max(0, Math.min(UiUtils.getScreenWidth(), 1440));
    public static final int DEFAULT_HEIGHT = Math.max(0, Math.min(UiUtils.getScreenHeight(), 1440));

    private String url;
    // 目标宽高
    private int targetWidth = DEFAULT_WIDTH;
    private int targetHeight = DEFAULT_HEIGHT;
    // 请求图像宽高
    private int reqWidth;
    private int reqHeight;

    private boolean skipThumbnail = false;
    private boolean rawUrl = false;
    /**
     * setCropMode stores 0 or 2. buildUrl treats 2 and 3 specially and any other positive value as
     * a plain crop.
     */
    private int cropMode = 0;
    private boolean useOriginal;

    public ImageUrlBuilder(@NonNull String url)
    {
        this.url = url;
    }

    private static int clampToMax(int size)
    {
        // Caps a side at 1000: 1440 becomes 1000, and 800 stays 800.
        return size >= 1000 ? 1000 : size;
    }

    private String buildUrl(int width, int height, int quality)
    {
        int rw = getReqWidth();
        int rh = getReqHeight();

        String croppedUrl;
        boolean cropFlag = cropMode > 0;

        // A target of zero or less on either side gets a quality-only URL.
        if (width <= 0 || height <= 0)
        {
            croppedUrl = CommonUtils.appendQuality(url, quality);
        }
        else if (rw > 0 && rh > 0 && (width >= rw || height >= rh) && !useOriginal && !cropFlag)
        {
            croppedUrl = CommonUtils.appendQuality(url, quality);
        }
        else if (rw > 0 && rh > 0 && cropFlag && (rw * rh <= 24999999))
        {
            if (cropMode == 2 || cropMode == 3)
            {
                // Mode 2 crops only sources that are not tall; tall sources, and every mode 3
                // request, use the sized thumbnail with true instead.
                if (!ImageUrlBuilder.isTallImage(rw, rh) && cropMode != 3)
                {
                    croppedUrl = CommonUtils.getCroppedThumbnailUrl(url, width, height, rw, rh, quality);
                }
                else
                {
                    croppedUrl = CommonUtils.getThumbnailUrlWithSize(url, width, height, quality, true);
                }
            }
            else
            {
                croppedUrl = CommonUtils.getCroppedThumbnailUrl(url, width, height, rw, rh, quality);
            }
        }
        else
        {
            croppedUrl = CommonUtils.getThumbnailUrlWithSize(url, width, height, quality, false);
        }
        return croppedUrl;
    }

    private int getTargetWidth()
    {
        return targetWidth;
    }

    private int getTargetHeight()
    {
        return targetHeight;
    }

    private int getReqWidth()
    {
        return reqWidth;
    }

    private int getReqHeight()
    {
        return reqHeight;
    }

    public static boolean isTallImage(int width, int height)
    {
        // 400x1200 gives a ratio of 3.0 and is tall; a zero or negative side is never tall.
        return width > 0 && height > 0 && (float) height / width > 2.5f;
    }

    public ImageUrlBuilder setTargetSize(@IntRange(from = 1) int width, @IntRange(from = 1) int height)
    {
        this.targetWidth = width;
        this.targetHeight = height;
        return this;
    }

    public ImageUrlBuilder setSizeFromLayout(ViewGroup.LayoutParams layoutParams)
    {
        // Only fixed pixel sizes are accepted. MATCH_PARENT and WRAP_CONTENT are negative values,
        // so they report an illegal argument and leave the target size as it was.
        if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0)
        {
            this.targetWidth = layoutParams.width;
            this.targetHeight = layoutParams.height;
        }
        else
        {
            ErrorReporter.reportIllegalArgument("layoutParams 的宽高必须为确定值");
        }

        return this;
    }

    public ImageUrlBuilder setOriginal(boolean useOriginal)
    {
        this.useOriginal = useOriginal;
        return this;
    }

    public String toUrl()
    {
        String requestUrl;
        // A null URL gives an empty string. A raw URL, or one whose lowercase form does not start
        // with "http", is returned unchanged; "https" URLs also match the prefix.
        if (url == null)
            requestUrl = "";
        else if (!rawUrl && url.toLowerCase().startsWith("http"))
        {
            int targetWidth = getTargetWidth();
            int targetHeight = getTargetHeight();
            int quality = 81;

            // This only applies when thumbnails are not skipped, CDN sizes are enabled, both
            // target sides are over 200 and the network is mobile. On a cache miss for the
            // quality-81 URL, a 1440x2560 target is requested as 1000x1000 at quality 51.
            if (!skipThumbnail && BuildConfig.ENABLE_CDN_SIZES && targetWidth > 200 && targetHeight > 200 && NetworkMonitor
                    .getInstance().isMobile())
            {
                String thumbUrl = buildUrl(targetWidth, targetHeight, quality);
                // 缓存中没有时改用较小尺寸和较低质量
                if (ImageLoader.with(App.appContext).getConfiguration().getDiskCache().get(thumbUrl) == null)
                {
                    targetWidth = clampToMax(targetWidth);
                    targetHeight = clampToMax(targetHeight);
                    quality = 51;
                }
            }

            // Either the original or the lowered size and quality go through buildUrl.
            requestUrl = buildUrl(targetWidth, targetHeight, quality);
        }
        else
        {
            requestUrl = this.url;
        }

        return requestUrl;
    }

    /**
     * 设置请求图像宽高
     */
    public ImageUrlBuilder setRequestSize(@IntRange(from = 1) int reqWidth, @IntRange(from = 1) int reqHeight)
    {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;

        return this;
    }

    /**
     * 设置图片裁剪模式
     */
    public ImageUrlBuilder setCropMode(boolean crop)
    {
        // true maps to mode 2, so tall sources are still served as sized thumbnails instead of
        // crops; false turns cropping off.
        this.cropMode = crop ? 2 : 0;

        return this;
    }

    public ImageUrlBuilder setRawUrl(boolean rawUrl)
    {
        this.rawUrl = rawUrl;
        return this;
    }

    public ImageUrlBuilder setSkipThumbnail(boolean skipThumbnail)
    {
        this.skipThumbnail = skipThumbnail;
        return this;
    }
}
