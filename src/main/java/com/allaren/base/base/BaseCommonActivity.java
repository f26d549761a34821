/*
 * Base activity that runs one fixed creation sequence. onCreate resets the event subscriptions and
 * recovers the caller tag, then checks canInitialize, sets the layout, finishes older instances
 * with the same uid, and calls initViews then initData. Subclasses supply the layout id, the
 * loading dialog and the two init hooks. The view cache, the lazily built loading dialog and the
 * subscription holder live as long as the activity and are cleared in onDestroy. Explicit launches
 * of this app's own activities carry the caller's tag, which the started activity reads back into
 * activityFrom.
 */
package com.allaren.base.base;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import utils.SubscriptionHolder;
import utils.ViewUtils;

import com.allaren.base.AppActivityManager;
import com.allaren.base.ResourceIds;

import debug.DebugLog;
import events.Event;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Activity基类，包含一些常用接口
 */

public abstract class BaseCommonActivity extends ActivityBase {

    /**
     * Extra key for the launching activity's tag; the same key stores the tag in saved state.
     */
    public static final String EXTRA_ACTIVITY_FROM = "KEY_ACTIVITY_FROM";

    /**
     * Fallback tag when restoring from saved state that holds no tag.
     */
    public static final String FROM_NONE = "NONE";

    public SubscriptionHolder subscriptions;

    /**
     * A null lookup result is stored too, but get still returns null for it, so the lookup simply
     * repeats next time.
     */
    protected final SparseArray<View> viewCache = new SparseArray<>();
    private TextView titleView;

    protected BaseCommonActivity activityInstance;

    /**
     * Becomes true after the first focus gain, so onWindowFirstFocus runs once per creation.
     */
    public boolean focusHandled;

    protected Dialog loadingDialog;

    protected String activityFrom;

    /**
     * 子类实现此方法 返回layoutId  以便可以在onCreate(Bundle savedInstanceState)中统一设置ContentView
     */
    protected abstract int getLayoutId();

    /**
     * 设置View
     */
    protected abstract void initViews(Bundle savedInstanceState);

    /**
     * 初始化数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * Returning false makes onCreate finish the activity before any layout or init hook runs.
     */
    protected boolean canInitialize() {
        return true;
    }

    /**
     * The cast is unchecked: asking for the wrong view type throws ClassCastException where the
     * result is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewCached(@IdRes int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return (T) view;
    }

    /**
     * A null ids array does nothing; each listed id must resolve to a view in the current layout.
     */
    public final void setClickListeners(View.OnClickListener l, int... ids) {
        if (ids != null) {
            for (int id : ids) {
                findViewCached(id).setOnClickListener(l);
            }
        }
    }

    /**
     * Hides the soft keyboard tied to the given view before the back press is handled.
     */
    public void back(View view) {
        ViewUtils.hideSoftInput(view);
        onBackPressed();
    }

    /**
     * Null events are ignored, and so are calls made before onCreate has created the holder.
     */
    public void addSubscription(Event event) {
        if (event != null && subscriptions != null) subscriptions.add(event);
    }

    protected void removeSubscription(Event event) {
        if (subscriptions != null) subscriptions.remove(event);
    }

    protected void openActivity(Class pClass) {
        Intent intent = new Intent();
        intent.setClass(this, pClass);
        startActivity(intent);
    }

    protected void openActivity(Class pClass, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, pClass);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void showLoading() {
        showLoadingDialog(true);
    }

