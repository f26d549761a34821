/*
 * Runs the big-picture setup, then overrides it with sound only, a custom vibration pattern, a
 * blue light, public lock-screen visibility, maximum priority and the message category.
 */
package com.allaren.hairball.component.notify;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.allaren.hairball.model.message.NotifyConfig;

public class HighPriorityNotifier extends BigPictureNotifier
{

    public HighPriorityNotifier(Context context, NotifyConfig config)
    {
        super(context, config);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void buildNotification()
    {
        super.buildNotification();
        // Runs after super, so these settings replace the DEFAULT_ALL and default priority set
        // there. The pattern waits 100 ms and vibrates 250 ms, three times. An LED off time of 0
        // keeps the light steady.
        builder.setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[]{100, 250, 100, 250, 100, 250})
                .setLights(Color.BLUE, 300, 0)
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_MESSAGE);
    }
}
