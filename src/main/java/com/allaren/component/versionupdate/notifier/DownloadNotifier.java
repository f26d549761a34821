/*
 * Shows and updates one progress notification for an APK download and listens for that
 * notification's button broadcasts. The constructor fills a NotificationParams, builds the first
 * notification through NotificationHelper's chosen style, registers UpdateActionReceiver for the
 * five update actions, and posts it. pause, updateProgress and finish change params and rebuild
 * the same builder, reposting under the same id so the notification is replaced instead of added.
 * cancel removes notifications and unregisters the receiver that the constructor registered.
 */
package com.allaren.component.versionupdate.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.v4.app.NotificationCompat;

import com.allaren.component.versionupdate.notification.ApkIntents;
import com.allaren.component.versionupdate.receiver.UpdateActionReceiver;

public class DownloadNotifier {
    private final NotificationManager notificationManager;//每个notifier上的一个通知管理器
    private final NotificationCompat.Builder builder;
    private final NotificationHelper.NotificationParams params;//一个notification所有参数
    private final Context context;//每个notifier 有一个context
    //每个notification有一个notifyId
    private int notificationId = 1000;
    private final UpdateActionReceiver receiver = new UpdateActionReceiver();

    /**
     * totalSize is displayed with an "MB" suffix, and the speed and file name shown are fixed
     * strings set here.
     */
    public DownloadNotifier(Context context, @DrawableRes int smallIcon, int largeIcon,float totalSize) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);//创建一个通知管理
        this.builder = new NotificationCompat.Builder(context);//通知栏是一个builder
        this.params = new NotificationHelper.NotificationParams();//这个通知体所有的消息参数
        this.params.speed = "100kb/s";
        this.params.totalSize = totalSize;
        this.params.currentSize = 0;
        this.params.fileName = "毛球.APK";//文件名
        this.params.title = "版本更新";//标题
        this.params.progress = 0;//起点是0
        this.params.smallIcon = smallIcon;
        this.params.largeIcon = largeIcon;
        this.params.context = context;
        Notification notification = NotificationHelper.style.build(builder, params);
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(UpdateActionReceiver.ACTION_CANCEL);
        intentFilter.addAction(UpdateActionReceiver.ACTION_PAUSE);
        intentFilter.addAction(UpdateActionReceiver.ACTION_RESUME);
        intentFilter.addAction(UpdateActionReceiver.ACTION_HIDE);
        intentFilter.addAction(UpdateActionReceiver.ACTION_INSTALL);
        // These five actions are the ones ActionStyle broadcasts. The receiver is registered while
        // this notifier lives; cancel() unregisters it.
        context.registerReceiver(receiver,intentFilter);

        notificationId--;//从一千递减
        notificationManager.notify(notificationId, notification);
    }

    public void pause() {
        if (params != null && notificationManager != null) {
            // State 2 makes ActionStyle offer resume and cancel buttons instead of pause and
            // cancel.
            params.state = 2;//指定通知状态是暂停
            Notification notification = NotificationHelper.style.build(builder, params);//重新编译，根据style不同
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * 更新下载进度
     *
     * @param percent         100表示完成
     * @param contentDownSize 文件总大小（字节），大于0时更新总大小
     */
    public void updateProgress(@IntRange(from = 1, to = 100) final int percent, final long contentDownSize) {
        if (params != null && notificationManager != null) {
            params.progress = percent;//更新参数实时已下载百分比
            if(contentDownSize>0){
                // Bytes are converted to MB truncated to two decimals. 10,500,000 bytes is 10.0136
                // MB, times 100 is 1001.36, cut to 1001, then divided back to 10.01. A value of 0
                // or below, such as finish's -1, keeps the previous total.
                params.totalSize = (int) (contentDownSize/1024f/1024F *100) /100f;
            }

            if (percent == 100) {//下载完成
                params.state = 5;
            }
            Notification notification = NotificationHelper.style.build(builder, params);
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * 下载完成
     *
     * @param destFilePath 安装包的路径
     */
    public void finish(String destFilePath) {
        // filePath must be set before updateProgress(100). Only then does the rebuild, which sees
        // state 5 with a path, make a tap on the notification open the installer. The installer is
        // also launched straight away here.
        this.params.filePath = destFilePath;//文件完成path的传入
        ApkIntents.install(context, destFilePath);
        updateProgress(100, -1);//下载完成 设置进度
    }

    /**
     * 取消通知
     */
    public void cancel() {
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted through this manager, not
            // only this notifier's id.
            notificationManager.cancelAll();
        }
        context.unregisterReceiver(receiver);
    }

    public void resume() {
        // Only the state changes; nothing is reposted. The pause and cancel buttons return on the
        // next updateProgress call.
        if (params != null) {
            params.state = 3;//下载中
        }
    }

}
