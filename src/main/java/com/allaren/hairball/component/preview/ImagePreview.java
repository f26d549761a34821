/*
 * Opens the image preview screen for one media item or a list, passing a PreviewConfig in the
 * intent under "key_config". An optional ImagePreviewDelegate is kept in a static weak reference,
 * and the preview activity reads it through getDelegate to zoom from and back to the source view.
 * Entry points that take a source view or delegate store it before calling show, because
 * launchActivity and the launched activity both read getDelegate.
 */
package com.allaren.hairball.component.preview;

import android.content.Intent;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.component.preview.image.BasePreviewActivity;
import com.allaren.hairball.component.preview.image.ImagePreviewActivity;
import com.allaren.hairball.component.preview.model.PreviewConfig;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePreview {

    public interface ImagePreviewDelegate extends ViewProvider {
    }

    /**
     * Held weakly so a stored delegate does not keep its views or activity alive; a null field or
     * an empty reference both mean no delegate.
     */
    private static WeakReference<ImagePreviewDelegate> delegate;

    /**
     * Returns null while AppConfig.previewEnabled is false, even if a delegate was stored, so
     * every caller falls back to the plain transition.
     */
    @Nullable
    public static ImagePreviewDelegate getDelegate() {
        if (AppConfig.previewEnabled && delegate != null) {
            return delegate.get();
        }
        return null;
    }

    public static void show(BaseActivity activity, final PreviewConfig previewConfig) {
        launchActivity(activity, previewConfig, ImagePreviewActivity.class);
    }

    private static void launchActivity(BaseActivity activity, final PreviewConfig previewConfig, Class<? extends BasePreviewActivity> cls) {
        final Intent intent = new Intent(activity, cls);
        intent.putExtra("key_config", previewConfig);
        activity.startActivity(intent);

        // With no delegate the activity plays its fade-in; with one, the transition is cleared
        // because the preview screen runs its own zoom from the source view.
        if (getDelegate() == null) {
            activity.animateFadeRightIn();
        } else {
            activity.clearTransition();
        }
    }

    public static void showMedia(BaseActivity activity, MediaBean single, @Nullable String hairId) {
        if (single != null) {
            showList(activity, AppUtils.<PreviewInfo>toSingleList(PreviewInfo.create(single, hairId)), 0);
        }
    }

    /**
     * 适合点击进入的时候用，做过渡动画
     */
    public static void showMediaFrom(BaseActivity activity, MediaBean single, @Nullable String hairId, View from) {
        showMediaFromRect(activity, single, hairId, from, null);
    }

    /**
     * 适合点击进入的时候用，做过渡动画
     */
    public static void showMediaFromRect(BaseActivity activity, MediaBean single, @Nullable String hairId, View from, RectF bounds) {
        if (single != null) {
            // The new ViewPreviewDelegate sets itself as a tag on the activity's decor view, which
            // keeps it reachable while this class holds it only weakly.
            setDelegate(new ViewPreviewDelegate(activity, bounds, from));
            showList(activity, AppUtils.<PreviewInfo>toSingleList(PreviewInfo.create(single, hairId)), 0);
        }
    }

    public static void showList(BaseActivity activity, List<PreviewInfo> previews, int position) {
        show(activity, PreviewConfig.create(previews, position));
    }

    public static void showListWithDelegate(BaseActivity activity, List<? extends MediaBean> mediaList, List<String> hairIds, int position, long userId, @Nullable ImagePreviewDelegate imagePreviewDelegate) {
        if (activity != null) {
            // A null delegate resets the stored reference, so a delegate from an earlier preview
            // is not reused here.
            setDelegate(imagePreviewDelegate);
            show(activity, PreviewConfig.create(mediaList, hairIds, null, position, userId));
        }
    }

    private static void setDelegate(ImagePreviewDelegate imagePreviewDelegate) {
        if (imagePreviewDelegate != null) {
            Dispatcher.log("preview Image  imagePreviewDelegate");
            delegate = new WeakReference<>(imagePreviewDelegate);
        } else {
            delegate = null;
        }
    }

    /**
     * Clears the referent rather than the field, so getDelegate returns null until setDelegate
     * stores a new one.
     */
    public static void clearDelegate() {
        Dispatcher.log("preview Image  clearImageDelegate");
        if (delegate != null) {
            delegate.clear();
        }
    }

}
