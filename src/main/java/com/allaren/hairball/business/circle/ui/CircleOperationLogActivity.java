/*
 * Shows a paged list of operation log entries for one circle, identified by the "id" extra and
 * labelled with the "name" extra. On creation the list is first filled from a per-user disk cache,
 * and a refresh is scheduled 50 ms later. onRefresh and onLoadMore both go through requestLogs,
 * which sets page before the request and rolls it back on error. The logs list is handed to the
 * adapter once, so every update changes that list in place and then notifies the adapter. A server
 * error with code 615 reveals the access-denied layout instead of the normal error state.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.refresh.SwipeRefreshLayout;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.circle.adapter.CircleOperationLogAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.circle.CircleOperationLogBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeader;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class CircleOperationLogActivity extends BaseRefreshStateListActivity
{

    /**
     * Circle id read from the intent in isCreateAllowed. It is the request parameter and the
     * suffix of the cache key.
     */
    private int operationId;

    /**
     * Backing list shared with the adapter and never reassigned, so cache loads and network pages
     * change it in place and then notify.
     */
    private ArrayList<CircleOperationLogBean> logs = new ArrayList<>();

    /**
     * Last requested page number. It is set before each request and restored in onError, so
     * onLoadMore computes page + 1 from the last page that did not fail.
     */
    private int page;

    /**
     * Passed to the adapter. isCreateAllowed overwrites the empty default with the intent extra,
     * which may be null.
     */
    private String groupName = "";

    /**
     * The "name" and "id" extras must match the keys read in isCreateAllowed.
     */
    public static void start(BaseActivity activity, String name, int id)
    {
        // A null activity makes the call do nothing.
        if (activity != null)
        {
            Intent intent = new Intent(activity, CircleOperationLogActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("id", id);
            activity.startActivity(intent);
            activity.animateFadeRightIn();
        }
    }

    /**
     * Returns an empty string rather than null when there is no user id, and callers test it with
     * isEmpty. Otherwise the user id and circle id are joined with no separator, e.g. user "12"
     * and id 3 give "group/operation/list123".
     */
    @Nullable
    public static String getCacheKey(int id)
    {
        String userId = UserSession.getUserId();
        return TextUtils.isEmpty(userId) ? "" : "group/operation/list" + userId + id;
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView)
    {
        // The empty state uses the operation-log hint; the error and no-network states share the
        // same text and image.
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_operation_log), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_opration_log;
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        ((TextView)findViewCached(R.id.tv_title)).setText("操作记录");
        // Null-checked before the circle-styled refresh header is installed.
        SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setHeaderView(new CircleHeader(this, false));
        }
    }

    @Override
    protected boolean isCreateAllowed()
    {
        // A missing id defaults to 0, which is rejected, as is a null or empty name. Both fields
        // are therefore set whenever creation is allowed.
        operationId = getIntent().getIntExtra("id", 0);
        groupName = getIntent().getStringExtra("name");
        return operationId != 0 && !TextUtils.isEmpty(groupName);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {
        // Half-dp divider, with padding arguments of 10 dp and 0, coloured from the current skin.
        return new DividerDecoration.Builder(self)
                .setHeight((int) AppUtils.dpToPx(self, 0.5f))
                .setPadding((int) AppUtils.dpToPx(10), 0)
                .setColor(SkinManager.getInstance().getColor(R.color.global_split_line_depth)).build();
    }

    /**
     * Creates the adapter lazily over the shared logs list, so createAdapter and every later cast
     * see the same instance.
     */
    protected CircleOperationLogAdapter getLogAdapter()
    {
        if (adapter == null)
        {
            adapter = new CircleOperationLogAdapter(this, getRecyclerView(), groupName, logs);
        }
        return (CircleOperationLogAdapter) adapter;
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return getLogAdapter();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // The cache is read first so stored entries can appear while the delayed network refresh
        // is pending.
        loadCachedLogs();
        // The refresh runs 50 ms later on the main thread and is registered through
        // addSubscription.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 50L));
    }

    private void loadCachedLogs()
    {
        String cacheKey = getCacheKey(operationId);
        // With no user there is no cache key, so the method returns before showing loading and the
        // refresh alone fills the list.
        if (TextUtils.isEmpty(cacheKey))
        {
            return;
        }

        // Loading is shown only while nothing is on screen.
        if (logs.size() == 0)
        {
            getStatusView().showLoading();
        }

        DiskCache.getInstance().getListAsync(cacheKey, CircleOperationLogBean.class, list ->
        {
            // The callback is asynchronous. If the network already filled logs, or the activity is
            // destroyed, the cached data is dropped so it cannot replace newer entries.
            if (!logs.isEmpty() || isDestroyed())
            {
                return;
            }
            if (list != null)
            {
                logs.addAll(list);
                if (adapter != null)
                {
                    ((CircleOperationLogAdapter) adapter).notifyDataSetChanged();
                }
            }
            // An empty or missing cache keeps the loading state until the network reply arrives.
            if (logs.size() == 0)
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
        // Refresh always restarts at page 1, which replaces logs on success.
        requestLogs(1);
    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();
        // Requests the page after the last one requested.
        requestLogs(page + 1);
    }

    private void requestLogs(int pageNo)
    {
        // Kept so onError can restore page. For example, if the request for page 3 fails, page
        // goes back to 2 and the next load-more asks for 3 again.
        final int lastPage = page;
        page = pageNo;
        addSubscription(HairballApi.getCircleOperationLog(operationId, pageNo, new ErrorHandlingSubscriber<ListResponse<CircleOperationLogBean>>(App.appContext, true)
        {
            @Override
            public void onNext(ListResponse<CircleOperationLogBean> response)
            {
                super.onNext(response);
                List<CircleOperationLogBean> list = response.getList();
                // A null list ends the refresh without the error flag and hides the load-more
                // footer. page stays at pageNo.
                if (list == null)
                {
                    onLoadComplete(0, false);
                    ((CircleOperationLogAdapter) adapter).hideLoadMore();
                    return;
                }
                // Page 1 replaces the whole list; onLoadComplete is given a 500 ms argument here
                // instead of 0.
                if (pageNo == 1)
                {
                    logs.clear();
                    logs.addAll(list);
                    ((CircleOperationLogAdapter) adapter).hideLoadMore();
                    ((CircleOperationLogAdapter) adapter).notifyDataSetChanged();
                    onLoadComplete(500L, false);
                }
                else
                {
                    // An empty later page shows the end message. page still advances to pageNo, so
                    // another load-more would ask for pageNo + 1.
                    if (list.isEmpty())
                    {
                        ((CircleOperationLogAdapter) adapter).showEndMessage("没有更多");
                    }
                    else
                    {
                        // mergeList reports replaced positions and inserted ranges through the
                        // listener, which forwards them as safe adapter notifications; load-more
                        // is then reset for the next page.
                        ListUtils.mergeList(logs, list, false, new ListUtils.OnChangeListener()
                        {
                            @Override
                            public void onItemReplaced(int position)
                            {
                                ((CircleOperationLogAdapter) adapter).notifyItemChangedSafely(position);
                            }

                            @Override
                            public void onItemRangeInserted(int positionStart, int itemCount)
                            {
                                ((CircleOperationLogAdapter) adapter).notifyItemRangeInsertedSafely(positionStart, itemCount);
                            }
                        });
                        ((CircleOperationLogAdapter) adapter).resetLoadMore();
                    }
                }

            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                // The rollback happens for every error, including code 615.
                page = lastPage;
                // Code 615 reveals the access-denied layout and skips the normal refresh and
                // load-more error handling.
                if (e instanceof ServerException && ((ServerException) e).getCode() == 615)
                {
                    //禁止操作
                    findViewCached(R.id.layout_access_denied).setVisibility(View.VISIBLE);
                }
                else
                {
                    // A failed first page ends the refresh with the error flag. A failed later
                    // page keeps the existing items and offers tap-to-load.
                    if (pageNo == 1)
                    {
                        onLoadComplete(0, true);
                    }
                    else
                    {
                        ((CircleOperationLogAdapter) adapter).showClickToLoad();
                    }
                }
            }
        }));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The exit animation is applied after the default back handling.
        animateFadeLeftIn();
    }
}
