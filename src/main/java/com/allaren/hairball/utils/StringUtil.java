package com.allaren.hairball.utils;

/**
 * Text helpers for vote titles.
 */
public class StringUtil {

    /**
     * Marks the title of a vote that only circle members may answer. A null title gives the
     * mark alone.
     */
    public static String formatRestrictedTitle(String title) {
        return "【仅圈内成员可投票】" + (title == null ? "" : title);
    }
}
