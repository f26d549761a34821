/*
 * Fits a source size into a box whose sides lie between minRectSize and maxRectSize, and gives the
 * result as a Rect at the origin. The scale raises the shorter side up to the minimum, or lowers
 * the longer side toward the maximum without pushing the shorter side below the minimum. When no
 * scale applies, the size comes from a dp conversion of the source. Each side is then capped at
 * the maximum.
 */
package com.allaren.hairball.component.imageloader;

import android.graphics.Rect;

import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class ImageSizeParams
{
    public static final float maxRectSize = AppUtils.dpToPx(80);
    /**
     * The minimum is the 80dp maximum divided by UiUtils.screenScale.
     */
    public static final float minRectSize = maxRectSize / UiUtils.screenScale;

    private float scale = 1f;
    private Rect dstRect;

    public ImageSizeParams(int srcWidth, int srcHeight)
    {
        this(srcWidth, srcHeight, maxRectSize, minRectSize);
    }

    public ImageSizeParams(int srcWidth, int srcHeight, float maxRectSize, float minRectSize)
    {
        // A zero side gives a square sized from the class constants (the average of min and max),
        // not from the constructor arguments.
        if (srcWidth == 0 || srcHeight == 0)
        {
            dstRect = new Rect(0, 0, (int) (ImageSizeParams.minRectSize + ImageSizeParams.maxRectSize) / 2,
                    (int) (ImageSizeParams.minRectSize + ImageSizeParams.maxRectSize) / 2);
            return;
        }

        scale = 1f;
        // The shorter side decides the lower bound and the longer side the upper bound. With max
        // 240 and min 80, 1000x500 gets scale max(0.24, 0.16) = 0.24 and becomes 240x120.
        if (srcWidth >= srcHeight)
        {
            if (srcHeight < minRectSize)
            {
                scale = minRectSize / srcHeight;
            }
            else if (srcWidth > maxRectSize)
            {
                scale = Math.max(maxRectSize / srcWidth, minRectSize / srcHeight);
            }
            else if (srcHeight > maxRectSize)
            {
                scale = maxRectSize / srcHeight;
            }
        }
        else
        {
            if (srcWidth < minRectSize)
            {
                scale = minRectSize / srcWidth;
            }
            else if (srcHeight > maxRectSize)
            {
                scale = Math.max(maxRectSize / srcHeight, minRectSize / srcWidth);
            }
            else if (srcWidth > maxRectSize)
            {
                scale = maxRectSize / srcWidth;
            }
        }

        int dstWidth = (int) (srcWidth * scale);
        int dstHeight = (int) (srcHeight * scale);

        // An exact scale of 1 means no bound was crossed; the source size is divided by 3.375 and
        // converted with dpToPx instead.
        if (scale == 1f)
        {
            dstWidth = (int) AppUtils.dpToPx(srcWidth / 3.375f);
            dstHeight = (int) AppUtils.dpToPx(srcHeight / 3.375f);
        }

        // The max(...) scale can leave the longer side above the maximum: with max 240 and min 80,
        // 1000x100 scales by 0.8 to 800x80, and its width is cut to 240.
        if (dstWidth > maxRectSize)
        {
            dstWidth = (int) maxRectSize;
        }
        if (dstHeight > maxRectSize)
        {
            dstHeight = (int) maxRectSize;
        }

        dstRect = new Rect(0, 0, dstWidth, dstHeight);
    }

    public Rect getDstRect()
    {
        return dstRect;
    }

    @Override
    public String toString()
    {
        return "ImageSizeParams{" +
                "scale=" + scale +
                ", dstRect=" + dstRect +
                '}';
    }
}
