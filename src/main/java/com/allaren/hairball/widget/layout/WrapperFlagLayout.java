/*
 * Lays small badges over the bottom-right corner of whatever this frame wraps: one with fixed
 * text, and one with a play symbol and an optional duration. Each badge is a TextView created on
 * first show, added as a child, and then reused. Show calls make a badge visible and bring it to
 * the top of the child order. Hide calls do nothing for a badge that was never created. Both
 * badges share the same corner and margins, so if both are visible they overlap and the one shown
 * last is drawn on top.
 */
package com.allaren.hairball.widget.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allaren.base.util.AppUtils;

/**
 * Wraps a thumbnail and lays a small badge over its bottom-right corner: "GIF" for animated
 * images, or a video badge that may carry the duration ("▶ 00:15").
 */
public class WrapperFlagLayout extends FrameLayout {

    private TextView gifFlag;
    private TextView videoFlag;

    public WrapperFlagLayout(Context context) {
        this(context, null);
    }

    public WrapperFlagLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrapperFlagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds one badge with white 10sp text on a half-transparent black rounded background and a
     * 4dp margin, pinned bottom-end and hidden until shown. It is added as a child at once, so it
     * draws above the children that were added before it.
     */
    private TextView createFlag() {
        TextView flag = new TextView(getContext());
        int padH = (int) AppUtils.dpToPx(getContext(), 4);
        int padV = (int) AppUtils.dpToPx(getContext(), 1);
        flag.setPadding(padH, padV, padH, padV);
        flag.setTextColor(Color.WHITE);
        flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x80000000);
        background.setCornerRadius(AppUtils.dpToPx(getContext(), 2));
        flag.setBackground(background);
        flag.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        int margin = (int) AppUtils.dpToPx(getContext(), 4);
        lp.setMargins(margin, margin, margin, margin);
        addView(flag, lp);
        return flag;
    }

    /**
     * Creates the badge on first use; its text is set only once, at creation.
     */
    private TextView gifFlag() {
        if (gifFlag == null) {
            gifFlag = createFlag();
            gifFlag.setText("GIF");
        }
        return gifFlag;
    }

    private TextView videoFlag() {
        if (videoFlag == null) {
            videoFlag = createFlag();
        }
        return videoFlag;
    }

    public void showGifFlag() {
        gifFlag().setVisibility(VISIBLE);
        // Children added after the badge would otherwise draw over it, so it is moved to the top
        // on every show; the field is non-null here because gifFlag() just filled it.
        gifFlag.bringToFront();
    }

    /**
     * Same as showGifFlag.
     */
    public void setGifFlag() {
        showGifFlag();
    }

    public void hideGifFlag() {
        // When the badge was never shown there is nothing to hide, and none is created just to
        // hide it.
        if (gifFlag != null) {
            gifFlag.setVisibility(GONE);
        }
    }

    public void showVideoFlag() {
        // Resets the text to the bare play symbol, which drops any duration an earlier
        // setVideoTime added.
        videoFlag().setText("\u25B6");
        videoFlag.setVisibility(VISIBLE);
        videoFlag.bringToFront();
    }

    /**
     * Shows the video badge with the duration text.
     */
    public void setVideoTime(String time) {
        // The time follows the symbol and a space, so "00:15" shows as "▶ 00:15".
        videoFlag().setText("\u25B6 " + time);
        videoFlag.setVisibility(VISIBLE);
        videoFlag.bringToFront();
    }

    public void hideVideoFlag() {
        if (videoFlag != null) {
            videoFlag.setVisibility(GONE);
        }
    }

    public void hideFlags() {
        hideGifFlag();
        hideVideoFlag();
    }

    /**
     * Same as hideFlags.
     */
    public void clearFlag() {
        hideFlags();
    }
}
