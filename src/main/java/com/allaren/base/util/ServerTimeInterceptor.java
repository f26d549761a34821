/*
 * Works as an OkHttp interceptor that times each call. When a response arrives faster than every
 * earlier one, its Date header is taken as the current server time. Keeping only the
 * lowest-latency sample favours the reading least skewed by network delay. reset forgets the best
 * latency, so the next response with a parsable Date header updates the clock again.
 */
package com.allaren.base.util;

import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.allaren.base.AppGlobal;
import com.allaren.base.ServerClock;

import java.io.IOException;
import java.util.Date;

public class ServerTimeInterceptor implements Interceptor {

    long minLatency;

    public ServerTimeInterceptor() {
        reset();
    }

    private void syncServerTime(long latency, Headers headers) {
        // Latency is in nanoseconds. A response no faster than the best so far is ignored, so with
        // minLatency at 120 ms a 150 ms response changes nothing.
        if (headers == null || latency >= minLatency) {
            return;
        }

        String dateStr = headers.get("Date");
        if (TextUtils.isEmpty(dateStr)) {
            return;
        }

        Date date = DateUtils.parseDate(dateStr);
        if (date != null) {
            ServerClock.getInstance().setServerTime(date.getTime());
            minLatency = latency;
        }
        if (AppGlobal.debuggable) {
            Dispatcher.log("服务器时间(标准时间)：" + dateStr + "       " + date + "   联网响应时间：" + latency / 1000000.0);
        }

    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long latency = System.nanoTime() - start;

        syncServerTime(latency, response.headers());
        return response;
    }

    public void reset() {
        minLatency = Long.MAX_VALUE;
    }

}
