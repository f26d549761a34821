/*
 * Shows one group's member awards for a single date as a paged list, under a header with the
 * group's details and award totals. start passes the group id and date as extras, and
 * isCreateAllowed reads them back. initData schedules the first refresh. onRefresh and onLoadMore
 * both go through loadAwards, which moves pageIndex forward before the request and puts it back if
 * the request fails. A page-1 response replaces the list and fills the header views created in
 * createHeaderView. It also stores groupDetail and curDate, which onClick later passes to the
 * ranking and history screens.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeaderActivity;
import com.allaren.hairball.business.circle.adapter.CircleAwardDetailAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.response.AwardTodayDetailResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.header.CircleHeader;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 当日奖励详情页
 */

public class AwardTodayDetailActivity extends HairballHeaderActivity implements View.OnClickListener
{
    /**
     * Last page requested. loadAwards sets it before the response arrives, and onError restores
     * the previous value.
     */
    private int pageIndex;
    private int groupId;
    /**
     * Date string from the "time" extra. It is sent with every award request and passed on to the
     * ranking screen.
     */
    private String time;
    /**
     * Date taken from the latest page-1 award detail. It stays null until such a response contains
     * one.
     */
    private String curDate;

    private int dividerHeight;
    private int itemMargin;

    /**
     * Backing list shared with the adapter. Page 1 replaces its contents and later pages are
     * merged into it.
     */
    private ArrayList<AwardTodayDetailResponse.MemberAward> awards = new ArrayList<>();
    /**
     * Group info from the latest page-1 response. It stays null until one arrives with group
     * details.
     */
    private CircleBasicInformationBean groupDetail;

    //Head
    private ViewGroup todayHeadView;
    private AdoreImageView avatarView;
    private TextView circleNameView;
    private TextView createTimeView;
    private TextView todayCountView;
    private TextView allCountView;
    private TextView todayTimeView;

