/*
 * Abstract dialog that builds its window and content from subclass hooks. onCreate reads gravity,
 * animation, width and height from the abstract getters, gets the view from createView, installs
 * it and then calls onContentViewReady. findViewById searches that content view first. onStop
 * clears the shared subscriptions, marks the dialog stopped and calls onDismissed.
 * onWindowFocusChanged calls onFirstFocus once per onCreate, on the first gain of focus.
 */
package com.allaren.hairball.widget.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.allaren.hairball.R;

import rx.subscriptions.CompositeSubscription;

abstract class BaseDialog extends Dialog
{

    /**
     * Cleared on every stop rather than unsubscribed, so the same CompositeSubscription can take
     * new subscriptions if the dialog is shown again.
     */
    public CompositeSubscription subscriptions;
    private boolean hasFocused;
    private boolean stopped;
    private View contentView;
    private Context context;

    public BaseDialog(Context context)
    {
        this(context, R.style.transparent_dialog);
    }

    public BaseDialog(@NonNull Context context, int themeResId)
    {
        super(context, themeResId);

        initContext(context);
    }

    private void initContext(Context context)
    {
        subscriptions = new CompositeSubscription();

        this.context = context;

        setCanceledOnTouchOutside(true);
    }

    protected abstract int getHeight();

    protected abstract View createView(LayoutInflater inflater, Context context);

    protected void onContentViewReady(View contentView)
    {

    }

    protected abstract int getWidth();

    /**
     * @return Gravity flag
     */
    protected abstract int getGravity();

    @StyleRes
    protected abstract int getAnimationRes();

    public boolean isStopped()
    {
        return stopped;
    }

    @Override
    public <T extends View> T findViewById(int id)
    {
        // Before onCreate installs the content view this falls back to the normal Dialog lookup.
        return contentView != null ? contentView.findViewById(id) : super.findViewById(id);
    }

    protected void onFirstFocus()
    {

    }

    protected void onDismissed()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both flags are reset here so a recreated dialog reports its first focus again and is no
        // longer stopped.
        hasFocused = false;
        stopped = false;

        // Android requires window features to be requested before setContentView, so this stays
        // ahead of the content setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();

        if (window != null)
        {
            int gravity = getGravity();

            window.setGravity(gravity);

            window.setBackgroundDrawableResource(android.R.color.transparent);

            //动画
            @StyleRes int animRes = getAnimationRes();

            // A resource id of 0 means the subclass wants no custom animation, so the theme's
            // default is kept.
            if (animRes != 0)
            {
                window.setWindowAnimations(animRes);
            }
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getWidth(), getHeight());

        contentView = createView(getLayoutInflater(), context);

        setContentView(contentView, params);

        onContentViewReady(contentView);
    }

    @CallSuper
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Final so subclasses can't skip the cleanup; they react through onDismissed, which runs after
     * subscriptions are cleared and stopped is set.
     */
    @Override
    protected final void onStop()
    {
        super.onStop();

        if (subscriptions != null)
        {
            subscriptions.clear();
        }

        stopped = true;

        onDismissed();
    }

    @CallSuper
    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Later focus changes are ignored because hasFocused stays true until the next onCreate.
        if (hasFocus && !hasFocused)
        {
            hasFocused = true;

            onFirstFocus();
        }
    }
}
