/*
 * Limits editable text to maxWidth as measured by TextLengthUtils.calculateLength, not by
 * character count. filter works out the width freed by the replaced range of dest and the width
 * dest already has, then cuts the new input to what still fits. It reports the resulting width to
 * an optional OnWidthChangedListener and copies spans from a Spanned source onto the kept text
 * with copySpans.
 */
package com.allaren.hairball.widget.filter;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import com.allaren.hairball.utils.TextLengthUtils;

public class LengthLimitInputFilter implements InputFilter {

    private final int maxWidth;

    private OnWidthChangedListener listener;

    public LengthLimitInputFilter(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public LengthLimitInputFilter setListener(OnWidthChangedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Starts as the character count of the replaced range; it is replaced below by the
            // measured width when the range is not empty.
            float removedLength = dend - dstart;
            TextLengthUtils.LengthResult lengthResult = null;
            CharSequence target = null;
            //1.移出字符的长度
            if (dend - dstart > 0) {
                CharSequence sub = dest.subSequence(dstart, dend);
                TextLengthUtils.LengthResult result = TextLengthUtils.calculateLength(sub, Integer.MAX_VALUE);
                removedLength = result.length;
            }
            //2.原字符的长度
            TextLengthUtils.LengthResult nowResult = TextLengthUtils.calculateLength(dest.toString(), maxWidth);
            //3.加上移出的可添加的长度
            float canAddLength = maxWidth - nowResult.length + removedLength;
            if (canAddLength > 0 && source != null) {
                //4.按可添加的长度截取输入
                lengthResult = TextLengthUtils.calculateLength(source, (int) canAddLength);
            }
            // Returning an empty string means dest loses the replaced range and gains nothing from
            // the input.
            if (lengthResult == null) { //没有可添加的内容
                target = "";
                if (listener != null) {
                    listener.onWidthChanged(nowResult.length - removedLength);
                }
            } else if (lengthResult.length + nowResult.length - removedLength > maxWidth) { //超过了就使用截取后的结果
                target = lengthResult.result;
                if (listener != null) {
                    listener.onWidthChanged(maxWidth);
                }
            } else {
                target = source.toString();
                if (listener != null) {
                    listener.onWidthChanged(lengthResult.length + nowResult.length - removedLength);
                }
            }
            if (target != null && target.length() > 0 && source instanceof Spanned) {
                SpannableString spannableString = new SpannableString(target);
                // Spans are copied only over the kept prefix of the source.
                copySpans((Spanned) source, start, Math.min(end, start + target.length()), null, spannableString, 0);
                return spannableString;
            }
            return target;
        } catch (Exception e) {
            // 计算失败时保持原输入
        }
        // Any exception while measuring lets the source through unchanged.
        return source;
    }

    /**
     * Copies the spans of src that overlap start..end onto dest. Each span is clipped to that
     * range and shifted so that start maps to destoff; a null kind copies every span type.
     */
    public static void copySpans(Spanned src, int start, int end, Class kind,
                                 Spannable dest, int destoff) {
        if (kind == null) {
            kind = Object.class;
        }

        Object[] spans = src.getSpans(start, end, kind);
        for (int i = 0; i < spans.length; i++) {
            int st = src.getSpanStart(spans[i]);
            int en = src.getSpanEnd(spans[i]);
            int fl = src.getSpanFlags(spans[i]);

            if (st < start)
                st = start;
            if (en > end)
                en = end;

            dest.setSpan(spans[i], st - start + destoff, en - start + destoff,
                    fl);
        }
    }


    public interface OnWidthChangedListener {
        void onWidthChanged(float widthLength);
    }
}
