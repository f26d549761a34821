/*
 * Draws a row of overlapping circular avatars, optionally followed by a count badge, entirely in
 * onDraw rather than with child views. setMediaList stores the media list and count, and
 * onAttachedToWindow (or setMediaList with clear while attached) calls refresh. refresh starts one
 * image request per avatar, each storing its decoded bitmap in bitmaps by index and then
 * invalidating. onMeasure sizes the view from the number of slots, and onDraw paints the slots
 * into an offscreen layer so DST_OUT rings can cut a gap where neighbours overlap. Detaching
 * cancels outstanding requests and drops the bitmaps, so they reload on the next attach.
 */
package com.allaren.hairball.business.circle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.helper.EmptyImageListener;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.CacheStrategy;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.ImageRequest;
import com.allaren.image.request.ImageResult;
import com.allaren.image.request.Priority;

import java.util.ArrayList;
import java.util.List;

public class MoreAvatarView extends View
{

//============================================== 属性定义 ========================

    private int strokeWidth;//描边

    /**
     * Largest number of avatar slots drawn; a badge slot may follow them. Defaults to 5 and can be
     * overridden by the styleable attribute at index 5.
     */
    private int maxCount;

    private Paint strokePaint;

    private Paint backgroundPaint;

    private Paint textPaint;

    private Paint placeholderPaint;

    private int avatarRadius;//头像半径
    private int avatarDiameter;//头像直径

    private int overlap;//叠加间距

    /**
     * Loaded avatars indexed by slot; null entries are drawn as placeholder circles. Starts with
     * 10 entries and grows in loadAvatars when the list is longer.
     */
    private Bitmap[] bitmaps;

    private int placeholderColor;

    /**
     * Width of the transparent ring cut around each avatar after the first, where it overlaps its
     * left neighbour.
     */
    private int borderWidth;
    private Paint clearPaint;

    /**
     * Tracks window attachment so that setMediaList only starts loads while attached.
     */
    private boolean attached;

    /**
     * Requests in flight, kept so they can be cancelled before a reload or on detach.
     */
    private ArrayList<ImageRequest> imageRequests;

    private ArrayList<MediaBean> mediaList;

    /**
     * Badge text size for counts up to 99; overflowTextSize is the smaller size used for "99+".
     */
    private int countTextSize;
    private int overflowTextSize;

    /**
     * Number shown in the badge; refresh and loadAvatars also use it as a limit on loading.
     */
    private int extraCount;
    /**
     * When true, one extra slot after the avatars is drawn as the count badge.
     */
    private boolean showCountBadge;

// ========================================= 初始化 ========================

    public MoreAvatarView(@NonNull Context context)
    {
        this(context, null);
    }

