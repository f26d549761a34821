/*
 * Receives the notification button broadcasts and forwards each one to VersionUpdateService as a
 * "flag" extra: 2 to pause, 5 to resume, 4 to cancel. Install first checks that the path lies
 * inside the configured save folder and, only if it does, starts the installer. After that it
 * cancels the service, the same as hide does.
 */
package com.allaren.component.versionupdate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allaren.component.versionupdate.VersionUpdateManager;
import com.allaren.component.versionupdate.notification.ApkIntents;
import com.allaren.component.versionupdate.service.VersionUpdateService;

import java.io.File;
import java.io.IOException;

public class UpdateActionReceiver extends BroadcastReceiver {
    public static final String ACTION_PAUSE="android.intent.action.VERSION_LOAD_PAUSE";
    public static final String ACTION_RESUME="android.intent.action.VERSION_LOAD_RESUME";
    public static final String ACTION_HIDE="android.intent.action.VERSION_LOAD_HIDE";//完成后 手动隐藏
    public static final String ACTION_CANCEL="android.intent.action.VERSION_LOAD_CANCEL";
    public static final String ACTION_INSTALL ="android.intent.action.VERSION_LOAD_INSTALL";//手动安装
    /**
     * These flag values are what VersionUpdateService reads. They are separate from
     * NotificationParams.state even where the numbers match.
     */
    private static final int FLAG_PAUSE=2;
    private static final int FLAG_RESUME=5;
    private static final int FLAG_CANCEL =4;


    private void resumeService(Context context){
        Intent resumeIntent=new Intent(context,VersionUpdateService.class);
        resumeIntent.putExtra("flag",FLAG_RESUME);
        context.startService(resumeIntent);
    }
    private void cancelService(Context context){
        Intent cancelIntent=new Intent(context, VersionUpdateService.class);
        cancelIntent.putExtra("flag",FLAG_CANCEL);
        context.startService(cancelIntent);
    }

    /**
     * Both paths are made canonical, so with a base of /x/apk the path /x/apk/../b.apk resolves to
     * /x/b.apk and is rejected. The separator suffix keeps a sibling such as /x/apk2/a.apk from
     * matching. A null path, a missing config, a null save path or an IOException all give false.
     */
    private static boolean isInSaveDir(String path){
        if(path==null||VersionUpdateManager.getConfig()==null){
            return false;
        }
        String base=VersionUpdateManager.getConfig().getSavePath();
        if(base==null){
            return false;
        }
        try {
            String dir=new File(base).getCanonicalPath();
            String target=new File(path).getCanonicalPath();
            return target.startsWith(dir+File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        if(ACTION_PAUSE.equals(action)) {//暂停状态
            Intent pauseIntent=new Intent(context,VersionUpdateService.class);
            pauseIntent.putExtra("flag",FLAG_PAUSE);
            context.startService(pauseIntent);//通知service暂停
        } else if(ACTION_RESUME.equals(action)) {
            resumeService(context);
        } else if(ACTION_CANCEL.equals(action)) {//取消状态
            cancelService(context);
        } else if(ACTION_INSTALL.equals(action)){//安装状态
            String path=intent.getStringExtra("path");
            // A path outside the save folder is not installed, but the service is still cancelled
            // afterwards.
            if(isInSaveDir(path)){
                ApkIntents.install(context,path);
            }
            cancelService(context);
        }else if(ACTION_HIDE.equals(action)){
            cancelService(context);
        }
    }
}
