/*
 * Draws a filled red circle over the normal image when the flag is set. The centre is worked out
 * in every onDraw from the padding, the view width and the drawable's intrinsic width, so for a
 * centred drawable it lands on the image's right edge rather than the view's.
 */
package com.allaren.hairball.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.allaren.base.util.AppUtils;

/**
 * An icon that can carry a red unread dot at the top-right of its image, moved down by
 * extraOffsetY pixels.
 */
public class UnreadNotifyImageView extends HairBallImageView {

    /**
     * Public and read only in onDraw, so a change shows at the next redraw; nothing here
     * invalidates for it.
     */
    public int extraOffsetY;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private boolean needNotifyCircle;

    public UnreadNotifyImageView(Context context) {
        this(context, null);
    }

    public UnreadNotifyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnreadNotifyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotPaint.setColor(0xFFEA2846);
        dotRadius = AppUtils.dpToPx(context, 3.5f);
    }

    public void setNeedNotifyCircle(boolean need) {
        // Invalidates only on a real change.
        if (needNotifyCircle != need) {
            needNotifyCircle = need;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needNotifyCircle) {
            int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int imageWidth = getDrawable() == null ? contentWidth : Math.min(contentWidth, getDrawable().getIntrinsicWidth());
            // Right edge of an image centred in the content area: content 100px and image 60px
            // give padding-left plus 80. With no drawable it is the content's right edge.
            float cx = getPaddingLeft() + (contentWidth + imageWidth) / 2f;
            float cy = getPaddingTop() + dotRadius + extraOffsetY;
            canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        }
    }
}
