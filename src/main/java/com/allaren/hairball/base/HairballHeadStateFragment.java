/*
 * List fragment base that puts a header built by the subclass above the list and lets findView
 * search inside that header. onViewCreated builds the header before it calls the base method, so
 * any findView during base setup already falls back to header views. The header is then set on the
 * adapter, or an illegal state is reported if none was built.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.base.Identifiable;
import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.ErrorReporter;

public abstract class HairballHeadStateFragment<PresenterType extends Identifiable, T extends HeaderAndFooterAdapter> extends BaseStateListFragment<PresenterType, T> implements
		GetMoreAdapter.OnGetMoreListener
{

	private View headView;

	/**
	 * Returning null reports an illegal state and leaves the adapter without a header.
	 */
	protected abstract View createHeaderView();

	@Override
	protected <T extends View> T findView(@IdRes int id)
	{
		View view = super.findView(id);
		// fall back to views inside the header
		if (view == null && headView != null)
		{
			view = headView.findViewById(id);
		}
		// Unchecked cast: the caller must request the view's actual type.
		return (T) view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		headView = createHeaderView();
		super.onViewCreated(view, savedInstanceState);
		if (headView == null)
		{
			ErrorReporter.reportIllegalState("要使用BaseHeadStateListFragment，必须在布局里面增加id为‘state_view’的CommonStatusView");
		}
		else
		{
			adapter.setHeaderView(headView);
		}
	}
}