    /**
     * Both extras are read back in isCreateAllowed under the same keys, "id" and "time".
     */
    public static void start(@NonNull BaseActivity activity, int id, String time)
    {
        Intent intent = new Intent(activity, AwardTodayDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("time", time);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {
        // Divider thickness and margin come from isCreateAllowed, so this builder must run after
        // that method.
        return new DividerDecoration.Builder(this)
                .color(getResources().getColor(R.color.global_split_line_depth))
                .size(dividerHeight)
                .spaceProvider((DividerDecoration.SpaceProvider) (position, parent) -> position <= 0 || position == awards.size() - 1 ? 0 : dividerHeight)
                .margin(itemMargin, 0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return getOrCreateAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }


    /**
     * Creates the adapter once over the shared awards list, then returns the same instance on
     * later calls.
     */
    protected CircleAwardDetailAdapter getOrCreateAdapter()
    {
        if (adapter == null)
        {
            adapter = new CircleAwardDetailAdapter(this, getRecyclerView(), awards);
        }
        return (CircleAwardDetailAdapter) adapter;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        ((TextView) findViewById(R.id.tv_title)).setText("当日圈子奖励详情");
        if (UiUtils.isKitKatOrLater(this))
        {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusView.getLayoutParams();
        // Makes the status view 80% of the screen height left after the status bar, the title bar
        // and 180dp. Example: 1920px screen, 72px status bar, 144px title bar and 180dp = 540px at
        // density 3 gives (1920−72−144−540)×0.8 = 931px.
        params.height = (int) ((UiUtils.getScreenHeight() - StatusBarUtils.getStatusBarHeight(this) - self.getResources().getDimensionPixelSize(R.dimen.title_bar_height) - AppUtils
                .dpToPx(180.0f)) * 0.8f);
        statusView.setLayoutParams(params);

        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_award_toady_detail), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        //加入自定义下拉刷新样式
        if (getSwipeRefreshLayout() != null)
        {
            getSwipeRefreshLayout().setHeaderView(new CircleHeader(this, false, true));
        }

        // Starts the first page-1 load through the scheduler with 300L, and hands the returned
        // subscription to addSubscription.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    @Override
    protected boolean isCreateAllowed()
    {
        // Without a valid "id" extra, the method returns false and the rest of this setup is
        // skipped.
        groupId = getIntent().getIntExtra("id", -1);
        if (groupId == -1)
        {
            return false;
        }

        dividerHeight = (int) AppUtils.dpToPx(this, 0.5f);
        itemMargin = (int) AppUtils.dpToPx(this, 20f);

        time = getIntent().getStringExtra("time");
        return super.isCreateAllowed();
    }

    @Override
    public void onLoadMore()
    {
        super.onLoadMore();

        // Requests the page after the last one asked for. If that request fails, pageIndex is
        // rolled back, so the next load-more asks for the same page again.
        loadAwards(pageIndex + 1);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_award_detail;
    }

    @Override
    public void onRefresh()
    {
        loadAwards(1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    private void loadAwards(final int page)
    {
        // Keeps the page that was current before this call, so onError can roll back. Example:
        // pageIndex 2, loadAwards(3) fails, and pageIndex goes back to 2.
        final int previousPage = pageIndex;
        pageIndex = page;

        addSubscription(HairballApi.getAwardTodayDetail(time, groupId, page, new ErrorHandlingSubscriber<AwardTodayDetailResponse>(App.appContext)
        {
            @Override
            public void onNext(AwardTodayDetailResponse response)
            {
                super.onNext(response);

                List<AwardTodayDetailResponse.MemberAward> dataList = response.getList();
                // A missing list is handled the same way for any page: loading ends and load-more
                // is hidden, with no data changed.
                if (dataList == null)
                {
                    //异常
                    onLoadComplete(0L, false);
                    ((CircleAwardDetailAdapter) adapter).hideLoadMore();
                    return;
                }
                if (page == 1)
                {
                    awards.clear();
                    awards.addAll(dataList);
                    ((CircleAwardDetailAdapter) adapter).hideLoadMore();
                    onLoadComplete(1500L, false);
                    ((CircleAwardDetailAdapter) adapter).notifyDataSetChanged();

                    // onNext writes to the header views bound in createHeaderView, so those fields
                    // must be set before the first page-1 response. groupDetail and curDate stay
                    // as they were when the response lacks them.
                    groupDetail = response.getGroupDetail();
                    //头部
                    if (groupDetail != null)
                    {
                        createTimeView.setText(DateUtils.formatTime(groupDetail.getCreateTimeUnix(), "创建于yyyy.MM.dd"));
                        avatarView.displayImage(MediaBean.parseMediaUrl(groupDetail.getImg()), true);
                        circleNameView.setText(groupDetail.getName());
                    }

                    AwardTodayDetailResponse.AwardDetail awardDetail = response.getAwardDetail();
                    if (awardDetail != null)
                    {
                        curDate = awardDetail.getCurDate();
                        todayTimeView.setText(String.format("%s 获得奖励", CommonUtils.dashToSlash(curDate)));

                        todayCountView.setText(NumFormatUtils.formatCount(awardDetail.getTodayAward()));
                        allCountView.setText(NumFormatUtils.formatCount(awardDetail.getTotalAward()));
                    }
                }
                else
                {
                    // An empty later page shows the end message. pageIndex stays at the page that
                    // came back empty.
                    if (dataList.isEmpty())
                    {
                        ((CircleAwardDetailAdapter) adapter).showEndMessage("没有更多内容");
                        return;
                    }
                    ((CircleAwardDetailAdapter) adapter).resetLoadMore();

                    // Merges the new page into awards with ListUtils.mergeList and no change
                    // listener. That is why the whole adapter is refreshed afterwards.
                    ListUtils.mergeList(awards, dataList, false, null);
                    ((CircleAwardDetailAdapter) adapter).notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                pageIndex = previousPage;
                // A failed first page ends the refresh with true as the second argument. A failed
                // later page instead offers click-to-load in the footer.
                if (page == 1)
                {
                    onLoadComplete(0L, true);
                }
                else
                {
                    ((CircleAwardDetailAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    @Override
    protected View createHeaderView()
    {
        // Inflates the header only once and keeps its child views in fields, because onNext writes
        // into them on every page-1 response.
        if (todayHeadView == null)
        {
            todayHeadView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_circle_head_today_award, (ViewGroup) getRecyclerView().getParent(), false);
            avatarView = todayHeadView.findViewById(R.id.iv_avatar);
            avatarView.setOptionsByName(ImageStyle.CIRCLE);
            // Sets the avatar to a circular style, limits its decoded size to 36.5dp on each side
            // and allows GIF decoding.
            avatarView.getOptions()
                    .setMaxSize((int) AppUtils.dpToPx(36.5f), (int) AppUtils.dpToPx(36.5f))
                    .setDecodeGifImage(true)
                    .setDisplayer(ImageLoaderConfig.defaultTransformation);

            circleNameView = todayHeadView.findViewById(R.id.tv_circle_name);
            createTimeView = todayHeadView.findViewById(R.id.tv_circle_create_time);
            todayCountView = todayHeadView.findViewById(R.id.tv_award_today_count);
            allCountView = todayHeadView.findViewById(R.id.tv_award_all_count);
            todayTimeView = todayHeadView.findViewById(R.id.tv_award_today_time);
            todayHeadView.findViewById(R.id.btn_circle_allocation_log).setOnClickListener(this);
            todayHeadView.findViewById(R.id.btn_circle_old_award).setOnClickListener(this);
        }

        return todayHeadView;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_circle_allocation_log:
                // Passes curDate as it was last set. It is still null if no page-1 response has
                // brought an award detail yet.
                AwardAllCircleRankingActivity.start(this, time, curDate);
                break;

            case R.id.btn_circle_old_award:
                // groupDetail is null if no page-1 response has included group details.
                AwardHistoryActivity.start(this, groupDetail);
                break;
        }
    }
}
