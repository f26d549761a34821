/*
 * Route action for type 302 that opens the detail screen through startCircle with the id and the
 * fixed arguments 0 and 2; missing params or a missing id do nothing.
 */
package com.allaren.hairball.component.route.action;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;

public class ListTopWithOptionsAction extends RouteAction
{
    @Override
    public int getType()
    {
        return 302;
    }

    @Override
    public void handle(BaseActivity activity, JSONObject params)
    {
        if (params != null)
        {
            String id = params.getString("id");
            if (id != null)
            {
                DetailActivity.startCircle(activity, id, 0, 2);
            }
        }
    }
}
