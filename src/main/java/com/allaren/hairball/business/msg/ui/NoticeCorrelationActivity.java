/*
 * Shows the "related to me" notice list: the user's cached first page appears first, then the
 * server list. initView starts the cache read. notifyFirstVisible schedules a refresh after 300
 * ms. onRefresh loads page 1 and onLoadMore loads the next page. Cache and network callbacks both
 * fill the one items list the adapter draws from. currentPage and lastTime are shared across
 * requests. A failed request puts currentPage back so the same page is asked for again.
 */
package com.allaren.hairball.business.msg.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.TypeReference;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.msg.adapter.NoticeCorrelationAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.NoticeCorrelationResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * "与我相关" notices (discussNotice/get). The cached first page is shown first, then pages of 10
 * from the server: page 1 replaces the list, later pages carry the first page's time and merge in.
 */
public class NoticeCorrelationActivity extends BaseRefreshStateListActivity implements View.OnClickListener {

    /**
     * The adapter holds this same list, so it is only changed in place and then notified.
     */
    private final List<NoticeCorrelationResponse> items = new ArrayList<>();

    /**
     * Last page requested; onLoadMore asks for the page after it.
     */
    private int currentPage = 1;

    /**
     * Time of the last response; later pages send it so they line up with page 1.
     */
    private String lastTime;

    /**
     * The loading state is shown only when nothing is listed yet, so calling this with items on
     * screen does not hide them.
     */
    private void loadCachedNotices() {
        if (items.size() == 0) {
            getStatusView().showLoading();
        }

        // The read is asynchronous and keyed per user, so the callback can come after a network
        // page or after the screen closes.
        DiskCache.getInstance().getObjectAsync(getCacheKey(),
                new TypeReference<ListResponse<NoticeCorrelationResponse>>() {
                }.getType(), (data) -> {
                    // A server page that already arrived, or a closed screen, wins over the cache.
                    if (!items.isEmpty() || isDestroyed()) {
                        return;
                    }
                    // cached is null when nothing is stored under the key.
                    ListResponse<NoticeCorrelationResponse> cached = (ListResponse<NoticeCorrelationResponse>) data;
                    if (cached != null && cached.getList() != null) {
                        // Taking the time from the cache means a load-more before any refresh
                        // still sends a time.
                        lastTime = cached.getTime();
                        items.addAll(cached.getList());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // With no cached items the status view stays on loading until the network
                    // answers.
                    if (items.size() > 0) {
                        getStatusView().showContent();
                    }
                });
    }

    /**
     * Page 1 replaces the list, and a later page adds to it; page size is fixed at 10.
     */
    private void loadPage(final int page) {
        // Put back on failure, so the next load-more asks for the same page again.
        final int prevPage = currentPage;
        // Set before the request, so a failure can restore prevPage.
        currentPage = page;
        // Page 1 sends an empty time; page 2 and later send the time from the last response.
        addSubscription(HairballApi.getNoticeCorrelations(UserSession.getUserId(), page > 1 ? lastTime : "", page, 10,
                new ErrorHandlingSubscriber<ListResponse<NoticeCorrelationResponse>>(self) {

                    @Override
                    public void onNext(ListResponse<NoticeCorrelationResponse> response) {
                        super.onNext(response);
                        // Every successful response overwrites lastTime, including later pages.
                        lastTime = response.getTime();
                        List<NoticeCorrelationResponse> newList = response.getList();
                        // A null list leaves items as they are and ends the refresh with no delay.
                        if (newList == null) {
                            onLoadComplete(0L, false);
                            ((NoticeCorrelationAdapter) adapter).hideLoadMore();
                        } else if (page == 1) {
                            // Cleared and refilled in place, because the adapter holds this same
                            // list object.
                            items.clear();
                            items.addAll(newList);
                            ((NoticeCorrelationAdapter) adapter).hideLoadMore();
                            onLoadComplete(500L, false);
                            adapter.notifyDataSetChanged();
                        } else if (newList.isEmpty()) {
                            ((NoticeCorrelationAdapter) adapter).showEndMessage("没有更多内容");
                        } else {
                            ((NoticeCorrelationAdapter) adapter).resetLoadMore();
                            // Later pages go through ListUtils.mergeList rather than a plain
                            // append, then a full notify redraws.
                            ListUtils.mergeList(items, newList, false, null);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // Undoing the page bump means the next load-more asks again for the page
                        // that failed.
                        currentPage = prevPage;
                        // A failed page 1 ends the refresh with true, where success passes false;
                        // a failed later page shows click-to-load in the footer.
                        if (page == 1) {
                            onLoadComplete(0L, true);
                        } else {
                            ((NoticeCorrelationAdapter) adapter).showClickToLoad();
                        }
                    }
                }));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerDecoration.Builder(self)
                .setHeight((int) AppUtils.dpToPx(self, 1.0F))
                .setColor(SkinManager.getInstance().getColor(R.color.global_split_line_depth))
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        // Returns the adapter already built, so a second call does not replace the one bound to
        // items.
        return adapter != null ? adapter : new NoticeCorrelationAdapter(this, getRecyclerView(), items);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle(R.string.notice_correlation);

        CircleHeaderAutoHide headerView = new CircleHeaderAutoHide(this, false);
        getSwipeRefreshLayout().setHeaderView(headerView);

        // The cache read starts while the view is built, ahead of the delayed first refresh.
        loadCachedNotices();

        setClickListeners(this, R.id.layout_title_bar);
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_correlation), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // After a page 3 failure currentPage is back at 2, so this asks for 3 again.
        loadPage(currentPage + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_list;
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        // Registered through addSubscription like the network calls, with a 300 ms delay on the
        // main thread.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_title_bar) {
            // Tapping the title bar jumps back to the top of the list.
            scrollToPosition(0);
        }
    }

    /**
     * Disk cache key of the first page, per user.
     */
    public static String getCacheKey() {
        // For user id "42" the key is "discussNotice/get42".
        return "discussNotice/get" + UserSession.getUserId();
    }
}
