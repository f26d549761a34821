/*
 * Stand-in for Baidu Mobile Statistics' com.baidu.mobstat.StatService (not served on Maven
 * Central). Only the members the app calls. Nothing is sent: each call is kept, in the order
 * received, in `reported` and written to the log (tag "StatService"), so a run can read what the
 * app reported (settings, page starts/ends, visits, events with their labels).
 */
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatService {

    /** What was reported, one line a call, e.g. "pageStart 首页" or "event share_click|微信". */
    public static final List<String> reported = new CopyOnWriteArrayList<>();

    private static void report(String line) {
        reported.add(line);
        Log.i("StatService", line);
    }

    private static String name(Object o) {
        return o == null ? null : o.getClass().getSimpleName();
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
        report("channel " + channel);
    }

    public static void setLogSenderDelayed(int seconds) {
        report("sendDelay " + seconds);
    }

    public static void setSessionTimeOut(int seconds) {
        report("sessionTimeOut " + seconds);
    }

    public static void setDebugOn(boolean debugOn) {
        report("debug " + debugOn);
    }

    public static void setOn(Context context, int exceptionType) {
        report("on " + exceptionType);
    }

    public static void start(Context context) {
        report("start");
    }

    public static void onEvent(Context context, String eventId, String label) {
        report("event " + eventId + "|" + label);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        report("eventStart " + eventId + "|" + label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        report("eventEnd " + eventId + "|" + label);
    }

    public static void onPageStart(Context context, String pageName) {
        report("pageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        report("pageEnd " + pageName);
    }

    public static void onPause(Context context) {
        report("pause " + name(context));
    }

    public static void onPause(Fragment fragment) {
        report("pause " + name(fragment));
    }

    public static void onResume(Context context) {
        report("resume " + name(context));
    }

    public static void onResume(Fragment fragment) {
        report("resume " + name(fragment));
    }
}
