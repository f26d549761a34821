/*
 * Base activity that runs a fixed creation sequence and tracks page state for subclasses. The
 * final onCreate restores the caller tag and runs the creation check through BaseActivityHooks. It
 * then sets the layout, finishes older same-uid copies when the subclass is a UidProvider, and
 * calls initView and then initData. The subscription list, the lazily built loading dialog and the
 * view cache live with the activity and are cleared in onDestroy. onDestroy also sets the
 * destroyed flag, after which dialog and title calls do nothing.
 */
package com.allaren.base.ui;

import android.app.Activity;
import android.app.Dialog;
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

import com.allaren.base.AppTaskManager;
import com.allaren.base.ResourceIds;
import com.allaren.base.util.DisplayUtils;
import com.allaren.base.util.SubscriptionList;
import com.allaren.base.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Stack;

import rx.Subscription;

/**
 * Activity基类
 */
public abstract class BaseActivity extends StatusBarActivity {

    /*dialog*/
    protected Dialog loadingDialog;
    /*是否已经销毁*/
    protected boolean destroyed;
    /**
     * Set true in dispatchResume after super.onResume, and false in onPause.
     */
    protected boolean resumed;

    /**
     * Assigned in onCreate after super.onCreate, so it is null before that point.
     */
    protected BaseActivity self;

    /**
     * Tag of the starting page, taken from the KEY_ACTIVITY_FROM extra or else from saved state
     * with "NONE" as default; it stays null when neither source has it.
     */
    protected String activityFrom;

    /**
     * Created or cleared at the very start of onCreate, so it exists before any subclass hook
     * runs.
     */
    public SubscriptionList subscriptions;

    protected final SparseArray<View> viewCache = new SparseArray<>();

    /**
     * The creation check run by onCreateBefore: return false to finish the activity before its
     * layout is set.
     */
    protected boolean isCreateAllowed() {
        return true;
    }

