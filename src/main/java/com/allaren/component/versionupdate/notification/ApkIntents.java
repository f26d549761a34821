/*
 * Builds the intents that open a downloaded APK in the system installer or open a URL in a
 * browser, and starts the installer. install prefers the activity held by VersionUpdateManager's
 * current builder, so the installer result comes back to it with request code 500. Without that
 * activity it starts the installer from the given context in a new task.
 */
package com.allaren.component.versionupdate.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.allaren.component.versionupdate.BaseUpdateActivity;
import com.allaren.component.versionupdate.VersionUpdateManager;

import java.io.File;

public class ApkIntents {

    /**
     * From Android N on, the file is exposed as a content URI from FileProvider using the
     * authority in the update config, and read permission is granted to the installer. This branch
     * needs VersionUpdateManager.getConfig() to be non-null. Older versions pass a plain file URI
     * and add NEW_TASK instead.
     */
    public static Intent createInstallIntent(@NonNull Context context, @NonNull String fullFilePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = null;
        File file = new File(fullFilePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context,
                    VersionUpdateManager.getConfig().getFileProviderAuthority(),
                    file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fileUri = Uri.fromFile(file);
        }

        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");

        return intent;
    }

    public static Intent createBrowserIntent(@NonNull String url) {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));

        return intent;
    }

    public static void installForResult(@NonNull BaseUpdateActivity activity, @NonNull String fullFilePath) {
        // Uses the same request code 500 as install, so the activity handles both paths in one
        // result branch.
        activity.startActivityForResult(createInstallIntent(activity.getApplicationContext(), fullFilePath), 500);
    }

    public static void install(@NonNull Context context, @NonNull String fullFilePath) {
        Intent intent = createInstallIntent(context, fullFilePath);

        if (VersionUpdateManager.currentBuilder != null && VersionUpdateManager.currentBuilder.activity != null) {
            VersionUpdateManager.currentBuilder.activity.startActivityForResult(intent, 500);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
