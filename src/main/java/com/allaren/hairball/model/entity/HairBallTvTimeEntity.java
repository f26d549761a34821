/*
 * Stores the broken-down date of one TV timeline key: numeric year, month and day, week and time
 * as text, a long timestamp and a today flag. The bean only stores these values; parsing the key
 * and deciding today are left to the code that fills it.
 */
package com.allaren.hairball.model.entity;

/**
 * Calendar parts of a TV timeline key (yyMMddHH), filled by DateUtils.parseTvTimeEntity.
 */
public class HairBallTvTimeEntity {

    private int year;
    private int month;
    private int day;
    private String week;
    private String time;
    private long timestamp;
    /**
     * A stored flag, not computed from the clock. It reflects the moment the bean was filled and
     * does not change on its own when the day passes.
     */
    private boolean today;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isToday() {
        return today;
    }

    public void setToday(boolean today) {
        this.today = today;
    }

}
