/*
 * Receives JPush broadcasts and routes three actions: registration updates the push state, custom
 * messages go to PushDispatcher, and connection changes are ignored. Other actions, and a null
 * context, intent or action, have no effect.
 */
package com.allaren.hairball.component.push.jg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.component.push.IPushControl;
import com.allaren.hairball.component.push.PushDispatcher;
import com.allaren.hairball.component.push.PushManager;

public class JPushReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "cn.jpush.android.intent.REGISTRATION":
                onRegistration(context, intent);
                break;
            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                onMessage(context, intent);
                break;
            case "cn.jpush.android.intent.CONNECTION":
                onConnection(context, intent);
                break;
        }
    }

    private void onRegistration(Context context, @NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String id = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            if (TextUtils.isEmpty(id)) {// ID为空时将状态设为启动
                // Type 0 matches JPushControl, so PushManager's control records START. A non-empty
                // ID leaves the state unchanged.
                PushManager.getInstance()
                        .setState(0, IPushControl.PushState.START);
            }
        }
    }

    private void onMessage(Context context, @NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            bundle.getString(JPushInterface.EXTRA_TITLE);
            String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            bundle.getString(JPushInterface.EXTRA_EXTRA);
            bundle.getString(JPushInterface.EXTRA_MSG_ID);
            // PushDispatcher.dispatch is marked WorkerThread and is handed to TaskScheduler rather
            // than called directly from onReceive. A null content is dropped inside dispatch as
            // empty.
            TaskScheduler.runNowIfBackground(() -> PushDispatcher.dispatch(content));
        }
    }

    private void onConnection(Context context, Intent intent) {

    }

}
