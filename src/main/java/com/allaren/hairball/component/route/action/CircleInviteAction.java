/*
 * Route action for type 303 that maps the params onto a CircleInviteActionBean, opens the invite
 * screen if the bean passes checkLegal, and clears an invite found on the clipboard.
 */
package com.allaren.hairball.component.route.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.App;
import com.allaren.hairball.business.circle.ui.CircleInviteActivity;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.utils.CommonUtils;

public class CircleInviteAction extends RouteAction
{
    /**
     * Start of a route link for this type, up to the opening brace of its params JSON.
     */
    public static String urlPrefix = "hairball://app.example?type=303&params={";

    @Override
    public int getType()
    {
        return 303;
    }

    @Override
    public void handle(BaseActivity activity, JSONObject params)
    {
        if (params != null)
        {
            // The params are serialized back to JSON text and then parsed into the bean type.
            CircleInviteActionBean bean = JSON.parseObject(params.toJSONString(), CircleInviteActionBean.class);
            if (bean != null && bean.checkLegal())
            {
                CircleInviteActivity.start(activity, bean);
            }
            // Runs whether or not the screen was opened: if the clipboard still parses as an
            // invite, it is overwritten with an empty string.
            if (CommonUtils.parseInviteFromClipboard(App.appContext) != null)
            {
                CommonUtils.copyToClipboard(activity, "");
            }
        }
    }

}
