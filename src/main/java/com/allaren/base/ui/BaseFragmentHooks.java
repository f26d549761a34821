/*
 * Static hook that BaseFragment.triggerFirstVisible calls; it is annotated for insertion into
 * BaseCommonFragment and, as shown, forwards to dispatchFirstVisible.
 */
package com.allaren.base.ui;

import me.ele.lancet.base.annotations.Insert;
import me.ele.lancet.base.annotations.TargetClass;

/**
 * <p>
 * 将某些方法的实现指定输出到某些类。
 * <p>
 */

class BaseFragmentHooks {

    @Insert("onFirstVisible")
    @TargetClass("com.allaren.base.base.BaseCommonFragment")
    static void firstVisible(BaseFragment fragment) {
        // 这是一个钩子方法。
        fragment.dispatchFirstVisible();
    }
}
