/*
 * Keeps a shared, lock-guarded queue of spare RectF objects so callers can reuse them instead of
 * allocating new ones.
 */
package com.allaren.image.util;

import android.graphics.RectF;

import java.util.ArrayDeque;

/**
 * Reuses RectF objects on hot paths. obtain() gives an emptied rect; recycle() returns it.
 */
public class RectPool {

    /**
     * Cap on pooled rects; recycle() drops any beyond it.
     */
    private static final int MAX = 20;
    private static final ArrayDeque<RectF> pool = new ArrayDeque<>();

    public static RectF obtain() {
        synchronized (pool) {
            RectF rect = pool.poll();
            if (rect != null) {
                rect.setEmpty();
                return rect;
            }
        }
        // Allocates outside the lock when the pool is empty.
        return new RectF();
    }

    public static void recycle(RectF rect) {
        // Null is ignored.
        if (rect == null) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < MAX) {
                pool.offer(rect);
            }
        }
    }
}
