/*
 * Shows the signed-in user's system notices in a paged pull-to-refresh list. During initView it
 * fills `notices` from a per-user disk cache. When the screen first becomes visible it schedules a
 * refresh that fetches page 1 from the API, and load-more then requests one page past
 * `currentPage`. The adapter is built over the same `notices` instance, so each change to that
 * list is followed by notifyDataSetChanged. `currentPage` is moved forward before a request
 * finishes and rolled back if the request fails.
 */
package com.allaren.hairball.business.msg.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.msg.adapter.NoticeAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.NoticeItemBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;

import java.util.ArrayList;
import java.util.List;

public class SystemNoticeActivity extends BaseRefreshStateListActivity implements View.OnClickListener {
    /**
     * Passed by reference into NoticeAdapter in createNoticeAdapter, so it is only mutated in
     * place and never reassigned; the adapter reads it directly.
     */
    private final List<NoticeItemBean> notices = new ArrayList<>();

    /**
     * Last page requested, starting at 1; onLoadMore asks for currentPage + 1.
     */
    private int currentPage = 1;

    /**
     * The cache only seeds an empty list; the loading state stays up unless the cache yields at
     * least one notice, leaving the network result to settle the view.
     */
    private void loadCachedNotices() {
        if (notices.size() == 0) {
            getStatusView().showLoading();
        }

        DiskCache.getInstance().getListAsync(getCacheKey(), NoticeItemBean.class, cachedList -> {
            // If a network page already filled the list or the activity is gone, the older cached
            // copy is dropped so it can't overwrite fresher data.
            if (!notices.isEmpty() || isDestroyed()) {
                return;
            }
            if (cachedList != null) {
                notices.addAll(cachedList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if (notices.size() > 0) {
                getStatusView().showContent();
            }
        });
    }

    /**
     * Page 1 replaces the list and any later page is merged in. Example: with currentPage 2,
     * load-more calls loadPage(3) and keeps prevPage 2; if that call fails, currentPage returns to
     * 2, so the next load-more asks for page 3 again.
     */
    private void loadPage(final int page) {
        final int prevPage = currentPage;
        currentPage = page;
        // Requests 10 items per page; the subscription is registered through addSubscription.
        addSubscription(HairballApi.getSystemNotices(page, 10, new ErrorHandlingSubscriber(self) {
            // Four cases: a null list just ends loading, page 1 replaces everything, an empty
            // later page shows the end message, and any other page is merged with a load-more
            // reset.
            public void onPageResponse(ListResponse<NoticeItemBean> response) {
                super.onNext(response);
                List<NoticeItemBean> newList = response.getList();
                if (newList == null) {
                    onLoadComplete(0L, false);
                    ((NoticeAdapter) adapter).hideLoadMore();
                } else if (page == 1) {
                    notices.clear();
                    notices.addAll(newList);
                    ((NoticeAdapter) adapter).hideLoadMore();
                    onLoadComplete(500L, false);
                    adapter.notifyDataSetChanged();
                } else if (newList.isEmpty()) {
                    ((NoticeAdapter) adapter).showEndMessage("没有更多内容");
                } else {
                    ((NoticeAdapter) adapter).resetLoadMore();
                    ListUtils.mergeList(notices, newList, false, null);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                // restore the page index so the failed page is requested again
                currentPage = prevPage;
                // A failed refresh ends loading with the error flag set, while a failed later page
                // leaves the list as is and switches the footer to click-to-load.
                if (page == 1) {
                    onLoadComplete(0L, true);
                } else {
                    ((NoticeAdapter) adapter).showClickToLoad();
                }
            }

            @Override
            public void onNext(Object o) {
                // The subscriber receives an untyped Object, so the response is cast to
                // ListResponse here before the paging logic runs.
                onPageResponse((ListResponse) o);
            }
        }));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Gives a 10dp gap between rows, drawn with color 0, which as an ARGB int is fully
        // transparent.
        return new DividerDecoration.Builder(self)
                .setHeight((int) AppUtils.dpToPx(self, 10.0F))
                .setColor(0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return createNoticeAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected NoticeAdapter createNoticeAdapter() {
        // Returns the adapter already created if one exists, otherwise builds one over `notices`.
        return adapter != null ? (NoticeAdapter) adapter : new NoticeAdapter(this, getRecyclerView(), notices);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle(R.string.notify);

        CircleHeaderAutoHide mRefreshHeaderView = new CircleHeaderAutoHide(this, false);
        getSwipeRefreshLayout().setHeaderView(mRefreshHeaderView);

        loadCachedNotices();

        setClickListeners(this, R.id.layout_title_bar);
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_notify), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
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
        // Delays the first refresh by 300 ms on the main thread; by then the cached notices may
        // already be on screen.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_title_bar:
                scrollToPosition(5);
                break;
        }
    }

    /**
     * Makes the cache key per user by appending the user id with no separator; for user id 42 it
     * ends in "messageForbidden42".
     */
    public static String getCacheKey() {
        return "userCenter/messageForbidden" + UserSession.getUserId();
    }
}
