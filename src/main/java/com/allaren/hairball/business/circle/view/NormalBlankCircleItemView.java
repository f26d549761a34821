/*
 * Draws a placeholder card for a circle list item: a dark background with a rounded avatar square
 * and three rounded bars standing in for lines of text. There are two layouts, active and
 * inactive, chosen by the styleable flag or by setActive. loadDimensions loads the margins and
 * width ratios for the chosen layout, and onMeasure fixes the height per layout. onSizeChanged
 * turns those values and the view size into the four rectangles that onDraw paints, and the
 * rectangles stay empty until the view has a non-zero size.
 */
package com.allaren.hairball.business.circle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

public class NormalBlankCircleItemView extends View
{

    /**
     * True while the view has no usable size; cleared when onSizeChanged computes the rectangles.
     */
    private boolean needsLayout = true;

    //============================================== 属性定义 ========================

    private int avatarSide;
    private int avatarStartMargin;
    private int avatarTopMargin;

    private int textStartMargin;
    private int textLine1TopMargin;
    private int textLine2TopMargin;
    private int textLine3TopMargin;

    /**
     * Bar widths as fractions of the view width. The initial values match the active layout, and
     * loadDimensions overwrites them for the chosen state.
     */
    private float line1WidthRatio = 0.28F;
    private float line2WidthRatio = 0.53333336F;
    private float line3WidthRatio = 0.248F;
    /**
     * Bar heights as fractions of the view height; loadDimensions never changes them, so both
     * layouts use the same proportions. For example, h = 420 gives bars about 56, 46 and 46 px
     * tall.
     */
    private float line1HeightRatio = 0.13333334F;
    private float line2HeightRatio = 0.10952381F;
    private float line3HeightRatio = 0.10952381F;

    /**
     * Filled by layoutActive or layoutInactive; while it is still empty only the background is
     * visible.
     */
    private RectF avatarRect = new RectF();

    private RectF line1Rect = new RectF();

    private RectF line2Rect = new RectF();

    private RectF line3Rect = new RectF();

    private Paint paint = new Paint();

    private int cornerRadius;

    /**
     * False selects the inactive layout and its taller fixed height.
     */
    private boolean active = false;

//============================================== 构造 ========================

    public NormalBlankCircleItemView(Context context)
    {
        this(context, null);
    }

    public NormalBlankCircleItemView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NormalBlankCircleItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The flag defaults to false, which selects the inactive layout.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NormalBlankCircleItemView);
        if (array != null)
        {
            active = array.getBoolean(0, false);
            array.recycle();
        }

        // Must run after active is read so that the matching dimension set is loaded.
        loadDimensions(context, active);


        cornerRadius = (int) AppUtils.dpToPx(context, 2);

        paint.setAntiAlias(true);
        paint.setColor(0xFF2B2B2B);
    }

    private void layoutActive(int w, int h)
    {
        avatarRect.set(avatarStartMargin, avatarTopMargin, avatarStartMargin + avatarSide, avatarTopMargin + avatarSide);
        // Each bar starts at textStartMargin and is w * ratio wide and h * ratio tall, truncated
        // to int; with w = 750, the first bar is 0.28 * 750 = 210 px wide.
        line1Rect.set(textStartMargin, textLine1TopMargin, (int) (textStartMargin + w * line1WidthRatio), (int) (textLine1TopMargin + h * line1HeightRatio));
        line2Rect.set(textStartMargin, textLine2TopMargin, (int) (textStartMargin + w * line2WidthRatio), (int) (textLine2TopMargin + h * line2HeightRatio));
        line3Rect.set(textStartMargin, textLine3TopMargin, (int) (textStartMargin + w * line3WidthRatio), (int) (textLine3TopMargin + h * line3HeightRatio));
    }

    private void loadDimensions(Context context, boolean isActive)
    {
        // The active state uses the lively dimension set; the inactive state uses the all set,
        // with wider first and second bars.
        if (isActive)
        {
            avatarSide = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_avatar_side);
            avatarStartMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_avatar_start_margin);
            avatarTopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_avatar_top_margin);

            textStartMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_text_start_margin);
            textLine1TopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_text1_top_margin);
            textLine2TopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_text2_top_margin);
            textLine3TopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_lively_text3_top_margin);

            line1WidthRatio = 0.28F;
            line2WidthRatio = 0.53333336F;
            line3WidthRatio = 0.248F;
        } else
        {
            avatarSide = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_avatar_side);
            avatarStartMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_avatar_start_margin);
            avatarTopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_avatar_top_margin);

            textStartMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_text_start_margin);
            textLine1TopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_text1_top_margin);
            textLine2TopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_text2_top_margin);
            textLine3TopMargin = context.getResources().getDimensionPixelSize(R.dimen.blank_circle_all_text3_top_margin);

            line1WidthRatio = 0.592F;
            line2WidthRatio = 0.696F;
            line3WidthRatio = 0.32533333F;
        }
    }

    /**
     * Computes the same rectangles as layoutActive; the two layouts differ only through the values
     * loadDimensions put in the fields.
     */
    private void layoutInactive(int w, int h)
    {
        avatarRect.set(avatarStartMargin, avatarTopMargin, avatarStartMargin + avatarSide, avatarTopMargin + avatarSide);
        line1Rect.set(textStartMargin, textLine1TopMargin, (int) (textStartMargin + w * line1WidthRatio), (int) (textLine1TopMargin + h * line1HeightRatio));
        line2Rect.set(textStartMargin, textLine2TopMargin, (int) (textStartMargin + w * line2WidthRatio), (int) (textLine2TopMargin + h * line2HeightRatio));
        line3Rect.set(textStartMargin, textLine3TopMargin, (int) (textStartMargin + w * line3WidthRatio), (int) (textLine3TopMargin + h * line3HeightRatio));
    }


//============================================== 布局 ========================

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Fills the whole canvas before the shapes, so the view is opaque whatever its background.
        canvas.drawColor(0xFF1B1B1B);

        canvas.drawRoundRect(avatarRect, cornerRadius, cornerRadius, paint);
        canvas.drawRoundRect(line1Rect, cornerRadius, cornerRadius, paint);
        canvas.drawRoundRect(line2Rect, cornerRadius, cornerRadius, paint);
        canvas.drawRoundRect(line3Rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width follows the parent's spec; the height is fixed at 105dp when active and 129dp
        // otherwise, ignoring heightMeasureSpec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (int) AppUtils.dpToPx(active ? 105F : 129F));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero dimension leaves the previous rectangles in place.
        if (w == 0 || h == 0)
        {
            needsLayout = true;
        } else
        {
            needsLayout = false;

            // The rectangles depend on the current state's fields, so they are rebuilt whenever
            // the size changes.
            if (active)
                layoutActive(w, h);
            else
                layoutInactive(w, h);
        }
    }


// ========================================= 更改状态 ========================

    public void setActive(boolean active)
    {
        // Setting the same value does nothing. Otherwise the dimensions reload and requestLayout
        // remeasures with the other fixed height, which changes the size and so triggers
        // onSizeChanged again.
        if (this.active != active)
        {
            this.active = active;
            loadDimensions(getContext(), active);
            requestLayout();
        }
    }
}
