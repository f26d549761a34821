/*
 * Records one live-stream viewing session: the hour it started, as a compact string, and a map
 * from integer keys to lists of watched strings.
 */
package com.allaren.hairball.model.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Description: 直播观看记录
 */

public class HairBallTvWatchLog {

    /**
     * 直播开始时间（精确到小时）
     */
    private String startTime = "";

    /**
     * 直播观看内容
     */
    private HashMap<Integer, ArrayList<String>> watched = new HashMap<>();

    /**
     * Package-private, so only code in this package creates a log directly. It stamps the current
     * local time as yyMMddHH: eight digits for the two-digit year, month, day and 24-hour hour.
     * All logs created within the same hour get the same string.
     */
    HairBallTvWatchLog() {
        this.startTime = new SimpleDateFormat("yyMMddHH", Locale.CHINESE).format(new Date());
    }

    public String getStartTime() {
        return startTime;
    }

    public HashMap<Integer, ArrayList<String>> getWatched() {
        return watched;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setWatched(HashMap<Integer, ArrayList<String>> watched) {
        this.watched = watched;
    }
}
