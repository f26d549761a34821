package com.allaren.hairball.business.ad;

import android.content.Context;
import android.view.View;

import com.qq.e.ads.nativ.NativeExpressADView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide pool of ad views taken off screen by ADWrapView. A recycled ad view goes first to a
 * waiting listener (a wrap view left without an ad), else into the pool for the next obtainAdView.
 */
public class AdViewPool {

    private static volatile AdViewPool instance;

    private final LinkedList<NativeExpressADView> adViews = new LinkedList<>();
    private final List<WeakReference<AdViewRecycleListener>> listeners = new ArrayList<>();

    private AdViewPool() {
    }

    /**
     * One pool per process; the context is not kept.
     */
    public static AdViewPool getInstance(Context context) {
        if (instance == null) {
            synchronized (AdViewPool.class) {
                if (instance == null) {
                    instance = new AdViewPool();
                }
            }
        }
        return instance;
    }

    /**
     * Waits for the next recycled ad view; registering the same listener twice keeps one entry.
     */
    public void registerListener(AdViewRecycleListener listener) {
        if (findListener(listener) == null) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void recycleAdView(NativeExpressADView adView) {
        // Listeners collected since registering are skipped.
        while (!listeners.isEmpty()) {
            AdViewRecycleListener listener = listeners.remove(0).get();
            if (listener != null) {
                listener.addAdView(adView);
                return;
            }
        }
        adViews.add(adView);
    }

    /**
     * Takes the oldest pooled ad view, or null when the pool is empty. The caller stops waiting on
     * the pool either way.
     */
    public View obtainAdView(AdViewRecycleListener listener) {
        WeakReference<AdViewRecycleListener> ref = findListener(listener);
        if (ref != null) {
            listeners.remove(ref);
        }
        return adViews.poll();
    }

    private WeakReference<AdViewRecycleListener> findListener(AdViewRecycleListener listener) {
        for (Iterator<WeakReference<AdViewRecycleListener>> it = listeners.iterator(); it.hasNext(); ) {
            WeakReference<AdViewRecycleListener> ref = it.next();
            if (ref.get() == listener) {
                return ref;
            }
        }
        return null;
    }

    public interface AdViewRecycleListener {

        void addAdView(View adView);
    }
}
