/*
 * Shows layout_detail_no_find with swipe-back enabled. When UiUtils.isKitKatOrLater holds,
 * initData moves the back view down by the status bar height through its FrameLayout margin. A
 * back press runs the base behaviour, then animateFadeLeftIn.
 */
package com.allaren.hairball.business.common.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.utils.UiUtils;

public class NoFoundActivity extends BaseActivity {

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if(UiUtils.isKitKatOrLater(this)){
            // The cast requires the back view's parent to be a FrameLayout; the margin is changed
            // in place on its existing layout params.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.iv_back_no_find).getLayoutParams();
            layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(App.appContext);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_detail_no_find;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
