/*
 * Runs media uploads one at a time, in queue order, on a single background thread owned by a
 * lazily created singleton. Each UploadTask first asks ImageCacheDb for a URL already stored for
 * the media's local file path, and reports it without uploading if one exists. Otherwise it
 * uploads the file with FileTransfer, and on success stores the new URL on the media and in
 * ImageCacheDb for later calls. Results reach UploadCallback either through TaskScheduler.schedule
 * or straight from the ProgressSubscriber methods.
 */
package com.allaren.hairball.utils;

import android.text.TextUtils;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.data.db.ImageCacheDb;
import com.allaren.hairball.data.db.model.ImageCache;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.FileTransfer;
import com.allaren.hairball.network.listener.ProgressSubscriber;
import com.allaren.hairball.network.model.LoadResult;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadDispatcher {

    private static volatile UploadDispatcher instance;

    private static int threadCounter;

    public static UploadDispatcher getInstance() {
        // The volatile field and the second null check inside the lock stop two racing callers
        // from each creating a dispatcher.
        if (instance == null) {
            synchronized (Object.class) {
                if (instance == null) {
                    instance = new UploadDispatcher();
                }
            }
        }
        return instance;
    }

    private ExecutorService executor;

    private UploadDispatcher() {
        // With one worker thread, each task's run starts only after the previous one returns.
        // Thread names come from nextThreadId, starting at 0.
        executor = Executors.newFixedThreadPool(1,
                r -> new Thread(r, "UploadFileDispatchThread-" + nextThreadId()));
    }

    private static synchronized int nextThreadId() {
        return threadCounter++;
    }

    public void upload(PublishMediaBean media, UploadCallback callback) {
        // A null folder name makes UploadTask fall back to the session token.
        uploadWithName(media, null, callback);
    }

    public void uploadWithName(PublishMediaBean media, String folderName, UploadCallback callback) {
        executor.execute(new UploadTask(callback, media, folderName));
    }

    public interface UploadCallback {

        void onProgress(int progress);

        void onSuccess(LoadResult result);

        void onFailure(Throwable e);

    }

    private class UploadTask implements Runnable {

        private UploadCallback callback;

        private PublishMediaBean media;

        private String folderName;

        UploadTask(UploadCallback callback, PublishMediaBean media, String folderName) {
            super();
            this.media = media;
            this.callback = callback;
            // The token is read when the task is created, not when it runs, so a token change
            // between queuing and running does not affect this upload.
            if (TextUtils.isEmpty(folderName)) {
                this.folderName = UserSession.getToken();
            } else {
                this.folderName = folderName;
            }
        }

        @Override
        public void run() {
            ImageCache cache = ImageCacheDb.findByPath(media.getCacheFilePath());
            // A cached URL skips the upload. This success and the missing-path failure below are
            // delivered through TaskScheduler.schedule, while the subscriber methods call the
            // callback directly.
            if (cache != null && cache.getUrl() != null) {
                LoadResult result = new LoadResult(true, cache.getUrl());
                TaskScheduler.schedule(() -> callback.onSuccess(result));
            } else {
                if (TextUtils.isEmpty(media.getCacheFilePath())) {
                    TaskScheduler.schedule(
                            () -> callback.onFailure(new IllegalStateException("无文件地址: " + media.toString())));
                } else {
                    FileTransfer
                            .uploadFile(folderName, new File(media.getCacheFilePath()), new ProgressSubscriber(App.appContext, false) {
                                        @Override
                                        public void onProgress(int progress) {
                                            UploadTask.this.callback.onProgress(progress);
                                        }

                                        // handleResult overrides nothing; onNext casts each
                                        // emitted item to LoadResult and sends it here. onSuccess
                                        // runs before setUrl and the cache write, so the callback
                                        // sees media before its URL is updated.
                                        public void handleResult(LoadResult result) {
                                            super.onNext(result);
                                            UploadTask.this.callback.onSuccess(result);
                                            UploadTask.this.media.setUrl(result.getPath());
                                            ImageCacheDb.cacheFileByPath(UploadTask.this.media.getCacheFilePath(), result.getPath());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // super.onError runs before the callback hears of the
                                            // failure, and nothing is cached on this path.
                                            super.onError(e);
                                            UploadTask.this.callback.onFailure(e);
                                        }

                                        @Override
                                        public void onNext(Object o) {
                                            handleResult((LoadResult) o);
                                        }
                                    }
                            );
                }
            }
        }

    }

}
