/*
 * Shows a paged circle list in one of two modes chosen by the "type" extra: 1 for circle members
 * and 2 for join applications. isCreateAllowed validates the extras and sets listType, circleId
 * and role before initView reads listType. Refresh and load-more go through requestPage, which
 * records the page being requested and routes responses into handleResponse. handleResponse
 * mutates the members list passed to CircleMemberAdapter and then notifies the adapter. On back,
 * counts of handled items taken from the adapter are returned to the caller as the activity
 * result.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.circle.adapter.CircleMemberAdapter;
import com.allaren.hairball.model.entity.ClientCircleMemberRole;
import com.allaren.hairball.model.entity.circle.CircleMemberBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class CircleMemberActivity extends BaseRefreshStateListActivity implements View.OnClickListener
{

    private final String editLabel = "编辑";
    private final String quitLabel = "退出";
    private int listType;

    private int circleId;
    private ClientCircleMemberRole role;
    private ArrayList<CircleMemberBean> members = new ArrayList<>();

    /**
     * The id is appended directly to the path, e.g. buildUrl(true, 7) gives "group/audit/list7".
     */
    public static String buildUrl(boolean isApply, int circleId)
    {
        return (isApply ? "group/audit/list" : "group/users") + circleId;
    }

    /**
     * 当前页码
     */
    int pageIndex;

    /**
     * Called after a failed request to restore the page that was current before it. For example,
     * on page 3 a failed load of page 4 restores 3, so the next load-more asks for 4 again. A
     * failed first page ends the refresh with its boolean flag set to true; a failed later page
     * shows a click-to-load footer instead.
     */
    private void setPageAndLoad(int backupPageIndex, int finalPageIndex)
    {
        this.pageIndex = backupPageIndex;
        if (finalPageIndex == 1)
        {
            onLoadComplete(0, true);
        } else
        {
            ((CircleMemberAdapter) adapter).showClickToLoad();
        }
    }

    /**
     * 启动圈子成员列表相关页面
     *
     * @param type      列表类型,1：圈子成员,2：成员加入申请
     * @param circleId  圈子id
     * @param role      客户端圈子权限
     * @param activity  调用方
     */
    public static void start(int type,int circleId, ClientCircleMemberRole role, BaseActivity activity)
    {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("id", circleId);
        intent.putExtra("data", role);
        intent.setClass(activity, CircleMemberActivity.class);
        // Request code 23 is used for type 1 and 19 for any other type, so the caller can tell
        // which list returned a result.
        activity.startActivityForResult(intent, type==1 ? 23 : 19);
        activity.animateFadeRightIn();
    }

    /**
     * 处理请求响应
     *
     * @param response  响应对象
     * @param pageIndex 页码Index
     */
    private void handleResponse(ListResponse<CircleMemberBean> response, int pageIndex)
    {
        List<CircleMemberBean> newList = response.getList();

        // A null list ends loading without touching the current members.
        if (newList == null)
        {
            onLoadComplete(0, false);
            ((CircleMemberAdapter) adapter).resetLoadMore();
        } else if (pageIndex == 1)
        {
            // Page 1 replaces the whole list, then recounts managers and redraws everything before
            // the refresh completes with a 500 argument.
            members.clear();
            ListUtils.mergeList(members, newList, false,null);
            ((CircleMemberAdapter) adapter).countManagers();
            ((CircleMemberAdapter) adapter).resetLoadMore();
            ((CircleMemberAdapter) adapter).notifyDataSetChanged();
            onLoadComplete(500, false);
        } else
        {
            // An empty later page shows the end message and skips resetLoadMore.
            if (newList.isEmpty())
            {
                ((CircleMemberAdapter) adapter).showEndMessage("没有更多");
            } else
            {
                // Later pages are merged into the existing list, and the listener forwards each
                // replaced or inserted position to the adapter so only those rows update.
                ListUtils.mergeList(members, newList, false, new ListUtils.OnChangeListener()
                {
                    @Override
                    public void onItemReplaced(int position)
                    {
                        ((CircleMemberAdapter) adapter).notifyItemChangedSafely(position);
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int length)
                    {
                        ((CircleMemberAdapter) adapter).notifyItemRangeInsertedSafely(positionStart, length);
                    }
                });
                ((CircleMemberAdapter) adapter).resetLoadMore();
            }
        }
    }

    /**
     * 请求列表
     *
     * @param pageIndex 页码Index
     */
    private void requestPage(int pageIndex)
    {
        // The previous index is kept so the error callbacks can restore it through setPageAndLoad.
        int previousPage = this.pageIndex;
        this.pageIndex = pageIndex;
        if (listType == 2)
        {
            // Application lists page by the createTime of the last loaded member. Page 1, an empty
            // list or a blank time sends "".
            String time = (!members.isEmpty() && (pageIndex != 1))?
                    (TextUtils.isEmpty(members.get(members.size() - 1).getCreateTime()) ?  "": members.get(members.size() - 1).getCreateTime()):
                    "";
            addSubscription(HairballApi.searchCircleMembers(this.pageIndex, 20, circleId, time,
                    new ErrorHandlingSubscriber<ListResponse<CircleMemberBean>>(App.appContext)
                    {
                        @Override
                        public void onNext(ListResponse<CircleMemberBean> bean)
                        {
                            super.onNext(bean);
                            handleResponse(bean, pageIndex);
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                            setPageAndLoad(previousPage, pageIndex);
                        }
                    }));
        } else
        {
            addSubscription(
                    HairballApi.getCircleMembers(this.pageIndex,20,this.circleId,
                    new ErrorHandlingSubscriber<ListResponse<CircleMemberBean>>(App.appContext)
                    {
                        @Override
                        public void onNext(ListResponse<CircleMemberBean> bean)
                        {
                            super.onNext(bean);
                            handleResponse(bean, pageIndex);
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                            setPageAndLoad(previousPage, pageIndex);
                        }
                    }));
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {
        // Dividers are 1 dp thick with an 80 dp left margin, coloured from the skin manager.
        return new DividerDecoration.Builder(self).size((int) AppUtils.dpToPx(self, 1.0F)).margin((int) AppUtils.dpToPx(80.0F), 0).color(SkinManager.getInstance().getColor(R.color.global_split_line_depth)).build();
    }

    /**
     * 在adapter中处理数据源时使用
     *
     * @return 不能为null
     */
    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        // Returns the adapter already held by the field, so repeated calls never create a second
        // one.
        return getOrCreateAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    public void showEmpty()
    {
        getStatusView().showEmpty();
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        // listType is set only in isCreateAllowed. While it is still 0, no title is set.
        if (listType == 1)
        {
            setTitle("成员");
        } else if (listType == 2)
        {
            setTitle("申请");
        }

        getSwipeRefreshLayout().setHeaderView(new CircleHeaderAutoHide(this, false));
    }

    @Override
    protected void bindStatusView(CommonStatusView indicatorView)
    {
        indicatorView.setEmptyContent(getString(R.string.state_hint_adapter_empty_correlation_notice), "", R.drawable.ic_empty_collection);
        indicatorView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        indicatorView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    protected boolean isCreateAllowed()
    {

        // A missing "type" defaults to 0 and a missing "id" to -1, so both cases are rejected
        // below.
        int type = getIntent().getIntExtra("type", 0);
        circleId = getIntent().getIntExtra("id",-1);

        if ((type != 1 && type != 2))
        {
            return false;
        } else if (circleId == -1)
        {
            ToastUtils.showToast("id获取失败");
            return false;
        } else
        {
            Parcelable data = getIntent().getParcelableExtra("data");
            if (data == null || !(data instanceof ClientCircleMemberRole))
            {
                ToastUtils.showToast("权限实体获取失败");
                return false;
            }else
            {
                // listType and role are assigned only after every check passes; a rejected intent
                // leaves them at their defaults.
                listType = type;
                role = (ClientCircleMemberRole) data;
                return super.isCreateAllowed();
            }
        }
    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();
        // The next page is requested from the current pageIndex, which requestPage updates at once
        // and setPageAndLoad restores on failure.
        requestPage(pageIndex + 1);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_member_list;
    }

    @Override
    public void onRefresh()
    {
        requestPage(1);
    }

    @Override
    protected void notifyFirstVisible()
    {
        super.notifyFirstVisible();
        // The first refresh starts 300 ms after the screen first becomes visible, on the main
        // thread. It is registered with addSubscription.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    @Override
    public void onBackPressed()
    {
        // Applications return their agreed and refused counts under "data" and "data_sub"; members
        // return one handled count under "data". A result is set only when a count is above zero.
        if (listType == 2)
        {
            int agreeCount = ((CircleMemberAdapter) adapter).getProcessedCount();
            int refuseCount = ((CircleMemberAdapter) adapter).getRefusedCount();
            if (agreeCount > 0 || refuseCount > 0)
            {
                Intent data = new Intent();
                data.putExtra("data", agreeCount);
                data.putExtra("data_sub",refuseCount);
                setResult(RESULT_OK,data);
            }
        } else
        {
            int count = ((CircleMemberAdapter) adapter).getHandledCount();
            if (count > 0)
            {
                Intent data = new Intent();
                data.putExtra("data", count);
                setResult(RESULT_OK,data);
            }
        }
        // setResult runs before super.onBackPressed so the result is in place when the activity
        // finishes.
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v)
    {
        UiUtils.handleViewClick(v);
    }

    /**
     * 获取或创建成员列表适配器
     */
    protected CircleMemberAdapter getOrCreateAdapter()
    {
        if (adapter != null)
        {
            return (CircleMemberAdapter) adapter;
        } else
        {
            // The adapter is built from the current members list, listType, circleId and role, so
            // these fields must be set before the first call.
            adapter = new CircleMemberAdapter(self, members, getRecyclerView(),listType,circleId,role);
            return (CircleMemberAdapter) adapter;
        }
    }
}
