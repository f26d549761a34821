/*
 * Singleton facade over one IPushControl chosen by push type. It forwards start, stop and state
 * calls to that control after converting the given context with AppUtils.toApplicationContext.
 */
package com.allaren.hairball.component.push;

import android.content.Context;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.SpUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.utils.AppUtils;

public final class PushManager extends IPushControl
{

    private static volatile PushManager instance;
    private IPushControl control;
    private int pushType;

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    // The control is set up before the instance is published to the volatile
                    // field, so other threads never see a PushManager without its control.
                    PushManager created = new PushManager();
                    created.initControl();
                    instance = created;
                }
            }
        }
        return instance;
    }

    private PushManager() {
    }

    private void initControl() {
        int type = getPushType();
        if (type == -1) {
            Dispatcher.log("控制器类型为空");
        } else {
            // A previous backend is stopped only when its type differs from the newly chosen one,
            // and only then is it replaced.
            if (control != null && control.getType() != type) {
                control.stopPush(App.appContext);
            }
            control = PushControlFactory.create(type);
            Dispatcher.log("当前选择推送服务类型:" + control.getType());
        }
    }

    @Override
    public final int getType() {
        if (control == null) {
            // Returns -1 when no control was created, the same "no type" value getPushType uses.
            return -1;
        }
        return control.getType();
    }

    @Override
    public void setState(int type, PushState state) {
        control.setState(type, state);
    }

    @Override
    public final void stopPush(Context context) {
        context = AppUtils.toApplicationContext(context);
        // When no control exists (push type -1), stopping and starting do nothing.
        if (control != null) {
            control.stopPush(context);
            Dispatcher.log("pushmanager endPush " + control.getType());
        }
    }

    @Override
    public final void startPush(Context context, String alias) {
        context = AppUtils.toApplicationContext(context);
        if (control != null) {
            control.startPush(context, alias);
            Dispatcher.log("pushmanager startPush " + control.getType());
        }
    }

    /**
     * The cached value is returned unless it equals -1. Only then is the "pushType" entry of the
     * "PushManager" preferences read, with -1 as the default.
     */
    public int getPushType() {
        if (pushType != -1) {
            return pushType;
        }
        pushType = SpUtils.getInt("PushManager", "pushType", -1);
        return pushType;
    }

}
