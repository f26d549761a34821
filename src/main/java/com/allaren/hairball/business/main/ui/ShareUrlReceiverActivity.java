/*
 * Activity with no presenter and no layout (id -1) that, once its data is initialised, shows a
 * short toast and finishes at once with a fade-left transition.
 */
package com.allaren.hairball.business.main.ui;

import android.os.Bundle;

import com.allaren.hairball.base.HairballBaseActivity;

import com.allaren.hairball.widget.toast.ToastUtils;

public class ShareUrlReceiverActivity extends HairballBaseActivity{
    @Override
    protected Class getPresenterClass() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @Override
    protected void initData(Bundle extras) {
        ToastUtils.showToast("接收Url");
        finish();
        animateFadeLeftIn();
    }
}
