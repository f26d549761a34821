/*
 * Rate-limits actions by tag using a static, unsynchronized map from each tag to the time its last
 * call passed. A later call passes only when strictly more than intervalMillis has elapsed since
 * then, and passing stores the current time. touch just records a tag with a zero interval.
 */
package com.allaren.hairball.utils;

import android.annotation.SuppressLint;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.util.HashMap;

public class ThrottleUtils {

    // key: tag, value:上次时间戳
    private static HashMap<String, Long> lastTimes = new HashMap<>();

    @SuppressLint("CheckResult")
    public static void touch(@NonNull String tag) {
        isAllowed(tag, 0);
    }

    @CheckResult
    public static boolean isAllowed(@NonNull String tag, @IntRange(from = 0) long intervalMillis) {
        return isAllowedAndUpdate(tag, intervalMillis, true);
    }

    @CheckResult
    public static boolean isAllowedAndUpdate(@NonNull String tag,
            @IntRange(from = 0) long intervalMillis, boolean update) {
        long currT = System.currentTimeMillis();
        Long lastT = lastTimes.get(tag);
        boolean allow;
        if (lastT == null) {
            // On a tag's first call the time is stored whatever update is, and update sets only
            // the result. Later calls ignore update and store the time whenever they pass.
            allow = update; //首次访问
            lastTimes.put(tag, currT);
        } else {
            allow = (currT - lastT) > intervalMillis;
            if (allow) {
                lastTimes.put(tag, currT);
            }
        }

        return allow;
    }

}