    public MoreAvatarView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MoreAvatarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        extraCount = 0;
        bitmaps = new Bitmap[10];
        maxCount = 5;
        imageRequests = new ArrayList<>();
        mediaList = new ArrayList<>();
        showCountBadge = false;
        placeholderColor = Color.GRAY;
        this.initAttributes(context, attrs);
    }

    private void initAttributes(Context context, @Nullable AttributeSet attrs)
    {
        // Defaults in dp, used when no attributes are given or when a single attribute is missing.
        avatarRadius = (int) AppUtils.dpToPx(context, 10);
        avatarDiameter = avatarRadius * 2;

        overlap = (int) AppUtils.dpToPx(context, 4);

        borderWidth = (int) AppUtils.dpToPx(context, 1);

        countTextSize = (int) AppUtils.dpToPx(context, 9);
        overflowTextSize = (int) AppUtils.dpToPx(context, 7);

        if (attrs != null)
        {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MoreAvatarView);
            // Attributes are read by index, so their order must match the MoreAvatarView styleable
            // declaration; the diameter is derived again after the radius is read.
            avatarRadius = array.getDimensionPixelSize(0, avatarRadius);
            avatarDiameter = avatarRadius * 2;

            overlap = array.getDimensionPixelSize(1, overlap);

            borderWidth = array.getDimensionPixelSize(2, borderWidth);

            showCountBadge = array.getBoolean(3, showCountBadge);

            strokeWidth = array.getDimensionPixelSize(4, 0);
            maxCount = array.getInteger(5, maxCount);
            placeholderColor = array.getInteger(6, placeholderColor);
            array.recycle();
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFF958CF4);
        backgroundPaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // DST_OUT erases whatever is already in the layer wherever this paint draws, which
        // produces the gap rings in onDraw.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        placeholderPaint = new Paint();
        // Uses placeholderColor after the attributes have been read, so a styled colour takes
        // effect.
        placeholderPaint.setColor(placeholderColor);
        placeholderPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(countTextSize);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF313439);
        strokePaint.setStyle(Paint.Style.STROKE);
        // With a width of 0 the outline is never drawn, because drawAvatar only strokes when
        // strokeWidth > 0.
        strokePaint.setStrokeWidth(strokeWidth);
    }

    private void drawAvatar(Canvas canvas, int posIndex, int cx, int cy)
    {
        // Slots past the avatars, reachable only when showCountBadge adds one, become the badge: a
        // filled circle with the count text centred horizontally on it.
        if (posIndex >= maxCount || posIndex >= mediaList.size())
        {
            canvas.drawCircle(cx, cy, avatarRadius, backgroundPaint);
            String text;
            // Counts above 99 collapse to "99+" at the smaller text size so the text fits in the
            // circle.
            if (extraCount > 99)
            {
                text = "99+";
                textPaint.setTextSize(overflowTextSize);
            } else
            {
                text = "" + extraCount;
                textPaint.setTextSize(countTextSize);
            }
            float textWidth = textPaint.measureText(text);
            // Centres the text box within one diameter, where top is negative: with diameter 40,
            // top -20 and bottom 5, the baseline is (40 - 25) / 2 + 20 = 27.5.
            float baseline = (avatarDiameter - (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top)) / 2
                    - textPaint.getFontMetrics().top;
            // The slot's left edge plus half of the unused width centres the text on cx.
            canvas.drawText(text, cx - avatarRadius + (avatarDiameter - textWidth) / 2, baseline, textPaint);
            return;
        }

        // Bounds check, because bitmaps can be shorter than maxCount.
        Bitmap bitmap = posIndex < bitmaps.length ? bitmaps[posIndex] : null;
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmapMatrix.reset();
            // Moves the bitmap's origin to the slot's top-left; a bitmap of another size is then
            // scaled to exactly one diameter, and preScale means the scale is applied before the
            // translation.
            bitmapMatrix.preTranslate(cx - avatarRadius, cy - avatarRadius);
            if (bitmap.getWidth() != avatarDiameter || bitmap.getHeight() != avatarDiameter)
            {
                bitmapMatrix.preScale(avatarDiameter * 1.0f / bitmap.getWidth(), avatarDiameter * 1.0f / bitmap.getHeight());
            }

            canvas.drawBitmap(bitmap, bitmapMatrix, null);
        } else
        {
            // Until its request completes, a slot shows a plain circle in placeholderColor.
            canvas.drawCircle(cx, cy, avatarRadius, placeholderPaint);
        }

        if (strokeWidth > 0)
            canvas.drawCircle(cx, cy, avatarRadius, strokePaint);
    }


// ========================================= 加载头像 ========================

    private void clearBitmaps()
    {

        // Only drops the references; the bitmaps themselves are not recycled here.
        for (int i = 0; i < bitmaps.length; i++)
        {
            bitmaps[i] = null;
        }
    }

    private void cancelRequests()
    {
        // Only unfinished requests are cancelled, but the list is emptied in every case.
        for (int i = 0; i < imageRequests.size(); ++i)
        {
            ImageRequest request = imageRequests.get(i);
            if (request != null && !request.isFinished())
            {
                request.cancel(CancelCause.ON_DETACHED_FROM_WINDOW);
            }
        }
        imageRequests.clear();
    }

    public void refresh()
    {
        // Loads only when there is data and a positive extraCount; otherwise the current bitmaps
        // stay as they are.
        if (mediaList.size() > 0 && extraCount > 0)
        {
            loadAvatars(mediaList, extraCount);
        }
    }

    protected void loadAvatars(List<MediaBean> mediaList, int extraCount)
    {
        // Loads nothing when there are more media items than extraCount; for example 3 items with
        // extraCount 2 return here.
        if (mediaList.size() > extraCount)
            return;

        {
            // Earlier requests are cancelled and the bitmaps cleared before new loads start, so a
            // reload begins from placeholders.
            cancelRequests();
            clearBitmaps();
            if (bitmaps.length < mediaList.size())
                bitmaps = new Bitmap[mediaList.size()];

            // refresh passes this field itself, and copying is skipped in that case because
            // clearing first would also empty the source.
            if (this.mediaList != mediaList)
            {
                this.mediaList.clear();
                this.mediaList.addAll(mediaList);
            }

            this.extraCount = extraCount;

            // Loads min(extraCount, list size) items; the earlier check guarantees size <=
            // extraCount, so this is the whole list.
            for (int i = 0, count = Math.min(extraCount, mediaList.size()); i < count; i++)
            {
                MediaBean mediaBean = mediaList.get(i);

                // Asks for a thumbnail cropped to the avatar diameter, based on the original width
                // and height.
                String url = CommonUtils.getCroppedThumbnailUrl(
                        mediaBean.getUrl(),
                        avatarDiameter,
                        avatarDiameter,
                        mediaBean.getWidth(),
                        mediaBean.getHeight(),
                        80);

                // Copied to a final local so that each callback writes to its own slot.
                final int index = i;
                ImageRequest request = ImageLoader.with(getContext()).load(url, new EmptyImageListener()
                {
                    @Override
                    public void onCompleted(ImageResult imageResult)
                    {
                        Bitmap bitmap = imageResult.getBitmap();
                        // postInvalidate schedules a redraw and may be called from any thread.
                        bitmaps[index] = bitmap;
                        postInvalidate();
                    }
                }).resize(avatarDiameter, avatarDiameter, ImageView.ScaleType.CENTER_CROP)
                        .cacheStrategy(CacheStrategy.getInstance()).maxSize(avatarDiameter, avatarDiameter).commit();
                if (request != null)
                {
                    // Each request gets low priority and is kept for cancellation; a null request
                    // is simply not tracked.
                    request.setPriority(Priority.LOW);
                    imageRequests.add(request);
                }
            }
        }
    }

