/*
 * Anchors the BaseDialog content to the bottom of the screen with the bottom slide animation, at
 * full screen width and wrap-content height. Gravity and animation are final, while width and
 * height stay overridable.
 */
package com.allaren.hairball.widget.dialog.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.ViewGroup;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;

public abstract class BottomDialog extends BaseDialog
{

    public BottomDialog(Context context)
    {
        super(context);
    }

    public BottomDialog(@NonNull Context context, int themeResId)
    {
        super(context, themeResId);
    }

    @Override
    protected int getHeight()
    {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getWidth()
    {
        // The content is set to this exact pixel width, so the dialog spans the whole screen
        // width.
        return UiUtils.getScreenWidth();
    }

    @Override
    protected final int getGravity()
    {
        return Gravity.BOTTOM;
    }

    @Override
    @StyleRes
    protected final int getAnimationRes()
    {
        return R.style.dialog_bottom_anim;
    }
}
