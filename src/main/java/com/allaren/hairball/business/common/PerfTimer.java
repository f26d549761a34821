/*
 * Times a section of code on the current thread. It logs each lap's split and the total through
 * Dispatcher, under the tag given to start. Calls must go start, then any number of lap calls,
 * then stop. lap and stop do nothing unless start has run since the last stop. getInstance gives
 * each thread its own instance, so timings on different threads do not mix.
 */
package com.allaren.hairball.business.common;

import com.allaren.base.util.Dispatcher;

import java.text.DecimalFormat;

/**
 * 同一线程内 start 与 stop 之间不要嵌套计时
 */
public class PerfTimer {

    private static final ThreadLocal<PerfTimer> sThreadLocal = new ThreadLocal<>();

    private DecimalFormat timeFormat = new DecimalFormat("#.##");

    private String tag;

    //累计耗时与次数，将要溢出时清零重新计算
    private long                   totalElapsed;
    private long                   lapCount;
    private static PerfTimer sInstance     = new PerfTimer();
    private        long            startTime;
    private        long            lastLapTime;
    private        StringBuilder   lapLog;

    public static PerfTimer getInstance() {
        PerfTimer timer = sThreadLocal.get();
        // The ThreadLocal lookup is per thread, so a missing instance is created and stored for
        // this thread only.
        if (timer == null) {
            synchronized (PerfTimer.class) {
                if (sThreadLocal.get() == null) {
                    timer = new PerfTimer();
                    sThreadLocal.set(timer);
                }
            }
        }
        return timer;
    }

    public void start(String tag) {
        this.tag = tag;
        startTime = System.currentTimeMillis();
        lastLapTime = startTime;
        lapLog = new StringBuilder();
    }

    public void lap(String lapName) {
        if (lapLog != null) {
            long currentTime = System.currentTimeMillis();
            // Each lap measures from the previous lap, or from start. For example, started at
            // 1000ms with laps at 1030 and 1050, the log reads "a:30ms, b:20ms".
            long lapTime = currentTime - lastLapTime;
            lastLapTime = currentTime;
            if (lapLog.length() > 0) {
                lapLog.append(", ");
            }
            lapLog.append(lapName).append(":").append(lapTime).append("ms");
        }
    }

    public void stop(String stopName) {
        if (lapLog != null) {
            long currentTime = System.currentTimeMillis();
            long totalTime = currentTime - startTime;
            if (lapLog.length() > 0) {
                lapLog.append(". ");
            }
            lapLog.append("使用时间=").append(totalTime).append("ms");
            // Both sums reset together when adding one more run would overflow, so the count and
            // the total stay paired.
            if (Long.MAX_VALUE - lapCount < 1 || Long.MAX_VALUE - totalElapsed < totalTime) {
                lapCount = 0;
                totalElapsed = 0;
            }
            lapCount ++;
            totalElapsed += totalTime;
            Dispatcher.withTag(tag)
                    .log("%s, %s", lapLog.toString(), stopName);
            // Clearing the log ends the session; a second stop or lap is ignored until start runs
            // again.
            lapLog = null;
        }
    }
}
