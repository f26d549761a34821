package com.allaren.image.request;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests on worker threads, higher priority first, then in submission order.
 */
public class RequestExecutor {

    private final ThreadPoolExecutor executor;

    public RequestExecutor(int coreThreads, int maxThreads) {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "image-" + count.incrementAndGet());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        };
        // An unbounded queue never makes the pool grow past its core size, so the core size is
        // raised to the maximum and idle threads are allowed to end.
        executor = new ThreadPoolExecutor(Math.max(coreThreads, maxThreads), Math.max(coreThreads, maxThreads),
                30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), factory);
        executor.allowCoreThreadTimeOut(true);
    }

    public RequestExecutor() {
        this(3, 5);
    }

    public void submit(ImageRequest request) {
        executor.execute(request);
    }

    /**
     * Puts a waiting request back in the queue, so a changed priority counts.
     */
    public void reorder(ImageRequest request) {
        if (executor.getQueue().remove(request)) {
            executor.execute(request);
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
