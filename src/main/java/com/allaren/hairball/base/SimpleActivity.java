/*
 * Gives HairballBaseActivity empty initView and initData bodies and returns null from
 * getPresenterClass, so subclasses override only the hooks they use.
 */
package com.allaren.hairball.base;

import android.os.Bundle;

public abstract class SimpleActivity extends HairballBaseActivity {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected Class getPresenterClass() {
        return null;
    }

}
