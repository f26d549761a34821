/*
 * Turns epoch-millisecond times into display strings, mostly measured against the server clock
 * from getCurrentTime rather than the device clock. The formatRelativeTime overloads chain String
 * to long to Date: a "yyyy-MM-dd HH:mm:ss" string is parsed to millis, wrapped in a Date, and
 * bucketed by year, day and elapsed span. formatSmartTime and formatSmartDate choose a pattern by
 * calendar year and day, parseTvTimeEntity splits an eight-digit yyMMddHH code into an entity, and
 * formatVoiceDuration renders minutes and seconds. Calendars and formats use the device's default
 * time zone and locale.
 */
package com.allaren.hairball.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allaren.base.ServerClock;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.model.entity.HairBallTvTimeEntity;
import com.allaren.hairball.network.api.NetworkClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The relative and smart formatters compare against this value, so the server's clock decides
     * what counts as now.
     */
    public static long getCurrentTime() {
        return ServerClock.getInstance().getServerTime();
    }

    /**
     * Returns 0 for a null, empty or unparseable string, and the Date overload of
     * formatRelativeTime turns 0 into an empty string.
     */
    public static long parseTimeString(String timeString) {
        long time = 0;
        if (!TextUtils.isEmpty(timeString)) {
            try {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeString).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    public static String formatRelativeTime(long timeStamp) {
        return formatRelativeTime(new Date(timeStamp));
    }

    /**
     * A fresh SimpleDateFormat is built on every call; an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    public static String formatTime(long timeStamp, String timePattern) {
        return new SimpleDateFormat(timePattern).format(new Date(timeStamp));
    }

    /**
     * Buckets are tried in order: zero time gives an empty string, a future post gives the fixed
     * recent label, a different calendar year gives the full date, 24 hours or more gives
     * month/day, and shorter spans give seconds, minutes, or hours plus minutes. Any exception,
     * such as a null postDate, is reported and the recent label is returned.
     */
    public static String formatRelativeTime(Date postDate) {
        String formatTime = "";
        try {
            long postTime = postDate.getTime();
            if (postTime == 0) {
                return formatTime;
            }
            Date currentTime = new Date(getCurrentTime());
            // A post time after server time means the clocks disagree; the mismatch is dispatched
            // as an error and cached requests are cancelled before falling back.
            if (currentTime.compareTo(postDate) < 0) {
                Dispatcher.error("时间格式化出错, 当前时间: " + currentTime.toString()
                        + "\r\n" + " 服务器时间:" + postDate.toString());
                NetworkClient.cancelCachedRequests();
                return "刚刚";
            }

            Calendar postC = Calendar.getInstance();
            Calendar nowC = Calendar.getInstance();
            postC.setTime(postDate);
            nowC.setTime(currentTime);

            // 发布时间不在今年
            if (nowC.get(Calendar.YEAR) != postC.get(Calendar.YEAR)) {
                formatTime = formatTime(postTime, "yyyy/MM/dd HH:mm");
                return formatTime;
            }
            // 发布时间大于24小时，显示月/日/时
            if (currentTime.getTime() - postTime >= 24 * 3600 * 1000) {
                formatTime = formatTime(postTime, "MM/dd HH:mm");
                return formatTime;
            }
            StringBuilder builder = new StringBuilder();

            // 时间差, 以毫秒为单位
            long span = currentTime.getTime() - postTime;
            if (span < 60 * 1000) {
                // 小于1分钟，显示秒
                long second = span % (60 * 1000) / (1000);
                if (second <= 0) {
                    builder.append("刚刚");
                } else {
                    builder.append(second).append("秒前");
                }
                formatTime = builder.toString();
                return formatTime;
            }
            // Minutes are taken modulo an hour so they can follow an hour count: span 8,100,000 ms
            // gives 8,100,000 % 3,600,000 = 900,000, i.e. 15 minutes.
            builder.append(span % (60 * 60 * 1000) / (60 * 1000)).append("分钟前");
            if (span < 60 * 60 * 1000) {
                // 小于1小时，不显示时
                formatTime = builder.toString();
                return formatTime;
            }

            // 大于1小时，显示多少小时
            builder.insert(0, span / (60 * 60 * 1000) + "小时");
            formatTime = builder.toString();
            return formatTime;

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return "刚刚";

    }

    /**
     * 时间格式化
     */
    public static String formatSmartTime(long time) {
        // Future times get the full date with seconds; past times on the same calendar day show
        // only HH:mm:ss, earlier ones this year MM/dd HH:mm, older ones the year too. On any
        // exception the current server time is formatted instead of the input.
        String formatTime = "";
        try {
            long curTime = DateUtils.getCurrentTime();
            if (time > curTime) {
                formatTime = DateUtils.formatTime(time, "yyyy/MM/dd HH:mm:ss");
            } else {
                Calendar oldC = Calendar.getInstance();
                Calendar nowC = Calendar.getInstance();
                oldC.setTime(new Date(time));
                nowC.setTime(new Date(curTime));

                // Year and day-of-year must both match, since day-of-year alone also matches the
                // same date in another year.
                if (nowC.get(Calendar.YEAR) == oldC.get(Calendar.YEAR)
                        && nowC.get(Calendar.DAY_OF_YEAR) == oldC.get(Calendar.DAY_OF_YEAR)) {
                    formatTime = DateUtils.formatTime(time, "HH:mm:ss");
                } else {
                    if (nowC.get(Calendar.YEAR) == oldC.get(Calendar.YEAR)) {
                        formatTime = DateUtils.formatTime(time, "MM/dd HH:mm");
                    } else {
                        formatTime = DateUtils.formatTime(time, "yyyy/MM/dd HH:mm");
                    }
                }
            }
        } catch (Exception e) {
            formatTime = DateUtils.formatTime(DateUtils.getCurrentTime(), "yyyy/MM/dd HH:mm:ss");
        }
        return formatTime;
    }

    /**
     * 解析时间字符串并格式化为相对时间
     */
    public static String formatRelativeTime(String postDate) {
        long time = parseTimeString(postDate);
        return formatRelativeTime(time);
    }

    /**
     * Returns null only when an eight-character string fails to parse; a null, empty or
     * other-length input returns an entity with none of its fields set.
     */
    @Nullable
    public static HairBallTvTimeEntity parseTvTimeEntity(String dateString) {
        HairBallTvTimeEntity entity = new HairBallTvTimeEntity();
        // 格式: yyMMddHH
        if (!TextUtils.isEmpty(dateString)) {
            if (dateString.length() == 8) {
                // The default SimpleDateFormat is lenient, so out-of-range digits roll into the
                // next field instead of throwing.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHH", Locale.CHINESE);
                try {
                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(dateFormat.parse(dateString));

                    // Calendar numbers days from 1 for Sunday to 7 for Saturday.
                    int dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
                    switch (dayOfWeek) {
                        case 1:
                            entity.setWeek("星期日");
                            break;
                        case 2:
                            entity.setWeek("星期一");
                            break;
                        case 3:
                            entity.setWeek("星期二");
                            break;
                        case 4:
                            entity.setWeek("星期三");
                            break;
                        case 5:
                            entity.setWeek("星期四");
                            break;
                        case 6:
                            entity.setWeek("星期五");
                            break;
                        case 7:
                            entity.setWeek("星期六");
                            break;
                        default:
                            entity.setWeek("星期x");
                    }

                    entity.setYear(currentDate.get(Calendar.YEAR));
                    // Calendar.MONTH is zero-based, hence the +1.
                    entity.setMonth(currentDate.get(Calendar.MONTH) + 1);
                    entity.setDay(currentDate.get(Calendar.DAY_OF_MONTH));
                    // Only the hour is kept as the time text: hour digits "08" are stored as "8".
                    entity.setTime(currentDate.get(Calendar.HOUR_OF_DAY) + "");

                    entity.setTimestamp(currentDate.getTime().getTime());

                    // Today is judged by the device clock, not the server clock used elsewhere.
                    // The time must fall at or after local midnight and before the midnight 24
                    // hours later.
                    Calendar midnight = Calendar.getInstance();
                    midnight.setTime(new Date());
                    midnight.set(Calendar.HOUR_OF_DAY, 0);
                    midnight.set(Calendar.MINUTE, 0);
                    midnight.set(Calendar.SECOND, 0);
                    midnight.set(Calendar.MILLISECOND, 0);
                    if (!currentDate.before(midnight)) {
                        midnight.setTime(new Date(midnight.getTimeInMillis() + 24 * 60 * 60 * 1000));
                        if (currentDate.before(midnight)) {
                            entity.setToday(true);
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return entity;
    }

    /**
     * 智能拼接时间格式
     */
    public static String formatSmartDate(long time) {
        // Same buckets as formatSmartTime without seconds: future times show the full date, past
        // times this year MM/dd HH:mm, older ones add the year; the fallback still includes
        // seconds.
        String formatTime = "";
        try {
            long curTime = DateUtils.getCurrentTime();
            if (time > curTime) {
                formatTime = DateUtils.formatTime(time, "yyyy/MM/dd HH:mm");
            } else {
                Calendar oldC = Calendar.getInstance();
                Calendar nowC = Calendar.getInstance();
                oldC.setTime(new Date(time));
                nowC.setTime(new Date(curTime));

                if (nowC.get(Calendar.YEAR) == oldC.get(Calendar.YEAR)
                        && nowC.get(Calendar.DAY_OF_YEAR) == oldC.get(Calendar.DAY_OF_YEAR)) {
                    formatTime = DateUtils.formatTime(time, "MM/dd HH:mm");
                } else {
                    if (nowC.get(Calendar.YEAR) == oldC.get(Calendar.YEAR)) {
                        formatTime = DateUtils.formatTime(time, "MM/dd HH:mm");
                    } else {
                        formatTime = DateUtils.formatTime(time, "yyyy/MM/dd HH:mm");
                    }
                }
            }
        } catch (Exception e) {
            formatTime = DateUtils.formatTime(DateUtils.getCurrentTime(), "yyyy/MM/dd HH:mm:ss");
        }
        return formatTime;
    }

    /**
     * 格式化时长为 分'秒" 形式
     */
    public static String formatVoiceDuration(long duration) {
        // Non-positive inputs and inputs above 86,400,000 return zero minutes and seconds.
        if (duration <= 0 || duration > 24 * 60 * 60 * 1000) {
            return "00'00\"";
        }
        StringBuilder sb = new StringBuilder();
        // 先得到秒数
        long second = duration % 60;
        if (second > 9) {
            sb.append(second);
        } else {
            sb.append("0").append(second);
        }
        sb.append('\"');

        // 秒数之前得到分钟
        long minute = duration / 60;
        if (minute > 0) {
            sb.insert(0, '\'');
            if (minute > 9) {
                sb.insert(0, minute);
            } else {
                sb.insert(0, "0" + minute);
            }
        } else {
            sb.insert(0, "00'");
        }
        return sb.toString();
    }
}