// ========================================= Set\Get ========================

    public void setMediaList(List<MediaBean> mediaList, int extraCount, boolean clear)
    {
        // A null list is ignored and leaves the current data untouched.
        if (mediaList == null)
            return;

        // A list with the same size whose elements are all contained counts as unchanged, so
        // extraCount is not updated either; for example [a, b] followed by [b, a] is skipped.
        if (this.mediaList.size() == mediaList.size() && this.mediaList.containsAll(mediaList))
            return;

        this.mediaList.clear();
        this.mediaList.addAll(mediaList);
        this.extraCount = extraCount;
        // 更新数据
        if (clear && attached)
        {
            // Without clear, or while detached, only the data changes, and loading waits for the
            // next attach or refresh.
            requestLayout();
            refresh();
        }
    }

// ============================================ 界面 ========================

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Set before refresh so that later setMediaList calls know loads may start.
        attached = true;
        requestLayout();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        attached = false;
        // Cancelling and clearing on detach releases the bitmap references; onAttachedToWindow
        // loads them again.
        cancelRequests();
        clearBitmaps();
        super.onDetachedFromWindow();
    }

    /**
     * Reused by drawAvatar for every bitmap so that drawing does not allocate.
     */
    final Matrix bitmapMatrix = new Matrix();
    private RectF layerBounds = new RectF();

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Shifts the origin by strokeWidth so the outline of the first circle is not clipped;
        // onMeasure adds 2 * strokeWidth to make room for this.
        canvas.translate(strokeWidth, strokeWidth);
        layerBounds.set(-strokeWidth, -strokeWidth, canvas.getWidth(), canvas.getHeight());
        // The offscreen layer limits the DST_OUT erasing to the avatars drawn in this pass,
        // instead of also erasing what lies behind the view.
        int saveId = canvas.saveLayer(layerBounds, null, Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        for (int i = 0, count = Math.min(mediaList.size(), maxCount) + (showCountBadge ? 1 : 0); i < count; i++)
        {
            // Each slot sits one diameter minus overlap to the right of the previous one: radius
            // 20 and overlap 8 give centres at 20, 52 and 84.
            final int cx = avatarRadius + i * avatarDiameter - i * overlap;
            final int cy = avatarRadius;
            // Before slot i is drawn, a ring slightly larger than the avatar is erased, cutting a
            // gap into slot i - 1 where they overlap; the first slot has no neighbour to cut.
            if (i != 0 && borderWidth > 0)
            {
                canvas.drawCircle(cx, cy, avatarRadius + borderWidth, clearPaint);
            }

            drawAvatar(canvas, i, cx, cy);
        }

        canvas.restoreToCount(saveId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mediaList.size() == 0)
        {
            setMeasuredDimension(0, 0);
        }

        // Same slot count as onDraw, so the measured width matches what is painted.
        int count = showCountBadge ? Math.min(mediaList.size(), maxCount) + 1
                : Math.min(mediaList.size(), maxCount);

        int width = 0;
        // The width is count diameters minus the overlaps; for example 3 slots, diameter 40 and
        // overlap 8 give 120 - 16 = 104, plus 2 * strokeWidth.
        if (count > 1)
            width = avatarDiameter * count - overlap * (count - 1);
        else
            width = avatarDiameter * count;

        setMeasuredDimension(width + strokeWidth * 2, avatarDiameter + strokeWidth * 2);
    }
}
