/*
 * Lists circle interaction messages with a disk-cached first screen, pull-to-refresh and paged
 * loading. onViewCreated reads a cached response keyed by buildInteractionUrl into items, and
 * triggerFirstVisible schedules a refresh. onRefresh and onLoadMore both go through loadPage,
 * whose callbacks change the same items list the adapter was built over. page and lastTime are
 * shared across these calls: page is the last page asked for, and lastTime is the time from the
 * latest cached or loaded response.
 */
package com.allaren.hairball.business.msg.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.TypeReference;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListFragment;
import com.allaren.hairball.business.msg.adapter.MsgCircleInteractionAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.MsgCircleInteractionResponse;
import com.allaren.hairball.model.response.NoticeCorrelationResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class CircleInteractionFragment extends BaseStateListFragment {

    /**
     * Shared with the adapter made in buildAdapter, so each change here is followed by a notify
     * call on that adapter.
     */
    private final List<MsgCircleInteractionResponse> items = new ArrayList<>();
    private int page = 1;
    private String lastTime;

    /**
     * page is moved forward before the request because onLoadMore reads it. previousPage restores it
     * on failure: page 2, loadPage(3) fails, page goes back to 2.
     */
    private void loadPage(final int pageNum) {
        final int previousPage = page;
        page = pageNum;

        // lastTime goes with every later page. Page 1 sends an empty time, so a refresh also
        // gets notices newer than the last response or the cache.
        addSubscription(HairballApi.getMsgInteractions(page, page == 1 ? "" : lastTime, new ErrorHandlingSubscriber<ListResponse<MsgCircleInteractionResponse>>(getContext()) {

            @Override
            public void onNext(ListResponse<MsgCircleInteractionResponse> listResponse) {
                super.onNext(listResponse);
                // Taken from every response, even one with a null list, so the next page request
                // carries the time of the latest reply.
                lastTime = listResponse.getTime();
                List<MsgCircleInteractionResponse> list = listResponse.getList();
                // A null list ends loading without an error and hides the load-more footer,
                // leaving items as they were.
                if (list == null) {
                    onLoadComplete(0, false);
                    ((MsgCircleInteractionAdapter) adapter).hideLoadMore();
                    return;
                }
                // The first page replaces the whole list instead of merging, so a refresh drops
                // rows from older pages.
                if (pageNum == 1) {
                    items.clear();
                    items.addAll(list);
                    ((MsgCircleInteractionAdapter) adapter).hideLoadMore();
                    onLoadComplete(500, false);
                    ((MsgCircleInteractionAdapter) adapter).notifyDataSetChanged();
                    return;
                }

                // An empty later page shows the end message and keeps page at the new number.
                if (list.isEmpty()) {
                    ((MsgCircleInteractionAdapter) adapter).showEndMessage("没有更多内容");
                    return;
                }

                // The new rows are merged into items through ListUtils, and then the footer is
                // reset so a further page can be asked for.
                ListUtils.mergeList(items, list, false, null);
                ((MsgCircleInteractionAdapter) adapter).resetLoadMore();
                ((MsgCircleInteractionAdapter) adapter).notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                page = previousPage;
                // A failed first page reports an error state to the base list. A failed later page
                // keeps the loaded rows and turns the footer into a click-to-load prompt.
                if (pageNum == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((MsgCircleInteractionAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }


    /**
     * Builds the disk-cache key from a fixed path and the current user id, so each signed-in user
     * reads a separate entry; being static, it needs no fragment instance.
     */
    public static String buildInteractionUrl() {
        return "group/other/interactions/get" + UserSession.getUserId();
    }

    private void loadInitialData() {
        DiskCache.getInstance().getObjectAsync(buildInteractionUrl(),
                new TypeReference<ListResponse<MsgCircleInteractionResponse>>() {
                }.getType(), (data) -> {
                    // The cache read is asynchronous, so its result is dropped if a network page
                    // already filled items or the fragment was destroyed.
                    if (!items.isEmpty() || isDestroyedFlag()) {
                        return;
                    }
                    ListResponse<MsgCircleInteractionResponse> cachedData = (ListResponse<MsgCircleInteractionResponse>) data;
                    if (cachedData != null) {
                        // Restoring the cached time lets a load-more that runs before any refresh
                        // still send a time with page 2.
                        lastTime = cachedData.getTime();
                        List<MsgCircleInteractionResponse> list = cachedData.getList();
                        if (list != null) {
                            items.addAll(list);
                            // The adapter may not exist yet when the cache answers; the rows are
                            // then already in items when it is created.
                            if (adapter != null) {
                                ((MsgCircleInteractionAdapter) adapter).notifyDataSetChanged();
                            }
                        }
                    }

                    // With no cached rows, the loading state stays until the first request
                    // answers; otherwise the cached rows are shown at once.
                    if (items.size() == 0) {
                        getStatusView().showLoading();
                    } else {
                        getStatusView().showContent();
                    }
                });
    }

    @Override
    protected void bindStatusView(CommonStatusView commonStatusView) {
        commonStatusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_circle_interaction_notice), "", R.drawable.ic_empty_collection);

        commonStatusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        commonStatusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks for the page after the last one requested; loadPage moves page forward and restores
        // it if the request fails.
        loadPage(page + 1);
    }

    @Override
    protected void triggerFirstVisible() {
        super.triggerFirstVisible();
        CircleHeaderAutoHide headerView = new CircleHeaderAutoHide(getContext(), false);
        getSwipeRefreshLayout().setHeaderView(headerView);
        // The header is installed first, and then startRefresh is posted to the main thread after
        // a delay of 300 through a subscription held by the fragment.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_refresh_layout, null, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadInitialData();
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
        return buildAdapter();
    }

    protected MsgCircleInteractionAdapter buildAdapter() {
        MsgCircleInteractionAdapter interactionAdapter;
        // Reuses the existing adapter, so repeated calls keep a single instance bound to items.
        if (adapter != null) {
            interactionAdapter = (MsgCircleInteractionAdapter) adapter;
        } else {
            interactionAdapter = new MsgCircleInteractionAdapter(getContext(), getRecyclerView(), items);
            interactionAdapter.setOnItemClickListener((message, view, position) -> {
                MsgCircleInteractionResponse item = items.get(position);
            });
        }
        return interactionAdapter;
    }
}
