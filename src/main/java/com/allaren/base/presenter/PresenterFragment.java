/*
 * Fragment base that creates its presenter in onCreate with Class.newInstance and attaches itself
 * as the view. The presenter's resume and pause follow the visibility callbacks loadVisibleData
 * and onInvisible rather than onResume and onPause. onDestroy destroys the presenter, and
 * onViewStateRestored recreates it if it is missing.
 */
package com.allaren.base.presenter;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.allaren.base.Identifiable;
import com.allaren.base.Refreshable;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.ui.BaseFragment;
import com.allaren.base.util.ErrorReporter;

/**
 * @description 提供作为View能力的Fragment基类
 */
public abstract class PresenterFragment<PresenterType extends Identifiable> extends BaseFragment implements Refreshable<PresenterType> {

    protected PresenterType presenter;

    /*
    页面存在于内存中时
     */

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built here rather than during construction, so getPresenterClass
        // runs after the subclass is fully initialised.
        createPresenter();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    /**
     * Class.newInstance needs a no-argument constructor accessible from here, since no
     * setAccessible call is made, and any exception the constructor throws propagates uncaught.
     * When getPresenterClass returns null, no presenter is created.
     */
    private void createPresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }

        Class<? extends PresenterType> presenterClass = getPresenterClass();
        if (presenterClass != null) {
            try {
                PresenterType newPresenter = presenterClass.newInstance();
                newPresenter.attachView(this);
                setPresenter(newPresenter);
            } catch (java.lang.InstantiationException e) {
                ErrorReporter.report(e);
            } catch (IllegalAccessException e) {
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
        // Hides loading only when hosted by a BaseActivity; a detached fragment, whose
        // getActivity() is null, does nothing.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideLoading();
        }
    }

    @CallSuper
    public void setPresenter(PresenterType p) {
        presenter = p;
    }

    @CallSuper
    @Override
    protected void loadVisibleData() {
        super.loadVisibleData();

        if (presenter != null) {
            // Resumes the presenter each time the fragment becomes visible and loads its data.
            presenter.resume();
        }
    }

    @CallSuper
    @Override
    public void onInvisible() {
        super.onInvisible();

        if (presenter != null) {
            // Pauses the presenter whenever the fragment leaves the screen, even though the
            // fragment stays alive.
            presenter.pause();
        }
    }

    /*
    页面被杀死
     */

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Retries creation when onCreate produced no presenter, for example after an instantiation
        // failure.
        if (presenter == null) {
            createPresenter();
        }
    }
}
