/*
 * Works out the size at which to show an image from its original width and height, a size type and
 * the screen width. The constructor stores the input, flags long images (one side more than 2.5
 * times the other) and calls calculate. calculate chooses the landscape or the portrait rule, and
 * each rule fills displayWidth and displayHeight. The getters then return those results. Sizes of
 * zero or less skip the calculation and give a square of screen width.
 */
package com.allaren.hairball.component.imageloader;

import android.support.annotation.IntRange;

import com.allaren.hairball.App;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ImageSizeCalculate
{
    private static final float screenWidth = UiUtils.getScreenWidth(App.appContext);
    private static final float halfScreenWidth = screenWidth / 2;
    private static final float minLongImageHeight = AppUtils.dpToPx(30);

    /**
     * Has no members and source retention only. It just marks the int argument, and the code
     * treats 0, 1 and any other value as three different cases.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SIZE_TYPE
    {
    }

    private int originalWidth, originalHeight;         //原图大小

    private int displayWidth, displayHeight;          //显示大小

    private boolean isLongImage;   //长图

    private int sizeType = 0;

    /**
     * 计算显示的尺寸
     */
    public ImageSizeCalculate(@IntRange(from = 1) int originalWidth, @IntRange(from = 1) int originalHeight, @SIZE_TYPE int sizeType)
    {
        this.sizeType = sizeType;

        // A zero or negative side gives a screen-width square. The original sizes stay 0 and
        // isLongImage stays false, so isLongPortrait is also false.
        if (originalWidth <= 0 || originalHeight <= 0)
        {
            displayWidth = (int) screenWidth;
            displayHeight = (int) screenWidth;

            return;
        }

        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        // 1080x300 gives a ratio of 3.6 and is long; 1000x400 gives 2.5 and is not, because the
        // test is strict.
        this.isLongImage = (float) originalWidth / originalHeight > 2.5f || (float) originalHeight / originalWidth > 2.5f;

        calculate();
    }

    /**
     * 计算
     */
    private void calculate()
    {
        // A square image goes down the portrait path.
        if (originalWidth > originalHeight)
        {
            calculateLandscape();
        }
        else
        {
            calculatePortrait();
        }
    }

    /**
     * 计算横图显示尺寸
     */
    private void calculateLandscape()
    {
        // Shown at full screen width with its height kept in proportion: on a 1080 screen,
        // 1600x1200 shows as 1080x810.
        if (!isLongImage)
        {
            displayWidth = (int) screenWidth;
            displayHeight = (int) (displayWidth / (float) originalWidth * originalHeight);
        }
        else
        {
            if (sizeType == 0)
            {
                // Type 0 ignores the aspect ratio and uses a fixed box of screen width by half
                // screen width.
                displayHeight = (int) halfScreenWidth;
                displayWidth = (int) screenWidth;
            }
            else if (sizeType == 1)
            {
                displayWidth = (int) screenWidth;
                displayHeight = (int) (displayWidth / (float) originalWidth * originalHeight);
                // The proportional height is raised to at least half the screen width: on a 1080
                // screen, 3000x1000 gives 360, which becomes 540.
                if (displayHeight < halfScreenWidth)
                {
                    displayHeight = (int) halfScreenWidth;
                    displayWidth = (int) screenWidth;
                }
            }
            else
            {
                displayWidth = (int) screenWidth;
                displayHeight = (int) (displayWidth / (float) originalWidth * originalHeight);
                // Any other type keeps the proportional height but never below 30dp.
                if (displayHeight < minLongImageHeight)
                {
                    displayHeight = (int) minLongImageHeight;
                }
            }
        }
    }

    /**
     * 计算竖图显示尺寸
     */
    private void calculatePortrait()
    {
        if (!isLongImage)
        {
            displayWidth = (int) screenWidth;
            displayHeight = (int) (displayWidth / (float) originalWidth * originalHeight);
            // Type 0 caps the height at screen width, so a 3:4 portrait on a 1080 screen shows as
            // 1080x1080 instead of 1080x1440.
            if (sizeType == 0 && displayHeight > screenWidth)
            {
                displayHeight = (int) screenWidth;
            }
        }
        else
        {
            // Long portraits do not follow their own ratio: type 0 shows a screen-width square,
            // and every other type shows a 1:1.5 box.
            if (sizeType == 0)
            {
                displayWidth = (int) screenWidth;
                displayHeight = (int) screenWidth;
            }
            else if (sizeType == 1)
            {
                displayWidth = (int) screenWidth;
                displayHeight = (int) (displayWidth * 1.5f);
            }
            else
            {
                displayWidth = (int) screenWidth;
                displayHeight = (int) (displayWidth * 1.5f);
            }
        }
    }

    /**
     * 获取显示宽
     */
    public int getDisplayWidth()
    {
        return displayWidth;
    }

    /**
     * 获取显示高
     */
    public int getDisplayHeight()
    {
        return displayHeight;
    }

    /**
     * 是否长图
     */
    public boolean isLongImage()
    {
        return isLongImage;
    }

    /**
     * 是否竖着长图
     */
    public boolean isLongPortrait()
    {
        // True only for long images taller than they are wide, so long landscape images are
        // excluded.
        return isLongImage && originalHeight > originalWidth;
    }

    @Override
    public String toString()
    {
        return "原图宽度=" + originalWidth + ", 原图高=" + originalHeight + ", 显示宽=" + displayWidth + ", 显示高=" + displayHeight + (isLongImage ? "  长图" : "");
    }
}
