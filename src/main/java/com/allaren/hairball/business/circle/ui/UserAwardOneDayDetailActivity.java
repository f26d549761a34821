/*
 * Shows the current user's award for one day, listed by circle, under a header with the total
 * award, that day's award and the date. The day comes from the "time" extra. A disk-cached
 * response, keyed by buildPath, is shown first if no rows exist yet. A network refresh starts 300
 * ms later through HairballApi.getAwardAllCircleOneDay: page 1 replaces the rows and the header,
 * and later pages are merged in. Tapping a row opens AwardTodayDetailActivity for that circle and
 * the same day.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.TypeReference;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeaderActivity;
import com.allaren.hairball.business.circle.adapter.CircleRankingAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.response.AwardAllCircleOneDayResponse;
import com.allaren.hairball.model.response.AwardAllCircleResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.header.CircleHeader;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户单日奖励
 */
public class UserAwardOneDayDetailActivity extends HairballHeaderActivity {

    /**
     * Shared with CircleRankingAdapter and filled either from the cache or from the network.
     */
    private List<AwardAllCircleResponse.EveryOneCircle> awardList = new ArrayList<>();
    private int page;
    /**
     * Null when start was given an empty time, because the extra is then not put.
     */
    private String time;

    /**
     * Cache key made of a fixed prefix followed directly by the user id and the time, with no
     * separator: user id 42 and time "x" give the prefix plus "42x"; a null time adds the text
     * "null".
     */
    public static String buildPath(String time){
        return "group/other/user/daily/award" + UserSession.getUserId()+time;
    }
    /**
     * The calling activity is finished after launch, and the fade-right transition is played.
     */
    public static void start(@NonNull BaseActivity activity, String time) {
        Intent intent = new Intent(activity, UserAwardOneDayDetailActivity.class);
        if (!TextUtils.isEmpty(time)) {
            intent.putExtra("time", time);
        }
        activity.startActivity(intent);
        activity.finish(); activity.animateFadeRightIn();
    }

    private ViewGroup headerView;
    /**
     * Assigned only in createHeaderView.
     */
    private TextView todayAwardView, totalAwardView, dateView;

    /**
     * Header views are created lazily in createHeaderView, so each one is null-checked. A null
     * response or award detail leaves the current text unchanged.
     */
    private void showAward(AwardAllCircleOneDayResponse response) {
        if (response != null && response.getAwardDetail() != null) {
            AwardAllCircleOneDayResponse.AwardDetailBean awardDetailBean = response.getAwardDetail();
            if (totalAwardView != null) {
                totalAwardView.setText(String.format("%s", NumFormatUtils.formatCompactCount(awardDetailBean.getTotalAward())));
            }
            if (dateView != null) {
                dateView.setText(String.format("%s 获得奖励", awardDetailBean.getCurDate()));
            }
            if (todayAwardView != null) {
                todayAwardView.setText(String.format("%s", NumFormatUtils.formatCompactCount(awardDetailBean.getTodayAward())));
            }
        }
    }

    private void loadAward(String time) {
        //优先缓存
        DiskCache.getInstance().getObjectAsync(buildPath(time), new TypeReference<AwardAllCircleOneDayResponse>() {
        }.getType(), data -> {
            // The cache is applied only while no rows are shown and the activity is not destroyed,
            // so a network page that arrived first is not overwritten.
            AwardAllCircleOneDayResponse cache = (AwardAllCircleOneDayResponse) data;
            if (awardList.isEmpty() && !isDestroyed()) {
                if (cache != null) {
                    showAward(cache);
                    // Rows are added only when the adapter exists and the cache holds a list; the
                    // header is updated even without them.
                    if (adapter != null && cache.getList() != null) {
                        awardList.addAll(cache.getList());
                        adapter.notifyDataSetChanged();
                    }
                }
                // With no rows after the cache step, the loading state is shown; otherwise the
                // content is shown.
                if (awardList.size() == 0) {
                    getStatusView().showLoading();
                } else {
                    getStatusView().showContent();
                }
            }
        });
    }

