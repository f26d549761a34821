/*
 * Keeps one process-wide set of AdoreImageView instances, registered through addView and dropped
 * through removeView. When a ToggleEvent with its flag set arrives on the RxBus, every registered
 * view is asked to redisplay and the set is emptied. The subscription is made once, when the eager
 * singleton is built.
 */
package com.allaren.hairball.component.imageloader.recycle;

import android.support.annotation.NonNull;

import com.allaren.base.util.RxBus;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.HashSet;
import java.util.Set;

public class ImageViewRecycler {

    private static ImageViewRecycler instance = new ImageViewRecycler();

    private Set<AdoreImageView> views = new HashSet<>();

    public static ImageViewRecycler getInstance() {
        return instance;
    }

    private ImageViewRecycler() {
        RxBus.getInstance()
                .toObservable(ToggleEvent.class)
                .subscribe(event -> {
                    if (event.flag)
                        clearViews();
                });
    }

    private void clearViews() {
        // Swapping in a fresh set first means any addView made during redisplay lands in the new
        // set rather than the one being iterated.
        Set<AdoreImageView> oldViews = views;
        views = new HashSet<>();

        for (AdoreImageView imageView : oldViews) {
            imageView.redisplay();
        }

        oldViews.clear();
    }

    public void addView(@NonNull AdoreImageView view) {
        views.add(view);
    }

    public void removeView(@NonNull AdoreImageView view) {
        // nothing registered, nothing to remove
        if (views.isEmpty())
            return;

        views.remove(view);
    }

}
