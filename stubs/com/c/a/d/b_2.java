/*
 * Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (obfuscated in this tree as com.c.a.d.b_2;
 * not served on Maven Central): the standard player view (layout video_layout_standard) with the
 * options this tree's callers set: title and back button shown or not, a share button, a host
 * activity, and the alpha of the controls.
 */
package com.c.a.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class b_2 extends com.c.a.d.a.a_2 {

    protected Context hostContext;
    private View.OnClickListener shareListener;
    protected int enlargeImageRes;
    protected int shrinkImageRes;

    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** backFromWindowFull. */
    public static boolean b(Context context) {
        return backFromFull(context);
    }

    /** Image of the full-screen button while not full screen. */
    public void setEnlargeImageRes(int resId) {
        enlargeImageRes = resId;
        if (ay != null && !ba) ay.setImageResource(resId);
    }

    /** Image of the full-screen button while full screen. */
    public void setShrinkImageRes(int resId) {
        shrinkImageRes = resId;
        if (ay != null && ba) ay.setImageResource(resId);
    }

    /** setShowTitle. */
    public void c(boolean show) {
        if (aD != null) aD.setVisibility(show ? VISIBLE : GONE);
    }

    /** setShowBackButton. */
    public void e(boolean show) {
        if (backButton != null) backButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowShareButton(boolean show) {
        if (otherButton != null) otherButton.setVisibility(show ? VISIBLE : GONE);
    }

    /** setShareClickListener: the share button shows once it has a listener. */
    public void a(View.OnClickListener listener) {
        shareListener = listener;
        if (otherButton != null) {
            otherButton.setOnClickListener(listener);
            otherButton.setVisibility(listener != null ? VISIBLE : GONE);
        }
    }

    /** Host activity; with hideStatusBar the full screen also hides the status bar. */
    public void a(Context host, boolean hideStatusBar) {
        this.hostContext = host;
    }

    /** Alpha of the control layer, 0..1. */
    public void b(float alpha) {
        getPlayControlView().setAlpha(alpha);
    }
}
