/*
 * Extends the refresh-and-state list activity so that a header view built by the subclass sits
 * above the list. Views inside that header can also be found through the activity's findViewById.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.view.View;

import util.Logger;

import com.allaren.base.BasePresenter;
import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.base.adapter.HeaderAndFooterAdapter;

/**
 * 带HeadView的
 */

public abstract class BaseHeadRefreshStateListActivity<PresenterType extends BasePresenter, AdapterType extends HeaderAndFooterAdapter> extends BaseRefreshStateListActivity<PresenterType, AdapterType>
        implements GetMoreAdapter.LoadMoreListener {

    private View headView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The header is built before the parent's initView runs, so any findViewById lookup made
        // during the parent's setup can already fall back to it.
        headView = createHeadView();
        super.initView(savedInstanceState);
        if (headView == null){
            Logger.log("headView\u4e3a\u7a7a");
        } else {
            // This relies on the adapter being available once super.initView has returned.
            adapter.addHeaderView(headView);
        }
    }

    protected abstract View createHeadView();

    @Override
    public <T extends View> T findViewById(int id) {
        View view = super.findViewById(id);
        // The header is searched only when the activity's own view tree has no match, so an id
        // that exists in both resolves to the activity's view.
        if (view == null && headView != null) {
            view = headView.findViewById(id);
        }
        //noinspection unchecked
        return (T) view;
    }
}
