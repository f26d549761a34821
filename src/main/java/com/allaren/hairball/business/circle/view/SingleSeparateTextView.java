/*
 * A single-line text view that can also paint a label at its start, an edit arrow icon at its end
 * and a thin divider along its bottom. The constructor reads these options from styleable
 * attributes, and then initFont sets up the text view along with the label and divider paints.
 * onDraw lets the text view draw its own text first, then paints the label and divider over it.
 * setLeftStr, setEditIcon and setNeedBottomLine change the options later and request a redraw.
 */
package com.allaren.hairball.business.circle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class SingleSeparateTextView extends TextView
{
    /**
     * Off unless the attribute at index 4 or setNeedBottomLine turns it on.
     */
    private boolean needBottomLine = false;
    private Paint textPaint;
    @ColorInt
    private int textColor;
    private Paint dividerPaint;
    /**
     * Label text size in pixels, 30 px when the attribute is missing; the label is drawn with
     * textPaint, not the view's own paint.
     */
    private float textSize;
    private boolean showEditIcon;
    private String leftText;

    public SingleSeparateTextView(Context context)
    {
        this(context, null);
    }

    public SingleSeparateTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SingleSeparateTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (attrs != null)
        {
            // Attributes are read by index, so their order must match the SingleSeparateTextView
            // styleable declaration.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SingleSeparateTextView,
                    0, 0);
            if (typedArray != null)
            {
                textColor = typedArray.getColor(0,
                        -R.attr.collapsedTitleTextAppearance);
                leftText = typedArray.getString(2);
                textSize = typedArray.getDimensionPixelSize(1, 30);
                showEditIcon = typedArray.getBoolean(3, false);
                needBottomLine = typedArray.getBoolean(4, false);
                typedArray.recycle();
            }
        }

        // Runs after the attributes are read, because the gravity, the label paint and the icon
        // all depend on them.
        initFont(context);
    }

    private void drawLeftText(Canvas canvas, String str)
    {
        if (TextUtils.isEmpty(str))
            return;

        // 计算baseline
        float top = getHeight() - getPaddingTop() - getPaddingBottom();
        // Spare height is the content height minus the main text's height. For example, a height
        // of 100 with padding 10 and 10, text height 30 and top -24 gives (80 - 30) / 2 = 25, and
        // a baseline of 25 + 10 + 24 = 59.
        top -= getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top;
        // When the text is taller than the content area, the negative value is kept without
        // halving.
        top = top > 0 ? top / 2 : top;
        // The label starts at the start padding; the end gravity set in initFont keeps the main
        // text away from it.
        canvas.drawText(str, getPaddingStart(), top + getPaddingTop() - getPaint().getFontMetrics().top, textPaint);

    }

    private void initFont(Context context)
    {
        // A single line keeps the label and the main text on one row, which the vertical centring
        // in drawLeftText assumes.
        setMaxLines(1);
        setLineSpacing(0, 1);
        // With a left label, the main text is aligned to the end so the two do not overlap.
        setGravity((TextUtils.isEmpty(leftText) ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(UiUtils.getTypeface(context));

        if (showEditIcon)
        {
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_circle_right_level_normal, 0);
            setCompoundDrawablePadding((int) AppUtils.dpToPx(context, 9));
        }

        dividerPaint = new Paint();
        // Colour used by the bottom divider drawn in onDraw.
        dividerPaint.setColor(context.getResources().getColor(R.color.global_split_line_light));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The base text is drawn first so the label and divider appear on top of it.
        super.onDraw(canvas);

        drawLeftText(canvas, leftText);

        if (needBottomLine)
        {
            // The divider is 0.5dp tall, runs along the bottom edge and spans the full width.
            canvas.drawRect(0, canvas.getHeight() - AppUtils.dpToPx(0.5f),
                    canvas.getWidth(),
                    canvas.getHeight(),
                    dividerPaint);
        }
    }

    /**
     * Toggles the end icon and its 9dp padding; turning the icon off also removes the padding.
     */
    public void setEditIcon(boolean showIcon)
    {
        if (showIcon)
        {
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_circle_right_level_normal, 0);
            setCompoundDrawablePadding((int) AppUtils.dpToPx(getContext(), 9));
        } else
        {
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            setCompoundDrawablePadding(0);
        }
    }

    public void setLeftStr(String leftStr)
    {
        // Null becomes an empty string, and in either case drawLeftText then draws nothing.
        if (TextUtils.isEmpty(leftStr))
        {
            this.leftText = "";
        }else {
            this.leftText = leftStr;
        }
        // the main text moves to the end while a label is drawn at the start
        setGravity((TextUtils.isEmpty(leftText) ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        // Redraws so that the new label appears.
        postInvalidate();
    }

    public void setNeedBottomLine(boolean needBottomLine)
    {
        // Redraws so that the divider appears or disappears.
        this.needBottomLine = needBottomLine;
        postInvalidate();
    }
}
