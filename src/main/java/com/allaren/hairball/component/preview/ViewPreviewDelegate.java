/*
 * Maps pager positions to source views, given in order and held weakly, and supplies the crop
 * bounds for the preview zoom. Those bounds are either fixed at construction or taken from the
 * hosting activity when it is a BoundsProvider. Construction also stores the delegate as a tag on
 * the activity's decor view.
 */
package com.allaren.hairball.component.preview;

import android.app.Activity;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewPreviewDelegate implements ImagePreview.ImagePreviewDelegate {

    private RectF bounds;

    private final List<WeakReference<View>> viewRefs = new ArrayList<>();

    public ViewPreviewDelegate(BaseActivity context, RectF bounds, @NonNull View... views) {
        this(context, views);
        this.bounds = bounds;
    }

    public ViewPreviewDelegate(BaseActivity context, @NonNull View... views) {
        for (View view : views) {
            viewRefs.add(new WeakReference<>(view));
        }

        // 设置到当前activity
        context.getWindow().getDecorView().setTag(R.id.auto_delegate, this);
    }

    @Override
    public View getView(MediaBean mediaBean, int pos) {
        // The media item is ignored; position n maps to the n-th view passed in, and a view that
        // has already been collected yields null.
        if (pos >= viewRefs.size()) {
            return null;
        }

        return viewRefs.get(pos).get();
    }

    @Override
    public RectF getBounds(View mediaView) {
        // Fixed bounds win; otherwise the activity owning mediaView may supply them, and null
        // means no crop.
        if (bounds != null) {
            return bounds;
        }

        Activity activity = AppUtils.getActivity(mediaView.getContext());
        if (activity instanceof BoundsProvider) {
            return ((BoundsProvider) activity).getBounds();
        }

        return null;
    }

}
