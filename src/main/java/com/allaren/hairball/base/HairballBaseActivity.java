/*
 * Base for presenter-backed activities. It adds opt-in swipe-back, a shared loading dialog,
 * analytics on resume and pause, keyboard visibility watching and bounds reporting. Swipe-back
 * turns on only when isSwipeBackEnabled returns true: finishDuplicates builds the helper,
 * onPostCreate attaches its layout and dispatchTouchEvent feeds it every touch. Each of these
 * steps skips when the helper is null.
 */
package com.allaren.hairball.base;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.allaren.base.Identifiable;
import com.allaren.base.presenter.PresenterActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.component.analytics.Tracker;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.widget.progress.LoadingDialog;
import com.allaren.swipeback.SwipeBackHelper;
import com.allaren.swipeback.SwipeBackLayout;

public abstract class HairballBaseActivity<PresenterType extends Identifiable> extends PresenterActivity<PresenterType> implements BoundsProvider
{

	/**
	 * Created lazily by createDialog and reused for every later loading display.
	 */
	protected Dialog progressDialog;
	private SwipeBackHelper swipeBackHelper;

	/**
	 * Public, kept and taking a View so it can serve as a click handler; it just runs the back
	 * press.
	 */
	@Keep
	public final void onBack(View view)
	{
		onBackPressed();
	}

	private void initSwipeBack()
	{
		swipeBackHelper = new SwipeBackHelper(this);
		SwipeBackLayout layout = swipeBackHelper.getSwipeLayout();
		if (layout != null)
		{
			layout.setPreLayoutScrollable(false);
		}
	}

	/**
	 * Subclasses override this to return true for swipe-back; it is read once, in
	 * finishDuplicates.
	 */
	protected boolean isSwipeBackEnabled()
	{
		return false;
	}

	@Override
	protected boolean isTitleBarEnabled()
	{
		return false;
	}

	@Override
	public void refresh()
	{
		super.refresh();
	}

	@Override
	public void showDialog(boolean cancelable)
	{
		super.showDialog(cancelable);
	}

	@Override
	public void hideLoading()
	{
		super.hideLoading();
	}

	@NonNull
	@Override
	public Dialog createDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new LoadingDialog(this);
			// Touching outside the dialog does not dismiss it; the dialog is built once per
			// activity.
			progressDialog.setCanceledOnTouchOutside(false);
		}
		return progressDialog;
	}

	@Override
	public void showLoading()
	{
		super.showLoading();
	}

	@Override
	@CallSuper
	protected void onResume()
	{
		super.onResume();
		Tracker.onResume(this);
	}

	@Override
	@CallSuper
	protected void onPause()
	{
		super.onPause();
		Tracker.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		KeyboardHelper.releaseInputMethod(this);
		super.onDestroy();
	}

	@Override
	protected void finishDuplicates(Bundle savedInstanceState)
	{
		// The helper is built here so onPostCreate can attach it and touch dispatch can use it.
		if (isSwipeBackEnabled())
		{
			initSwipeBack();
		}
		super.finishDuplicates(savedInstanceState);
		// Activities that implement the keyboard listener get visibility callbacks; any other
		// activity is still watched, with a null listener.
		if (this instanceof KeyboardVisibilityWatcher.KeyboardListener)
		{
			KeyboardVisibilityWatcher.watch(this, (KeyboardVisibilityWatcher.KeyboardListener) this);
		}
		else
		{
			KeyboardVisibilityWatcher.watch(this, null);
		}
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (swipeBackHelper != null)
		{
			swipeBackHelper.attachSwipeLayout(savedInstanceState);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (swipeBackHelper != null)
		{
			swipeBackHelper.dispatchTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@NonNull
	@Override
	public RectF getBounds()
	{
		// Starts from the decor view's screen rectangle and moves its top down by the title bar
		// height. For example, a decor at top 0 with a 120 px title bar gives a top of 120.
		// Without a decor view, it falls back to the full screen size.
		RectF rectF;
		View decor = getWindow().getDecorView();
		if (decor != null)
		{
			rectF = UiUtils.getScreenRect(decor);
			// the area below the title bar
			View titleLayout = findViewById(R.id.layout_title_bar);
			if (titleLayout != null)
			{
				rectF.top = rectF.top + titleLayout.getHeight();
			}
		}
		else
		{
			rectF = new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
		}
		return rectF;
	}
}
