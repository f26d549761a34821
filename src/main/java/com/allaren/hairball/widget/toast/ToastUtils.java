/*
 * Static entry points that resolve string resources through the application context and forward to
 * the ToastManager singleton. Plain messages map to showToast without an icon, errors map to
 * showError, and success messages map to showToast with an icon.
 */
package com.allaren.hairball.widget.toast;

import android.support.annotation.MainThread;
import android.support.annotation.StringRes;
import android.view.View;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;

@MainThread
public class ToastUtils {


    public static void showToast(@StringRes int msgId) {
        showToast(App.appContext.getString(msgId));
    }

    public static void showToastDelayed(@StringRes int msgId, long delayed) {

        // The delayed call goes through showError, so the message gets the error background.
        TaskScheduler.scheduleDelayedOnMain(() -> showError(msgId), delayed);

    }

    public static void showToast(String msg) {
        showToastWithAction(msg, null, null, -1);
    }

    public static void showToastWithAction(String msg, View.OnClickListener action, Object v, long duration) {
        ToastManager.getInstance().showToast(msg, false);
    }

    public static void showError(@StringRes int msgId) {
        showError(App.appContext.getString(msgId));
    }

    public static void showError(String msg) {
        showErrorWithAction(msg, null, null, -1);
    }


    public static void showErrorWithAction(String msg, View.OnClickListener action, Object v, long duration) {
        // Null messages stop here; empty ones reach ToastManager, which logs and drops them.
        if (msg == null) return;

        ToastManager.getInstance().showError(msg);
    }


    public static void showSuccess(String msg) {
        ToastManager.getInstance().showToast(msg, true);
    }

}
