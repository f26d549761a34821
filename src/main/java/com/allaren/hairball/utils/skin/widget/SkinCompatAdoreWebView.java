/*
 * Gives AdoreWebView a skinnable background: the helper reads background attributes at
 * construction, tracks later setBackgroundResource calls and reapplies the background in
 * applySkin.
 */
package com.allaren.hairball.utils.skin.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.allaren.base.widget.AdoreWebView;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinSupportable;

public class SkinCompatAdoreWebView extends AdoreWebView implements SkinSupportable {
    private SkinBackgroundHelper skinBackgroundHelper;

    public SkinCompatAdoreWebView(Context context, AttributeSet attrs) {
        // There is no Context-only constructor here, so unlike the other wrappers this class does
        // not register itself with the skin layout inflater.
        this(context, attrs, 0);
    }

    public SkinCompatAdoreWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor the helper stays null, which is why each later use is null-checked.
        if (isInEditMode()) {
            return;
        }
        skinBackgroundHelper = new SkinBackgroundHelper(this);
        skinBackgroundHelper.loadFromAttributes(attrs, defStyleAttr);
    }



    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (skinBackgroundHelper != null) {
            skinBackgroundHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void applySkin() {
        if (skinBackgroundHelper != null) {
            skinBackgroundHelper.applySkin();
        }
    }
}
