/*
 * Parses a custom-scheme URI taken from an intent's data and dispatches it to a registered
 * RouteAction by numeric type. The URI must have host "site.example" and scheme "hairball", both
 * compared after lowercasing. Its "type" query parameter picks the action, and the optional
 * "params" parameter is URL-decoded and parsed as a JSON object. Once a non-empty type is present
 * it returns true, whether or not any action matches.
 */
package com.allaren.hairball.component.route.handler;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.component.route.action.CircleDetailAction;
import com.allaren.hairball.component.route.action.CircleInviteAction;
import com.allaren.hairball.component.route.action.FavoriteDetailAction;
import com.allaren.hairball.component.route.action.ListTopDetailAction;
import com.allaren.hairball.component.route.action.ListTopWithOptionsAction;
import com.allaren.hairball.component.route.action.RouteAction;
import com.allaren.hairball.utils.CommonUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SchemeIntentRouter implements IntentHandler
{

    /**
     * Fixed registry shared by all callers and filled once in the static block; if two actions
     * reported the same type, only the earlier one would ever run, because dispatch stops at the
     * first match.
     */
    private static List<RouteAction> handlers;

    static
    {
        handlers = new ArrayList<>();
        handlers.add(new FavoriteDetailAction());
        handlers.add(new ListTopDetailAction());
        handlers.add(new CircleDetailAction());
        handlers.add(new ListTopWithOptionsAction());
        handlers.add(new CircleInviteAction());
    }

    /**
     * Linear scan over the registry; a type with no matching action is silently ignored.
     */
    private static void dispatch(BaseActivity activity, int type, JSONObject params)
    {
        for (RouteAction handler : handlers)
        {
            if (handler.getType() == type)
            {
                handler.handle(activity, params);
                return;
            }
        }
    }

    /**
     * 处理scheme跳转
     *
     * @return 是否已处理
     */
    public static boolean handleUri(BaseActivity activity, Uri uri)
    {
        if (uri == null)
        {
            return false;
        }

        //检验host是否正确
        String host = uri.getHost();
        if (host == null || !host.toLowerCase().equals("site.example"))
        {
            return false;
        }

        //检验是否使用正确scheme
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.toLowerCase().equals("hairball"))
        {
            return false;
        }

        //获取参数
        String type = uri.getQueryParameter("type");
        String params = uri.getQueryParameter("params");
        if (params != null)
        {
            try
            {
                // A decode failure is only printed, and the undecoded value is still parsed as
                // JSON below.
                params = URLDecoder.decode(params, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Checked after decoding; a missing or empty type rejects the URI with false.
        if (TextUtils.isEmpty(type))
        {
            return false;
        }

        JSONObject paramsJson = null;
        if (params != null)
        {
            try
            {
                // Invalid JSON leaves paramsJson null, so an action can receive null params.
                paramsJson = JSONObject.parseObject(params);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // For example, a URI with type=5 calls the action whose getType() is 5, if one is
        // registered; true is returned either way.
        dispatch(activity, CommonUtils.parseDigitsOrMinusOne(type), paramsJson);
        return true;
    }

    @Override
    public boolean handle(BaseActivity activity, @NonNull Intent intent)
    {
        // An intent with no data reaches handleUri's null check and returns false.
        return handleUri(activity, intent.getData());
    }

}
