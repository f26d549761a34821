/*
 * Turns NotificationParams into a Notification, with the look chosen once per process by API
 * level. ActionStyle is used from M on, TitleStyle from Lollipop up to M, and DefaultStyle below
 * that. Each style sets its own title and buttons on the shared builder, then calls
 * BaseStyle.build for icons, priority, text and the progress bar. DownloadNotifier keeps one
 * builder and one params object per download and calls style.build after each change, so settings
 * from earlier builds stay on the builder unless they are overwritten.
 */
package com.allaren.component.versionupdate.notifier;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.allaren.component.versionupdate.notification.ApkIntents;
import com.allaren.component.versionupdate.receiver.UpdateActionReceiver;

public class NotificationHelper {

    static BaseStyle style;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            style = new ActionStyle();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            style = new TitleStyle();
        } else {
            style = new DefaultStyle();
        }
    }

    public static class NotificationParams {
        String fileName;//文件名
        String title;//标题
        int progress;//已下载的百分比
        float currentSize;//已下载的大小
        float totalSize;//总大小
        String speed;//实时速度
        int state;//下载任务状态：2 暂停，3 下载中，5 完成
        Context context;
        String filePath;//文件保存路径
        @DrawableRes
        int smallIcon;
        @DrawableRes
        int largeIcon;
    }

    static abstract class BaseStyle {
        Notification build(NotificationCompat.Builder builder, NotificationParams params) {
            // At 100% the text becomes the success message. Otherwise, with a known total, the
            // downloaded size is truncated to 0.01 MB: a total of 12.34 at 37% gives 456.58, cut
            // to 456, so the text reads "4.56MB / 12.34MB". With a total of 0 the previous text is
            // left as it was.
            builder.setSmallIcon(params.smallIcon);
            builder.setLargeIcon(BitmapFactory.decodeResource(params.context.getResources(), params.largeIcon));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            //如果下载完成  文字进行一次修改
            if (params.progress == 100) {
                builder.setContentText("安装包下载成功, 点击安装");
            } else if (params.totalSize > 0) {
                params.currentSize = (int) (params.totalSize * params.progress) / 100f;
                builder.setContentText(params.currentSize + "MB / " + params.totalSize + "MB");
            }
            // Only a finished download with a known file path gets a tap action that opens the
            // installer, auto-cancel, and a hidden progress bar; every other case shows a 0 to 100
            // bar.
            if (params.state == 5 && !TextUtils.isEmpty(params.filePath)) {
                Intent intent = ApkIntents.createInstallIntent(params.context, params.filePath);
                builder.setContentIntent(PendingIntent.getActivity(params.context, 0, intent, PendingIntent.FLAG_ONE_SHOT));
                builder.setAutoCancel(true);//下载完之后自动取消
                builder.setProgress(0, 0, false);
            } else {
                builder.setProgress(100, params.progress, false);
            }
            return builder.build();
        }
    }

    static class DefaultStyle extends BaseStyle {
        @Override
        Notification build(NotificationCompat.Builder builder, NotificationParams params) {
            return super.build(builder, params);
        }
    }

    static class TitleStyle extends BaseStyle {
        @Override
        Notification build(NotificationCompat.Builder builder, NotificationParams params) {
            if (!TextUtils.isEmpty(params.title)) {
            }
            if (!TextUtils.isEmpty(params.title)) {
                builder.setContentTitle(params.title);
            }
            // For the usual 0 to 100 progress this always holds, so the percentage is always shown
            // as content info.
            if (params.progress > -1) {
                builder.setContentInfo(params.progress + "%");
            }
            return super.build(builder, params);
        }
    }

    static class ActionStyle extends BaseStyle {

        @Override
        Notification build(NotificationCompat.Builder builder, NotificationParams params) {
            final Context context = params.context;
            // Without a context nothing is built and null is returned.
            if (context == null) {
                return null;
            }
            if (!TextUtils.isEmpty(params.title)) {
                builder.setSubText(params.title);
            }
            if (!TextUtils.isEmpty(params.fileName)) {
                builder.setContentTitle(params.fileName);
            }
            // The builder is reused across rebuilds, so old buttons must be removed. Without this,
            // each update would add another pause and cancel pair.
            builder.mActions.clear();
            PendingIntent actionCancelIntent;
            // All buttons use request code 0 with FLAG_ONE_SHOT. Their PendingIntents still differ
            // because each uses a different intent action.
            if (params.state == 2) {//暂停
                actionCancelIntent = PendingIntent.getBroadcast(context, 0, new Intent(UpdateActionReceiver.ACTION_CANCEL), PendingIntent.FLAG_ONE_SHOT);
                PendingIntent actionResumeIntent = PendingIntent.getBroadcast(context, 0, new Intent(UpdateActionReceiver.ACTION_RESUME), PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(new NotificationCompat.Action(0, "恢复", actionResumeIntent));
                builder.addAction(new NotificationCompat.Action(0, "取消", actionCancelIntent));
                Log.e("状态测试", "arrange:  暂停");

            } else if (params.state == 5) {//完成
                // The install broadcast carries the file path as the "path" extra, which
                // UpdateActionReceiver checks before installing.
                PendingIntent actionInstallIntent = PendingIntent.getBroadcast(context, 0, new Intent(UpdateActionReceiver.ACTION_INSTALL).putExtra("path", params.filePath), PendingIntent.FLAG_ONE_SHOT);
                PendingIntent actionHideIntent = PendingIntent.getBroadcast(context, 0, new Intent(UpdateActionReceiver.ACTION_HIDE), PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(new NotificationCompat.Action(0, "安装", actionInstallIntent));
                builder.addAction(new NotificationCompat.Action(0, "隐藏", actionHideIntent));
                Log.e("状态测试", "arrange:  完成");


            } else {
                PendingIntent actionPauseIntent = PendingIntent.getBroadcast(context, 0, new Intent(UpdateActionReceiver.ACTION_PAUSE), PendingIntent.FLAG_ONE_SHOT);
                actionCancelIntent = PendingIntent.getBroadcast(context, 0, new Intent(UpdateActionReceiver.ACTION_CANCEL), PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(new NotificationCompat.Action(0, "暂停", actionPauseIntent));
                builder.addAction(new NotificationCompat.Action(0, "取消", actionCancelIntent));
                Log.e("状态测试", "arrange:  下载中");

            }
            return super.build(builder, params);
        }
    }
}
