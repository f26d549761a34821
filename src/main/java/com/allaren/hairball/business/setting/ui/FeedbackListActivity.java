/*
 * Lists the user's submitted feedback and replies in a paged pull-to-refresh screen. The list is
 * first filled from a per-user disk cache, then refreshed from the API as soon as the screen is
 * first visible, and load-more fetches further pages. A successful page-1 load also clears the
 * session's unread-reply flag. The list is shared with FeedbackAdapter, and `currentPage` is
 * advanced early and restored when a request fails. The submit button opens the feedback form.
 */
package com.allaren.hairball.business.setting.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.setting.adapter.FeedbackAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.FeedbackBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;

import java.util.ArrayList;
import java.util.List;

public class FeedbackListActivity extends BaseRefreshStateListActivity implements View.OnClickListener {
    /**
     * The cache key includes the user id, so one user's cached feedback is never read for another.
     */
    public static String getFeedbackListUrl() {
        return "feedback/getListByUid" + UserSession.getUserId();
    }

    /**
     * Shared by reference with FeedbackAdapter through getFeedbackAdapter; it is only mutated in
     * place.
     */
    private final List<FeedbackBean> feedbacks = new ArrayList<>();
    private int currentPage = 1;

    private void loadCachedFeedbacks() {
        if (feedbacks.size() == 0) {
            getStatusView().showLoading();
        }

        // Cached entries are used only while the list is still empty and the activity alive, so
        // they never overwrite a page already loaded from the network.
        DiskCache.getInstance().getListAsync(getFeedbackListUrl(), FeedbackBean.class, cachedList -> {
            if (!feedbacks.isEmpty() || isDestroyed()) {
                return;
            }
            if (cachedList != null) {
                feedbacks.addAll(cachedList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if (feedbacks.size() > 0) {
                getStatusView().showContent();
            }
        });
    }

    /**
     * Same paging rule as other lists: page 1 replaces, later pages merge, 10 items each, and a
     * failed request restores `prevPage` so the same page is asked for next time.
     */
    private void loadPage(final int page) {
        final int prevPage = currentPage;
        currentPage = page;
        addSubscription(HairballApi.getFeedbackList(page, 10, new ErrorHandlingSubscriber(self) {
            public void onPageResponse(ListResponse<FeedbackBean> response) {
                super.onNext(response);
                List<FeedbackBean> newList = response.getList();
                if (newList == null) {
                    onLoadComplete(0L, false);
                    ((FeedbackAdapter) adapter).hideLoadMore();
                } else if (page == 1) {
                    // The unread-reply flag is cleared only after a successful first-page load,
                    // not on cache hits or later pages.
                    UserSession.setServiceUnreadReply(false);

                    feedbacks.clear();
                    feedbacks.addAll(newList);
                    ((FeedbackAdapter) adapter).hideLoadMore();
                    onLoadComplete(500L, false);
                    adapter.notifyDataSetChanged();
                } else if (newList.isEmpty()) {
                    ((FeedbackAdapter) adapter).showEndMessage("没有更多内容");
                } else {
                    ((FeedbackAdapter) adapter).resetLoadMore();
                    ListUtils.mergeList(feedbacks, newList, false, null);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                // restore the page index so the failed page is requested again
                currentPage = prevPage;
                // A failed refresh ends loading with the error flag set, while a failed later page
                // offers click-to-load in the footer.
                if (page == 1) {
                    onLoadComplete(0L, true);
                } else {
                    ((FeedbackAdapter) adapter).showClickToLoad();
                }
            }

            @Override
            public void onNext(Object o) {
                // The subscriber receives an untyped Object, so the response is cast here before
                // the paging logic runs.
                onPageResponse((ListResponse) o);
            }
        }));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Gives a 5dp gap between rows; color 0 is fully transparent.
        return new DividerDecoration.Builder(this)
                .setHeight((int) AppUtils.dpToPx(this, 5.0F))
                .setColor(0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        // Delegates to getFeedbackAdapter, which reuses the existing adapter.
        return getFeedbackAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle(R.string.feedback_title);

        CircleHeaderAutoHide mRefreshHeaderView = new CircleHeaderAutoHide(this, false);
        getSwipeRefreshLayout().setHeaderView(mRefreshHeaderView);

        // The 5dp bottom padding, with clipping to padding turned off, lets the last row scroll up
        // into the padded area instead of being cut at it.
        getRecyclerView().setPadding(0, 0, 0, (int) AppUtils.dpToPx(5.0F));
        getRecyclerView().setClipToPadding(false);

        loadCachedFeedbacks();

        setClickListeners(this, R.id.layout_title_bar, R.id.btn_submit_feedback);
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_feed), "", R.drawable.ic_empty_collection);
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
        return R.layout.activity_feedback_list;
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        // Unlike the notice list, the refresh starts right away with no delay.
        startRefresh();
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
            case R.id.btn_submit_feedback:
                // Opens the submit form with a right-side fade; the list is not refreshed here on
                // return.
                openActivity(FeedbackSubmitActivity.class);
                animateFadeRightIn();
                break;
        }
    }

    protected FeedbackAdapter getFeedbackAdapter() {
        // Reuses the current adapter if one exists, otherwise builds one over `feedbacks`.
        return adapter != null ? (FeedbackAdapter) adapter : new FeedbackAdapter(this, getRecyclerView(), feedbacks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