    /**
     * The dialog is built once and reused. canBack decides whether Back cancels it, touches
     * outside never do, and calls after finish or destruction are ignored.
     */
    public void showLoadingDialog(boolean canBack) {
        if (isDestroyed()) return;
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog();
        }
        loadingDialog.setCancelable(canBack);
        loadingDialog.setCanceledOnTouchOutside(false);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (isDestroyed()) return;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }

    }

    /**
     * Hook run on the first window focus gain after onCreate.
     */
    protected void onWindowFirstFocus() {
    }

    /**
     * 关闭同一类型且uid相同的其他页面
     */
    @CallSuper
    protected void finishDuplicateActivities(Bundle savedInstanceState) {
        // Only activities implementing IIDOnly take part. An empty uid logs a warning and skips
        // the check, and "ignore" opts out silently.
        if (this instanceof IIDOnly) {
            String pageId = ((IIDOnly) this).getUid();
            if (TextUtils.isEmpty(pageId)) {
                DebugLog.warn("IIDOnly uid不能返回null");
                return;
            }
            if ("ignore".equals(pageId)) {
                return;
            }
            Stack<Activity> stack = AppActivityManager.getInstance().getActivityStack();
            // Matches are collected first and finished in a second loop, keeping the
            // finishActivity calls out of the iteration over the stack.
            ArrayList<Activity> duplicates = new ArrayList<>();
            for (Activity activity : stack) {
                // The class check comes before the cast, so every matched activity implements
                // IIDOnly.
                if (activity.getClass() == getClass() && activity != this && pageId.equals(((IIDOnly) activity).getUid())) {
                    duplicates.add(activity);
                }
            }
            for (Activity activity : duplicates) {
                AppActivityManager.getInstance().finishActivity(activity);
            }
        }
    }

    @NonNull
    protected abstract Dialog createLoadingDialog();

    @NonNull
    protected String getDefaultFrom() {
        // Default tag is the fully qualified class name of the launching activity.
        return getClass().getName();
    }

    protected final void addFromExtra(Intent intent) {
        // A tag already set on the intent is kept, so a tag set by the caller wins.
        if (intent.getStringExtra(EXTRA_ACTIVITY_FROM) == null) {
            intent.putExtra(EXTRA_ACTIVITY_FROM, getDefaultFrom());
        }
    }

    @Override
    public final boolean isDestroyed() {
        // Counts a finishing activity as destroyed too, so dialog, title and focus work stops once
        // finish() is called.
        return isFinishing() || getLifecycleState() == Lifecycle.State.DESTROYED;
    }

    public Lifecycle.State getLifecycleState() {
        return getLifecycle().getCurrentState();
    }

    @Override
    @CallSuper
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        /* 此方法重写后无法使用*/
        if (subscriptions == null || subscriptions.isUnsubscribed()) {
            // A holder that is already unsubscribed is replaced; a live one is only emptied.
            subscriptions = new SubscriptionHolder();
        } else {
            subscriptions.clear();
        }

        // The intent's tag comes first. Saved state is used only when the intent has none, and a
        // missing or null saved value gives FROM_NONE.
        activityFrom = getIntent().getStringExtra(EXTRA_ACTIVITY_FROM);
        // 状态恢复
        if (activityFrom == null && savedInstanceState != null) {
            activityFrom = savedInstanceState.getString(EXTRA_ACTIVITY_FROM, FROM_NONE);
        }
        super.onCreate(savedInstanceState);
        //  避免重复处理Window焦点指向
        activityInstance = this;
        // Resets the first-focus flag for this creation.
        focusHandled = false;

        if (!canInitialize()) {
            finish();
            return;
        }

        int layoutId = getLayoutId();
        // -1 means the subclass sets no content view and the init hooks still run; 0 logs an error
        // and returns before the duplicate check and both init hooks.
        if (layoutId == 0 || layoutId == -1) {
            if (layoutId != -1) {
                DebugLog.error("没有提供正确的LayoutId");
                return;
            }
        } else {
            setContentView(layoutId);
        }

        // Same-class activities with the same uid are finished before this one initialises its
        // views and data.
        finishDuplicateActivities(savedInstanceState);

        initViews(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        if (outState != null) {
            // Stores the tag so that a recreation without an intent tag can restore it in
            // onCreate.
            outState.putString(EXTRA_ACTIVITY_FROM, activityFrom);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (isDestroyed()) return;
        if (titleView == null) {
            // The title view is looked up through the shared tv_title id; while it is absent the
            // lookup repeats and the text is skipped.
            titleView = findViewById(ResourceIds.Ids.tv_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            finish();
        }
    }

    @Override
    @CallSuper
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus events after finishing are dropped entirely, including the super call.
        if (isDestroyed()) return;
        if (hasFocus && !focusHandled) {
            onWindowFirstFocus();
            focusHandled = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    @CallSuper
    public void startActivityForResult(Intent intent, int requestCode) {
        ComponentName componentName = intent.getComponent();
        String packageName = componentName != null ? componentName.getPackageName() : null;
        // Only explicit intents without an action that target this app's own package get tagged;
        // implicit intents and other apps' activities are left untouched.
        if (intent.getAction() == null && getPackageName() != null && getPackageName().equals(packageName)) {
            addFromExtra(intent);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    @CallSuper
    protected void onPause() {
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // A failure while cancelling the dialog is only logged, so the cleanup below still runs.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        if (subscriptions != null) subscriptions.clear();
        // Drops the cached views so they are not kept past destruction.
        viewCache.clear();
        super.onDestroy();
    }
}
