/*
 * Static helpers built on the base AppUtils: asset JSON loading, a one-line device and memory
 * summary, phone-number matching, vibration, and resolving a Context to its Activity or
 * application context. getCurrentBaseActivity builds on getActivity and falls back to the task
 * manager's top BaseActivity. DetailLinkSpan is a clickable text span that opens a detail screen
 * by id.
 */
package com.allaren.hairball.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.App;
import com.allaren.hairball.business.listtop.ui.DetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class AppUtils extends com.allaren.base.util.AppUtils {

    /**
     * Reads the whole asset into memory in 512-byte chunks, then parses it as a JSON array of
     * classOfT, so the returned Object is a List. Any exception, including a missing asset or bad
     * JSON, is printed and yields null.
     */
    public static Object loadJsonAsset(String fileName, Context context, Class classOfT) {
        try {
            InputStream is = context.getResources().getAssets().open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            int len = 0;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }

            is.close();
            bos.close();
            return JSON.parseArray(new String(bos.toByteArray()), classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static String getDeviceInfo() {
        StringBuilder deviceInfoBuilder = new StringBuilder();
        // The base line is versionName, then brand and model run together, then screen width x
        // height, then the Android release, e.g. "2.3 BrandModel 1080x1920 Android 8.0".
        deviceInfoBuilder.append(getVersionName(App.appContext)).append(" ").append(Build.BRAND).append(Build.MODEL).append(" ").append(UiUtils.getScreenWidth()).append("x").append(UiUtils.getScreenHeight()).append(" ").append("Android ").append(Build.VERSION.RELEASE);

        // The memory part is optional: if anything here throws, the base line built above is still
        // returned.
        try {
            ActivityManager activityManager = (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass reports megabytes, so multiplying by 1024*1024 gives bytes for
            // formatFileSize, e.g. 256 becomes 268435456.
            int memoryClass = activityManager.getMemoryClass() * 1024 * 1024;
            // below API 11 the device always counts as low memory
            boolean lowMemoryDevice = true;
            boolean lowRam = false;
            // From HONEYCOMB up to just before KITKAT, lowRam stays false, so those devices are
            // never flagged; from KITKAT on, the system's low-RAM flag decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lowRam = activityManager.isLowRamDevice();
                }
                lowMemoryDevice = lowRam;
            }


            long maxMemory = Runtime.getRuntime().maxMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            String maxMemoryText = Formatter.formatFileSize(App.appContext, maxMemory);
            String freeMemoryText = Formatter.formatFileSize(App.appContext, freeMemory);
            String totalMemoryText = Formatter.formatFileSize(App.appContext, totalMemory);
            String memoryClassText = Formatter.formatFileSize(App.appContext, memoryClass);
            deviceInfoBuilder.append("  ")
                    .append("memoryInfo: ")
                    .append("maxMemory=").append(maxMemoryText).append(", freeMemory=").append(freeMemoryText).append(", totalMemory=").append(totalMemoryText).append(", memoryClass=").append(memoryClassText);
            if (lowMemoryDevice) {
                deviceInfoBuilder.append(", LowMemoryDevice");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfoBuilder.toString();
    }

    /**
     * Returns a new mutable list of size one, even when obj is null.
     */
    public static <T> ArrayList<T> toSingleList(T obj) {
        ArrayList<T> list = new ArrayList<>();
        list.add(obj);
        return list;
    }

    public static void vibrate(long milliseconds) {
        Vibrator vib = (Vibrator) App.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            vib.vibrate(milliseconds);
        }
    }

    public static boolean isValidPhone(String phone) {
        // Requires exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more.
        // matches() covers the whole string, so any extra characters fail.
        return !TextUtils.isEmpty(phone) && phone.matches("[1][3456789]\\d{9}");
    }

    public static BaseActivity getCurrentBaseActivity(Context ctx) {
        Activity activity = getActivity(ctx);
        // A null or non-BaseActivity context resolves to the top BaseActivity tracked by
        // AppTaskManager, which may itself be null.
        return activity instanceof BaseActivity ? (BaseActivity) activity
                : AppTaskManager.getInstance().getTopBaseActivity();
    }

    public static Activity getActivity(Context ctx) {
        if (ctx == null) return null;
        // Activity is checked first because an Activity is itself a ContextWrapper; reversing the
        // checks would unwrap past it. Other wrappers are peeled recursively via getBaseContext
        // until an Activity or a non-wrapper context is reached.
        if (ctx instanceof Activity) {
            return (Activity) ctx;
        } else if (ctx instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) ctx).getBaseContext());
        }
        return null;
    }

    public static Context toApplicationContext(Context ctx) {
        // Only null and Activity inputs are replaced; any other context, such as a Service, is
        // returned unchanged.
        if (ctx == null) ctx = App.appContext;
        else if (ctx instanceof Activity) {
            ctx = ctx.getApplicationContext();
        }
        return ctx;
    }

    static class DetailLinkSpan extends ClickableSpan {

        private final Context context;

        public DetailLinkSpan(String detailId, Context context) {
            this.detailId = detailId;
            this.context = context;
        }

        private String detailId;

        @Override
        public void onClick(View widget) {
            DetailActivity.startById(context, detailId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

}
