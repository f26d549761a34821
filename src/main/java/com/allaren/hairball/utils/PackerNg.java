package com.allaren.hairball.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.zip.ZipFile;

/**
 * The market (distribution channel) the packer wrote into the installed APK's zip comment.
 */
public class PackerNg {

    private static String market;

    /**
     * The APK's market, read once; defaultValue when the APK carries none or can't be read.
     */
    public static String getMarket(Context context, String defaultValue) {
        if (market == null) {
            market = "";
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
                String comment = zipFile.getComment();
                if (comment != null) {
                    market = comment.trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return TextUtils.isEmpty(market) ? defaultValue : market;
    }
}