    private void loadPage(int pageNum) {
        int oldPage = page;
        page = pageNum;
        // The request reads the time field that isCreateAllowed set, with the page number that was
        // just stored.
        addSubscription(HairballApi.getAwardAllCircleOneDay(time, pageNum, new ErrorHandlingSubscriber<AwardAllCircleOneDayResponse>(App.appContext) {
            @Override
            public void onNext(AwardAllCircleOneDayResponse response) {
                super.onNext(response);
                List<AwardAllCircleResponse.EveryOneCircle> infoList = response.getList();
                // A null list ends loading without error and hides the footer; the rows stay
                // unchanged.
                if (infoList == null) {
                    onLoadComplete(0, false);
                    ((CircleRankingAdapter) adapter).hideLoadMore();
                    return;
                }
                // Page 1 replaces all rows and also refreshes the header from the same response.
                if (pageNum == 1) {

                    awardList.clear();
                    awardList.addAll(infoList);
                    ((CircleRankingAdapter) adapter).hideLoadMore();
                    onLoadComplete(1500, false);
                    ((CircleRankingAdapter) adapter).notifyDataSetChanged();
                    showAward(response);
                } else if (infoList.isEmpty()) {
                    ((CircleRankingAdapter) adapter).showEndMessage("没有更多内容");
                } else {
                    ((CircleRankingAdapter) adapter).resetLoadMore();
                    // No listener is passed, so the whole list is redrawn after the merge; the
                    // footer is reset before merging.
                    ListUtils.mergeList(awardList, infoList, false, null);
                    ((CircleRankingAdapter) adapter).notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Restores the previous page so the next load-more asks for the failed page again.
                page = oldPage;
                // Page 1 failures go to onLoadComplete with the error flag; later failures show a
                // click-to-load footer.
                if (pageNum == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((CircleRankingAdapter) adapter).showClickToLoad();
                }
            }
        }));

    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Uses the sizes computed in isCreateAllowed; the colour comes from resources rather than
        // the skin manager.
        return new DividerDecoration.Builder(this)
                .setColor(getResources().getColor(R.color.global_split_line_light))
                .setHeight(dividerHeight)
                .setMargins(dividerInset, 0)
                .build();
    }

    private int dividerHeight;
    private int dividerInset;

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getOrCreateAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected CircleRankingAdapter getOrCreateAdapter() {
        // Built once and kept in the adapter field, so the click listener is attached only at
        // creation.
        if (adapter == null) {
            adapter = new CircleRankingAdapter(this, getRecyclerView(), awardList, false);
            ((CircleRankingAdapter) adapter).setOnItemClickListener((data, itemView, position) -> {
                // Only circle items react: a group id of 0 or below, or an empty time, shows an
                // error toast; otherwise the detail screen opens for that circle and day.
                if (data instanceof AwardAllCircleResponse.EveryOneCircle) {
                    int circleId = ((AwardAllCircleResponse.EveryOneCircle) data).getGroupId();
                    if (circleId <= 0) {
                        ToastUtils.showError("圈子id获取失败");
                    } else if (TextUtils.isEmpty(time)) {
                        ToastUtils.showError("时间获取失败");
                    } else {
                        AwardTodayDetailActivity.start(this, circleId, time);
                    }
                }
            });
        }
        return (CircleRankingAdapter) adapter;
    }


    @Override
    protected boolean isCreateAllowed() {
        // These values are read here, ahead of super.isCreateAllowed(). The 0.5 dp divider is
        // truncated by the int cast: at density 2 it is 1 px, at density 1 it is 0 px.
        dividerHeight = (int) AppUtils.dpToPx(this, 0.5f);
        dividerInset = (int) AppUtils.dpToPx(this, 20);
        time = getIntent().getStringExtra("time");
        return super.isCreateAllowed();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("用户奖励详情");

        // On KitKat or later, the status bar becomes transparent and the title bar is shifted
        // below it.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusView.getLayoutParams();
        // Height is 80% of what remains after the status bar, title bar and 100 dp: a 2000 px
        // screen, 60 px status bar, 130 px title bar and 100 dp = 300 px give (2000 − 490) × 0.8 =
        // 1208 px.
        params.height = (int) ((UiUtils.getScreenHeight() - StatusBarUtils.getStatusBarHeight(this) - self.getResources().getDimensionPixelSize(R.dimen.title_bar_height) - AppUtils.dpToPx(100)) * 0.8F);
        statusView.setLayoutParams(params);
        statusView.setEmptyContent("空空如也~", "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // The refresh header is set only when a swipe layout exists.
        if (getSwipeRefreshLayout() != null) {
            getSwipeRefreshLayout().setHeaderView(new CircleHeader(this, false, true));
        }
        // Cached awards are requested first. startRefresh follows 300 ms later on the main
        // thread.
        loadAward(time);
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_award_history;
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Same page rollback rules as page 1, applied to page + 1.
        loadPage(page + 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    // 列表头部：总奖励、当日奖励与日期，首次调用时创建
    @Override
    protected View createHeaderView() {
        if (headerView == null) {
            // Inflated with no parent, so layout params are set explicitly: full screen width and
            // wrapped height.
            headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_circle_head_today_all_circle_award, null, false);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(UiUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            headerView.setLayoutParams(params);
            todayAwardView = headerView.findViewById(R.id.tv_award_today_count);
            totalAwardView = headerView.findViewById(R.id.tv_award_all_count);
            dateView = headerView.findViewById(R.id.tv_award_today_time);
        }
        return headerView;
    }
}
