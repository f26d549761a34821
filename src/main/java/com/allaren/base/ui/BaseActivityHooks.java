/*
 * Static hooks that BaseActivity calls for its creation check, resume and first-visible steps;
 * each is annotated for insertion into the named BaseCommonActivity method and, as shown, forwards
 * to the matching BaseActivity member.
 */
package com.allaren.base.ui;

import me.ele.lancet.base.annotations.Insert;
import me.ele.lancet.base.annotations.TargetClass;

/**
 * <p>
 * 将某些方法的实现指定输出到某些类。
 * <p>
 */

class BaseActivityHooks {

    @Insert("onCreateBefore")
    @TargetClass("com.allaren.base.base.BaseCommonActivity")
    static boolean onCreateBefore(BaseActivity activity) {
        return activity.isCreateAllowed();
    }

    @Insert("onResume")
    @TargetClass("com.allaren.base.base.BaseCommonActivity")
    static void onResume(BaseActivity activity) {
        activity.dispatchResume();
    }

    /**
     * 在Activity新建之后，第一次获取焦点时调用。
     *
     * @param activity
     */
    @Insert("onFirstVisible")
    @TargetClass("com.allaren.base.base.BaseCommonActivity")
    static void onFirstVisible(BaseActivity activity) {
        activity.onFirstVisible();
    }
}
