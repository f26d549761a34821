/*
 * Checkable bottom-bar tab drawn as text with an icon above it, plus an optional notification dot.
 * A TabConfig is built once per tab: it scales down or vertically centres the checked icon within
 * a 35.7dp box and gives both icons the same bounds. setChecked then swaps the text colour and
 * icon between the normal and checked pair. With the dot on, draw renders the tab into an
 * offscreen layer so drawNotifyDot can erase a 4.5dp disc with DST_OUT and paint a 3dp dot in
 * dotColor inside it.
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
import android.view.Gravity;
import android.widget.Checkable;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.utils.AppUtils;

public class BottomTabButton extends TextView implements Checkable {

    /**
     * Icon height limit in px for all tabs; taller icons are scaled down to it.
     */
    protected static int iconSize = (int) AppUtils.dpToPx(35.7f);

    protected boolean checked;

    /**
     * Holds the text, colours, icons and dot colour that applyConfig and setChecked read.
     */
    protected TabConfig config;

    private boolean needNotifyCircle;

    private Paint dotPaint;//圆点Paint
    /**
     * Negative, so the dot moves 1dp left of the icon's right edge; adding 0.5 before the cast
     * rounds to the nearest px.
     */
    private int dotPaddingX = -(int) (AppUtils.dpToPx(1) + 0.5f);//dot_notify边距，作用视图右侧
    /**
     * Cached dot centre x; -1 means it is not yet worked out, and each size change resets it.
     */
    private int dotX = -1;
    private int dotOffsetY = (int) (AppUtils.dpToPx(4) + 0.5f);//视图上方 绘制dot_notify的空间

    /**
     * DST_OUT paint that erases what lies under the dot's outer disc; it is created on first use.
     */
    private Paint clearPaint;

    public BottomTabButton(@NonNull TabConfig config, Context context) {
        super(context, null);
        applyConfig(config);
        // With CENTER|BOTTOM gravity, the text sits 6dp above the bottom edge.
        setPaddingFloat(0, 0, 0, AppUtils.dpToPx(6));
    }

    private void applyConfig(@NonNull TabConfig config) {
        this.config = config;

        setText(this.config.text);
        setGravity(Gravity.CENTER | Gravity.BOTTOM);
        setTextColor(this.config.normalColor);
        // setCompoundDrawables uses each drawable's own bounds, which TabConfig has already set.
        setCompoundDrawables(null, this.config.normalIcon, null, null);
    }

    void drawNotifyDot(Canvas canvas) {
        // Worked out on the first draw after a size change and then cached. With
        // an icon, the dot sits at the icon's right edge less 1dp, but no closer than 4.5dp to the
        // view's right edge. Without one, it sits three quarters of the way across.
        if (dotX == -1) {
            if (config.checkedIcon != null) {
                // Example: 120px canvas, 60px icon, 1dp = 2px: min(120 - 9, 60 + 30 - 2) = 88.
                dotX = Math.min(canvas.getWidth() - (int) AppUtils.dpToPx(4.5f), canvas.getWidth() / 2 + config.iconBounds.width() / 2 + dotPaddingX);
            } else {
                // Integer division comes before the multiply: 120 / 4 * 3 - 2 = 88.
                dotX = canvas.getWidth() / 4 * 3 + dotPaddingX;
            }
        }

        int saveCount = canvas.save();

        // Moves the origin to the dot centre, iconOffsetY plus 4dp below the top.
        canvas.translate(dotX, config.iconOffsetY + dotOffsetY);

        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
        }
        dotPaint.setColor(config.dotColor);

        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setAntiAlias(true);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            clearPaint.setColor(Color.BLACK);
        }
        // Erasing only clears this tab's own pixels, because draw renders it into a saveLayer;
        // this leaves a transparent ring around the 3dp dot.
        canvas.drawCircle(0, 0, AppUtils.dpToPx(4.5f), clearPaint);

        canvas.drawCircle(0, 0, AppUtils.dpToPx(3), dotPaint);

        canvas.restoreToCount(saveCount);
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = -1;
        if (needNotifyCircle) {
            // The offscreen layer keeps DST_OUT from clearing whatever lies behind the view; no
            // layer is made when the dot is off.
            saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        }

        super.draw(canvas);

        if (needNotifyCircle) {
            drawNotifyDot(canvas);
        }

        // -1 marks that no layer was saved.
        if (saveCount != -1) {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Makes the next draw recompute the dot position for the new width.
        dotX = -1;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setTextColor(checked ? config.checkedColor : config.normalColor);
        setCompoundDrawables(null, checked ? config.checkedIcon : config.normalIcon, null, null);
    }

    public void setNeedNotifyCircle(boolean show) {
        needNotifyCircle = show;
        // Redraws so the layer and dot appear or vanish.
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    protected static class TabConfig {

        /**
         * Bounds shared by both icons; their width also places the dot.
         */
        final Rect iconBounds;

        String text;
        int checkedColor;
        int normalColor;
        Drawable checkedIcon;
        Drawable normalIcon;

        int iconOffsetY;
        /**
         * Default dot colour as ARGB, replaced through setDotColor.
         */
        int dotColor = 0xff885dbc;

        public TabConfig(@NonNull String text, @NonNull Drawable checkedIcon, @NonNull Drawable normalIcon
                , @ColorInt int checkedColor, @ColorInt int normalColor) {

            this.text = text;
            this.checkedIcon = checkedIcon;
            this.normalIcon = normalIcon;
            this.checkedColor = checkedColor;
            this.normalColor = normalColor;

            this.iconOffsetY = (int) AppUtils.dpToPx(10);
            iconBounds = new Rect();

            // Example with iconSize 100: a 200x120 icon scales to width 200 / 1.2 = 166, bounds
            // (0,0,166,100), offset 0. A 60x80 icon keeps its size and is offset (100 - 80) / 2 =
            // 10, bounds (0,10,60,90).
            if (checkedIcon.getIntrinsicHeight() > iconSize) {
                iconOffsetY = 0;
                int width = (int) (checkedIcon.getIntrinsicWidth() / (checkedIcon.getIntrinsicHeight() * 1f / iconSize));
                iconBounds.set(0, 0, width, iconSize);
            } else {
                iconOffsetY = (iconSize - checkedIcon.getIntrinsicHeight()) / 2;
                iconBounds.set(0, iconOffsetY, checkedIcon.getIntrinsicWidth(), iconOffsetY + checkedIcon.getIntrinsicHeight());
            }

            normalIcon.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
            checkedIcon.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
        }

        public void setDotColor(@ColorInt int dotColor) {
            this.dotColor = dotColor;
        }
    }
}
