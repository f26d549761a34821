/*
 * Simplest notifier: it adds ticker text to the base builder, and show() takes the next shared id
 * and posts the built notification right away.
 */
package com.allaren.hairball.component.notify;

import android.content.Context;

import com.allaren.hairball.model.message.NotifyConfig;

public class BasicNotifier extends BaseNotifier
{
    public BasicNotifier(Context context, NotifyConfig config)
    {
        super(context, config);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void buildNotification()
    {
        super.buildNotification();
        builder.setTicker("New message");
    }

    @Override
    public void show()
    {
        notifyId = nextNotifyId++;
        notificationManager.notify(notifyId, builder.build());
    }
}
