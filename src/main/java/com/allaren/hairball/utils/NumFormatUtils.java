/*
 * Formats numbers for display, abbreviating values above four integer digits into tenths of
 * ten-thousands with a W or w suffix.
 */
package com.allaren.hairball.utils;

import java.text.DecimalFormat;

public class NumFormatUtils {

    //格式化为两位小数
    public static String formatTwoDecimals(float value) {
        // Non-positive values all print as 0.00; String.format uses the default locale.
        return value <= 0 ? "0.00" : String.format("%.2f", value);
    }

    //超过9999以W为单位
    public static String formatCount(int num) {
        if (num < 0) {
            return "0";
        } else if (num > 9999) {
            // Integer steps truncate to tenths: 12345 * 10 / 10000 = 12, then 12 / 10 gives 1.2W.
            return (num * 10 / 10000) * 1f / 10f + "W";
        } else {
            return num + "";
        }
    }

    public static String formatCompactCount(float value) {
        String str = formatTwoDecimals(value);
        int index = str.indexOf(".");
        // An integer part under five characters is returned unchanged, as is text with no '.',
        // where indexOf gives -1. 12345.67 gives 12345 / 1000 = 12, shown as 1.2w.
        if (index < 5) {
            return str;
        }
        try {
            int val = Integer.parseInt(str.substring(0, index)) / 1000;
            return (val * 1f / 10f) + "w";
        } catch (Exception e) {
            return str;
        }
    }

    public static String formatCount2(int num) {
        return formatCount(num);
    }

    //MQT格式化
    public static String formatMqt(float value) {
        return formatTwoDecimals(value) + " MQT";
    }

    /**
     * 去小数点 不要小数点，不要以0结尾
     */
    public static String formatTrimmedDecimal(float num) {
        String res;
        if (num == 0) {
            return "0";
        } else {
            DecimalFormat format = new DecimalFormat("##0.0");
            res = format.format(num);
            // "##0.0" always prints one decimal, so 3.04 becomes "3.0" and then "3".
            if (res.endsWith(".0")) {
                res = res.replace(".0", "");
            }
            return res;
        }
    }
}
