/*
 * Implemented by ViewPreviewDelegate, where either method may yield null when no source view or
 * crop rectangle is known.
 */
package com.allaren.hairball.component.preview;

import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.hairball.model.entity.MediaBean;

/**
 * 提供预览过渡所需的视图和裁剪区域
 */
public interface ViewProvider {

    @Nullable
    View getView(MediaBean mediaBean, int pos);

    RectF getBounds(View mediaView);

}
