/*
 * Base for route actions: each one reports the numeric type code it answers to and handles the
 * JSON params against an activity. createIntent adds NEW_TASK when the context is not an Activity,
 * because Android requires that flag to start an activity from outside one.
 */
package com.allaren.hairball.component.route.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;

public abstract class RouteAction
{
    public abstract int getType();

    public abstract void handle(BaseActivity activity, JSONObject params);

    static Intent createIntent(Context context, Class clz)
    {
        Intent intent = new Intent(context, clz);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
