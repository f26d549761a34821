/*
 * A number label that animates changes of one step. toggle raises the value by one in the
 * highlight colour or lowers it by one in the normal colour. The changed digits scroll vertically
 * while the shared leading digits stay still, and an optional suffix is drawn right-aligned.
 * updateValue splits the old and new numbers into texts[0] (still prefix), texts[1] (outgoing
 * part) and texts[2] (incoming part). An ObjectAnimator then drives setTextOffsetY, and
 * drawContent uses the offsets it stores to slide and fade the two parts. setValue jumps to a
 * value without animating.
 */
package com.allaren.hairball.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

/**
 * 一个支持滚动的文字控件
 */
public class ScrollTextView extends View
{

    private Paint paint;
    private Paint suffixPaint;
    @ColorInt
    private int textColor;
    private int highlightColor;
    private int textSize;
    /**
     * Vertical offset of the outgoing part from the baseline; it is animated from 0 to -textSize
     * when increasing and from 0 to +textSize when decreasing.
     */
    private float textOffsetY;
    private int textX;
    /**
     * The last step given to updateValue; 0 means only the still text and the suffix are drawn.
     */
    private int delta;
    private int value = 0;
    /**
     * Digit count at the last layout request; growth past it triggers requestLayout so that the
     * measured width can widen.
     */
    private int digitCount;
    /**
     * Offset of the incoming part, kept one textSize beyond the outgoing part on the side it
     * enters from.
     */
    private float nextOffsetY;
    private int suffixWidth;

    private boolean highlighted;
    /**
     * Set when the old and new values differ in length, in which case the whole number scrolls
     * instead of just a suffix of digits.
     */
    private boolean carry;
    private boolean increasing;

    private String[] texts;
    private String suffix;

    private ObjectAnimator animator;

    public ScrollTextView(Context context)
    {
        this(context, null);
    }

    public ScrollTextView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScrollTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * AT_MOST and UNSPECIFIED return the content width even above the offered size, and EXACTLY
     * takes the larger of the two.
     */
    private int measureWidth(int widthMeasureSpec)
    {
        int result = 0;
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        switch (widthSpecMode)
        {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
            {
                result = getContentWidth();
                break;
            }

            case MeasureSpec.EXACTLY:
            {
                result = Math.max(getContentWidth(), widthSpecSize);
                break;
            }
        }

        return result;
    }

    private void init(Context context, @Nullable AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrollTextView);

        textSize = typedArray.getDimensionPixelSize(R.styleable.ScrollTextView_stv_textSize, (int) AppUtils.dpToPx(context, 11.0f));
        textColor = typedArray.getColor(R.styleable.ScrollTextView_stv_textColor, Color.parseColor("#757575"));
        highlightColor = typedArray.getColor(R.styleable.ScrollTextView_stv_highlightColor, Color.parseColor("#ea2846"));
        digitCount = typedArray.getColor(R.styleable.ScrollTextView_stv_digitCount, 1);
        suffix = typedArray.getString(R.styleable.ScrollTextView_stv_suffix);

        if (suffix == null)
        {
            suffix = "";
        }

        typedArray.recycle();

        texts = new String[]{
                String.valueOf(value),
                "",
                ""
        };

