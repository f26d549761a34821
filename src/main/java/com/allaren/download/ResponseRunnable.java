/*
 * Posted to the main-thread handler by HttpRequester once a 2xx response is ready. run passes the
 * stored response to the callback through deliverResponse, so onResponse executes on the UI
 * thread.
 */
package com.allaren.download;

final class ResponseRunnable implements Runnable {

    private final HttpRequester.Callback callback;
    private final HttpResponse response;

    private ResponseRunnable(HttpRequester.Callback callback, HttpResponse response) {
        this.callback = callback;
        this.response = response;
    }

    public static Runnable create(HttpRequester.Callback callback, HttpResponse response) {
        return new ResponseRunnable(callback, response);
    }

    @Override
    public void run() {
        HttpRequester.deliverResponse(callback, response);
    }
}
