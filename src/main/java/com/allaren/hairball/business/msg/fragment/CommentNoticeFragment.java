/*
 * Lists comment messages with a disk-cached first screen, pull-to-refresh and paged loading, and
 * opens a detail page when a row is tapped. onViewCreated fills items from a cached response keyed
 * by buildCommentListUrl, and triggerFirstVisible schedules a refresh. onRefresh and onLoadMore
 * both call loadPage, whose callbacks edit the items list the adapter was built over. page holds
 * the last page asked for, and lastTime holds the time of the latest cached or loaded response.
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
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.msg.adapter.DiscussAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.DiscussCenterBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class CommentNoticeFragment extends BaseStateListFragment {

    private final List<DiscussCenterBean> items = new ArrayList<>();
    private int page = 1;
    private String lastTime;

    /**
     * page is moved forward before the request because onLoadMore reads it. previousPage puts it
     * back on failure: page 3, loadPage(4) fails, page returns to 3, and the next load-more asks
     * for 4 again.
     */
    private void loadPage(final int pageNum) {
        final int previousPage = page;
        // Set before the call, so the page > 1 test in the request reads the new number; each
        // request asks for 10 rows of that page.
        page = pageNum;

        // Only follow-up pages pass the time of the previous response
        addSubscription(HairballApi.getCommentList(page > 1 ? lastTime : "", pageNum, 10,
                new ErrorHandlingSubscriber<ListResponse<DiscussCenterBean>>(getContext()) {

                    @Override
                    public void onNext(ListResponse<DiscussCenterBean> discussCenterBeanListResponse) {
                        super.onNext(discussCenterBeanListResponse);
                        // Taken from every response, even one with a null list, so each follow-up
                        // page sends the time of the reply just before it: page 2 sends the time
                        // of page 1, and page 3 the time of page 2.
                        lastTime = discussCenterBeanListResponse.getTime();
                        List<DiscussCenterBean> list = discussCenterBeanListResponse.getList();
                        // A null list ends loading without an error and hides the footer, leaving
                        // items untouched.
                        if (list == null) {
                            onLoadComplete(0, false);
                            ((DiscussAdapter) adapter).hideLoadMore();
                            return;
                        }
                        // The first page replaces all rows, so a refresh drops rows from older
                        // pages.
                        if (pageNum == 1) {
                            items.clear();
                            items.addAll(list);
                            ((DiscussAdapter) adapter).hideLoadMore();
                            onLoadComplete(500, false);
                            ((DiscussAdapter) adapter).notifyDataSetChanged();
                            return;
                        }

                        // An empty later page shows the end message and keeps page at the new
                        // number.
                        if (list.isEmpty()) {
                            ((DiscussAdapter) adapter).showEndMessage("没有更多内容");
                            return;
                        }

                        // The new rows are merged through ListUtils, and then the footer is reset
                        // so another page can load.
                        ListUtils.mergeList(items, list, false, null);
                        ((DiscussAdapter) adapter).resetLoadMore();
                        ((DiscussAdapter) adapter).notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        page = previousPage;
                        // A failed first page reports an error state. A failed later page keeps
                        // the rows and shows click-to-load.
                        if (pageNum == 1) {
                            onLoadComplete(0, true);
                        } else {
                            ((DiscussAdapter) adapter).showClickToLoad();
                        }
                    }
                }));
    }


    /**
     * Cache key built from a fixed path and the current user id, giving one entry per user.
     */
    public static String buildCommentListUrl() {
        return "group/comment/message/list/get" + UserSession.getUserId();
    }

    private void loadInitialData() {
        DiskCache.getInstance().getObjectAsync(buildCommentListUrl(),
                new TypeReference<ListResponse<DiscussCenterBean>>() {
                }.getType(), (data) -> {
                    // The cache answers asynchronously, so its data is dropped if a network page
                    // already filled items or the fragment was destroyed.
                    if (!items.isEmpty() || isDestroyedFlag()) {
                        return;
                    }
                    ListResponse<DiscussCenterBean> cachedData = (ListResponse<DiscussCenterBean>) data;
                    if (cachedData != null) {
                        // Keeping the cached time means a load-more before any refresh still sends
                        // it with page 2.
                        lastTime = cachedData.getTime();
                        List<DiscussCenterBean> list = cachedData.getList();
                        if (list != null) {
                            items.addAll(list);
                            if (adapter != null) {
                                ((DiscussAdapter) adapter).notifyDataSetChanged();
                            }
                        }
                    }

                    // Without cached rows, loading stays visible until the first request answers.
                    if (items.size() == 0) {
                        getStatusView().showLoading();
                    } else {
                        getStatusView().showContent();
                    }
                });
    }

    @Override
    protected void bindStatusView(CommonStatusView commonStatusView) {
        commonStatusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_comment_notice), "", R.drawable.ic_empty_collection);

        commonStatusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        commonStatusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        loadPage(page + 1);
    }

    @Override
    protected void triggerFirstVisible() {
        super.triggerFirstVisible();
        CircleHeaderAutoHide headerView = new CircleHeaderAutoHide(getContext(), false);
        getSwipeRefreshLayout().setHeaderView(headerView);
        // The header is installed first, and then startRefresh is posted to the main thread after
        // a delay of 300.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    /**
     * Creates the adapter on the first call, stores it in adapter and attaches the click handler,
     * so later calls return the same instance.
     */
    protected DiscussAdapter getDiscussAdapter() {
        if (adapter == null) {
            adapter = new DiscussAdapter(activity, getRecyclerView(), items, true);
            ((DiscussAdapter) adapter).setOnItemClickListener((message, view, position) -> {
                // Only DiscussCenterBean rows open the detail page, passing the original id, the
                // group id from the row's content and a fixed 1.
                if (message instanceof DiscussCenterBean) {
                    DetailActivity.startCircle(getContext(), ((DiscussCenterBean) message).getOriginalId(), ((DiscussCenterBean) message).getContent().getGroupId(), 1);
                }
            });
        }
        return (DiscussAdapter) adapter;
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
        return getDiscussAdapter();
    }
}