        initPaints();
    }

    private void drawContent(Canvas canvas)
    {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(highlighted ? highlightColor : textColor);
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Baseline that centres the font's top-to-bottom box vertically; top is negative, so this
        // equals (height - (top + bottom)) / 2 measured from the view's top.
        int textY = (getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        canvas.drawText(texts[0], textX, textY, paint);

        if (delta != 0)
        {
            // v falls from 1 to 0 as the offset reaches a full textSize; with textSize 30 and
            // offset -12, v=0.6, so the outgoing part is drawn at 60% alpha and the incoming part
            // at 40%.
            float v = (textSize - Math.abs(textOffsetY)) / (float) textSize;
            // Scrolling parts start just right of the still prefix.
            int anchor = (int) (paint.measureText(texts[0]) + textX);
            if (carry)
            {
                // Upward carry, such as 99 to 100: the old "99" fades out, the new digits without
                // the last one ("10") scroll in, and the trailing "0" is drawn still, after the
                // width of the old text.
                if (Integer.decode(texts[1].substring(texts[1].length() - 1)) == 9)
                {
                    paint.setColor(ColorUtils.setAlphaComponent(textColor, (int) (v * 255)));
                    canvas.drawText(texts[1], anchor, textY + textOffsetY, paint);
                    paint.setColor(ColorUtils.setAlphaComponent(highlightColor, (int) (255 * (1 - v))));
                    canvas.drawText(texts[2].substring(0, texts[2].length() - 1), anchor, textY + nextOffsetY, paint);
                    canvas.drawText("0", anchor + paint.measureText(texts[1]), textY, paint);
                } else
                {
                    // Downward carry, such as 10 to 9: "1" scrolls out, "0" is drawn still after
                    // the width of the new "9", and "9" scrolls in.
                    paint.setColor(ColorUtils.setAlphaComponent(highlightColor, (int) (255 * v)));
                    canvas.drawText(texts[1].substring(0, texts[1].length() - 1), anchor, textY + textOffsetY, paint);
                    canvas.drawText("0", anchor + paint.measureText(texts[2]), textY, paint);
                    paint.setColor(ColorUtils.setAlphaComponent(textColor, (int) (255 * (1 - v))));
                    canvas.drawText(texts[2], anchor, textY + nextOffsetY, paint);
                }

            } else
            {

                // highlighted has already been set to the new state, so the outgoing part takes
                // the opposite colour and the incoming part takes the colour of the new state.
                paint.setColor(ColorUtils.setAlphaComponent(highlighted ? textColor : highlightColor, (int) (255 * v)));
                canvas.drawText(texts[1], anchor, textY + textOffsetY, paint);
                paint.setColor(ColorUtils.setAlphaComponent(highlighted ? highlightColor : textColor, (int) (255 * (1 - v))));
                canvas.drawText(texts[2], anchor, textY + nextOffsetY, paint);
            }
        }

        if (!TextUtils.isEmpty(suffix))
        {
            // Right alignment puts the end of the suffix at the inner right edge; getContentWidth
            // reserves suffixWidth for it.
            canvas.drawText(suffix, getWidth() - getPaddingRight(), textY, suffixPaint);
        }
    }

    /**
     * Compares decimal string lengths, so 9 and 10 differ, and so do 0 and -1 because the minus
     * sign counts.
     */
    private boolean isDigitCountDifferent(int a, int b)
    {
        int alength = String.valueOf(a).length();
        int blength = String.valueOf(b).length();
        return alength != blength;
    }

    private int measureHeight(int heightMeasureSpec)
    {
        int result = 0;
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (heightSpecMode)
        {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
            {
                result = getContentHeight();
                break;
            }

            case MeasureSpec.EXACTLY:
            {
                result = Math.max(getContentHeight(), heightSpecSize);
                break;
            }
        }
        return result;
    }

    private void initPaints()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        textX = getPaddingLeft();

        suffixPaint = new Paint();
        suffixPaint.setAntiAlias(true);
        suffixPaint.setTextSize(textSize);
        suffixPaint.setColor(textColor);
        suffixPaint.setTextAlign(Paint.Align.RIGHT);
        // Suffix width is rounded to the nearest pixel once, at init, and reused by every width
        // measurement.
        suffixWidth = (int) (suffixPaint.measureText(suffix) + 0.5f);

        if (!isInEditMode())
        {
            paint.setTypeface(UiUtils.getTypeface(getContext()));
            suffixPaint.setTypeface(UiUtils.getTypeface(getContext()));
        }
    }

    private void cancelAnimation()
    {
        // Only a running animator is cancelled; cancel leaves textOffsetY wherever it stopped
        // until the next animation starts from 0.
        if (animator != null && animator.isRunning())
        {
            animator.cancel();
            animator = null;
        }
    }

    private void updateValue(int delta)
    {
        this.delta = delta;
        int newDigitCount = String.valueOf(value + delta).length();
        if (delta == 0)
        {
            texts[0] = String.valueOf(value);
            texts[1] = "";
            texts[2] = "";
            // A change in digit count needs a new measure pass; otherwise a redraw is enough.
            if (newDigitCount != digitCount)
            {
                requestLayout();
            } else
            {
                postInvalidate();
            }
            digitCount = newDigitCount;
        } else
        {
            increasing = delta > 0;
            String oldText = String.valueOf(value);
            String newText = String.valueOf(value + delta);
            int l = oldText.length();
            carry = isDigitCountDifferent(value, value + delta);
            // Both strings have the same length here; 129 to 130 first differs at index 1, giving
            // "1", "29" and "30", while 200 to 199 differs at index 0, so nothing stays still.
            if (!carry)
            {
                // 相同的前缀保持不动，只滚动从第一个不同位开始的部分
                for (int i = 0; i < l; i++)
                {
                    char oldDigit = oldText.charAt(i);
                    char newDigit = newText.charAt(i);
                    if (oldDigit != newDigit)
                    {
                        if (i == 0)
                        {
                            texts[0] = "";
                        } else
                        {
                            texts[0] = newText.substring(0, i);
                        }
                        texts[1] = oldText.substring(i);
                        texts[2] = newText.substring(i);
                        break;
                    }
                }
            } else
            {
                texts[0] = "";
                texts[1] = oldText;
                texts[2] = newText;
            }
            value += delta;
            // Only growth in digit count requests a new layout; when digits shrink, the last
            // measured width is kept.
            if (newDigitCount > digitCount)
            {
                digitCount = newDigitCount;
                requestLayout();
            }
        }
    }

    private void animateUp()
    {
        highlighted = true;
        updateValue(1);
        // Drives setTextOffsetY by reflection, which @Keep preserves; updateValue runs first so
        // that texts and increasing are ready for the first frame.
        animator = ObjectAnimator.ofFloat(this, "textOffsetY", 0, -textSize);
        animator.setDuration(300);
        animator.start();
    }

    private void animateDown()
    {
        highlighted = false;
        updateValue(-1);
        animator = ObjectAnimator.ofFloat(this, "textOffsetY", 0, textSize);
        animator.setDuration(300);
        animator.start();
    }

    private int getContentHeight()
    {
        return (int) (
                getPaddingTop()
                        + getPaddingBottom()
                        + textSize
        );
    }

    private int getContentWidth()
    {
        return getPaddingRight()
                + getPaddingLeft()
                + (int) (paint.measureText(texts[0] + texts[2]) + 0.5f)
                + suffixWidth;
    }

    public void toggle()
    {
        // Clears carry and any running animation before starting a new one-step animation;
        // highlighted picks the direction, so repeated toggles alternate between +1 and -1.
        carry = false;
        cancelAnimation();
        if (highlighted)
        {
            animateDown();
        } else
        {
            animateUp();
        }
    }

    public void setHighlighted(boolean highlighted)
    {
        if (highlighted != this.highlighted)
        {
            toggle();
        }
    }

    public void setValue(boolean highlighted, int value)
    {
        this.highlighted = highlighted;
        carry = false;
        // Negative values become 1 when highlighted and 0 otherwise, so setValue(true, -5) shows
        // 1.
        this.value = value < 0 ? highlighted ? 1 : 0 : value;
        // A zero delta drops the scrolling parts and shows the whole value as still text.
        updateValue(0);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        cancelAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Keep
    public void setTextOffsetY(float offset)
    {
        textOffsetY = offset;
        if (increasing)
        {
            // With textSize 30 and offset -12 while increasing, the incoming part sits 18px below
            // the baseline and rises into place; when decreasing, it mirrors this from above.
            nextOffsetY = textSize + offset;
        } else
        {
            nextOffsetY = offset - textSize;
        }
        postInvalidate();
    }
}
