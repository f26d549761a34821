/*
 * Checkable bottom-navigation button that draws its style's text and icon as a top compound
 * drawable and swaps icon and text colour when checked. A BottomButtonStyle sizes both icons once
 * from the checked icon, and the button works only through the style constructor. When the dot is
 * on, draw renders into an offscreen layer so a DST_OUT ring can punch a transparent gap before
 * the dot is filled near the icon's top-right.
 */
package com.allaren.hairball.business.main.view.bottombar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;

import com.allaren.base.widget.font.TextView;
import com.allaren.base.util.AppUtils;

/**
 * 首页底部导航按钮, 可在图标旁边显示红点
 */
public class BaseBottomButton extends TextView implements Checkable {

    /**
     * 底部导航按钮样式
     */
    protected static class BottomButtonStyle {

        final Rect iconBounds;
        int checkedTextColor;
        Drawable checkedIcon;
        Drawable icon;

        String text;

        int textColor;
        int dotColor = 0xff885dbc;
        int iconTop;

        public BottomButtonStyle(@NonNull String text, @NonNull Drawable checkedIcon, @NonNull Drawable icon,
                @ColorInt int checkedTextColor, @ColorInt int textColor) {
            this.text = text;
            this.checkedIcon = checkedIcon;
            this.icon = icon;
            this.checkedTextColor = checkedTextColor;
            this.textColor = textColor;

            iconTop = (int) AppUtils.dpToPx(10);
            iconBounds = new Rect();
            // scale the bounds down when checkedIcon is taller than ICON_HEIGHT, otherwise center it vertically
            if (checkedIcon.getIntrinsicHeight() > ICON_HEIGHT) {
                iconTop = 0;
                // E.g. with ICON_HEIGHT at 100px, an 80x200 icon has scale 2.0 and gets bounds (0,
                // 0, 40, 100) with iconTop 0.
                iconBounds.set(0, 0, (int)(checkedIcon.getIntrinsicWidth() / ((checkedIcon.getIntrinsicHeight() * 1.0f) / ICON_HEIGHT)),
                        ICON_HEIGHT);
            } else {
                // E.g. with ICON_HEIGHT at 100px, a 60x60 icon gets iconTop 20 and bounds (0, 20,
                // 60, 80).
                iconTop = (ICON_HEIGHT - checkedIcon.getIntrinsicHeight()) / 2;
                iconBounds
                        .set(0, iconTop, checkedIcon.getIntrinsicWidth(), checkedIcon.getIntrinsicHeight() + iconTop);
            }

            // Both icons share bounds taken from checkedIcon, so the unchecked icon is drawn at
            // the checked icon's size.
            icon.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
            checkedIcon.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
        }

        public void setDotColor(@ColorInt int dotColor) {
            this.dotColor = dotColor;
        }

    }

    protected static int ICON_HEIGHT = (int) AppUtils.dpToPx(35.7f);

    private Paint dotPaint;
    private Paint clearPaint;

    private boolean showDot;

    /**
     * Pixel offsets from the computed dot spot: negative X moves the dot left, and Y moves it down
     * from iconTop.
     */
    private int dotOffsetX = -(int) ((int) AppUtils.dpToPx(1f) + 0.5f);
    private int dotOffsetY = (int) ((int) AppUtils.dpToPx(4f) + 0.5f);
    private int dotX = -1;

    protected BottomButtonStyle buttonStyle;
    protected boolean checked;

    public BaseBottomButton(Context context) {
        this(context, null);
    }

    public BaseBottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseBottomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // applyStyle is not called on this path, so a null buttonStyle makes it throw; buttons are
        // built with the style constructor.
        if (buttonStyle == null) {
            throw new IllegalStateException("请调用正确的构造方法, 并传入不为null的DisplayBean");
        }
    }

    public BaseBottomButton(@NonNull BottomButtonStyle style, Context context) {
        super(context, null);
        applyStyle(style);
        setPadding(0, 0, 0, (int) AppUtils.dpToPx(6));
    }

    @Override
    public void draw(Canvas canvas) {
        int layerId = -1;
        if (showDot) {
            // DST_OUT erases destination pixels, so the layer confines the clearing ring to the
            // button's own drawing instead of whatever lies behind it.
            layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        }
        super.draw(canvas);

        if (showDot) {
            drawDot(canvas);
        }
        // layerId stays -1 when no layer was saved, so restore runs only for a dot draw.
        if (layerId != -1) {
            canvas.restoreToCount(layerId);
        }
    }

    void drawDot(Canvas canvas) {
        // -1 means not yet computed; the position is worked out on the first dot draw after a
        // size change and then reused.
        if (dotX == -1) {
            // calculate dot point
            if (buttonStyle.checkedIcon != null) {
                // The dot sits half the icon width right of centre, shifted by dotOffsetX. For a
                // 200px canvas and an 80px icon that is 140 + dotOffsetX, clamped so the 4.5dp
                // ring stays inside the canvas.
                dotX = Math.min(canvas.getWidth() - (int) AppUtils.dpToPx(4.5f), buttonStyle.iconBounds.width() / 2 + canvas.getWidth() / 2 + dotOffsetX);
            } else {
                // E.g. a 200px canvas puts the dot at 150 + dotOffsetX, three quarters across.
                dotX = (canvas.getWidth() / 4) * 3 + dotOffsetX;
            }
        }

        int count = canvas.save();
        canvas.translate(dotX, buttonStyle.iconTop + dotOffsetY);

        // Paints are created on first use and kept; the colour is reapplied each draw so
        // setDotColor changes take effect.
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
        }
        dotPaint.setColor(buttonStyle.dotColor);

        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setAntiAlias(true);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            clearPaint.setColor(Color.BLACK);
        }

        // Clearing a 4.5dp circle and then filling a 3dp one leaves a 1.5dp transparent ring
        // around the dot.
        canvas.drawCircle(0, 0, (int) AppUtils.dpToPx(4.5f), clearPaint);
        canvas.drawCircle(0, 0, (int) AppUtils.dpToPx(3f), dotPaint);

        canvas.restoreToCount(count);
    }

    private void applyStyle(@NonNull BottomButtonStyle style) {
        this.buttonStyle = style;

        setText(buttonStyle.text);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setTextColor(buttonStyle.textColor);
        setCompoundDrawables(null, buttonStyle.icon, null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cached position makes the next dot draw recompute it for the new width.
        dotX = -1;
    }

    /**
     * invalidate redraws so the dot appears or vanishes at once.
     */
    public void setNeedNotifyCircle(boolean needNotifyCircle) {
        showDot = needNotifyCircle;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Checking swaps colour and icon together; both icons keep the bounds set in the style.
        setTextColor(checked ? buttonStyle.checkedTextColor : buttonStyle.textColor);
        setCompoundDrawables(null, checked ? buttonStyle.checkedIcon : buttonStyle.icon, null, null);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
