/*
 * Wraps StatService behind static methods that all check one enabled flag before forwarding. init
 * configures the channel, send delay, session timeout and debug setting, then starts the service
 * on the application context. It should run before the event, page and lifecycle methods are used.
 * Those methods pass their arguments straight through; only onEvent substitutes the application
 * context when given null.
 */
package com.allaren.hairball.component.analytics;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.allaren.hairball.App;
import com.allaren.hairball.utils.PackerNg;

public class Tracker {

    /**
     * Checked by every method; nothing in this class changes it, so it stays true.
     */
    private static boolean enabled = true;

    /**
     * Any exception thrown during setup is caught and printed, so a failed start does not crash
     * the caller; later calls still forward to StatService.
     */
    public static void init() {
        try {
            if (enabled) {
                // The value returned, with "10000" as the fallback argument, is logged and passed
                // as the app channel in the next call.
                String channelId = PackerNg.getMarket(App.appContext, "10000");
                Log.i("TRACKER", "当前渠道号：" + channelId);

                StatService.setAppChannel(App.appContext, channelId, true);

                StatService.setLogSenderDelayed(10);
                StatService.setSessionTimeOut(120);
                StatService.setDebugOn(false);
                StatService.setOn(App.appContext, 16);

                StatService.start(App.appContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keep stops code shrinking from removing or renaming these methods when nothing in the app
     * appears to call them.
     */
    @Keep
    public static void onEvent(Context context, String eventId, String label) {
        if (enabled) {
            // A null context is replaced by App.appContext here, while the other methods pass the
            // context through unchanged.
            StatService.onEvent(context == null ? App.appContext : context, eventId, label);
        }
    }

    @Keep
    public static void onEventEnd(Context context, String eventId, String label) {
        if (enabled) {
            StatService.onEventEnd(context, eventId, label);
        }
    }


    @Keep
    public static void onEventStart(Context context, String eventId, String label) {
        if (enabled) {
            StatService.onEventStart(context, eventId, label);
        }
    }

    @Keep
    public static void onPageEnd(Context context, String pageName) {
        if (enabled) {
            StatService.onPageEnd(context, pageName);
        }
    }

    @Keep
    public static void onPageStart(Context context, String pageName) {
        if (enabled) {
            StatService.onPageStart(context, pageName);
        }
    }

    @Keep
    public static void onPause(Context context) {
        if (enabled) {
            StatService.onPause(context);
        }
    }

    @Keep
    public static void onPause(Fragment fragment) {
        if (enabled) {
            StatService.onPause(fragment);
        }
    }

    @Keep
    public static void onResume(Context context) {
        if (enabled) {
            StatService.onResume(context);
        }
    }

    @Keep
    public static void onResume(Fragment fragment) {
        if (enabled) {
            StatService.onResume(fragment);
        }
    }

}
