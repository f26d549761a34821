/*
 * Extracts media metadata that is encoded in an image or video URL's path. Tokens such as
 * "640x480_", "_ac0xff8800_", "_d15_" and "_s2048_" become the width and height, a color, a
 * duration and a file size in a MediaInfo. parse strips the query string, hands the bare path to
 * parseFlagged, then adds the raw URL and the text after the last dot. Each flag bit turns on one
 * token search, find returns the first match of a pattern, and hasFlag tests the bit mask.
 */
package com.allaren.component.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUrlParser {

    /**
     * Requires the start or a non-alphanumeric character before the digits, so "a640x480_" does
     * not match while "/640x480_" does.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("(?<![\\dA-Za-z])\\d+x\\d+_");
    private static final Pattern COLOR_PATTERN = Pattern.compile("_ac0x[\\da-z]{6,8}_", Pattern.CASE_INSENSITIVE);
    private static final Pattern DURATION_PATTERN = Pattern.compile("_d\\d+_");
    private static final Pattern FILE_SIZE_PATTERN = Pattern.compile("_s\\d+_");

    /**
     * Bit values for the flags argument; parseFlagged runs a search only when its bit is set, so
     * F_SIZE | F_COLOR parses just those two tokens.
     */
    public static final int F_SIZE = 1;
    public static final int F_COLOR = 1 << 1;
    public static final int F_DURATION = 1 << 3;
    public static final int F_FILE_SIZE = 1 << 2;

    /**
     * 255 sets every defined bit, so the one-argument parse looks for all tokens.
     */
    private static int DEFAULT_FLAGS = 255;

    public static MediaInfo parse(String rawUrl) {
        return parse(rawUrl, DEFAULT_FLAGS);
    }

    public static MediaInfo parse(String rawUrl, int flags) {
        MediaInfo info;

        // A null URL, or flags of zero or below, yields an empty MediaInfo with zero numbers and
        // empty strings.
        if (rawUrl != null && flags > 0) {
            int queryIndex = rawUrl.indexOf("?");
            String pureUrl = rawUrl.substring(0, queryIndex < 0 ? rawUrl.length() : queryIndex);

            info = parseFlagged(pureUrl, flags);
            info.setRawUrl(rawUrl);

            int lastDotIndex = pureUrl.lastIndexOf(".");
            if (lastDotIndex != -1) {

                info.setFileTypeStr(pureUrl.substring(lastDotIndex + 1, pureUrl.length()));
            }
        } else {
            info = new MediaInfo();
        }

        return info;

    }

    /**
     * Returns the text of the first match, or null when the pattern does not match anywhere.
     */
    private static String find(Pattern pattern, String target) {
        String result;

        Matcher matcher = pattern.matcher(target);
        if (matcher.find()) {
            result = target.substring(matcher.start(), matcher.end());
        } else {
            result = null;
        }

        return result;
    }

    private static boolean hasFlag(int source, int flag) {
        return (source & flag) == flag;
    }

    /**
     * Six hex digits get an opaque alpha added, so "ff8800" becomes 0xFFFF8800, and eight digits
     * are kept as written. Other lengths throw, and so do letters beyond f, which the pattern
     * allows.
     */
    private static int parseColor(String hex) {
        long result = Long.parseLong(hex, 16);
        if (hex.length() == 6) {
            result |= 0xFF000000L;
        } else {
            if (hex.length() != 8) {
                throw new IllegalArgumentException("Unknown color");
            }
        }

        return (int) result;
    }

    public static MediaInfo parseFlagged(final String rawUrl, int flags) {
        MediaInfo info = new MediaInfo();

        // The query is stripped here as well, so a direct call with a full URL gives the same
        // result.
        int queryParamsIndex = rawUrl.indexOf("?");
        String pureUrl = rawUrl.substring(0, queryParamsIndex < 0 ? rawUrl.length() : queryParamsIndex);

        if (hasFlag(flags, F_SIZE)) {
            String size = find(SIZE_PATTERN, pureUrl);
            if (size != null) {
                // Drops the trailing underscore and splits on "x", so "640x480_" gives width 640
                // and height 480. A number beyond int range throws NumberFormatException out of
                // this method, because this block has no catch.
                String[] result = size.substring(0, size.length() - 1).split("x");
                info.setWidth(Integer.valueOf(result[0]));
                info.setHeight(Integer.valueOf(result[1]));
            }
        }

        if (hasFlag(flags, F_COLOR)) {
            String color = find(COLOR_PATTERN, pureUrl);
            if (color != null) {
                try {
                    // The substring skips "_ac0x" and the closing underscore; any failure in
                    // parseColor sets the color to 0.
                    info.setAvColor(parseColor(color.substring(5, color.length() - 1)));
                } catch (Exception e) {
                    info.setAvColor(0);
                }
            }
        }

        if (hasFlag(flags, F_DURATION)) {
            String duration = find(DURATION_PATTERN, pureUrl);
            if (duration != null) {
                try {
                    // Strips the two-character prefix and the trailing underscore, so "_d15_"
                    // yields 15; an out-of-range number is printed and the duration stays 0.
                    info.setDuration(Integer.valueOf(duration.substring(2, duration.length() - 1)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if (hasFlag(flags, F_FILE_SIZE)) {
            String bytes = find(FILE_SIZE_PATTERN, pureUrl);
            if (bytes != null) {
                try {
                    // The same slicing as for duration: "_s2048_" yields 2048.
                    info.setFileSize(Integer.valueOf(bytes.substring(2, bytes.length() - 1)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return info;
    }

}
