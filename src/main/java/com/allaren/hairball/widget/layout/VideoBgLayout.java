package com.allaren.hairball.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of the video preview. Its background colour (setBackgroundColor, whose alpha the screen
 * fades) fills the whole layout while the background is full; otherwise it covers only the video
 * bounds last given in screen coordinates, so the dark area shrinks with a zoomed-out video.
 */
public class VideoBgLayout extends FrameLayout {

    private final Paint backgroundPaint = new Paint();
    private final RectF videoBounds = new RectF();
    private final int[] location = new int[2];
    private boolean fullBackground = true;

    public VideoBgLayout(Context context) {
        this(context, null);
    }

    public VideoBgLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoBgLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(Color.TRANSPARENT);
    }

    public void setFullBackground(boolean full) {
        if (fullBackground != full) {
            fullBackground = full;
            invalidate();
        }
    }

    public void setVideoBounds(float left, float top, float right, float bottom) {
        getLocationOnScreen(location);
        videoBounds.set(left - location[0], top - location[1], right - location[0], bottom - location[1]);
        if (!fullBackground) {
            invalidate();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Color.alpha(backgroundPaint.getColor()) > 0) {
            if (fullBackground || videoBounds.isEmpty()) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            } else {
                canvas.drawRect(videoBounds, backgroundPaint);
            }
        }
        super.dispatchDraw(canvas);
    }
}
