/*
 * Runs each inserted text through CommonUtils.removeEmoji and keeps the spans of a Spanned source
 * on the shortened string.
 */
package com.allaren.hairball.widget.filter;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.utils.CommonUtils;

/**
 * InputFilter - 输入表情清理器
 */
public class StringCleanInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        if (source == null || source.length() == 0) {
            // Null tells the framework to accept the source unchanged, which covers deletions.
            return null;
        }

        String target = CommonUtils.removeEmoji(source.toString());

        if (source instanceof Spanned) {
            SpannableString spannableString = new SpannableString(target);
            try {
                // Spans keep their source offsets and are cut at the cleaned length, not moved to
                // follow removed characters.
                TextUtils.copySpansFrom((Spanned) source, start, Math.min(end, start + target.length()), null, spannableString, 0);
                return spannableString;
            } catch (Exception e) {
                ErrorReporter.report(e);

                // If spans cannot be copied, the original uncleaned source is accepted.
                return source;
            }
        } else {
            // A plain source gets the cleaned string back directly.
            return target;
        }
    }
}
