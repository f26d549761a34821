/*
 * Activity base that builds its presenter by reflection from getPresenterClass during construction
 * and attaches itself as the presenter's view. onResume, onPause and onDestroy are forwarded to
 * the presenter's resume, pause and onDestroy. If no presenter exists when instance state is
 * restored, another attempt is made to create one.
 */
package com.allaren.base.presenter;

import android.os.Bundle;
import android.support.annotation.CallSuper;

import com.allaren.base.Identifiable;
import com.allaren.base.Refreshable;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.ErrorReporter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * @description 提供作为View能力的Activity基类
 */
public abstract class PresenterActivity<PresenterType extends Identifiable> extends BaseActivity implements Refreshable<PresenterType> {

    protected PresenterType presenter;

    /**
     * Runs during construction, so getPresenterClass is called before subclass field initializers
     * and constructor bodies have run; its implementation must not rely on subclass fields.
     */
    public PresenterActivity() {
        createPresenter();
    }

    /**
     * Any existing presenter is destroyed first so its subscriptions stop before it is replaced.
     * setAccessible lets a private no-argument constructor be used; a missing one is reported as
     * an illegal state, and on any failure the field is left unchanged.
     */
    private void createPresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }

        Class<? extends PresenterType> presenterClass = getPresenterClass();
        if (presenterClass != null) {
            try {
                Constructor<? extends PresenterType> constructor = presenterClass.getDeclaredConstructor();
                constructor.setAccessible(true);

                PresenterType newPresenter = constructor.newInstance();
                newPresenter.attachView(this);
                setPresenter(newPresenter);
            } catch (InstantiationException e) {
                ErrorReporter.report(e);
            } catch (IllegalAccessException e) {
                ErrorReporter.report(e);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                ErrorReporter.reportIllegalState("Presenter必须提供无参数构造方法");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * @return Presenter的类型, 返回为null, 则不会生成对应presenter
     */
    protected abstract Class<? extends PresenterType> getPresenterClass();

    @Override
    public void refresh() {
        hideLoading();
    }

    @CallSuper
    public final void setPresenter(PresenterType p) {
        presenter = p;
    }

    /*
    页面存在于内存中时
     */

    @CallSuper
    @Override
    protected void onDestroy() {
        // The presenter's onDestroy unsubscribes its work and drops its reference to this
        // activity.
        super.onDestroy();

        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();

        if (presenter != null) {
            presenter.resume();
        }
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.pause();
        }
    }

    /*
    页面被杀死
     */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The presenter can only be null here if construction-time creation failed or
        // getPresenterClass returned null.
        super.onRestoreInstanceState(savedInstanceState);

        // 保证presenter非空
        if (presenter == null) {
            createPresenter();
        }
    }
}
