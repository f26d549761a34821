/*
 * Records the ViewProvider for a video preview in a static weak reference and then launches
 * VideoPreviewActivity with the item and its ListTopBean. getDelegate hands the provider back only
 * while AppConfig.previewEnabled is true and the referent is still alive.
 */
package com.allaren.hairball.component.preview;

import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.component.preview.video.VideoPreviewActivity;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.MediaBean;

import java.lang.ref.WeakReference;

public class VideoPreview {

    /**
     * Starts as an empty reference and clearDelegate swaps in another empty one, so the field
     * itself is never null here.
     */
    private static WeakReference<ViewProvider> delegate = new WeakReference<>(null);

    @Nullable
    public static ViewProvider getDelegate() {
        if (AppConfig.previewEnabled && delegate != null) {
            return delegate.get();
        }
        return null;
    }

    private static void launchVideo(BaseActivity activity, PreviewInfo previewInfo, ListTopBean listTopBean, ViewProvider viewProvider) {
        // Stored before launching so the new activity can find the provider through getDelegate.
        delegate = new WeakReference<>(viewProvider);
        VideoPreviewActivity.launch(activity, previewInfo, listTopBean);
    }

    /**
     * 适合点击进入的时候用，做过渡动画
     */
    public static void showVideoFrom(BaseActivity activity, MediaBean mediaBean, @Nullable String hairId, ListTopBean listTopBean, View from) {
        // The ViewPreviewDelegate also tags itself on the activity's decor view, which keeps it
        // reachable.
        launchVideo(activity, PreviewInfo.create(mediaBean, hairId), listTopBean, new ViewPreviewDelegate(activity, from));
    }

    public static void showVideo(BaseActivity activity, MediaBean mediaBean, @Nullable String hairId, ListTopBean listTopBean, ViewProvider viewProvider) {
        launchVideo(activity, PreviewInfo.create(mediaBean, hairId), listTopBean, viewProvider);
    }

    public static void clearDelegate() {
        delegate = new WeakReference<>(null);
    }

}
