/*
 * Base activity that declares no presenter class and leaves data and view initialization empty for
 * subclasses to override.
 */
package com.allaren.hairball.base;

import android.os.Bundle;

public abstract class SampleActivity extends HairballBaseActivity {

    @Override
    protected Class getPresenterClass() {
        return null;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

}
