/*
 * Web view that takes part in skin switching through a SkinBackgroundHelper, which loads the
 * background from XML attributes and reapplies it when applySkin is called.
 */
package com.allaren.hairball.utils.skin.widget;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import com.allaren.base.widget.AdoreWebView;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinSupportable;

import com.allaren.skin.SkinManager;
import com.allaren.skin.inflater.SkinLayoutInflater;

public class SkinCompatWebView extends AdoreWebView implements SkinSupportable
{
    private SkinBackgroundHelper backgroundHelper;

    /**
     * The code-only constructor also registers this view with the skin inflater of an
     * AppCompatActivity context. The chained constructor has already created the helper by the
     * time the view is added.
     */
    public SkinCompatWebView(Context context)
    {
        this(context, null);

        if (context instanceof AppCompatActivity)
        {
            SkinLayoutInflater delegate = SkinManager.getInstance().getSkinLayoutInflater(((AppCompatActivity) context));
            if (delegate != null)
            {
                delegate.addSkinView(this);
            }
        }
    }

    public SkinCompatWebView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SkinCompatWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // In the layout editor the helper stays null, so every later call checks for null first.
        if (!isInEditMode())
        {
            backgroundHelper = new SkinBackgroundHelper(this);
            backgroundHelper.loadFromAttributes(attrs, defStyleAttr);
        }
    }

    @Override public void setBackgroundResource(int resId)
    {
        // The platform applies the resource first, and then the helper is given the same resource
        // id.
        super.setBackgroundResource(resId);

        if (backgroundHelper != null)
        {
            backgroundHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void applySkin()
    {
        if (backgroundHelper != null)
        {
            backgroundHelper.applySkin();
        }
    }
}
