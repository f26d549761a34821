/*
 * Turns a File into a Uri: on Android 6.0 (API 23) and later it goes through this FileProvider
 * under the package-name-plus-".provider" authority, and on older releases it uses a plain file
 * Uri.
 */
package com.allaren.base;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.File;

public class BaseFileProvider extends FileProvider {

    public static String getProviderAuthority(@NonNull Context context) {
        return context.getPackageName() + ".provider";
    }

    public static Uri getFileUri(@NonNull Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FileProvider resolves the file only under paths configured for this authority.
            return getUriForFile(context, getProviderAuthority(context), file);
        } else {
            return Uri.fromFile(file);
        }
    }

}
