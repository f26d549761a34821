/*
 * Builds the two lazily created OkHttp clients and rewrites POST requests to the app's own API so
 * their bodies are JSON carrying the common parameters. Both clients get configureClient's
 * settings, whose interceptor passes each request through rewriteRequest. They differ in timeouts
 * and in the cached client's extra ServerTimeInterceptor. addCommonParams adds token, version and
 * device and then signs the object. It is also used by JsonRequestBodyConverter, so in both paths
 * signing runs after every field is set. The getters are synchronized so each client is built
 * once.
 */
package com.allaren.hairball.network.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.AppUtils;
import com.allaren.base.util.ServerTimeInterceptor;
import com.allaren.hairball.App;
import com.allaren.hairball.business.common.ApiConfig;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.network.util.RequestSigner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetworkClient {

    private static OkHttpClient plainClient;
    private static OkHttpClient cachedClient;

    @NonNull
    private static Request rewriteRequest(Request originRequest) {
        String url = originRequest.url().toString();
        // Only URLs under the base URL or the fixed test host are touched; any other request is
        // returned as it came in.
        if (url.startsWith(ApiConfig.getBaseUrl())
                || url.startsWith("http://test.api.service.example:9000/api-client/")) {
            // POST bodies to the own API are sent as JSON carrying the common params
            RequestBody body;
            boolean isPost = "POST".equals(originRequest.method());
            // A FormBody is copied field by field into JSON, with the common params added.
            if (isPost && originRequest.body() instanceof FormBody) {
                body = formToJson((FormBody) originRequest.body());
            } else if (isPost && originRequest.body() != null && originRequest
                    .body().contentType() != null && "application".equals(originRequest.body()
                    .contentType().type())) {
                body = passBody(originRequest.body());
            } else if (isPost && (originRequest.body() == null ||
                    originRequest
                    .body()
                    .contentType() == null)) {
                // A POST with no body or no content type still gets a JSON body holding only the
                // common params.
                body = formToJson(null);
            } else {
                // Non-POST requests, and POST bodies of other types such as multipart, keep their
                // original body.
                body = null;
            }

            Request.Builder requestBuilder = originRequest.newBuilder()
                    .addHeader("Connection", "keep-alive");
            if (body != null) {
                // post() replaces the body; when body is null the request keeps its own method and
                // body.
                requestBuilder.post(body);
            }

            originRequest = requestBuilder.build();
        }
        return originRequest;
    }

    private static RequestBody passBody(RequestBody body) {
        return body;
    }

    private static RequestBody formToJson(FormBody form) {
        JSONObject json = new JSONObject();
        if (form != null) {
            for (int i = 0; i < form.size(); ++i) {
                // A field name that appears twice ends up with its last value, since later puts
                // overwrite the key.
                json.put(form.name(i), form.value(i));
            }
        }
        addCommonParams(json);
        return RequestBody.create(MediaType
                .parse("application/json; charset=utf-8"), json.toJSONString());
    }

    /**
     * Used for file transfers: 60-second read and write timeouts.
     */
    public static synchronized OkHttpClient getPlainClient() {
        if (plainClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            configureClient(builder);
            plainClient = builder.build();
        }
        return plainClient;
    }

    private static void configureClient(OkHttpClient.Builder builder) {
        // Shared by both clients, so connect timeout, redirects, protocol and pool are the same
        // for each.
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);

        builder.followRedirects(true);
        builder.followSslRedirects(true);

        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        // Restricts the client to HTTP/1.1.
        builder.protocols(protocols);
        // Keeps up to 5 idle connections, each for at most 60 seconds.
        builder.connectionPool(new ConnectionPool(5, 60L, TimeUnit.SECONDS));

        // Application interceptors run in the order added, so any interceptor added before
        // configureClient sees the request before this rewrite.
        builder.addInterceptor(chain -> {
            return chain.proceed(rewriteRequest(chain.request()));
        });
        builder.addInterceptor(chain -> {
            return chain.proceed(chain.request());
        });
    }

    public static void addCommonParams(JSONObject params) {
        if (params != null) {
            String token = UserSession.getToken();
            // The token is only sent when it is not empty; version and device are always added.
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            params.put("version", AppUtils.getVersionName(App.appContext));
            params.put("device", UserSession.getDeviceId());

            // Runs after all puts so the signing step sees the full parameter set.
            RequestSigner.sign(params);
        }
    }

    public static synchronized OkHttpClient getCachedClient() {
        if (cachedClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.writeTimeout(20L, TimeUnit.SECONDS);
            builder.readTimeout(20L, TimeUnit.SECONDS);
            // Added before configureClient, so it runs ahead of rewriteRequest and sees the
            // request before its body is rewritten.
            builder.addInterceptor(new ServerTimeInterceptor());
            configureClient(builder);
            cachedClient = builder.build();
        }
        return cachedClient;
    }

    public static void cancelCachedRequests() {
        // Calls reset on each ServerTimeInterceptor of the cached client, building that client
        // first if it does not yet exist.
        for (Interceptor interceptor : getCachedClient().interceptors()) {
            if (interceptor instanceof ServerTimeInterceptor) {
                ((ServerTimeInterceptor) interceptor).reset();
            }
        }
    }
}
