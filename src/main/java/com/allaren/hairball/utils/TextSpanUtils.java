/*
 * Builds styled TextView text with Android spans: a gray tail and an inline icon in place of a {L}
 * marker, a tappable image-link label appended after existing text, and a fixed upgrade notice.
 */
package com.allaren.hairball.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.widget.font.CenteredImageSpan;
import com.allaren.skin.SkinManager;

public class TextSpanUtils {

    /**
     * From index l to the end is colored gray when the text is longer than 3 and l > 0; an l
     * beyond the length makes setSpan throw.
     */
    public static CharSequence buildSpannedText(String brief, int l, @DrawableRes int lTag, boolean setImageSpan) {
        if (brief == null) {
            return "";
        }
        CharSequence s = new SpannableString(brief);
        int index = s.length();
        if (index > 3 && l > 0) {
            ((Spannable) s).setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark)), l, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (lTag != 0) {
            // Only the last {L} marker is covered by the icon drawn from resource lTag.
            int tagIndex = brief.lastIndexOf("{L}");
            if (tagIndex >= 0) {
                ((Spannable) s).setSpan(new ImageSpan(App.appContext, lTag, DynamicDrawableSpan.ALIGN_BASELINE), tagIndex, tagIndex + "{L}".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // The final five characters are shrunk to 10dp and grayed; for "abc{L}" (length 6)
                // that is indices 1 to 6, overlapping the icon.
                if (setImageSpan && index > 5) {
                    ((Spannable) s).setSpan(new AbsoluteSizeSpan(10, true), index - 5, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((Spannable) s).setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark)), index - 5, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return s;
    }


    public static void appendImageLink(Context context, TextView textView, final String imageUrl) {
        textView.setVisibility(View.VISIBLE);
        // The first of the two leading spaces is the slot the icon span covers, keeping the label
        // text visible after it.
        String text = "  图片链接";
        SpannableString ss = new SpannableString(text);

        ss.setSpan(new ForegroundColorSpan(0xFF6984B0), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Drawable d = App.appContext.getResources().getDrawable(R.drawable.ic_comment_post_link);
        int h = d.getIntrinsicHeight();
        int w = d.getIntrinsicWidth();
        d.setBounds(0, 0, w, h);

        ImageSpan imageSpan = new CenteredImageSpan(d);
        ss.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The link span covers the whole label, icon included; LinkMovementMethod is what routes
        // taps to clickable spans in the text.
        ss.setSpan(new AppUtils.DetailLinkSpan(imageUrl, context), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Existing text is kept and separated by a space, so each call appends another link.
        if (textView.getText().length() == 0) {
            textView.setText(ss);
        } else {
            textView.append(" ");
            textView.append(ss);
        }


    }


    /**
     * 显示「升级提示」
     */
    public static void showUpgradeTip(@NonNull TextView tvUpgradeTip) {
        showUpgradeTip(tvUpgradeTip, 0, 0xFF746F7A);
    }

    /**
     * 显示「升级提示」
     */
    public static void showUpgradeTip(@NonNull TextView tvUpgradeTip, @IntRange(from = 0) int textSize, @ColorInt int textColor) {
        // Zero size or color means keep the view's current value; size is in sp. The one-argument
        // overload passes size 0 and a fixed gray.
        if (textSize != 0) {
            tvUpgradeTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (textColor != 0) {
            tvUpgradeTip.setTextColor(textColor);
        }
        tvUpgradeTip.setText("wow~, 升级到最新版本才能查看此内容哦");
    }
}
