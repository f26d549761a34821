/*
 * Lists circle system notices with a disk-cached first screen, pull-to-refresh, paged loading and
 * live updates from the event bus. onViewCreated shows the loading state, reads a cached plain
 * list keyed by buildNoticeUrl and subscribes to CodeEvent. triggerFirstVisible schedules a
 * refresh, and onRefresh and onLoadMore both call loadPage, whose callbacks change the items list
 * the adapter reads. lastTime is set only by a successful first page, so later pages all send that
 * same time: if page 1 answers with time T, pages 2 and 3 both send T.
 */
package com.allaren.hairball.business.msg.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListFragment;
import com.allaren.hairball.business.msg.adapter.MsgCircleNoticeAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.event.message.CodeEvent;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.MsgNoticeCircleNoticeResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class CircleNoticeFragment extends BaseStateListFragment {

    private final List<MsgNoticeCircleNoticeResponse> items = new ArrayList<>();
    private int page = 1;
    /**
     * Starts empty, and the cached list carries no time, so a load-more before any successful
     * refresh sends an empty time.
     */
    private String lastTime = "";

    private void loadPage(final int pageNum) {
        final int previousPage = page;
        page = pageNum;

        // page is moved forward before the request. previousPage restores it if the request fails.
        addSubscription(HairballApi.getNoticeList(pageNum, pageNum == 1 ? "" : lastTime, new ErrorHandlingSubscriber<ListResponse<MsgNoticeCircleNoticeResponse>>(getContext()) {

            @Override
            public void onNext(ListResponse<MsgNoticeCircleNoticeResponse> listResponse) {
                super.onNext(listResponse);
                List<MsgNoticeCircleNoticeResponse> list = listResponse.getList();
                // A null list ends loading without an error and hides the footer; items and
                // lastTime stay as they were.
                if (list == null) {
                    onLoadComplete(0, false);
                    ((MsgCircleNoticeAdapter) adapter).hideLoadMore();
                    return;
                }
                // The first page replaces items and is the only place where lastTime changes.
                if (pageNum == 1) {
                    items.clear();
                    items.addAll(list);
                    ((MsgCircleNoticeAdapter) adapter).hideLoadMore();
                    onLoadComplete(500, false);
                    ((MsgCircleNoticeAdapter) adapter).notifyDataSetChanged();
                    lastTime = listResponse.getTime();
                    return;
                }

                // An empty later page shows the end message and keeps page at the new number.
                if (list.isEmpty()) {
                    ((MsgCircleNoticeAdapter) adapter).showEndMessage("没有更多内容");
                    return;
                }

                ((MsgCircleNoticeAdapter) adapter).resetLoadMore();
                // After the footer reset above, the new rows are merged into items through
                // ListUtils and the list is redrawn once.
                ListUtils.mergeList(items, list, false, null);
                ((MsgCircleNoticeAdapter) adapter).notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                page = previousPage;
                // A failed first page reports an error and sets the footer's end message to an
                // empty string. A failed later page offers click-to-load instead.
                if (pageNum == 1) {
                    onLoadComplete(0, true);
                    ((MsgCircleNoticeAdapter) adapter).showEndMessage("");
                } else {
                    ((MsgCircleNoticeAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    /**
     * Cache key built from a fixed path and the current user id, giving one entry per user.
     */
    public static String buildNoticeUrl() {
        return "group/other/msg/list/get" + UserSession.getUserId();
    }

    private void loadInitialData() {
        // Loading is shown before the asynchronous cache read, and shown again after it if the
        // cache gave nothing.
        if (items.size() == 0) {
            getStatusView().showLoading();
        }
        DiskCache.getInstance().getListAsync(buildNoticeUrl(),
                MsgNoticeCircleNoticeResponse.class, (data) -> {
                    // Cached rows are dropped when a network page already filled items or the
                    // fragment is gone.
                    if (!items.isEmpty() || isDestroyedFlag()) {
                        return;
                    }
                    if (data != null) {
                        items.addAll(data);
                        if (adapter != null) {
                            ((MsgCircleNoticeAdapter) adapter).notifyDataSetChanged();
                        }
                    }

                    if (items.size() == 0) {
                        getStatusView().showLoading();
                    } else {
                        getStatusView().showContent();
                    }
                });
    }

    @Override
    protected void bindStatusView(CommonStatusView commonStatusView) {
        commonStatusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_circle_system_notice), "", R.drawable.ic_empty_collection);

        commonStatusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        commonStatusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // No further page is asked for while items is empty, so an empty screen does not request
        // page 2 before page 1 has filled it.
        if (!items.isEmpty()) {
            loadPage(page + 1);
        }
    }

    @Override
    protected void triggerFirstVisible() {
        super.triggerFirstVisible();
        CircleHeaderAutoHide headerView = new CircleHeaderAutoHide(activity, false);
        getSwipeRefreshLayout().setHeaderView(headerView);
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    /**
     * Returns the existing adapter, or a new one over items. It does not store the new one in
     * adapter itself, so each call made while adapter is null builds another instance.
     */
    protected MsgCircleNoticeAdapter getNoticeAdapter() {
        return adapter != null ? (MsgCircleNoticeAdapter) adapter
                : new MsgCircleNoticeAdapter(activity, getRecyclerView(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_refresh_layout, null, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadInitialData();

        // Each CodeEvent value is passed to the adapter's markInteractive, and events that arrive
        // before the adapter exists are ignored. The subscription is registered through
        // addSubscription, like the requests.
        addSubscription(RxBus.getInstance().toObservable(CodeEvent.class).subscribe(e -> {
            if (adapter != null) {
                ((MsgCircleNoticeAdapter) adapter).markInteractive(e.getValue());
            }
        }));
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
        return getNoticeAdapter();
    }

}
