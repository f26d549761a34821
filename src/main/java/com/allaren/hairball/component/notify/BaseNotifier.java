/*
 * Base for notifiers that turn a NotifyConfig into a system notification. The two-argument
 * constructor stores the context and config and looks up the NotificationManager.
 * buildNotification then fills the shared builder with the tap intent, icons, title and body.
 * Subclasses extend buildNotification and implement show, which posts the result, so
 * buildNotification must run first because builder stays null until it does. The id counter is
 * static, so ids increase across every notifier in the process.
 */
package com.allaren.hairball.component.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.R;
import com.allaren.hairball.model.message.NotifyConfig;

@SuppressWarnings("deprecation")
public abstract class BaseNotifier
{
    private static final String TAG = BaseNotifier.class.getName();

    /**
     * Shared by all subclasses: show() takes the current value as its id and then increments it.
     */
    protected static int nextNotifyId = 0;

    protected Context context;
    protected NotificationManager notificationManager;
    protected int notifyId;
    protected NotifyConfig config;
    protected NotificationCompat.Builder builder;

    /**
     * Leaves context, config and manager null, for wrappers such as NotificationHelper that keep
     * their state in a delegate.
     */
    public BaseNotifier()
    {
    }

    public BaseNotifier(Context context, NotifyConfig config)
    {
        this.context = context;
        this.config = config;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * notification脚手架
     */
    protected void buildNotification()
    {
        // With no config, only an error is logged and builder stays null.
        if (config == null)
        {
            Dispatcher.error("发起notifycation失败 处理的receiverMsg为空");
        } else
        {
            builder = new NotificationCompat.Builder(context);
            //如果有设置响应事件 设置点击notification事件
            Intent actionIntent = config.getActionIntent();
            if (actionIntent != null)
            {
                // These extras are written into the config's own Intent object.
                // FLAG_UPDATE_CURRENT below replaces the extras of an existing PendingIntent that
                // has the same request code.
                actionIntent.putExtra("user_id", config.getUserId());
                actionIntent.putExtra("KEY_ACTIVITY_FROM", "FROM_NOTIFY");
                // The request code is the id show() takes, so each notification keeps its own extras.
                builder.setContentIntent(PendingIntent.getActivity(context, nextNotifyId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // With auto-cancel, tapping the notification removes it.
            builder.setSmallIcon(R.drawable.ic_notifycation_push)
                    .setContentTitle(config.getTitle())
                    .setContentText(config.getBody())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setAutoCancel(true);
        }
    }


    public abstract void show();
}
