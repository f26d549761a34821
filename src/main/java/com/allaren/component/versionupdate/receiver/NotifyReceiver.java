/*
 * Turns notification action broadcasts into commands for VersionUpdateService. Each matched action
 * starts the service with an int "flag" extra: pause sends 2, resume sends 5, and cancel and hide
 * send 4. Install first hands the "path" extra to ApkIntents.install, then also sends 4. Unknown
 * actions do nothing.
 */
package com.allaren.component.versionupdate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allaren.component.versionupdate.service.VersionUpdateService;
import com.allaren.component.versionupdate.notification.ApkIntents;

public class NotifyReceiver extends BroadcastReceiver {

    /**
     * The strings are compared exactly with intent.getAction(), so senders must use these
     * constants.
     */
    public static final String ACTION_PAUSE = "android.intent.action.VERSION_LOAD_PAUSE";
    public static final String ACTION_RESUME = "android.intent.action.VERSION_LOAD_RESUME";
    public static final String ACTION_CANCEL = "android.intent.action.VERSION_LOAD_CANCEL";
    public static final String ACTION_INSTALL = "android.intent.action.VERSION_LOAD_INSTALL";
    public static final String ACTION_HIDE = "android.intent.action.VERSION_LOAD_HIDE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches nothing, because equals is always called on the constant.
        String action = intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            Intent pauseIntent = new Intent(context, VersionUpdateService.class);
            pauseIntent.putExtra("flag", 2);
            context.startService(pauseIntent);
        } else if (ACTION_RESUME.equals(action)) {
            resumeUpdate(context);
        } else if (ACTION_CANCEL.equals(action)) {
            stopUpdate(context);
        } else if (ACTION_INSTALL.equals(action)) {
            // The path string is passed on unchanged, whatever the extra holds.
            String path = intent.getStringExtra("path");
            ApkIntents.install(context, path);
            // Sends the stop flag after the install has been handed off.
            stopUpdate(context);
        } else if (ACTION_HIDE.equals(action)) {
            stopUpdate(context);
        }
    }

    private void resumeUpdate(Context context) {
        Intent resumeIntent = new Intent(context, VersionUpdateService.class);
        resumeIntent.putExtra("flag", 5);
        context.startService(resumeIntent);
    }

    /**
     * Shared by the cancel, install and hide branches.
     */
    private void stopUpdate(Context context) {
        Intent stopIntent = new Intent(context, VersionUpdateService.class);
        stopIntent.putExtra("flag", 4);
        context.startService(stopIntent);
    }
}
