/*
 * Shows the user's MQT award records as a paged, pull-to-refresh list. loadPage sets page, asks
 * loadRecords for that page, and on success either replaces the rows (page 1), shows an end
 * message (an empty later page) or merges the new rows in. Subclasses change the data source by
 * overriding loadRecords, and they read records when binding rows. The first refresh runs 300 ms
 * after the fragment first becomes visible.
 */
package com.allaren.hairball.business.dividend.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListFragment;
import com.allaren.hairball.business.circle.adapter.UserAwardAdapter;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.UserAwardHistoryResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * 交易明细 - MQT: the user's MQT award records (group/other/user/award/list/get), paged.
 */
public class MqtAwardFragment extends BaseStateListFragment {

    /**
     * The adapter is built on this exact list and subclasses read it by position, so it is changed
     * in place and never reassigned.
     */
    protected final List<UserAwardHistoryResponse> records = new ArrayList<>();
    /**
     * The last page asked for. It starts at 0, so the first load more after rows exist asks for
     * page 1 + 0.
     */
    private int page;

    /**
     * The source each page is loaded from; the returned subscription is handed to addSubscription.
     */
    protected Subscription loadRecords(int pageNum, ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>> receiver) {
        return HairballApi.getUserAwardHistory(pageNum, receiver);
    }

    private void loadPage(final int pageNum) {
        // Rolled back on error, so the next load more asks for the same page.
        final int oldPage = page;
        page = pageNum;

        // The subscriber is built on the application context, not the fragment's.
        addSubscription(loadRecords(pageNum, new ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>>(App.appContext) {
            @Override
            public void onNext(ListResponse<UserAwardHistoryResponse> response) {
                super.onNext(response);
                List<UserAwardHistoryResponse> data = response.getList();
                // A null list on any page ends the refresh without an error flag and hides the
                // footer.
                if (data == null) {
                    onLoadComplete(0, false);
                    ((UserAwardAdapter) adapter).hideLoadMore();
                    return;
                }
                // Page 1 clears the records before adding, so a refresh drops every row loaded by
                // earlier load mores; 500 ms is passed to onLoadComplete.
                if (pageNum == 1) {
                    records.clear();
                    records.addAll(data);
                    ((UserAwardAdapter) adapter).hideLoadMore();
                    adapter.notifyDataSetChanged();
                    onLoadComplete(500, false);
                } else if (data.isEmpty()) {
                    ((UserAwardAdapter) adapter).showEndMessage("没有更多");
                } else {
                    // New rows are merged by ListUtils.mergeList, and the footer is reset for the
                    // next load more.
                    ListUtils.mergeList(records, data, false, null);
                    adapter.notifyDataSetChanged();
                    ((UserAwardAdapter) adapter).resetLoadMore();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // For example, with page at 2 a failed request for page 3 sets it back to 2, so
                // the retry asks for 3 again.
                page = oldPage;
                // A first-page failure goes to onLoadComplete with the error flag set, and a later
                // page shows the click-to-load footer.
                if (pageNum == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((UserAwardAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Load more does nothing while there are no records, before the first page has arrived or
        // after page 1 came back empty.
        if (!records.isEmpty()) {
            loadPage(page + 1);
        }
    }

    @Override
    protected void triggerFirstVisible() {
        super.triggerFirstVisible();
        // startRefresh runs 300 ms later on the main thread.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        // The error and no-network states share the same text and image.
        statusView.setEmptyContent(getString(R.string.dividend_record_empty), "", R.drawable.ic_empty_comment);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerDecoration.Builder(getContext())
                .setHeight((int) AppUtils.dpToPx(getContext(), 1))
                .setColor(SkinManager.getInstance().getColor(R.color.global_split_line_depth))
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        // The adapter gets the records list itself, which is why that list is never replaced.
        return new UserAwardAdapter(getContext(), getRecyclerView(), records);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_refresh_layout, container, false);
    }
}
