/*
 * Route action for type 200 that fetches a favorite by id from the server and opens the favorite
 * detail screen with the result.
 */
package com.allaren.hairball.component.route.action;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.business.favorite.ui.FavoriteDetailActivity;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;

public class FavoriteDetailAction extends RouteAction
{
    @Override
    public int getType()
    {
        return 200;
    }

    @Override
    public void handle(BaseActivity activity, JSONObject params)
    {
        if (params != null)
        {
            String id = params.getString("id");
            if (id != null)
            {
                // The subscription is registered on the activity, and the screen opens only after
                // the server replies.
                activity.addSubscription(HairballApi
                        .getFavorite(id, new LoadingSubscriber<FavoriteBean>(activity)
                        {
                            @Override
                            public void onNext(FavoriteBean bean)
                            {
                                super.onNext(bean);
                                // A null reply opens nothing.
                                if(bean != null)
                                {
                                    // No NEW_TASK flag is added here, because the context is an
                                    // Activity.
                                    Intent intent = createIntent(activity, FavoriteDetailActivity.class);
                                    intent.putExtra("entity", bean);
                                    activity.startActivity(intent);
                                    // The transition is applied right after startActivity.
                                    activity.animateFadeRightIn();
                                }
                            }

                            // Errors are handled only by the base subscriber; no screen is opened.
                            @Override
                            public void onError(Throwable e)
                            {
                                super.onError(e);
                            }
                        }));
            }
        }
    }
}
