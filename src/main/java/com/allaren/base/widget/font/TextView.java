/*
 * An AppCompat text view that applies the typeface from loadTypeface, which reads DisplayUtils by
 * default and can be overridden, when built and after each text appearance change. Like the edit
 * text, setTypeface falls back to the default font when the result is under 5 px tall. Helpers set
 * padding from floats, attach a coloured, underlined click span to a range of the text, and list
 * the URLs of the text's URL spans.
 */
package com.allaren.base.widget.font;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.base.util.DisplayUtils;

/**
 * 使用应用字体的TextView
 */
public class TextView extends AppCompatTextView {

    /**
     * Shared static span instances that callers can reuse instead of creating their own.
     */
    public static final UnderlineSpan underlineSpan = new UnderlineSpan();
    public static final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);

    public TextView(Context context) {
        super(context);

        initFont(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFont(context);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFont(context);
    }

    private void initFont(Context context) {
        if (isInEditMode()) {
            return;
        }

        // Goes through the overridden setTypeface, so the small-height fallback applies here too.
        setTypeface(loadTypeface(context));
    }

    private int getTypeFaceHeight() {
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * Used by both initFont and setTextAppearance, so an override changes the font in both paths.
     */
    protected Typeface loadTypeface(Context context) {
        return DisplayUtils.getTypeface(context);
    }

    public void setPaddingFloat(float left, float top, float right, float bottom) {
        // Casting truncates each value, so 12.7f becomes 12.
        super.setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * 给TextView中的某一段文字添加ClickSpan
     *
     * @param start         span文字的起始index
     * @param end           span文字的终止index
     * @param clickListener 单击事件处理接口
     * @param color         文字颜色
     */
    public void setClickSpan(View.OnClickListener clickListener, int start, int end,
                             @ColorInt int color) {
        CharSequence charSequence = getText();
        SpannableStringBuilder builder;
        // Reuses an existing builder so its earlier spans stay; otherwise the text is copied into
        // a new builder.
        if (charSequence instanceof SpannableStringBuilder) {
            builder = (SpannableStringBuilder) charSequence;
        } else {
            builder = new SpannableStringBuilder(charSequence);
        }
        // Exclusive on both ends, so text inserted at start or end is not covered; start and end
        // must lie within the text or setSpan throws IndexOutOfBoundsException.
        builder.setSpan(new LinkSpan(clickListener, color), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod a ClickableSpan receives no clicks.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(builder);
        // Transparent highlight hides the background that is otherwise drawn behind a pressed
        // span.
        setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 获取文字中包含的Url
     *
     * @return url数组
     */
    public String[] getUrlsStr() {
        URLSpan[] urlSpans = getUrls();
        String[] urls;
        // Returns an empty array rather than null when the text has no URL spans.
        if (urlSpans == null || urlSpans.length == 0) {
            urls = new String[0];
        } else {
            urls = new String[urlSpans.length];
            for (int i = 0; i < urlSpans.length; i++) {
                urls[i] = urlSpans[i].getURL();
            }
        }
        return urls;
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        Typeface typeface = loadTypeface(context);
        if (typeface != null && !typeface.equals(getTypeface())) {
            setTypeface(loadTypeface(context));
        }
    }

    /**
     * 字体高度过小（可能显示为空白字）时采用默认字体
     */
    @Override
    public void setTypeface(Typeface tf) {
        if (tf != null) {
            super.setTypeface(tf);

            // A height under 5 px is treated as a font that would draw blank text.
            if (getTypeFaceHeight() < 5) {
                super.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * 非常规样式时开启抗锯齿
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Any style other than NORMAL turns on anti-aliasing before the typeface is applied; the
        // flag is never turned back off.
        if (style != Typeface.NORMAL) {
            TextPaint paint = getPaint();
            if (!paint.isAntiAlias()) {
                paint.setAntiAlias(true);
            }
        }
        super.setTypeface(tf, style);
    }

    private class LinkSpan extends ClickableSpan {

        private View.OnClickListener listener;
        private int color;

        public LinkSpan(View.OnClickListener listener, @ColorInt int color) {
            this.listener = listener;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            // With a null listener a click does nothing.
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Applied on every draw, giving the span its own colour and an underline in place of
            // the default link colour.
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

}
