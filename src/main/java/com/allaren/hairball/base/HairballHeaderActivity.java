/*
 * Refreshable list activity base with a header built by the subclass. finishDuplicates creates the
 * header before the base call, so findViewById can fall back to header views during base setup. It
 * then sets the header on the adapter, or reports an illegal state when createHeaderView returns
 * null.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.view.View;

import com.allaren.base.Identifiable;
import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.ErrorReporter;

public abstract class HairballHeaderActivity<PresenterType extends Identifiable, AdapterType extends HeaderAndFooterAdapter> extends BaseRefreshStateListActivity<PresenterType, AdapterType> implements GetMoreAdapter.OnGetMoreListener
{

	private View headView;

	protected abstract View createHeaderView();

	@Override
	protected void finishDuplicates(Bundle savedInstanceState)
	{
		headView = createHeaderView();
		super.finishDuplicates(savedInstanceState);
		if (headView == null)
		{
			ErrorReporter.reportIllegalState("headView为空");
		}
		else
		{
			adapter.setHeaderView(headView);
		}
	}

	@Override
	public <T extends View> T findViewById(int id)
	{
		View view = super.findViewById(id);
		// fall back to views inside the header
		if (view == null && headView != null)
		{
			view = headView.findViewById(id);
		}
		// Unchecked cast: callers must request the matching view type.
		return (T) view;
	}

}
