/*
 * Shows the circle list from HairballApi.getCircleList as a paged, pull-to-refresh list. onRefresh
 * loads page 1 and replaces the rows, and onLoadMore asks for the page after pageIndex and merges
 * it into the same list the adapter was built on. Each load sets pageIndex before the request
 * returns and restores it if the request fails. The first refresh runs 300 ms after the fragment
 * first becomes visible, once the header view is set.
 */
package com.allaren.hairball.business.circle.ui;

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
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListFragment;
import com.allaren.hairball.business.circle.adapter.CircleListAdapter;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子tab的推荐页: 全部圈子(group/all/list)分页列表
 */
public class CircleRecommendFragment extends BaseStateListFragment
{
    /**
     * The adapter is given this exact list in createAdapter, so it is only ever changed in place
     * and never reassigned; otherwise the adapter would keep showing the old rows.
     */
    private final ArrayList<CircleBasicInformationBean> circles = new ArrayList<>();
    /**
     * The last page asked for. It starts at 0, so the first load more after rows exist asks for
     * pageIndex + 1.
     */
    private int pageIndex;

    public static CircleRecommendFragment newInstance()
    {
        return new CircleRecommendFragment();
    }

    private void loadCircles(final int page)
    {
        // pageIndex is restored on error so the next load more asks for the same page again.
        final int previousPage = pageIndex;
        pageIndex = page;

        // Asks for the given page with 20 rows per page; the request is handed to addSubscription.
        addSubscription(HairballApi.getCircleList(page, 20, new ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>>(getContext())
        {
            @Override
            public void onNext(ListResponse<CircleBasicInformationBean> response)
            {
                super.onNext(response);

                List<CircleBasicInformationBean> circleList = response.getList();
                // A null list on any page ends the refresh without an error flag and hides the
                // load-more footer.
                if (circleList == null)
                {
                    onLoadComplete(0L, false);
                    ((CircleListAdapter) adapter).hideLoadMore();
                    return;
                }

                // Page 1 clears the list before adding, so a refresh drops every row loaded by
                // earlier load mores.
                if (page == 1)
                {
                    circles.clear();
                    circles.addAll(circleList);
                    ((CircleListAdapter) adapter).hideLoadMore();
                    ((CircleListAdapter) adapter).notifyDataSetChanged();
                    onLoadComplete(200L, false);
                }
                else
                {
                    // An empty later page leaves pageIndex at that page's number, so an empty page
                    // 4 leaves pageIndex at 4.
                    if (circleList.isEmpty())
                    {
                        ((CircleListAdapter) adapter).showNoMoreData();
                        return;
                    }
                    // New rows are merged by ListUtils.mergeList, then the footer is reset so the
                    // next load more can fire.
                    ListUtils.mergeList(circles, circleList, false, null);
                    ((CircleListAdapter) adapter).notifyDataSetChanged();
                    ((CircleListAdapter) adapter).resetLoadMore();
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                // For example, with pageIndex at 2 a failed request for page 3 sets it back to 2,
                // so the retry asks for 3 again.
                pageIndex = previousPage;
                // A first-page failure goes to onLoadComplete with the error flag set, and a later
                // page shows the click-to-load footer instead.
                if (page == 1)
                {
                    onLoadComplete(0L, true);
                }
                else
                {
                    ((CircleListAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    @Override
    public void onRefresh()
    {
        loadCircles(1);
    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();
        // Load more does nothing while the list is empty, before the first page has arrived or
        // after page 1 came back with no rows.
        if (!circles.isEmpty())
        {
            loadCircles(pageIndex + 1);
        }
    }

    @Override
    protected void triggerFirstVisible()
    {
        super.triggerFirstVisible();
        getSwipeRefreshLayout().setHeaderView(new CircleHeaderAutoHide(activity, false));
        // startRefresh runs 300 ms later on the main thread, after the header set on the line
        // above.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView)
    {
        // The error and no-network states share the same text and image.
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_correlation_notice), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {
        // A 1 dp divider takes its colour from the current skin.
        return new DividerDecoration.Builder(getContext())
                .setHeight((int) AppUtils.dpToPx(getContext(), 1))
                .setColor(SkinManager.getInstance().getColor(R.color.global_split_line_depth))
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return new CircleListAdapter(activity, circles, getRecyclerView(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.common_refresh_layout, container, false);
    }
}
