/*
 * Stand-in for GSYVideoPlayer's GSYBaseVideoPlayer (obfuscated in this tree as com.c.a.d.a.a_2;
 * not served on Maven Central): full screen. a(context, actionBar, statusBar) puts a copy of this
 * player (same class, made with its (Context, Boolean) constructor) over the activity's content
 * and hands it the running player; com.c.a.d.b_2.b(context) takes it away again and gives the
 * player back to the view it came from through a(View, ViewGroup, d).
 */
package com.c.a.d.a;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.c.a.b_2;

public abstract class a_2 extends d {

    /** Tag of the full-screen copy inside the activity's content view. */
    public static final String FULL_TAG = "gsy_full_screen_player";

    public a_2(Context context) {
        super(context);
    }

    public a_2(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** cloneParams: copies what is playing and how from one player view to another. */
    public static void a(d from, d to) {
        to.bl = from.bl;
        to.title = from.title;
        to.aN = from.aN;
        to.K = from.K;
        to.looping = from.looping;
        to.seekRatio = from.seekRatio;
        to.callBack = from.callBack;
        to.lockClickListener = from.lockClickListener;
        to.rotateViewAuto = from.rotateViewAuto;
        to.lockLand = from.lockLand;
        to.needLockFull = from.needLockFull;
        to.thumbPlay = from.thumbPlay;
        if (from instanceof com.c.a.d.a_2 && to instanceof com.c.a.d.a_2) {
            ((com.c.a.d.a_2) to).copyList((com.c.a.d.a_2) from);
        }
        if (to.aD != null) to.aD.setText(to.title);
        to.setStateAndUi(to.aN);
    }

    /** startWindowFullscreen. */
    public a_2 a(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = scanForActivity(context);
        if (activity == null) {
            return null;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View old = content.findViewWithTag(FULL_TAG);
        if (old != null) {
            content.removeView(old);
        }
        a_2 full;
        try {
            full = getClass().getConstructor(Context.class, Boolean.class).newInstance(activity, Boolean.TRUE);
        } catch (Exception e) {
            throw new IllegalStateException("full screen player needs a (Context, Boolean) constructor", e);
        }
        if (statusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        full.setTag(FULL_TAG);
        full.ba = true;
        full.setBackgroundColor(0xff000000);
        content.addView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        a(this, full);
        full.F = new com.c.a.c.OrientationUtils(activity, full);
        full.setNeedLockFull(needLockFull);
        b_2 manager = b_2.a();
        if (manager.d() == this) {
            manager.a(full);
            manager.setLastListener(this);
            full.S();
        }
        if (full.aN == 2) {
            full.setStateAndUi(2);
        }
        return full;
    }

    /** resolveNormalVideoShow: takes back what the full-screen copy was playing. */
    protected void a(View oldF, ViewGroup vp, d gsyVideoPlayer) {
        if (oldF != null && oldF.getParent() == vp && vp != null) {
            vp.removeView(oldF);
        }
        if (gsyVideoPlayer != null) {
            a(gsyVideoPlayer, this);
        }
        ba = false;
        b_2 manager = b_2.a();
        manager.a(this);
        manager.setLastListener(null);
        if (aN != -1 && aN != 0) {
            S();
        }
    }

    @Override
    protected void onFullscreenClick() {
        if (ba) {
            com.c.a.d.b_2.b(getContext());
        } else {
            a(getContext(), true, true);
        }
    }

    /** backFromWindowFull: true when a full-screen copy was closed. */
    protected static boolean backFromFull(Context context) {
        Activity activity = scanForActivity(context);
        if (activity == null) {
            return false;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View full = content.findViewWithTag(FULL_TAG);
        if (!(full instanceof d)) {
            return false;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        b_2 manager = b_2.a();
        com.c.a.a.a_2 small = manager.e();
        if (((d) full).F != null) {
            ((d) full).F.d();
        }
        if (small instanceof a_2) {
            ((a_2) small).a(full, content, (d) full);
        } else {
            content.removeView(full);
        }
        return true;
    }
}
