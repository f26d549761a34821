/*
 * Lists every group, twenty per page, and shows a disk-cached copy while the first request is
 * still in flight. When the screen first becomes visible, loadCachedCircles fills the shared
 * circles list from DiskCache under getAllListPath, but only while the list is still empty. A
 * refresh is then scheduled. loadCircles replaces the list on page 1 and merges later pages with
 * per-range adapter notices. It rolls pageIndex back when a request fails, so the same page is
 * tried again.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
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

public class CircleAllListActivity extends BaseRefreshStateListActivity
{
    /**
     * Last page requested. loadCircles sets it before the response arrives, and onError restores
     * the previous value.
     */
    private int pageIndex;
    /**
     * Single list shared by the adapter, the cache loader and the network callbacks. It is never
     * reassigned, so the rows always read from it.
     */
    private final ArrayList<CircleBasicInformationBean> circles;
    private int itemSpacing;

    public static String getAllListPath()
    {
        return "group/all/list";
    }

    public CircleAllListActivity()
    {
        circles = new ArrayList<>();
        // Horizontal margin for dividers, computed once without a Context argument.
        itemSpacing = (int) (AppUtils.dpToPx(13.0f));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {

        return new DividerDecoration.Builder(self)
                .size((int) (AppUtils.dpToPx(self, 1.0f)))
                .color(SkinManager.getInstance().getColor(R.color.global_split_line_depth))
                .margin(itemSpacing, 0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return getCircleAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        CircleHeaderAutoHide header = new CircleHeaderAutoHide(
                this,//上下文
                false
        );
        // Sets a custom header on the swipe-refresh layout. The call needs getSwipeRefreshLayout
        // to be non-null here.
        getSwipeRefreshLayout().setHeaderView(header);

        ((TextView) findViewCached(R.id.tv_title)).setText("全部圈子");
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView)
    {
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_correlation_notice), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();

        loadCircles(pageIndex + 1);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_member_list;
    }

    @Override
    public void onRefresh()
    {
        loadCircles(1);
    }

    @Override
    protected void notifyFirstVisible()
    {
        super.notifyFirstVisible();

        // Reads the cache before the network refresh is scheduled. Either can finish first, and
        // the cache result is applied only if the list is still empty.
        loadCachedCircles();
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    private void loadCircles(final int page)
    {
        final int previousPage = pageIndex;
        pageIndex = page;

        // Each request asks for 20 circles on the given page.
        addSubscription(HairballApi.getCircleList(page, 20, new ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>>(self)
        {
            @Override
            public void onNext(ListResponse<CircleBasicInformationBean> response)
            {
                super.onNext(response);

                List<CircleBasicInformationBean> circleList = response.getList();
                if (circleList == null)
                {
                    //异常
                    onLoadComplete(0L, false);
                    ((CircleListAdapter) adapter).hideLoadMore();
                    return;
                }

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
                    // An empty later page shows the no-more-data footer. pageIndex stays at that
                    // page, so the next load-more asks for the page after it.
                    if (circleList.isEmpty())
                    {
                        ((CircleListAdapter) adapter).showNoMoreData();
                        return;
                    }

                    // Merges the new page into circles, and the listener forwards each replaced
                    // item and inserted range to the adapter. Because of this, no full refresh is
                    // needed here, unlike on page 1.
                    ListUtils.mergeList(circles, circleList, false, new ListUtils.OnChangeListener()
                    {
                        @Override
                        public void onItemReplaced(int position)
                        {

                            ((CircleListAdapter) adapter).notifyItemChangedSafely(position);
                        }

                        @Override
                        public void onItemRangeInserted(int position, int length)
                        {

                            ((CircleListAdapter) adapter).notifyItemRangeInsertedSafely(position, length);
                        }
                    });
                    ((CircleListAdapter) adapter).resetLoadMore();
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                // Restores the page that was current before this call. Example: pageIndex 3,
                // loadCircles(4) fails, and the next load-more asks for page 4 again.
                pageIndex = previousPage;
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

    private void loadCachedCircles()
    {
        DiskCache.getInstance().getListAsync(getAllListPath(), CircleBasicInformationBean.class, data ->
        {
            // Skips the cached data if a network page has already filled the list, or if the
            // activity has been destroyed before the async read returned.
            if (circles.isEmpty() && !isDestroyed())
            {
                if (data != null)
                {
                    circles.addAll(data);
                    if (adapter != null)
                    {
                        ((CircleListAdapter) adapter).notifyDataSetChanged();
                    }
                }
                // With nothing from the cache, the loading state stays up until the network
                // responds. Otherwise the cached rows are shown right away.
                if (circles.size() == 0)
                {
                    getStatusView().showLoading();
                }
                else
                {
                    getStatusView().showContent();
                }
            }
        });
    }

    public static void start(BaseActivity activity)
    {
        Intent intent = new Intent();
        intent.setClass(activity, CircleAllListActivity.class);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    protected CircleListAdapter getCircleAdapter()
    {
        if (adapter != null)
        {
            return (CircleListAdapter) adapter;
        }
        // Built once over the shared circles list, so later changes to that list show up after a
        // notify call.
        adapter = new CircleListAdapter(this, circles, getRecyclerView(), false);
        return (CircleListAdapter) adapter;
    }
}
