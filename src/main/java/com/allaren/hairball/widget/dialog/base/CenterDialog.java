/*
 * Centers the BaseDialog content at 70% of screen width and wrap-content height, with the center
 * animation. Gravity is final; size and animation can be overridden.
 */
package com.allaren.hairball.widget.dialog.base;

import android.content.Context;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.ViewGroup;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;

public abstract class CenterDialog extends BaseDialog
{
    public CenterDialog(Context context)
    {
        super(context);
    }

    @Override
    protected int getHeight()
    {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getWidth()
    {
        // The product is truncated, for example a 1080 px screen gives (int) 756.0 = 756 px.
        return (int) (UiUtils.getScreenWidth() * 0.7f);
    }

    @Override
    protected final int getGravity()
    {
        return Gravity.CENTER;
    }

    @Override
    @StyleRes
    protected int getAnimationRes()
    {
        return R.style.dialog_center_anim;
    }

}
