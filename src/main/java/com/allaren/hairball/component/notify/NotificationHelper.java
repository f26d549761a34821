/*
 * Chooses a notifier by platform version (HighPriorityNotifier on Lollipop and later,
 * BigPictureNotifier on KitKat, BasicNotifier below that), builds it in the constructor and
 * forwards show() to it. It uses the no-argument base constructor, so its inherited fields stay
 * unset and all state lives in the delegate. The static cancelAll clears every notification this
 * app has posted.
 */
package com.allaren.hairball.component.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.allaren.hairball.App;
import com.allaren.hairball.model.message.NotifyConfig;

public class NotificationHelper extends BaseNotifier
{
    private BaseNotifier delegate;

    public static void cancelAll()
    {
        NotificationManager notificationManager = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancelAll();
        }
    }

    public NotificationHelper(Context context, NotifyConfig config)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            delegate = new HighPriorityNotifier(context, config);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            delegate = new BigPictureNotifier(context, config);
        } else
        {
            delegate = new BasicNotifier(context, config);
        }
        // Building here starts any big-picture image load before the caller reaches show().
        buildNotification();
    }

    @Override
    protected void buildNotification()
    {
        delegate.buildNotification();
    }

    @Override
    public void show()
    {
        delegate.show();
    }
}
