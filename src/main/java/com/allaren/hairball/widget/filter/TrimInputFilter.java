/*
 * Runs each inserted text through CommonUtils.removeLineBreaks and returns the shortened text,
 * copying the source's spans over when the source is Spanned.
 */
package com.allaren.hairball.widget.filter;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.utils.CommonUtils;

/**
 * InputFilter - 清理输入的换行或空格
 */
public class TrimInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        if (source == null || source.length() == 0) {
            // Null tells the framework to keep the source unchanged, so deletions need no work.
            return null;
        }

        CharSequence target = CommonUtils.removeLineBreaks(source);

        if (source instanceof Spanned) {
            SpannableString spannableString = new SpannableString(target);
            try {
                // Spans are copied from the start of the source and cut at the length of the
                // trimmed text, keeping the offsets they had in the source rather than following
                // removed characters.
                TextUtils.copySpansFrom((Spanned) source, start, Math.min(end, start + target.length()), null, spannableString, 0);
                target = spannableString;
            } catch (Exception e) {
                ErrorReporter.report(e);
                // If spans can't be copied onto the trimmed text, the trimmed text is
                // accepted without spans.
                target = spannableString.toString();
            }
        }
        return target;
    }
}
