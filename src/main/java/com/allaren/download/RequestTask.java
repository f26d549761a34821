/*
 * Carries one request and its callback onto AsyncTask's thread pool. There, run performs the
 * blocking HTTP call through HttpRequester.runRequest, and the outcome is posted back to the main
 * thread.
 */
package com.allaren.download;

final class RequestTask implements Runnable {

    private final HttpRequest request;
    private final HttpRequester.Callback callback;

    private RequestTask(HttpRequest request, HttpRequester.Callback callback) {
        this.request = request;
        this.callback = callback;
    }

    public static Runnable create(HttpRequest request, HttpRequester.Callback callback) {
        return new RequestTask(request, callback);
    }

    @Override
    public void run() {
        HttpRequester.runRequest(request, callback);
    }

}