    /**
     * Final so the step order cannot change; subclasses customise through getLayoutId, initView,
     * initData and the creation check.
     */
    @Override
    @CallSuper
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        // A reused instance with a live list drops its old subscriptions; a missing or
        // unsubscribed list is replaced.
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        } else {
            subscriptions = new SubscriptionList();
        }

        activityFrom = getIntent().getStringExtra("KEY_ACTIVITY_FROM");

        // The extra wins; saved state, written by onSaveInstanceState, is read only when the
        // intent lacks it.
        if (activityFrom == null && savedInstanceState != null) {
            activityFrom = savedInstanceState.getString("KEY_ACTIVITY_FROM", "NONE");
        }

        // StatusBarActivity runs initBeforeCreate before the AppCompat onCreate; subscriptions and
        // activityFrom are already set by then.
        super.onCreate(savedInstanceState);

        destroyed = false;

        self = this;

        // A rejected creation marks the activity destroyed at once, so isDestroyed is true and no
        // layout, duplicate check or init hook runs.
        if (!onCreateBefore()) {
            destroyed = true;
            finish();
        } else {
            int layoutId = getLayoutId();
            // -1 sets no content view but still runs the init hooks; 0 is reported and returns
            // before finishDuplicates, initView and initData. Any other id is inflated, which also
            // styles the title bar through StatusBarActivity.
            if (layoutId != 0 && layoutId != -1) {
                setContentView(layoutId);
            } else if (layoutId != -1) {
                ErrorReporter.reportIllegalState("没有提供正确的LayoutId");
                return;
            }

            finishDuplicates(savedInstanceState);

            initView(savedInstanceState);

            initData(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both save overloads store the tag so onCreate can restore it when the intent lacks the
        // extra.
        if (outState != null) {
            outState.putString("KEY_ACTIVITY_FROM", activityFrom);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        if (outState != null) {
            outState.putString("KEY_ACTIVITY_FROM", activityFrom);
        }
    }

    /**
     * Reached from startActivityForResult only for action-less explicit intents to this app.
     */
    protected final void putActivityFrom(Intent intent) {
        if (intent.getStringExtra("KEY_ACTIVITY_FROM") != null) {
            return;
        }

        // donot override
        intent.putExtra("KEY_ACTIVITY_FROM", getActivityFrom());
    }

    /**
     * 设置Activity的from
     * @return
     */
    @NonNull
    protected String getActivityFrom() {
        // The default tag is the fully qualified class name, for example
        // "com.allaren.app.MainActivity". Override it for a shorter or stable tag.
        return getClass().getName();
    }

    /**
     * Return -1 for no content view; 0 is reported as an invalid id.
     */
    protected abstract int getLayoutId();

    /**
     * Runs once after the layout and duplicate check, so cached view lookups work here when a
     * layout was set.
     */
    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData(Bundle savedInstanceState);

    /**
     * Each id must resolve to a view, since findViewCached returns null for a missing one.
     */
    public final void setClickListeners(View.OnClickListener listener, int... resIds) {
        if (resIds != null) {
            for (int resId : resIds) {
                this.findViewCached(resId).setOnClickListener(listener);
            }
        }
    }

    protected void openActivity(Class clz) {
        Intent intent = new Intent();
        intent.setClass(this, clz);
        startActivity(intent);
    }

    /**
     * Null subscriptions are ignored, as are calls before onCreate made the list.
     */
    public void addSubscription(Subscription subscription) {
        if (subscription != null && subscriptions != null) {
            subscriptions.add(subscription);
        }
    }

    protected void removeSubscription(Subscription subscription) {
        if (subscriptions != null) {
            subscriptions.remove(subscription);
        }
    }

    /*显示加载框，参数决定加载框是否可以被取消，如果界面已经销毁，则无效*/
    public void showDialog(boolean cancelable) {
        // Ignored once finishing or destroyed, so no dialog is shown for a dead page.
        if (isDestroyed()) {
            return;
        }
        // Built once by createDialog and reused; only the cancelable flag changes per call.
        if (loadingDialog == null) {
            loadingDialog = createDialog();
        }
        loadingDialog.setCancelable(cancelable);
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    /*显示加载框，如果界面已经销毁，则无效*/
    public void showLoading() {
        showDialog(true);
    }

    /**
     * 创建一个Dialog用于显示Loading
     */
    @NonNull
    protected abstract Dialog createDialog();

    /*隐藏Loading,如果界面已经销毁或者Loading没有显示，则无效*/
    public void hideLoading() {
        if (isDestroyed()) {
            return;
        }

        // cancel rather than dismiss, so a cancel listener on the dialog also runs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    @Override
    public final boolean isDestroyed() {
        // True once finish was called, the creation check failed or onDestroy started; the dialog
        // and title guards rely on it.
        return isFinishing() || this.destroyed;
    }

    @Override
    public void onBackPressed() {
        // If the default back handling throws IllegalStateException, the activity is finished
        // instead.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            finish();
        }
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        // Set first so dialog and title calls made during teardown are ignored.
        this.destroyed = true;

        // A failing dismiss is printed and teardown continues.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (subscriptions != null) {
            subscriptions.clear();
        }

        // clear resources.
        this.viewCache.clear();

        super.onDestroy();
    }

    public void back(View view) {
        // For a layout click handler; the view is briefly disabled to damp repeated taps before
        // back handling runs.
        DisplayUtils.disableClickTemporarily(view);

        onBackPressed();
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();

        this.resumed = false;
    }

    /**
     * This is where super.onResume actually runs. onResume reaches it only through
     * BaseActivityHooks.onResume, so an override of onResume must still call super.
     */
    @CallSuper
    void dispatchResume() {
        super.onResume();
        this.resumed = true;
    }

    /**
     * Empty hook, reached once per instance through notifyFirstVisible and
     * BaseActivityHooks.onFirstVisible.
     */
    void onFirstVisible() {
    }

    @Override
    protected void onResume() {
        BaseActivityHooks.onResume(this);
    }

    /* 返回false时不继续创建界面并结束Activity */
    protected boolean onCreateBefore() {
        return BaseActivityHooks.onCreateBefore(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The window title changes even when destroyed; only the layout title view is skipped.
        super.setTitle(title);
        if (this.isDestroyed()) {
            return;
        }
        // The title view is looked up by ResourceIds.Ids.tv_title on first use and kept. If the lookup finds
        // nothing, it is retried on the next call, and only the window title changes.
        if (this.titleView == null) {
            this.titleView = this.findViewById(ResourceIds.Ids.tv_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    protected void notifyFirstVisible() {
        BaseActivityHooks.onFirstVisible(this);
    }

    @CallSuper
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // After destruction neither the first-visible hook nor super runs.
        if (this.destroyed) {
            return;
        }
        // Fires on the first focus gain only: focus true, false, true calls notifyFirstVisible
        // once.
        if (hasFocus && !this.firstVisibleDone) {
            this.notifyFirstVisible();
            this.firstVisibleDone = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @CallSuper
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Intents without a component, such as implicit ones, get a null package and are never
        // tagged.
        final ComponentName componentName = intent.getComponent();
        final String packageName = componentName != null ? componentName.getPackageName() : null;

        // putExtra only in current app
        if (intent.getAction() == null && getPackageName() != null && getPackageName().equals(packageName)) {
            // Example: intent.setClass(this, X.class) with no action gets the tag; the same intent
            // with an action set does not.
            putActivityFrom(intent);
        }

        super.startActivityForResult(intent, requestCode);
    }

    public <T extends View> T findViewCached(@IdRes int id) {
        // A miss is stored as null, which get also treats as a miss, so the lookup repeats. The
        // cast is unchecked, so a wrong T fails at the caller with ClassCastException.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return (T) view;
    }

    private TextView titleView;
    /**
     * Set after the first-visible hook runs on the first window focus.
     */
    public boolean firstVisibleDone;

    @CallSuper
    protected void finishDuplicates(Bundle savedInstanceState) {
        if (!(this instanceof UidProvider)) {
            return;
        }
        String uid = ((UidProvider) this).getUid();

        // A null or empty uid is reported and nothing is finished.
        if (TextUtils.isEmpty(uid)) {
            ErrorReporter.reportIllegalArgument("IIDOnly uid不能返回null");
            return;
        }

        Stack<Activity> activities = AppTaskManager.getInstance().getActivityStack();
        ArrayList<Activity> needDestroyActivities = new ArrayList<>();
        for (Activity activity : activities) {
            // Exact class match, so subclasses are left alone, and the cast below holds. Example:
            // a new page of this class with uid "42" finishes an older one with "42" and keeps one
            // with "7".
            if (activity.getClass() == getClass() && activity != this) {
                String id = ((UidProvider) activity).getUid();
                if (uid.equals(id)) {
                    needDestroyActivities.add(activity);
                }
            }
        }
        // Matches are collected first and finished after the loop, so the stack is not changed
        // while being iterated.
        for (Activity activity : needDestroyActivities) {
            AppTaskManager.getInstance().finishActivity(activity);
        }
    }
}
