/*
 * Base fragment that keeps its host activity as a BaseActivity, reports pause and resume to
 * Tracker, and exposes through getBounds the screen area its content occupies. getBounds measures
 * the root view on screen and drops the title bar from the top, and falls back to the full screen
 * while there is no root view.
 */
package com.allaren.hairball.base;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.Identifiable;
import com.allaren.base.presenter.PresenterFragment;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.component.analytics.Tracker;
import com.allaren.hairball.utils.UiUtils;

public class BaseFragment<PresenterType extends Identifiable> extends PresenterFragment<PresenterType> implements BoundsProvider {

    protected BaseActivity activity;

    @Override
    protected Class<? extends PresenterType> getPresenterClass() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast expects the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        activity = (BaseActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tracker is told after the superclass has paused, mirroring onResume below.
        Tracker.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.onResume(this);
    }

    @NonNull
    @Override
    public RectF getBounds() {
        RectF rectF;

        if (rootView != null) {
            // The title bar is looked up inside this fragment's own root, so a bar outside the
            // fragment is not subtracted.
            rectF = UiUtils.getScreenRect(rootView);

            View titleBar = findView(R.id.layout_title_bar);
            if (titleBar != null) {
                // Example: a root rect with top 0 and a 48-pixel title bar gives top 48, so the
                // bounds cover only the area below the bar.
                rectF.top += titleBar.getHeight();
            }
        } else {
            // Without a root view the bounds are the whole screen starting at 0,0.
            rectF = new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
        }

        return rectF;
    }

}
