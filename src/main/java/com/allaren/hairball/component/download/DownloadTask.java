/*
 * Holds one request's url, target and listener; detach clears target and listener so the
 * dispatcher stops calling a cancelled or finished request.
 */
package com.allaren.hairball.component.download;

import com.allaren.hairball.network.model.LoadResult;

public class DownloadTask {

    private Object target;
    /**
     * Holds the url exactly as passed in, not its md5.
     */
    public String key;

    private DownloadListener listener;

    public DownloadTask(String key, Object target, DownloadListener listener) {
        this.key = key;
        this.target = target;
        this.listener = listener;
    }

    public void detach() {
        target = null;
        listener = null;
    }

    public Object getTarget() {
        return target;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public interface DownloadListener {

        void onSuccess(String key, LoadResult result);

        void onError(String key, Throwable e);

        void onProgress(String key, int progress);

    }
}
