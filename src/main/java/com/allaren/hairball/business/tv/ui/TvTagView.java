/*
 * Image view for a category tag that draws a bottom strip, a selection mark and a centered label
 * over the loaded image. Until an image loads, the strip is a flat color. Once a bitmap is
 * displayed, an IO task crops, shrinks and blurs the bottom of the image and caches the result by
 * image key, and the strip is then drawn from that result. Each bind calls registerWithLoader to
 * cancel pending tasks and reset state before new values and an image are set, and detaching the
 * view also cancels pending tasks.
 */
package com.allaren.hairball.business.tv.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.R;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.BlurUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageFrom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

public class TvTagView extends AdoreImageView {

    private final int defaultBgColor = 0xFF99A6B1;
    private final int defaultBottomColor = 0xFF333333;
    private int bgColor = defaultBgColor;
    private int bottomColor = defaultBottomColor;

    /**
     * paint draws the strip and the corner square, maskPaint draws the selection tint, and
     * textPaint draws the label.
     */
    Paint paint, maskPaint, textPaint;

    private int cornerSize;

    /**
     * bottomHeight is the strip height; viewWidth and viewHeight start at 102dp and then follow
     * onSizeChanged.
     */
    private int bottomHeight, viewWidth, viewHeight;

    private Bitmap backgroundBitmap;

    private boolean selected = false;

    private boolean loadFailed, loaded;

    private String textStr = "";
    private Point textPosition = new Point();

    /**
     * Shared by all instances and keyed by image key. Entries stay until clearBitmapCache. Blur
     * tasks on parallel threads use it, so it is synchronized.
     */
    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Decoded again by every view that is constructed, and shared by all of them.
     */
    private static Bitmap selectIcon;

    private ArrayList<Subscription> subscriptions = new ArrayList<>();

    public TvTagView(Context context) {
        this(context, null);
    }

    public TvTagView(Context context, AttributeSet attrs) {
        // The three-argument constructor creates the paints first and this body then configures
        // them, so the one-argument path gets the same setup.
        this(context, attrs, 0);

        paint.setAntiAlias(true);
        bottomHeight = (int) AppUtils.dpToPx(context, 25);
        cornerSize = (int) AppUtils.dpToPx(context, 17);

        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0x22000000);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(AppUtils.dpToPx(context, 11));

        selectIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_tv_tag_select);

        viewWidth = (int) AppUtils.dpToPx(context, 102);
        viewHeight = (int) AppUtils.dpToPx(context, 102);
    }

    public TvTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();

        maskPaint = new Paint();

        textPaint = new Paint();
    }

    /**
     * Downscaled, blurred strip of the bitmap's bottom part, cached by key.
     */
    @Nullable
    public Bitmap getBottomBlur(String url, Bitmap bitmap) {
        Bitmap backgroundBitmap = null;
        if (viewWidth == 0 || viewHeight == 0 || bitmap == null) {
            return backgroundBitmap;
        }

        // Take a 100 px tall view with a 25 px strip: bottomScale is 0.25, so a 400 x 400 bitmap
        // is cropped from y 300 with height 100, then scaled by 0.2 to 80 x 20 before fastBlur is
        // applied with 22.
        float bottomScale = bottomHeight * 1.0f / viewHeight;
        if (bitmapCache.containsKey(url)) {
            backgroundBitmap = bitmapCache.get(url);
        } else {
            Matrix matrix = new Matrix();
            float scale = 0.2f;
            matrix.setScale(scale, scale);
            backgroundBitmap = Bitmap.createBitmap(bitmap, 0, (int) (bitmap.getHeight() * (1 - bottomScale)), bitmap.getWidth(), (int) (bitmap.getHeight() * bottomScale), matrix, true);
            backgroundBitmap = BlurUtils.fastBlur(backgroundBitmap, 22, false);
            // A null blur result is returned but not cached, so a later call tries again.
            if (backgroundBitmap != null) {
                bitmapCache.put(url, backgroundBitmap);
            }
        }
        return backgroundBitmap;
    }

    public void registerWithLoader() {
        // Per-bind reset. It runs on the UI thread, so invalidate() is enough here. Pending blur
        // tasks of the previous image are cancelled and dropped, so they don't write its strip
        // into this bind and the list doesn't grow with each bind.
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
        bgColor = defaultBgColor;
        bottomColor = defaultBottomColor;
        loaded = false;
        loadFailed = false;
        backgroundBitmap = null;
        invalidate();
    }

    @Override
    public void onDisplayCompleted(Drawable drawable, ImageFrom origin, ImageAttrs attributes) {
        // loaded is set even for drawables that are not bitmaps; those never get a blurred strip,
        // so onDraw keeps the flat colors.
        super.onDisplayCompleted(drawable, origin, attributes);
        loadFailed = false;
        loaded = true;
        if (drawable instanceof ImageBitmapDrawable) {
            final ImageBitmapDrawable bitmapDrawable = (ImageBitmapDrawable) drawable;
            subscriptions.add(
                    TaskScheduler
                            .scheduleOnIo(() -> {
                                // Runs off the UI thread, hence postInvalidate. The subscription
                                // is kept so that registerWithLoader or detachment can cancel it.
                                backgroundBitmap = getBottomBlur(bitmapDrawable.getKey(), bitmapDrawable.getBitmap());
                                postInvalidate();
                            }));
        }
    }

    @Override
    public void onDisplayError(ErrorCause cause) {
        super.onDisplayError(cause);
        loadFailed = true;
        loaded = false;
    }

    @Override
    public void onDisplayCanceled() {
        super.onDisplayCanceled();
        loadFailed = false;
        loaded = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending blur tasks are cancelled so they don't redraw a detached view; the next
        // registerWithLoader clears the list.
        if (subscriptions.size() > 0) {
            for (int i = subscriptions.size() - 1; i >= 0; i--) {
                subscriptions.get(i).unsubscribe();
            }
        }

        super.onDetachedFromWindow();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Read once into a local because the IO task can replace the field during a draw.
        Bitmap bottomBitmap = backgroundBitmap;

        paint.reset();
        paint.setAntiAlias(true);
        // The alpha set here, 255 when selected and 230 otherwise, applies to the blurred bitmap;
        // setColor below sets the paint's alpha from the color itself.
        if (selected) {
            paint.setAlpha(255);
        } else {
            paint.setAlpha(230);
        }

        if (!loaded || bottomBitmap == null) {
            canvas.drawColor(bgColor);
            paint.setColor(bottomColor);
            canvas.drawRect(0, canvas.getHeight() - bottomHeight, canvas.getWidth(), canvas.getHeight(), paint);
        } else {
            Matrix matrix = new Matrix();
            // preTranslate followed by preScale scales the bitmap first and then moves it onto the
            // strip. With the 80 x 20 example on a 400 px wide view, sx is 5 and sy is
            // bottomHeight / 20.
            matrix.preTranslate(0, canvas.getHeight() - bottomHeight);
            float sx = getWidth() * 1.0f / bottomBitmap.getWidth();
            float sy = bottomHeight * 1.0f / bottomBitmap.getHeight();
            matrix.preScale(sx, sy);
            canvas.drawBitmap(bottomBitmap, matrix, paint);
        }

        if (selected) {
            // The tint covers only the area above the strip. The corner square then takes the
            // bottom color, and the select icon is centered in it.
            canvas.drawRect(0, 0, getWidth(), canvas.getHeight() - bottomHeight, maskPaint);

            paint.setColor(bottomColor);
            canvas.drawRect(0, 0, cornerSize, cornerSize, paint);
            canvas.drawBitmap(selectIcon, (cornerSize - selectIcon.getWidth()) / 2, (cornerSize - selectIcon.getHeight()) / 2, null);
        }

        if (!TextUtils.isEmpty(textStr)) {
            canvas.drawText(textStr, textPosition.x, textPosition.y, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // getBottomBlur and setTextStr read these values; setTextStr keeps the position it
        // computed when it was called.
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBottomColor(int bottomColor) {
        this.bottomColor = bottomColor;
    }

    public int getBottomColor() {
        return bottomColor;
    }

    /**
     * Bitmaps already assigned to views remain referenced by those views after the cache is
     * cleared.
     */
    public static void clearBitmapCache() {
        bitmapCache.clear();
    }

    /**
     * Does not invalidate; the adapter redraws the view after it has set all the values.
     */
    public void setSelectState(boolean select) {
        this.selected = select;
    }

    public void setTextStr(String textStr) {
        if (TextUtils.isEmpty(textStr)) {
            this.textStr = "";
            textPosition.set(0, 0);
        } else {
            this.textStr = textStr;
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // The label is centered horizontally in viewWidth and vertically in the strip. With
            // viewHeight 100, bottomHeight 25, a font top of -10 and a font bottom of 3, the text
            // box is 13 px tall, its top lands at 75 + 6 = 81 and the baseline at 81 + 10 = 91.
            textPosition.x = (int) ((viewWidth - textPaint.measureText(textStr)) / 2f);

            float textPositionY = viewHeight - bottomHeight;
            textPositionY += (bottomHeight - (fontMetrics.bottom - fontMetrics.top)) / 2;

            textPosition.y = (int) (textPositionY - fontMetrics.top);
        }
    }
}
