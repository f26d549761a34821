/*
 * Keeps a process-wide estimate of server time: setServerTime stores the gap between a server
 * timestamp and the monotonic elapsedRealtime clock, and getServerTime adds that gap to the
 * current elapsedRealtime, using the device wall clock until a nonzero time is set.
 */
package com.allaren.base;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

public class ServerClock {

    private static volatile ServerClock instance = null;

    private Date date = new Date();
    private Calendar calendar;
    private long serverOffset;
    private boolean offsetSet;

    private ServerClock() {
        calendar = Calendar.getInstance();
    }

    public static ServerClock getInstance() {
        if (instance == null) {
            synchronized (AppTaskManager.class) {
                if (instance == null) {
                    instance = new ServerClock();
                }
            }
        }
        return instance;
    }

    /**
     * 设置服务器时间
     */
    public synchronized long setServerTime(long serverTime) {
        // Zero keeps any earlier offset.
        if (serverTime == 0) {
            serverTime = 0;
        } else {
            // E.g. server 1,000,000 at elapsed 400,000 gives offset 600,000, so 500 ms later
            // getServerTime returns 1,000,500.
            serverOffset = serverTime - SystemClock.elapsedRealtime();
            offsetSet = true;
        }
        return serverTime;
    }

    /**
     * 获取 server date
     */
    public Date getDate() {
        date.setTime(getServerTime());
        return date;
    }

    /**
     * 获取server时间
     */
    public synchronized long getServerTime() {
        return offsetSet ? serverOffset + SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }
}
