/*
 * Handles intents forwarded from ShareMediaReceiverActivity that carry a list of media to publish.
 * When the list is non-empty, it checks login, any upload already running in MainActivity and the
 * network state, then requests the circle list. When that list comes back non-empty, it opens
 * SelectCircleActivity with both lists on whichever activity is on top at that moment. Each failed
 * step ends early, most with a toast. handle still returns true once a non-empty list was found,
 * whatever happens afterwards.
 */
package com.allaren.hairball.component.route.handler;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.business.circle.ui.SelectCircleActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.business.main.ui.ShareMediaReceiverActivity;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareMediaIntentHandler implements IntentHandler
{

    /**
     * The checks stop at the first failure; the network request is only made once all three pass.
     */
    private void shareToCircle(@NonNull BaseActivity activity, @NonNull List<PublishMediaBean> mediaBeans)
    {
        if (!InputValidator.checkLoggedIn())
        {
            return;
        }

        //如果有动态发送中，加个判断
        if (activity instanceof MainActivity)
        {
            // Only MainActivity exposes an upload state; shares started from other activities skip
            // this check.
            boolean uploading = ((MainActivity) activity).isUploading();
            if (uploading)
            {
                ToastUtils.showError("有内容正在发布，无法分享");
                return;
            }
        }

        //判断网络是否正常
        if (!NetworkStateUtils.isNetworkConnected(App.appContext))
        {
            ToastUtils.showToast("请开启网络重新分享");
            return;
        }

        //调用加入的圈子，让用户选择圈子
        HairballApi.getCircleBasicList(1, 50, new ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>>(App.appContext)
        {
            @Override
            public void onNext(ListResponse<CircleBasicInformationBean> basicListRes)
            {
                super.onNext(basicListRes);

                List<CircleBasicInformationBean> circleBeans = basicListRes.getList();
                if (circleBeans == null || circleBeans.isEmpty())
                {
                    ToastUtils.showToast("没有可以发布的圈子");
                } else
                {
                    BaseActivity topActivity = AppTaskManager.getInstance().getTopActivity();
                    if (topActivity != null)
                    {
                        // The casts are needed because the starter takes ArrayLists; the media
                        // list is one, since it came from getParcelableArrayListExtra.
                        SelectCircleActivity.start(topActivity, (ArrayList<CircleBasicInformationBean>) circleBeans, (ArrayList<PublishMediaBean>) mediaBeans);
                    } else
                    {
                        ToastUtils.showToast("分享失败");
                    }

                }
            }

            @Override
            public void onError(Throwable e)
            {
                // The base error handling runs first, then this specific toast is shown.
                super.onError(e);
                ToastUtils.showToast("获取加入的圈子失败");
            }
        });
    }

    @Override
    public boolean handle(BaseActivity activity, @NonNull Intent intent)
    {
        String from = intent.getStringExtra("KEY_ACTIVITY_FROM");
        // The sender's class name in KEY_ACTIVITY_FROM marks the intent as a media share; any
        // other value, or none, leaves it unhandled.
        if (ShareMediaReceiverActivity.class.getName().equals(from))
        {
            List<PublishMediaBean> mediaBeans = intent.getParcelableArrayListExtra("imageUrls");
            // An absent or empty list returns false, the same as a non-share intent.
            if (mediaBeans != null && !mediaBeans.isEmpty())
            {
                shareToCircle(activity, mediaBeans);
                return true;
            }
        }
        return false;
    }

}
