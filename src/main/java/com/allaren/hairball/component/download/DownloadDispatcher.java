/*
 * Coalesces file downloads so that every target asking for the same URL shares one network
 * transfer written into the thumbnail disk cache. Public download calls queue a DownloadRunnable
 * on a one-thread executor, and its run calls startDownload, which either answers from the cache,
 * joins an existing queue for the URL, or opens a cache editor and starts
 * FileTransfer.downloadFile. Two static maps hold the shared state: taskQueues maps the URL's md5
 * to a list of waiting DownloadTasks, with a SubscriptionHolder at index 0 once the transfer has
 * started, and keysByTarget maps each target to the key it waits on. Subscriber callbacks fan
 * progress, success and error out to the tasks, and onFinish clears the queue and its map entries.
 */
package com.allaren.hairball.component.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.allaren.base.util.Md5Utils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.data.MediaCache;
import com.allaren.hairball.network.FileTransfer;
import com.allaren.hairball.network.listener.ProgressSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.cache.ImageCacheStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import rx.Subscriber;
import rx.Subscription;

public class DownloadDispatcher {
    /**
     * Created lazily by getInstance; volatile so a thread skipping the lock sees a fully built
     * instance.
     */
    private static volatile DownloadDispatcher instance;

    /**
     * One worker thread, so startDownload calls run one at a time in the order download was
     * called.
     */
    private ExecutorService executor;

    // key为下载地址的md5
    // 下标0为订阅持有者，其后为等待结果的下载任务
    private static Map<String, ArrayList<Object>> taskQueues = new ConcurrentHashMap<>();

    /**
     * A target waits on at most one key; a new request for a different URL makes cancelForTarget
     * drop the old wait.
     */
    private static Map<Object, String> keysByTarget = new ConcurrentHashMap<>();

    /**
     * Read and bumped only through nextThreadId to number worker threads.
     */
    private static int threadCount = 0;

    private static int requestCount = 0;

    /**
     * Owns the network subscription and cache editor of one running download, so both can be
     * dropped together when no task is left waiting.
     */
    private class SubscriptionHolder {
        private Subscription subscription;
        private DiskCache.Editor editor;

        SubscriptionHolder(Subscription subscription, DiskCache.Editor editor) {
            this.subscription = subscription;
            this.editor = editor;
        }

        /**
         * Unsubscribes only when still subscribed, then aborts the pending cache edit.
         */
        void release() {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            if (editor != null) {
                editor.abort();
            }
        }
    }

    /**
     * Carries one request's arguments from the caller's thread to the dispatcher thread.
     */
    private class DownloadRunnable implements Runnable {

        private String key;

        private DownloadTask.DownloadListener listener;

        private Object target;

        private boolean localOnly;

        private DownloadRunnable(@NonNull final String key, Object target, boolean localOnly, DownloadTask.DownloadListener listener) {
            requestCount++;

            this.key = key;
            this.listener = listener;
            this.target = target;
            this.localOnly = localOnly;
        }

        @Override
        public void run() {
            DownloadDispatcher.this.startDownload(key, target, localOnly, listener);
        }
    }

    private DownloadDispatcher() {
        // The first worker thread is named "DownLoadFileDispatchThread-0", since nextThreadId
        // starts at 0.
        executor = Executors.newFixedThreadPool(1, (Runnable r) -> new Thread(r, "DownLoadFileDispatchThread-" + nextThreadId()));
    }

    public static DownloadDispatcher getInstance() {
        if (instance == null) {
            synchronized (Object.class) {
                // Second null check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new DownloadDispatcher();
                }
            }
        }

