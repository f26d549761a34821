/*
 * Activity base that builds its presenter by reflection from the class the subclass names and
 * attaches itself as that presenter's view. It forwards pause, resume and destroy to the
 * presenter, and a presenter that is a LifecycleObserver is also registered on the activity's
 * lifecycle. Loading calls from the view interface map onto the base activity's dialog.
 */
package com.allaren.base.basemvp;

import android.arch.lifecycle.LifecycleObserver;
import android.os.Bundle;
import android.support.annotation.CallSuper;

import com.allaren.base.BasePresenter;
import com.allaren.base.MvpView;
import com.allaren.base.base.BaseCommonActivity;

import debug.DebugLog;
import logging.ErrorLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class BaseMvpActivity<PresenterType extends BasePresenter> extends BaseCommonActivity implements MvpView<PresenterType> {
    protected PresenterType presenter;

    public BaseMvpActivity() {
        // Runs in the constructor, before subclass field initialisers and before onCreate, so
        // getPresenterClass must not rely on subclass fields.
        createPresenter();
    }

    /**
     * Destroys any existing presenter first. A null class or any reflection failure is logged, and
     * the presenter field keeps its old value.
     */
    private void createPresenter() {
        if (presenter != null) {
            presenter.destroy();
        }
        Class<? extends PresenterType> presenterClass = getPresenterClass();
        if (presenterClass != null) {
            try {
                // Needs a no-argument constructor; setAccessible lets it be non-public.
                Constructor<? extends PresenterType> constructor = presenterClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                PresenterType newPresenter = constructor.newInstance();
                newPresenter.attachView(BaseMvpActivity.this);
                this.setPresenter(newPresenter);
            } catch (InstantiationException e) {
                DebugLog.error(e);
            } catch (IllegalAccessException e) {
                DebugLog.error(e);
            } catch (NoSuchMethodException e) {
                ErrorLogger.log(e);
                DebugLog.error("Presenter必须提供无参数构造方法");
            } catch (InvocationTargetException e) {
                ErrorLogger.log(e);
                DebugLog.error(e);
            }
        }
    }

    protected abstract Class<? extends PresenterType> getPresenterClass();


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Retries creation only when the constructor-time attempt left no presenter.
        if (presenter == null) createPresenter();
    }

    @Override
    @CallSuper
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.pause();
        }
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.resume();
        }
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // super runs first, so the dialog and subscriptions are cleared before the presenter is
        // destroyed.
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    /******************MvpView方法实现*******************/
    public PresenterType getPresenter() {
        return presenter;
    }

    @Override
    @CallSuper
    public final void setPresenter(PresenterType presenter) {
        this.presenter = presenter;
        //如果Presenter是LifecycleObserver，并且getLifecycle()不为null，就监听
        if (this.presenter instanceof LifecycleObserver && getLifecycle() != null) {
            getLifecycle().addObserver((LifecycleObserver) this.presenter);
        }
    }

    @Override
    public void showLoadingDialog(String content, boolean canBack) {
        // The content text is not used; only canBack reaches the shared dialog.
        showLoadingDialog(canBack);
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }
}
