/*
 * Route action for type 301 that opens a circle's detail screen using the objectId and name in the
 * params.
 */
package com.allaren.hairball.component.route.action;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;

public class CircleDetailAction extends RouteAction
{
    @Override
    public int getType()
    {
        return 301;
    }

    @Override
    public void handle(BaseActivity activity, JSONObject params)
    {
        if (params != null)
        {
            String objectId = params.getString("objectId");
            String name = params.getString("name");
            // objectId must parse as a positive int. For example, "12" opens circle 12, while "0",
            // "-3", "abc" or a missing value do nothing; parseInt throws NumberFormatException on
            // null as well.
            try
            {
                int id = Integer.parseInt(objectId);
                if (id > 0)
                {
                    CircleDetailActivity.startById(activity, id, name);
                }
            } catch (NumberFormatException ignore)
            {
            }
        }
    }
}
