/*
 * Draws a blurred copy of another view behind its own area. The target view is drawn into a small
 * bitmap shrunk by downSampleScale, BlurUtils blurs that bitmap, and onDraw scales the blur back
 * up, shifts it by the difference between the two views' positions and tints it with overlayColor.
 * The target is held only weakly and is set through setTargetView or blurActivity. prepareBitmap
 * must run before blurTarget, because it creates scaledBitmap and scaledCanvas; blurTarget fills
 * them, and blurBitmap swaps in the new blurredBitmap that onDraw reads. With no target, or before
 * a blur exists, the view is filled with fallbackColor.
 */
package com.allaren.hairball.widget.blur;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.utils.BlurUtils;
import com.allaren.hairball.utils.UiUtils;

import java.lang.ref.WeakReference;

/**
 * 模糊背景View
 */
public class BlurBgView extends View {

    private Bitmap blurredBitmap;
    private Bitmap scaledBitmap;
    private Canvas scaledCanvas;
    private int viewWidth;
    private int viewHeight;
    /**
     * Passed to BlurUtils.blurBitmap; setRadius declares 1 to 25 as the accepted range.
     */
    private int blurRadius = 15;
    /**
     * Drawn over the whole canvas after the upscaled blur, so it tints the blur.
     */
    private int overlayColor = 0x90000000;
    private int fallbackColor = 0xF30E0E0E;
    /**
     * Held weakly so this view does not keep the target alive; an empty reference makes onDraw
     * fall back to fallbackColor.
     */
    private WeakReference<View> targetViewRef = new WeakReference<>(null);

    /**
     * Shrink factor for the offscreen copy; the constructor lowers it so the scaled screen width
     * stays at least 120 pixels.
     */
    private int downSampleScale = 15;
    private Paint paint;

    public BlurBgView(Context context) {
        this(context, null);
    }

