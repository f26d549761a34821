package com.allaren.hairball.business.circle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

/**
 * One cell of the circle sort grid: the circle's picture with its name on a coloured strip at the
 * bottom, a count of unread updates in the top-right corner, and, in delete mode, a delete mark in
 * the top-left corner that calls the delete listener when tapped.
 */
public class CircleSortView extends AdoreImageView
{
    private static final int DEFAULT_BOTTOM_COLOR = 0xE6333333;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int bottomHeight;
    private final int markSize;

    private CircleBasicInformationBean entity;
    private String textStr = "";
    private int updateCount;
    private int bottomColor = DEFAULT_BOTTOM_COLOR;
    private boolean deleteState;
    private View.OnClickListener deleteListener;

    public CircleSortView(Context context)
    {
        this(context, null);
    }

    public CircleSortView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircleSortView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        bottomHeight = (int) AppUtils.dpToPx(context, 25);
        markSize = (int) AppUtils.dpToPx(context, 18);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(AppUtils.dpToPx(context, 12));
    }

    /**
     * Back to the empty state before the view is bound to another circle.
     */
    public void reset()
    {
        entity = null;
        textStr = "";
        updateCount = 0;
        bottomColor = DEFAULT_BOTTOM_COLOR;
        deleteState = false;
        deleteListener = null;
        clearImage();
    }

    public void setEntity(CircleBasicInformationBean entity)
    {
        this.entity = entity;
    }

    public CircleBasicInformationBean getEntity()
    {
        return entity;
    }

    public void setTextStr(String textStr)
    {
        this.textStr = textStr == null ? "" : textStr;
    }

    public void setUpdateCount(int updateCount)
    {
        this.updateCount = updateCount;
    }

    public void setBottomColor(int bottomColor)
    {
        this.bottomColor = bottomColor;
    }

    public void setDeleteState(boolean deleteState)
    {
        this.deleteState = deleteState;
    }

    public void setDeleteListener(View.OnClickListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Name strip along the bottom edge; the name is cut with an ellipsis to the view width.
        paint.setColor(bottomColor);
        canvas.drawRect(0, height - bottomHeight, width, height, paint);
        if (!TextUtils.isEmpty(textStr))
        {
            int padding = bottomHeight / 4;
            String text = TextUtils.ellipsize(textStr, new android.text.TextPaint(textPaint), width - padding * 2, TextUtils.TruncateAt.END).toString();
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = height - bottomHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, (width - textPaint.measureText(text)) / 2f, baseline, textPaint);
        }

        // Unread updates: a red round badge with the count, "99+" above 99.
        if (updateCount > 0)
        {
            String count = updateCount > 99 ? "99+" : String.valueOf(updateCount);
            float badgeWidth = Math.max(markSize, textPaint.measureText(count) + markSize / 2f);
            paint.setColor(0xFFFF4A4A);
            canvas.drawRoundRect(width - badgeWidth, 0, width, markSize, markSize / 2f, markSize / 2f, paint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(count, width - badgeWidth + (badgeWidth - textPaint.measureText(count)) / 2f,
                    markSize / 2f - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }

        // Delete mark: a dark disc with a white cross.
        if (deleteState)
        {
            float r = markSize / 2f;
            paint.setColor(0xCC000000);
            canvas.drawCircle(r, r, r, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(markSize / 9f);
            float d = r / 2f;
            canvas.drawLine(r - d, r - d, r + d, r + d, paint);
            canvas.drawLine(r - d, r + d, r + d, r - d, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // In delete mode a tap on the delete mark goes to the delete listener instead of the cell.
        if (deleteState && deleteListener != null && event.getX() <= markSize && event.getY() <= markSize)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                deleteListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
