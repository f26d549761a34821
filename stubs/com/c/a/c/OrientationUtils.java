/*
 * Stand-in for GSYVideoPlayer's OrientationUtils (com.shuyu.gsyvideoplayer.utils; not served on
 * Maven Central): turns the activity between portrait and landscape for a player's full screen.
 * a() toggles by click, a(enable) allows it, b() is the screen type (1 while landscape),
 * b(rotateWithSystem) keeps that setting, c() releases.
 */
package com.c.a.c;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.c.a.d.a.d;

public class OrientationUtils {

    private Activity activity;
    private final d player;
    private boolean enable = true;
    private boolean rotateWithSystem = true;
    private int screenType;

    public OrientationUtils(Activity activity, d player) {
        this.activity = activity;
        this.player = player;
    }

    /** resolveByClick: toggles landscape and portrait. */
    public void a() {
        if (activity == null) {
            return;
        }
        if (screenType == 0) {
            screenType = 1;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            screenType = 0;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** setEnable. */
    public void a(boolean enable) {
        this.enable = enable;
    }

    /** getIsLand. */
    public int b() {
        return screenType;
    }

    /** setRotateWithSystem. */
    public void b(boolean rotateWithSystem) {
        this.rotateWithSystem = rotateWithSystem;
    }

    /** backToProtVideo: back to portrait when landscape was set here; returns the delay used. */
    public int d() {
        if (screenType > 0 && activity != null) {
            screenType = 0;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return 500;
        }
        return 0;
    }

    /** releaseListener. */
    public void c() {
        activity = null;
    }

    public boolean isEnable() {
        return enable;
    }
}
