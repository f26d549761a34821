/*
 * Displays a view as a short-lived overlay window: the view is added to the WindowManager, then
 * removed after the configured duration. show and cancel only post work to a shared static
 * Handler, so adds and removals run in post order on that handler's thread. Settings must be in
 * place before the posted showView runs, because it reads the view, layout params and duration at
 * that point. hideView clears the view reference, so each setView supports one display.
 */
package com.allaren.hairball.widget.toast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.allaren.hairball.utils.AppUtils;

class WindowToast {
    /**
     * Created when the class loads, so it is bound to the looper of the thread that first uses
     * WindowToast.
     */
    private static Handler handler = new Handler();

    private Context context;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int duration;
    private View view;

    public WindowToast(Context context) {
        if (context instanceof Activity) {
            // Swapping an Activity for its application context keeps the toast from holding a
            // reference to the Activity.
            context = context.getApplicationContext();
        }
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // Touches pass through and the window never takes focus, so the overlay does not block
        // input to the app beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.format = PixelFormat.TRANSLUCENT;

        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        // Default placement is 64dp above the bottom center; setGravity replaces the gravity, x
        // and y.
        layoutParams.y = (int) AppUtils.dpToPx(context, 64);

        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }

    private void showView() {
        try {
            if (view != null) {
                // An attached view is removed first, so the add below always starts from a
                // detached view.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }
                windowManager.addView(view, layoutParams);

                // Removal is scheduled duration milliseconds after the add; with duration 1000 the
                // view disappears one second after it appears.
                handler.postDelayed(() -> hideView(), duration);
            }
        } catch (Exception e) {
            // Window manager failures are printed and otherwise ignored, so a posted show or hide
            // never throws out of the handler.
            e.printStackTrace();
        }

    }

    private void hideView() {
        try {
            if (view != null) {
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }
                // With the view cleared, a later show, or the delayed hide left over after a
                // cancel, finds nothing to do until setView is called again.
                view = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 0 and 1 map to short (1000 ms) and long (2000 ms); other values are taken as milliseconds
    public WindowToast setDuration(int duration) {
        if (duration < 0) {
            this.duration = 0;
        }

        if (duration == 0) {
            this.duration = 1000;
        } else if (duration == 1) {
            this.duration = 2000;
        } else {
            this.duration = duration;
        }
        return this;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public WindowToast setGravity(int gravity, int xOffset, int yOffset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later, START and END are turned into LEFT and RIGHT for the current
            // layout direction.
            gravity = Gravity.getAbsoluteGravity(gravity, context.getResources().getConfiguration().getLayoutDirection());
        }
        layoutParams.gravity = gravity;
        // A FILL gravity on an axis also sets that axis's weight to 1 so the window stretches
        // along it.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }
        layoutParams.y = yOffset;
        layoutParams.x = xOffset;


        return this;

    }

    public WindowToast setView(View view) {
        this.view = view;

        return this;
    }


    public void show() {

        // Because show posts instead of adding directly, a cancel posted afterwards on the same
        // handler runs after the add.
        handler.post(() -> showView());
    }

    public void cancel() {

        handler.post(() -> hideView());
    }

}
