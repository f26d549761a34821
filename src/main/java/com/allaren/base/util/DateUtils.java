package com.allaren.base.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * HTTP date forms (RFC 7231): RFC 1123, the obsolete RFC 850, and ANSI C asctime.
     */
    private static final String[] HTTP_DATE_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy",
    };

    /**
     * Parses an HTTP date header value such as "Sun, 06 Nov 1994 08:49:37 GMT". Returns null for
     * null or unparseable input.
     */
    public static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        for (String pattern : HTTP_DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value.trim(), position);
            if (date != null && position.getIndex() == value.trim().length()) {
                return date;
            }
        }
        return null;
    }
}
