/*
 * Exposes five dividend endpoints as static methods that each take a subscriber and return its
 * Subscription. Every method runs the same chain: it calls the lazily built Retrofit Service, maps
 * each Response through ResponseTransformer, applies MinDelayTransformer, then subscribes the
 * receiver. Four requests are form-encoded POSTs, and the auth-info request sends no fields.
 */
package com.allaren.hairball.network.api;

import com.allaren.hairball.business.common.ApiConfig;
import com.allaren.hairball.model.response.DividendRankResponse;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.UserAwardHistoryResponse;
import com.allaren.hairball.network.http.converter.JsonConverterFactory;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.Response;
import com.allaren.hairball.network.util.ResponseTransformer;
import com.allaren.hairball.utils.MinDelayTransformer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;
import rx.Subscription;

/**
 * Dividend calls (ranking, Alipay binding, withdrawal, money records) on the app's network layer:
 * same client, base URL, JSON body and envelope as HairBallApi.
 */
public class DividendApi {

    /**
     * Built once by getService and then shared by all five calls. It keeps the base URL that was
     * current when it was first built.
     */
    private static Service service;

    /**
     * Synchronized so that two threads arriving together cannot both see null and build two
     * services; the check and the assignment run under one lock.
     */
    private static synchronized Service getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .client(NetworkClient.getCachedClient())
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(ApiConfig.getBaseUrl())
                    .build()
                    .create(Service.class);
        }
        return service;
    }

    /**
     * 分红排行榜及自己的分红信息
     */
    public static Subscription getRankList(int pageNum, int pageSize, ErrorHandlingSubscriber receiver) {
        // The receiver is a raw ErrorHandlingSubscriber, so the compiler does not check it against
        // the mapped DividendRankResponse; the delay transformer wraps the already mapped stream.
        return getService().getRankList(pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 支付宝授权签名: data is a JSON object holding "authInfo"
     */
    public static Subscription getAlipayAuthInfo(ErrorHandlingSubscriber<String> receiver) {
        return getService().getAlipayAuthInfo()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 用授权码绑定支付宝
     */
    public static Subscription bindAlipay(String authCode, ErrorHandlingSubscriber<String> receiver) {
        return getService().bindAlipay(authCode)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 提现(元)
     */
    public static Subscription withdraw(int amount, ErrorHandlingSubscriber<String> receiver) {
        // amount is an int, so only whole units can be sent.
        return getService().withdraw(amount)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 分红(金额)交易明细, 20 a page
     */
    public static Subscription getMoneyRecords(int pageNum, ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>> receiver) {
        // pageSize is fixed at 20 and callers choose only pageNum; for example getMoneyRecords(3,
        // r) posts pageNum=3 and pageSize=20.
        return getService().getMoneyRecords(pageNum, 20)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Retrofit builds the implementation from these annotations, and each path resolves against
     * the base URL set in getService.
     */
    public interface Service {

        @FormUrlEncoded
        @POST("dividend/rank/list")
        Observable<Response<DividendRankResponse>> getRankList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

        @POST("dividend/alipay/authInfo")
        Observable<Response<String>> getAlipayAuthInfo();

        @FormUrlEncoded
        @POST("dividend/alipay/bind")
        Observable<Response<String>> bindAlipay(@Field("authCode") String authCode);

        @FormUrlEncoded
        @POST("dividend/withdraw")
        Observable<Response<String>> withdraw(@Field("amount") int amount);

        @FormUrlEncoded
        @POST("dividend/record/list")
        Observable<Response<ListResponse<UserAwardHistoryResponse>>> getMoneyRecords(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);
    }
}
