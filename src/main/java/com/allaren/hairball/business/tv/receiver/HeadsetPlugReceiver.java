package com.allaren.hairball.business.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 耳机插拔广播: pulling the headset out pauses the playing TV video, so it does not go on aloud.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                && intent.hasExtra("state") && intent.getIntExtra("state", 0) == 0) {
            com.c.a.b_2.j();
        }
    }
}
