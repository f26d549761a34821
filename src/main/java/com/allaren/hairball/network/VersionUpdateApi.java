/*
 * Asks the API service for app update information and delivers it to the subscriber;
 * ResponseTransformer turns a non-ok reply or a too-old installed version into an exception that
 * reaches the subscriber's onError.
 */
package com.allaren.hairball.network;

import com.allaren.base.util.ObservableTransformers;
import com.allaren.hairball.model.response.VersionUpdateResponse;
import com.allaren.hairball.network.api.ApiManager;
import com.allaren.hairball.network.util.ResponseTransformer;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;

import rx.Subscription;

public class VersionUpdateApi
{

    public static Subscription checkVersionUpdate(ErrorHandlingSubscriber<VersionUpdateResponse> subscriber)
    {
        return ApiManager.getInstance().getApiService().getAppUpdate(1)
                .map(new ResponseTransformer<>())
                .compose(ObservableTransformers.getTransformer())
                .subscribe(subscriber);
    }
}
