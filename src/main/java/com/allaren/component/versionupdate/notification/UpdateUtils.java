/*
 * Helpers for the update's files and stored state. They create the "apk" folder, clear a folder
 * except for named files, and remember in the "apk_update_info" preferences which file holds an
 * already downloaded newer version. saveUpdateInfo writes the version and file name pair that
 * getCachedFileName later reads back or clears.
 */
package com.allaren.component.versionupdate.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public class UpdateUtils {

    /**
     * Rejects any name equal to one of the excluded names; with no excluded names it accepts every
     * entry.
     */
    static class ExcludeNameFilter implements FilenameFilter {

        private String[] excludedNames;

        /**
         * @param excludedNames exluded file names
         */
        ExcludeNameFilter(String... excludedNames) {
            this.excludedNames = excludedNames;
        }

        @Override
        public boolean accept(File dir, String filename) {
            for (String str : excludedNames)
                if (str.equals(filename))
                    return false;
            return true;
        }
    }


    /**
     * Returns the stored file name only when the stored code is strictly greater than
     * newVersionCode. For example, stored 120 and asked 110 returns the name. Asked 120 or 130,
     * both keys are removed and "" is returned. With nothing stored the code reads as 0, so the
     * result is "" for any non-negative argument.
     */
    public static String getCachedFileName(@NonNull Context context, int newVersionCode) {
        SharedPreferences sp = context.getSharedPreferences(
                "apk_update_info", Context.MODE_PRIVATE);
        int code = sp.getInt("SP_KEY_NEW_CODE", 0);

        String fileName = "";
        if (code > newVersionCode) {
            fileName = sp.getString("SP_KEY_FILE_NAME", "");
        } else {
            sp.edit()
                    .remove("SP_KEY_NEW_CODE")
                    .remove("SP_KEY_FILE_NAME")
                    .apply();
        }

        return fileName;
    }

    /**
     * Returns null for a null or empty saveDir. Otherwise it returns the absolute path of
     * saveDir/apk after trying to create that folder.
     */
    public static String ensureApkDir(String saveDir) {
        String apkDirPath = null;

        if (!TextUtils.isEmpty(saveDir)) {
            File apkTargetFolder = new File(saveDir, "apk");

            if (!apkTargetFolder.exists() || !apkTargetFolder.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                apkTargetFolder.mkdir();
            }

            apkDirPath = apkTargetFolder.getAbsolutePath();
        }

        return apkDirPath;
    }

    public static void saveUpdateInfo(@NonNull Context context, int newVersionCode, String fileName) {
        // A non-positive version code or an empty name writes nothing, so any earlier record stays
        // in place.
        if (newVersionCode <= 0 || TextUtils.isEmpty(fileName)) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(
                "apk_update_info", Context.MODE_PRIVATE);

        sp.edit()
                .putInt("SP_KEY_NEW_CODE", newVersionCode)
                .putString("SP_KEY_FILE_NAME", fileName)
                .apply();
    }

    /**
     * 删除目录下的所有文件
     *
     * @param filePath        要清空的目录
     * @param excludedNames   排除的文件名
     */
    public static void deleteFilesExcept(String filePath, String... excludedNames) {
        // Nothing is deleted for a null path or a path that is not an existing directory.
        if (filePath == null)
            return;

        File file = new File(filePath);

        if (file.exists() && file.isDirectory()) {
            String[] files = null;

            // A single "" argument means no exclusions, so every entry in the folder is listed.
            if (excludedNames.length == 1 && excludedNames[0].equals("")) {
                files = file.list();
            } else {
                files = file.list(new ExcludeNameFilter(excludedNames));
            }

            if (files != null) {
                for (String filename : files) {
                    // File.delete removes files and empty folders only; non-empty subfolders stay,
                    // and failures are ignored.
                    new File(filePath, filename).delete();
                }
            }
        }
    }

}