    public BlurBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setTextSize(80);
        paint.setColor(Color.RED);
        // Bitmap filtering smooths the blurred bitmap when onDraw stretches it back to full size.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        if (!isInEditMode()) {
            int screenWidth = UiUtils.getScreenWidth(getContext());
            // For a 1080 px wide screen, 1080/15 = 72 is too narrow, so the factor drops to 9,
            // where 1080/9 = 120. Screen metrics are not read in the layout editor.
            while (screenWidth / downSampleScale < 120) {
                downSampleScale--;
            }
        }
    }

    /**
     * Redraws the target into scaledBitmap. When immediate is true the blur runs on the calling
     * thread; otherwise it is handed to TaskScheduler.runNowIfBackground. prepareBitmap must
     * already have created scaledBitmap and scaledCanvas.
     */
    private void blurTarget(boolean immediate) {
        View target = targetViewRef.get();

        if (target != null) {
            // A solid ColorDrawable background is pre-filled so the copy shows that color; any
            // other background starts from fully transparent pixels and is left to target.draw.
            if (target.getBackground() != null && target.getBackground() instanceof ColorDrawable) {
                scaledBitmap.eraseColor(((ColorDrawable) target.getBackground()).getColor());
            } else {
                scaledBitmap.eraseColor(0x00000000);
            }
            target.draw(scaledCanvas);

            // No blur is made while the copy is still blank, so the previous blurredBitmap is
            // kept.
            if (hasDrawnPixels()) {
                if (immediate) {
                    blurBitmap();
                } else {
                    TaskScheduler.runNowIfBackground(this::blurBitmap);
                }
            }
        }
    }

    private void blurBitmap() {
        blurredBitmap = BlurUtils.blurBitmap(scaledBitmap, blurRadius);
    }

    /**
     * Samples only the top-left and bottom-right pixels. A value of 0 is fully transparent black,
     * so the copy counts as drawn when either corner has any content.
     */
    private boolean hasDrawnPixels() {
        return scaledBitmap.getPixel(0, 0) != 0 || scaledBitmap.getPixel(scaledBitmap.getWidth() - 1, scaledBitmap.getHeight() - 1) != 0;
    }

    public BlurBgView setFallbackColor(@ColorInt int color) {
        fallbackColor = color;
        return this;
    }

    public void blurActivity(Activity activity, boolean immediate) {
        if (activity != null) {
            // The first child of the activity's content frame is the layout set with
            // setContentView.
            FrameLayout rootView = activity.findViewById(android.R.id.content);
            setTargetView(rootView.getChildAt(0), immediate);
        }
    }

    public void setTargetView(@NonNull View targetView, boolean immediate) {
        this.targetViewRef = new WeakReference<View>(targetView);
        // Blurs right away only when the target has already been laid out; otherwise the first
        // onDraw builds the blur.
        if (immediate && targetView.getWidth() > 0) {
            prepareBitmap();
            blurTarget(false);
        }
    }

    /**
     * Returns false only when the target is gone. The bitmap and canvas are rebuilt when missing
     * or when the target's size has changed. For example, a 1080 x 1920 target with factor 9 gives
     * a 120 x 213 bitmap, and the canvas scale of 1/9 lets target.draw fill it using full layout
     * coordinates.
     */
    protected boolean prepareBitmap() {
        View target = targetViewRef.get();

        if (target == null) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        int width = target.getWidth();
        int height = target.getHeight();
        //对位图进行初始化
        if (scaledCanvas == null || scaledBitmap == null || viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            //这里的width与height就是蒙版的width与height
            int scaledWidth = width / downSampleScale;
            int scaledHeight = height / downSampleScale;

            // scaledBitmap is replaced only when the current blurredBitmap does not already match
            // the new scaled size.
            if (blurredBitmap == null || blurredBitmap.getWidth() != scaledWidth || blurredBitmap.getHeight() != scaledHeight) {
                scaledBitmap = BitmapUtils.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            }
            // 目标View按缩小比例绘制到小位图上
            scaledCanvas = new Canvas(scaledBitmap);
            scaledCanvas.scale(1 / (float) downSampleScale, 1 / (float) downSampleScale);
        }
        Dispatcher.log("截图处理时间：" + (System.currentTimeMillis() - startTime));
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Both bitmaps are released on detach; prepareBitmap and blurTarget rebuild them if the
        // view is drawn again.
        if (this.blurredBitmap != null) {
            BitmapUtils.recycle(blurredBitmap);
            this.blurredBitmap = null;
        }

        if (this.scaledBitmap != null) {
            BitmapUtils.recycle(scaledBitmap);
            this.scaledBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View targetView = targetViewRef.get();
        if (targetView == null) {
            canvas.drawColor(fallbackColor);
        } else if (!prepareBitmap() || scaledBitmap == null) {
            canvas.drawColor(fallbackColor);
        } else {
            // With no blur yet, the target is captured and blurred on the UI thread so this frame
            // can use it.
            if (blurredBitmap == null) {
                blurTarget(true);
            }
            if (blurredBitmap != null) {
                int saveCount = canvas.save();
                canvas.translate(targetView.getX() - getX(), targetView.getY() - getY()); //按目标View与本View的位置差平移，只显示被本View覆盖部分的模糊图片
                canvas.drawColor(Color.BLACK);  //先铺黑底
                // Scaling up by the same factor used to shrink the copy makes each blurred pixel
                // cover a downSampleScale square of the view.
                canvas.scale(downSampleScale, downSampleScale);
                canvas.drawBitmap(blurredBitmap, 0, 0, paint);  //拉升模糊图片
                canvas.restoreToCount(saveCount);
                canvas.drawColor(overlayColor);
            } else {
                canvas.drawColor(fallbackColor);
            }
        }
    }

    public void setOverlayColor(int color) {
        overlayColor = color;
    }

    /**
     * Takes effect on the next blur; the existing blurredBitmap is not redrawn here.
     */
    public void setRadius(@IntRange(from = 1, to = 25) int radius) {
        blurRadius = radius;
    }
}
