/*
 * JPush-backed control reporting type 0. That is the type JPushReceiver passes to setState, and
 * PushControlFactory returns this class for any requested type.
 */
package com.allaren.hairball.component.push.jg;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.App;
import com.allaren.hairball.component.push.IPushControl;

public class JPushControl extends IPushControl
{

    @Override
    protected int getType() {
        return 0;
    }

    @Override
    protected void stopPush(Context context) {
        JPushInterface.stopPush(context);
    }

    @Override
    protected void startPush(Context context, String alias) {
        try {
            JPushInterface.init(context);
            // A stopped service is resumed after init, and the alias is set only when it is
            // non-null. Exceptions from the SDK are printed and swallowed.
            if (JPushInterface.isPushStopped(context)) {
                JPushInterface.resumePush(context);
            }
            if (alias != null) {
                JPushInterface.setAlias(App.appContext, alias, (code, s, set) -> Dispatcher.info(code + " --> " + s));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
