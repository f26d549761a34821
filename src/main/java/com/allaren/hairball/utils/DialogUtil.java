package com.allaren.hairball.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

/**
 * Permission dialogs shown around AndPermission requests.
 */
public class DialogUtil {

    /**
     * Explains why the permission is needed: continuing resumes the request, cancelling (or
     * dismissing) cancels it.
     */
    public static void showRationale(Activity activity, String message, RequestExecutor executor) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("继续", (dialog, which) -> executor.execute())
                .setNegativeButton("取消", (dialog, which) -> executor.cancel())
                .show();
    }

    /**
     * Offers to open the app's permission settings. With finishOnCancel, cancelling also closes
     * the activity.
     */
    public static void showSettingsDialog(Activity activity, String message, boolean finishOnCancel) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("去设置", (dialog, which) -> AndPermission.with(activity).runtime().setting().start())
                .setNegativeButton("取消", (dialog, which) -> {
                    if (finishOnCancel) {
                        activity.finish();
                    }
                })
                .show();
    }
}
