/*
 * Route action for type 100 that opens the detail screen for the id string in the params; missing
 * params or a missing id do nothing.
 */
package com.allaren.hairball.component.route.action;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;

public class ListTopDetailAction extends RouteAction
{
    @Override
    public int getType()
    {
        return 100;
    }

    @Override
    public void handle(BaseActivity activity, JSONObject params)
    {
        if (params != null)
        {
            String id = params.getString("id");
            if (id != null)
            {
                DetailActivity.startById(activity, id);
            }
        }
    }
}