        return instance;
    }

    /**
     * Looks up the key the target waits on and removes that target's task, scanning from the end
     * and stopping at the first match. With a null or empty url the wait is always cancelled; with
     * a url it is cancelled only when the target was waiting on a different URL, so repeating a
     * request for the same URL keeps the running transfer. When only the SubscriptionHolder
     * remains, the queue is dropped and the transfer and cache edit are released.
     */
    private synchronized void cancelForTarget(@NonNull Object target, String url) {
        String key = keysByTarget.get(target);
        if (!TextUtils.isEmpty(key)) {
            ArrayList<Object> tasks = taskQueues.get(key);
            if (tasks == null) {
                return;
            }

            int last = tasks.size() - 1;
            // Index 0 is skipped because it holds the SubscriptionHolder, not a task.
            for (int i = last; i >= 1; i--) {
                Object o = tasks.get(i);
                if (o instanceof DownloadTask) {
                    DownloadTask task = (DownloadTask) o;
                    if (task.getTarget().equals(target) &&
                            (TextUtils.isEmpty(url) || !Md5Utils.md5OfString(url).equals(key))) {
                        task.detach();
                        tasks.remove(task);
                        keysByTarget.remove(target);

                        // Example: queue [holder, taskA]; removing taskA leaves [holder], size 1,
                        // so nobody waits and the download is torn down.
                        if (tasks.size() == 1 && tasks.get(0) instanceof SubscriptionHolder) {
                            SubscriptionHolder holder = (SubscriptionHolder) tasks.remove(0);
                            taskQueues.remove(key);
                            holder.release();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Calls onProgress for each task from the end down to index 1; detached tasks have a null
     * listener and are skipped.
     */
    private synchronized void notifyProgress(String key, int progress, ArrayList<Object> tasks) {
        int last = tasks.size() - 1;
        for (int i = last; i >= 1; i--) {
            Object o = tasks.get(i);
            if (o instanceof DownloadTask) {
                DownloadTask.DownloadListener listener = ((DownloadTask) o).getListener();
                if (listener != null) {
                    listener.onProgress(key, progress);
                }
            }
        }
    }

    /**
     * Same scan as notifyProgress; every listener receives the same LoadResult object.
     */
    private synchronized void notifySuccess(String key, LoadResult result, ArrayList<Object> tasks) {
        int last = tasks.size() - 1;
        for (int i = last; i >= 1; i--) {
            Object o = tasks.get(i);
            if (o instanceof DownloadTask) {
                DownloadTask.DownloadListener listener = ((DownloadTask) o).getListener();
                if (listener != null) {
                    listener.onSuccess(key, result);
                }
            }
        }
    }

    /**
     * Same scan as notifyProgress, passing the same Throwable to each listener.
     */
    private synchronized void notifyError(String key, Throwable e, ArrayList<Object> tasks) {
        int last = tasks.size() - 1;
        for (int i = last; i >= 1; i--) {
            Object o = tasks.get(i);
            if (o instanceof DownloadTask) {
                DownloadTask.DownloadListener listener = ((DownloadTask) o).getListener();
                if (listener != null) {
                    listener.onError(key, e);
                }
            }
        }
    }

    /**
     * Runs on the dispatcher thread while holding the instance lock, which the cancel path and the
     * subscriber callbacks also take.
     */
    private synchronized void startDownload(final String url, Object target, boolean localOnly, DownloadTask.DownloadListener listener) {
        // First drop any wait this target has on another URL.
        cancelForTarget(target, url);

        // Queues are keyed by the md5 of the URL, while listeners are called with the URL itself.
        String key = Md5Utils.md5OfString(url);
        final ArrayList<Object> queue = taskQueues.get(key);
        // A queue already exists only while a transfer for this URL is running, so the request
        // joins it and makes no cache lookup.
        if (queue != null) {
            // A target's earlier task in this queue is replaced by the new one.
            for (int i = queue.size() - 1; i >= 1; i--) {
                Object o = queue.get(i);
                if (o instanceof DownloadTask && ((DownloadTask) o).getTarget().equals(target)) {
                    ((DownloadTask) o).detach();
                    queue.remove(i);
                }
            }
            // The new task gets the remaining progress updates and the final result of the shared
            // transfer.
            queue.add(new DownloadTask(url, target, listener));
            keysByTarget.put(target, key);
        } else {
            DownloadTask task = new DownloadTask(url, target, listener);

            // The cache is checked only when no transfer for this URL is running.
            ImageCacheStore store = MediaCache.getThumbCache(App.appContext);

            DiskCache.Entry entry = store.get(url);
            // A cached, non-empty file is served on the scheduler: progress 100, then success with
            // the file's absolute path; no queue is kept.
            if (entry != null && !FileUtils.isEmptyFile(entry.getFile())) {
                DownloadTask.DownloadListener taskListener = task.getListener();
                if (taskListener != null) {
                    TaskScheduler.schedule(() -> {
                        taskListener.onProgress(url, 100);
                        LoadResult result = new LoadResult();
                        result.setPath(entry.getFile().getAbsolutePath());
                        taskListener.onSuccess(url, result);
                    });
                }
                taskQueues.remove(key);
            } else if (localOnly) {
                DownloadTask.DownloadListener taskListener = task.getListener();
                if (taskListener != null) {
                    TaskScheduler.schedule(() -> taskListener.onError(url, new IllegalStateException("只下载本地，但是本地找不到花村"))
                    );
                }
                taskQueues.remove(key);
            } else {
                // The store's per-URL lock is held only while the editor and its stream are
                // opened, and the finally block releases it on both the success and the
                // IOException path.
                ReentrantLock lock = store.getLock(url);
                if (lock != null) {
                    lock.lock();
                }

                // When edit returns null, os stays null and the request ends at the os check below
                // without any callback.
                final DiskCache.Editor editor = store.edit(url);

                OutputStream os = null;
                try {
                    if (editor != null) {
                        os = editor.newOutputStream();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    editor.abort();
                    DownloadTask.DownloadListener taskListener = task.getListener();
                    if (taskListener != null) {
                        TaskScheduler.schedule(() -> taskListener.onError(url, e));
                    }
                    return;
                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }

                if (os == null) {
                    return;
                }

                // The task goes in first; the SubscriptionHolder is inserted at index 0 once
                // downloadFile returns its Subscription.
                final ArrayList<Object> newQueue = new ArrayList<>();
                newQueue.add(task);

                // Registered before the transfer starts so that later requests for this URL join
                // the queue.
                taskQueues.put(key, newQueue);
                keysByTarget.put(task.getTarget(), key);

                Subscription subscription = FileTransfer.downloadFile(url, os,
                        new ProgressSubscriber(App.appContext, false) {
                            @Override
                            public void onProgress(int percent) {
                                notifyProgress(url, percent, newQueue);
                            }

                            @Override
                            public void onNext(Object result) {
                                handleResult((LoadResult) result);
                            }

                            // On success, edits are committed before the entry's path is read; a
                            // missing entry or file is reported as an error instead of success.
                            public void handleResult(LoadResult result) {
                                super.onNext(result);
                                // Commit first so the cache entry exists before its path is read.
                                // If commit or the lookup throws, the edit is aborted and the
                                // listeners get the error.
                                if (result.isSuccess()) {
                                    try {
                                        editor.commit();
                                        DiskCache.Entry entry = store.get(url);
                                        if (entry != null && entry.getFile() != null) {
                                            result.setPath(entry.getFile().getAbsolutePath());
                                            notifySuccess(url, result, newQueue);
                                        } else {
                                            notifyError(url, new IllegalStateException("file"), newQueue);
                                        }
                                    } catch (Exception e) {
                                        editor.abort();
                                        notifyError(url, e, newQueue);
                                    }

                                } else {
                                    notifyError(url, new IllegalStateException("download failed"), newQueue);
                                    editor.abort();
                                }
                            }

                            @Override
                            protected void onFinish(Subscriber subscriber) {
                                super.onFinish(subscriber);
                                synchronized (DownloadDispatcher.this) {
                                    int last = newQueue.size() - 1;
                                    for (int i = last; i >= 1; i--) {
                                        Object o = newQueue.get(i);
                                        if (o instanceof DownloadTask) {
                                            DownloadTask task = (DownloadTask) o;
                                            keysByTarget.remove(task.getTarget());
                                            task.detach();
                                            taskQueues.get(key).remove(task);
                                        }
                                    }
                                    taskQueues.remove(key);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                notifyError(url, e, newQueue);
                                editor.abort();
                                super.onError(e);
                            }
                        });
                // Putting the holder at index 0 shifts the tasks to indexes 1 and up, the range
                // every scan in this class walks.
                newQueue.add(0, new SubscriptionHolder(subscription, editor));
            }
        }
    }

    /**
     * Static and synchronized so each call returns a different number.
     */
    private static synchronized int nextThreadId() {
        return threadCount++;
    }

    /**
     * A null url makes cancelForTarget cancel whatever URL the target is waiting on.
     */
    public void cancel(@NonNull Object target) {
        cancelForTarget(target, null);
    }


    /**
     * Network download allowed; same as passing localOnly false.
     */
    public void download(@NonNull final String url, Object target, final DownloadTask.DownloadListener listener) {
        download(url, target, false, listener);
    }

    /**
     * A null or empty url is ignored with no callback; otherwise the call returns at once and the
     * work runs later on the dispatcher thread.
     */
    public void download(@NonNull final String url, Object target, boolean localOnly, final DownloadTask.DownloadListener listener) {
        if (!TextUtils.isEmpty(url)) {
            executor.execute(new DownloadRunnable(url, target, localOnly, listener));
        }
    }
}
