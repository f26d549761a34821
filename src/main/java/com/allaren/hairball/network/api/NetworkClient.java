package com.allaren.hairball.network.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import b.aa;
import b.ab;
import b.j;
import b.q;
import b.u;
import b.v;
import b.x;
import b.y;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.AppUtils;
import com.allaren.base.util2.ServerTimeInterceptor;
import com.allaren.hairball.App;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.network.util.RequestSigner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetworkClient {

    private static x plainClient;
    private static x cachedClient;

    @NonNull
    private static aa rewriteRequest(aa originRequest) {
        String url = originRequest.a().f();
        // Only matching requests are rebuilt; all others pass through unchanged.
        if ("https://api.service.example/client/".contains(url)
                || "http://test.api.service.example:9000/client/".contains(url)) {
            // POST bodies to the own API are sent as JSON carrying the common params
            ab body;
            boolean isPost = "POST".equals(originRequest.b());
            // A body of type q is copied field by field into JSON, with the common params added.
            if (isPost && originRequest.d() instanceof q) {
                body = formToJson((q) originRequest.d());
            } else if (isPost && originRequest.d() != null && originRequest
                    .d().contentType() != null && "application".equals(originRequest.d()
                    .contentType().a())) {
                // A body whose content type is application goes through unchanged.
                body = passBody(originRequest.d());
            } else if (isPost && (originRequest.d() == null ||
                    originRequest
                    .d()
                    .contentType() == null)) {
                // A POST with no body or no content type still gets a JSON body that holds only
                // the common params.
                q form = null;
                body = formToJson(form);
            } else {
                body = null;
            }

            // Every matched request gets the keep-alive header, including requests that are not
            // POST.
            aa.a_2 requestBuilder = originRequest.e()
                    .b("Connection", "keep-alive");
            if (body != null) {
                requestBuilder.a(body);
            }

            originRequest = requestBuilder.b();
        }
        return originRequest;
    }

    private static ab passBody(ab body) {
        return body;
    }

    /**
     * A null form gives JSON that holds only the common params.
     */
    private static ab formToJson(q form) {
        JSONObject json = new JSONObject();
        if (form != null) {
            for (int i = 0; i < form.a(); ++i) {
                json.a(form.b(i), form.d(i));
            }
        }
        addCommonParams(json);
        ab body = ab.create(v
                .a("application/json; charset=utf-8"), json.a());
        return body;
    }

    /**
     * Synchronized, so only one plain client is ever built.
     */
    public static synchronized x getPlainClient() {
        if (plainClient == null) {
            x.a_2 builder = new x.a_2();
            builder.c(60L, TimeUnit.SECONDS);
            builder.b(60L, TimeUnit.SECONDS);
            configureClient(builder);
            plainClient = builder.a();
        }
        return plainClient;
    }

    private static void configureClient(x.a_2 builder) {
        builder.a(10L, TimeUnit.SECONDS);
        builder.c(true);

        builder.b(true);
        builder.a(true);

        // HTTP/1.1 is the only protocol offered.
        List<y> protocols = new ArrayList<>();
        protocols.add(y.HTTP_1_1);
        builder.a(protocols);
        builder.a(new j(5, 60L, TimeUnit.SECONDS));

        // Every request goes through rewriteRequest here.
        builder.a(chain -> {
            aa request = chain.a();
            return chain.a(rewriteRequest(request));
        });
        builder.a(chain -> {
            aa request = chain.a();
            return chain.a(request);
        });
    }

    /**
     * Does nothing for null; the token is left out when it is empty.
     */
    public static void addCommonParams(JSONObject params) {
        if (params != null) {
            String token = UserSession.getToken();
            if (!TextUtils.isEmpty(token)) {
                params.a("token", token);
            }
            params.a("version", AppUtils.getVersionName(App.appContext));
            params.a("device", UserSession.getDeviceId());

            // Signing runs last, after token, version and device have been added.
            RequestSigner.sign(params);
        }
    }

    public static synchronized x getCachedClient() {
        if (cachedClient == null) {
            x.a_2 builder = new x.a_2();
            builder.c(20L, TimeUnit.SECONDS);
            builder.b(20L, TimeUnit.SECONDS);
            builder.a(new ServerTimeInterceptor());
            configureClient(builder);
            cachedClient = builder.a();
        }
        return cachedClient;
    }

    public static void cancelCachedRequests() {
        // Calling this builds the cached client if it does not exist yet; only
        // ServerTimeInterceptor instances are reset.
        for (u interceptor : getCachedClient().v()) {
            if (interceptor instanceof ServerTimeInterceptor) {
                ((ServerTimeInterceptor) interceptor).reset();
            }
        }
    }
}
