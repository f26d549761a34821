/*
 * Passes an incoming intent to the first handler in a fixed, ordered list that accepts it.
 */
package com.allaren.hairball.component.route;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.component.route.handler.IntentHandler;
import com.allaren.hairball.component.route.handler.NoticeIntentHandler;
import com.allaren.hairball.component.route.handler.SchemeIntentRouter;
import com.allaren.hairball.component.route.handler.ShareMediaIntentHandler;

import java.util.ArrayList;
import java.util.List;

public class IntentRouter
{
    /**
     * Order matters: the notice handler is tried first, then the scheme handler, then the share
     * handler.
     */
    private static List<IntentHandler> handlers = new ArrayList<>();

    static
    {
        handlers.add(new NoticeIntentHandler());
        handlers.add(new SchemeIntentRouter());
        handlers.add(new ShareMediaIntentHandler());
    }

    /**
     * 分发intent事件
     *
     * @param activity       activity
     * @param targetIntent target intent
     */

    public static void dispatch(BaseActivity activity, @Nullable Intent targetIntent)
    {
        // A null activity or a null intent does nothing.
        if (targetIntent != null && activity != null)
        {
            for (IntentHandler handler : handlers)
            {
                // True means the intent was consumed and later handlers are skipped. If every
                // handler returns false, the intent is ignored.
                if (handler.handle(activity, targetIntent))
                {
                    break;
                }
            }
        }
    }

}
