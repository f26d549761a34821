/*
 * Runs HTTP requests on AsyncTask's shared thread pool and hands the results back on the main
 * thread. execute wraps the request in a RequestTask. On the pool thread, doRequest builds the
 * URL, opens and configures the connection, writes any POST body and reads the status. It then
 * posts either a ResponseRunnable or an ErrorRunnable to the shared main-looper handler. For a
 * StringCallback the body is read fully and the connection closed before delivery; for any other
 * callback the open InputStream is handed on for the receiver to consume.
 */
package com.allaren.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.allaren.base.util.ErrorReporter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Http 请求器
 */
public class HttpRequester {

    /**
     * Bound to the main looper, so every posted result runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    //建立连接
    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Both timeouts are 15 seconds (15 * 1000 ms); a stalled connect or read throws and ends
        // in doRequest's catch as error code -1.
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(15 * 1000);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        return connection;
    }

    /**
     * Does nothing when callback is null, so callers may pass none.
     */
    private static void postError(final DownloadException error, final Callback callback) {
        if (callback != null) {
            mainHandler.post(ErrorRunnable.create(callback, error));
        }
    }

    public static void execute(HttpRequest request, Callback callback) {
        // Returns at once; the request runs on a pool thread and its outcome arrives later on the
        // main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(RequestTask.create(request, callback));
    }

    private static void postResponse(final HttpResponse response, final Callback callback) {
        if (callback != null) {
            mainHandler.post(ResponseRunnable.create(callback, response));
        }
    }

    /**
     * Must run before getResponseCode, because the method and body can only be set before the
     * response is read; for POST with a body this already opens the connection and sends the
     * bytes.
     */
    private static void configureMethod(HttpURLConnection connection, HttpRequest request) throws IOException {
        HttpMethod method = request.getMethod();
        if (method == null || method == HttpMethod.GET) {
            connection.setRequestMethod("GET");
        } else if (method == HttpMethod.POST) {
            connection.setRequestMethod("POST");
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // The content type falls back to application/json when none is set.
                connection.addRequestProperty("Content-Type", TextUtils.isEmpty(request.getContentType()) ? "application/json" : request.getContentType());
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(body);
                dos.close();
            }
        }
    }

    /**
     * Called from ErrorRunnable on the main thread; callback is non-null here because postError
     * only posts when one exists.
     */
    static void deliverError(Callback callback, DownloadException e) {
        callback.onError(e);
    }

    static void deliverResponse(Callback callback, HttpResponse response) {
        callback.onResponse(response);
    }

    private static void doRequest(HttpRequest request, Callback callback) {
        HttpURLConnection connection = null;
        try {
            Map<String, String> params = request.getQueryParams();
            String actUrl = request.getUrl();

            if (params != null) {
                Uri.Builder builder = Uri.parse(request.getUrl()).buildUpon();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }

                actUrl = builder.toString();
            }

            URL url = new URL(actUrl);
            connection = openConnection(url);

            Map<String, String> headers = request.getHeaders();
            // Headers are added before configureMethod so they go out with the request, e.g. the
            // Range header that DownloadHelper sets for resumed downloads.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            configureMethod(connection, request);

            // getResponseCode returns -1 when the response has no valid status line; that is
            // reported as error -1 without reading a body.
            int code = connection.getResponseCode();
            if (code == -1) {//无法检索代码
                connection.disconnect();
                postError(new DownloadException(-1, null, null), callback);
                return;
            }

            // For status 400 and above the error stream is read instead. It can be null when the
            // server sent no body, and that case becomes an error carrying the status code.
            InputStream is = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (is == null) {
                connection.disconnect();
                postError(new DownloadException(code, null, null), callback);
                return;
            }

            // -1 when the server sends no Content-Length; because getContentLength returns an int,
            // lengths over Integer.MAX_VALUE also read as -1.
            long contentLength = connection.getContentLength();

            // Only 2xx counts as success, so any 3xx that was not followed falls into the error
            // branch with its body text.
            if (code >= HttpURLConnection.HTTP_OK && code <= 299) {//成功
                HttpResponse response = null;
                // A StringCallback gets the decoded text and a closed connection; every other
                // callback gets the live stream, and the connection is left open for that stream.
                if (callback instanceof StringCallback) {
                    String content = StreamUtils.readToString(is);
                    is.close();
                    connection.disconnect();
                    response = new HttpResponse(code, contentLength, content);
                } else {
                    response = new HttpResponse(code, contentLength, is);
                }
                postResponse(response, callback);
            } else {//错误
                String content = StreamUtils.readToString(is);
                is.close();
                connection.disconnect();
                postError(new DownloadException(code, null, content), callback);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            if (connection != null) {
                connection.disconnect();
            }
            postError(new DownloadException(-1, null, null), callback);
        }
    }

    /**
     * Entry point for RequestTask; blocks the calling pool thread until the outcome has been
     * posted.
     */
    static void runRequest(HttpRequest request, Callback callback) {
        doRequest(request, callback);
    }

    /**
     * No-op base for callbacks that want the raw response stream; FileWriteCallback overrides both
     * methods.
     */
    public static class InputStreamCallback implements HttpRequester.Callback<InputStream> {

        @Override
        public void onResponse(HttpResponse<InputStream> response) {

        }

        @Override
        public void onError(DownloadException e) {

        }
    }


    /**
     * Selects the text path in doRequest: any subclass receives the whole body decoded as UTF-8.
     */
    public static class StringCallback implements HttpRequester.Callback<String> {

        @Override
        public void onResponse(HttpResponse<String> response) {

        }

        @Override
        public void onError(DownloadException e) {

        }
    }

    /**
     * Both methods are invoked on the main thread through mainHandler.
     */
    public interface Callback<T> {

        void onResponse(HttpResponse<T> response);

        void onError(DownloadException e);
    }
}
