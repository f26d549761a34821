/*
 * Screen-size lookups, a lazily loaded asset typeface and a temporary click lock for views. Width
 * and height both refresh one shared static DisplayMetrics from the context's default display
 * before reading it. The click lock disables a view, then relies on a delayed message to
 * clickHandler to enable it again.
 */
package com.allaren.base.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.allaren.base.AppGlobal;

import java.lang.ref.WeakReference;

public class DisplayUtils {

    public static Typeface typeface;

    /**
     * Shared buffer that every size query overwrites, so it only reflects the most recent call.
     */
    private static DisplayMetrics displayMetrics = new DisplayMetrics();

    public static int getScreenWidth() {
        return getScreenWidth(AppGlobal.appContext);
    }

    public static int getScreenWidth(Context context) {
        updateDisplayMetrics(context);

        return displayMetrics.widthPixels;
    }

    /**
     * channel is used as the asset path; on any failure the exception is printed and null is
     * returned.
     */
    @Nullable
    private static Typeface loadTypeface(Context context, String channel) {
        Typeface result = null;
        try {
            result = Typeface.createFromAsset(context.getAssets(), channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int getScreenHeight() {
        return getScreenHeight(AppGlobal.appContext);
    }

    public static int getScreenHeight(Context context) {
        updateDisplayMetrics(context);

        return displayMetrics.heightPixels;
    }

    private static void updateDisplayMetrics(Context context) {
        WindowManager wm      = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display       display = wm.getDefaultDisplay();
        if (displayMetrics == null) displayMetrics = new DisplayMetrics();
        // From API 17, getRealMetrics reports the full physical display including system bars; the
        // older getMetrics reports only the area left to apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that first loads
     * this class, so that thread must have one.
     */
    @SuppressLint("HandlerLeak")
    private static Handler clickHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    Object objCallback = msg.obj;
                    // The message holds the view weakly, so a pending re-enable does not keep a
                    // destroyed view alive; if the view was collected, nothing happens.
                    if (objCallback instanceof WeakReference) {
                        View view = ((WeakReference<View>) objCallback).get();
                        if (view != null) view.setClickable(true);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static void disableClickTemporarily(View view) {
        disableClickTemporarily(view, 300);
    }

    /**
     * Each call posts its own message. Example: disable at 0 ms and again at 200 ms, each for 300
     * ms; the view is clickable again at 300 ms, not 500 ms.
     */
    public static void disableClickTemporarily(View view, long disableTempo) {
        if (view != null) {
            view.setClickable(false);
            Message message = Message.obtain();
            message.obj = new WeakReference<>(view);
            message.what = 1000;
            clickHandler.sendMessageDelayed(message, disableTempo);
        }
    }

    public static Typeface getTypeface(Context context) {
        // The font path is the font's asset path. An empty path never loads, and a failed load
        // stays null, so it is retried next call.
        if (typeface == null) {
            String fontPath = AppGlobal.getFontPath();
            if (!TextUtils.isEmpty(fontPath)) {
                typeface = loadTypeface(context, fontPath);
            }
        }

        return typeface;
    }

}
