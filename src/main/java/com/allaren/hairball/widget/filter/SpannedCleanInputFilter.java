/*
 * Runs each inserted text through CommonUtils.stripNonAlphanumeric and returns the result, keeping
 * the source's spans when it has any.
 */
package com.allaren.hairball.widget.filter;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.utils.CommonUtils;

/**
 * InputFilter - 输入清理器
 */
public class SpannedCleanInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        if (source == null || source.length() == 0) {
            // Null tells the framework to accept the source as is, so deletions and empty inserts
            // pass untouched.
            return null;
        }

        CharSequence target = CommonUtils.stripNonAlphanumeric(source);

        if (source instanceof Spanned) {
            SpannableString spannableString = new SpannableString(target);
            try {
                // Span offsets stay relative to start and cover only the first target.length()
                // characters of the source, so spans are not shifted for removed characters.
                TextUtils.copySpansFrom((Spanned) source, start, Math.min(end, start + target.length()), null, spannableString, 0);
                target = spannableString;
            } catch (Exception e) {
                // On failure the cleaned text is kept without spans.
                ErrorReporter.report(e);

                target = spannableString.toString();
            }
        }
        return target;
    }
}
