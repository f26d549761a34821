package com.allaren.swipeback;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Turns an activity's window translucent and back, so the activity below shows while swiping.
 * API 30+ has the public {@link Activity#setTranslucent}; before it the hidden
 * convertToTranslucent / convertFromTranslucent are called by reflection.
 */
public class SwipeUtils {

    public interface TranslucentListener {
        void onConverted(boolean translucent);
    }

    /**
     * True for the device models that must not use the swipe layout (SwipeBackHelper takes the
     * layout only when this is false). The app names no such model, so none is filtered.
     */
    public static boolean isLayoutSwipeSupported() {
        return false;
    }

    public static void convertActivityToTranslucent(Activity activity, final TranslucentListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean converted = activity.setTranslucent(true);
            if (listener != null) {
                listener.onConverted(converted);
            }
            return;
        }
        try {
            Class<?> listenerClass = Class.forName("android.app.Activity$TranslucentConversionListener");
            // the system calls onTranslucentConversionComplete(boolean drawComplete) when done
            Object conversionListener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    (proxy, method, args) -> {
                        if (listener != null && "onTranslucentConversionComplete".equals(method.getName())) {
                            listener.onConverted((Boolean) args[0]);
                        }
                        return null;
                    });
            Method convert = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass, ActivityOptions.class);
            convert.setAccessible(true);
            convert.invoke(activity, conversionListener, null);
        } catch (Exception e) {
            if (listener != null) {
                listener.onConverted(false);
            }
        }
    }

    public static void convertActivityFromTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(false);
            return;
        }
        try {
            Method convert = Activity.class.getDeclaredMethod("convertFromTranslucent");
            convert.setAccessible(true);
            convert.invoke(activity);
        } catch (Exception ignored) {
            // the window stays translucent
        }
    }
}
