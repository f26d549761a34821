/*
 * Lists in a three-column grid the friends invited at level 1 or 2, using the "data" extra as the
 * level. On start it fills the list from a disk cache, then refreshes from the server 300 ms
 * later. Pages of 20 are fetched by loadPage, which moves lastPage forward before the request and
 * moves it back if the request fails, so load-more always asks for the page after the last one
 * received. All updates change the users list in place, and the adapter holds that same list, so
 * notifyDataSetChanged is enough to redraw.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.TypeReference;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.circle.adapter.InviteUserAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.response.InviteUserListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.header.CircleHeader;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 一级圈,二级圈的邀請好友列表
 */
public class InviteUserListActivity extends BaseRefreshStateListActivity
{

    /**
     * Shared with the adapter and read by the span lookup, so it is only cleared and appended to
     * and never replaced.
     */
    private ArrayList<InviteUserListResponse.InviteUser> users = new ArrayList<>();
    private int level = 1;
    /**
     * The page most recently requested; it starts at 0, so after the first refresh it is 1 and
     * load-more asks for page 2.
     */
    private int lastPage;

    public static void start(BaseActivity activity, int level)
    {
        Intent intent = new Intent();

        intent.setClass(activity, InviteUserListActivity.class);
        intent.putExtra("data", level);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }


    /**
     * The user id and the level are joined with no separator, so user 42 at level 2 gives a key
     * ending in "page422".
     */
    public static String buildCacheKey(int level)
    {
        return "group/other/invite/page" + UserSession.getUserId() + level;
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected android.support.v7.widget.RecyclerView.LayoutManager createLayoutManager()
    {
        return createGridLayoutManager();
    }

    protected GridLayoutManager createGridLayoutManager()
    {
        GridLayoutManager gridLayoutManager = new FixGridLayoutManager(this, 3);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {

            @Override
            public int getSpanSize(int position)
            {
                // The position just after the last user belongs to the footer, which takes all
                // three columns; with 5 users, position 5 fills a whole row.
                return position == users.size() ? 3 : 1;
            }
        });
        return gridLayoutManager;

    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {
        return super.createItemDecoration();
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        if (UiUtils.isKitKatOrLater(this))
        {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }
        level = getIntent().getIntExtra("data", 1);
        TextView pageName = findViewById(R.id.tv_page_name);
        // Any level other than 1 is titled as level two.
        pageName.setText(String.format("%s级邀请好友", level == 1 ? "一" : "二"));
        getSwipeRefreshLayout().setHeaderView(new CircleHeader(this, false));
    }

    protected InviteUserAdapter getInviteAdapter()
    {
        // Created once and handed the users list itself, so later changes to users show up after a
        // notify call.
        if (adapter == null)
            adapter = new InviteUserAdapter(this, getRecyclerView(), users);
        return (InviteUserAdapter) adapter;
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return getInviteAdapter();
    }

    @Override
    protected void bindStatusView(CommonStatusView v)
    {
        v.setEmptyContent("还没有邀请好友", "", R.drawable.ic_empty_collection);
        v.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        v.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // The cached list is shown first so the screen is not empty while the refresh waits for
        // its delay.
        loadCache(level);
        // startRefresh runs on the main thread after 300 ms.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    private void loadCache(int level)
    {
        DiskCache.getInstance().getObjectAsync(buildCacheKey(level), new TypeReference<List<InviteUserListResponse.InviteUser>>()
        {
        }.getType(), o ->
        {
            ArrayList<InviteUserListResponse.InviteUser> cache = (ArrayList<InviteUserListResponse.InviteUser>) o;
            // Cache results are dropped if the network has already filled the list or the activity
            // is gone, so stale data never overwrites fresh data.
            if (!users.isEmpty() || isDestroyed())
            {
                return;
            }
            if (cache != null && adapter != null)
            {
                users.addAll(cache);
                ((InviteUserAdapter) adapter).notifyDataSetChanged();
            }
            // An empty list after reading the cache shows the loading state until the refresh
            // answers.
            if (users.size() == 0)
            {
                getStatusView().showLoading();
            }
            else
            {
                getStatusView().showContent();
            }
        });
    }

    @Override
    public void onRefresh()
    {
        loadPage(1);
    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();
        loadPage(lastPage + 1);
    }

    private void loadPage(int page)
    {
        // Kept so that onError can restore lastPage; otherwise a failed page would be skipped on
        // the next load-more.
        final int previous = lastPage;
        lastPage = page;
        addSubscription(HairballApi.getInviteUsers(level, page, 20, new ErrorHandlingSubscriber(this)
        {
            public void onSuccess(InviteUserListResponse response)
            {
                super.onNext(response);
                List<InviteUserListResponse.InviteUser> newUsers = response.getList();
                // A null list ends the load and hides the load-more footer without changing what
                // is shown.
                if (newUsers == null)
                {
                    onLoadComplete(0L, false);
                    ((InviteUserAdapter) adapter).hideLoadMore();
                    return;
                }
                // Page 1 replaces the whole list, which is how a pull-to-refresh drops old or
                // cached entries.
                if (page == 1)
                {
                    users.clear();
                    users.addAll(newUsers);
                    ((InviteUserAdapter) adapter).hideLoadMore();
                    onLoadComplete(500L, false);
                    ((InviteUserAdapter) adapter).notifyDataSetChanged();
                }
                else if (!newUsers.isEmpty() && !users.containsAll(newUsers))
                {
                    ListUtils.mergeList(users, newUsers, false, null);
                    ((InviteUserAdapter) adapter).resetLoadMore();
                    ((InviteUserAdapter) adapter).notifyDataSetChanged();
                }else
                {
                    ((InviteUserAdapter) adapter).showLoadFailed("",false);
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                lastPage = previous;
                // A failed first page ends the refresh, while a failed later page leaves a footer
                // the user can tap to retry.
                if (page == 1)
                {
                    onLoadComplete(0L, true);
                }
                else
                {
                    ((InviteUserAdapter) adapter).showClickToLoad();
                }
            }

            @Override
            public void onNext(Object o)
            {
                onSuccess((InviteUserListResponse) o);
            }
        }));
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_invite_user_list;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }
}
