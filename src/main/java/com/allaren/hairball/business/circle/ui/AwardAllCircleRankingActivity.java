/*
 * Shows a paged ranking of circles by award, with a header showing the prize-pool total for one
 * day. isCreateAllowed reads the "time" and "time_sub" extras and falls back to today's server
 * date for the label, all before the header is built. initData schedules startRefresh after 300
 * ms. A refresh loads page 1, and load-more asks for currentPage + 1. rankings is the adapter's
 * own list, so each response changes it in place and then calls notifyDataSetChanged.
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

import com.allaren.base.ServerClock;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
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
import com.allaren.hairball.model.response.AwardAllCircleResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.header.CircleHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有圈子奖金排行榜
 */
public class AwardAllCircleRankingActivity extends HairballHeaderActivity {

    private ViewGroup headerView;
    private TextView totalAwardText;

    private int currentPage;
    private int dividerHeight;
    private int dividerInset;

    private List<AwardAllCircleResponse.EveryOneCircle> rankings = new ArrayList<>();
    private String time;
    private String timeSub;

    /**
     * "time_sub" is added only together with a non-empty time. When neither is sent, time stays
     * null for the API call and the header shows today's date.
     */
    public static void start(@NonNull BaseActivity activity, String time, String timeSub) {
        Intent intent = new Intent(activity, AwardAllCircleRankingActivity.class);
        if (!TextUtils.isEmpty(time)) {
            intent.putExtra("time", time);
            intent.putExtra("time_sub", timeSub == null ? "" : timeSub);
        }

        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    private void loadPage(final int page) {
        // currentPage is set before the request and restored on error. For example, if currentPage
        // is 2 and loading page 3 fails, it goes back to 2 and the next load-more asks for page 3
        // again.
        final int lastPage = this.currentPage;
        this.currentPage = page;

        addSubscription(HairballApi.getAwardAllCircle(time, page, new ErrorHandlingSubscriber<AwardAllCircleResponse>(App.appContext) {

            @Override
            public void onNext(AwardAllCircleResponse response) {
                super.onNext(response);

                List<AwardAllCircleResponse.EveryOneCircle> list = response.getList();
                // A null list ends the load without showing an error and hides the load-more
                // footer.
                if (list == null) {
                    onLoadComplete(0, false);
                    ((CircleRankingAdapter) adapter).hideLoadMore();
                } else if (page == 1) {
                    // Page 1 replaces the whole list rather than adding to it.
                    rankings.clear();
                    rankings.addAll(list);
                    ((CircleRankingAdapter) adapter).hideLoadMore();
                    onLoadComplete(1500, false);
                    adapter.notifyDataSetChanged();

                    if (response.getTodayTotalAward() != null) {
                        // The header total is set only from a page-1 response whose today-total is
                        // present. The real award is converted to float and shown with two
                        // decimals.
                        float totalAward = (float) response.getTodayTotalAward().getRealAward();
                        totalAwardText.setText(String.format("%s", NumFormatUtils.formatTwoDecimals((totalAward))));
                    }
                } else {
                    // An empty later page shows the end message and keeps the advanced
                    // currentPage.
                    if (list.isEmpty()) {
                        ((CircleRankingAdapter) adapter).showEndMessage("没有更多内容");
                        return;
                    }

                    ((CircleRankingAdapter) adapter).resetLoadMore();
                    // The new page is merged into rankings through ListUtils.mergeList, and then
                    // the whole adapter is redrawn.
                    ListUtils.mergeList(rankings, list, false, null);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                AwardAllCircleRankingActivity.this.currentPage = lastPage;
                // A failed first page puts the list into its error state, while a failed later
                // page shows a click-to-load footer.
                if (page == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((CircleRankingAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Uses the 0.5 dp height and 20 dp left inset computed in isCreateAllowed; before that
        // both fields are 0.
        return new DividerDecoration.Builder(this)
                .setColor(getResources().getColor(R.color.global_split_line_light))
                .setHeight(dividerHeight)
                .setInset(dividerInset, 0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getRankingAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected CircleRankingAdapter getRankingAdapter() {
        // Created lazily on first use. The click listener opens the circle's detail page by its
        // group id and name, and it ignores items of any other type.
        if (adapter == null) {
            this.adapter = new CircleRankingAdapter(this, getRecyclerView(), rankings);

            ((CircleRankingAdapter) adapter).setOnItemClickListener((item, itemView, position) -> {
                if (item instanceof AwardAllCircleResponse.EveryOneCircle) {
                    AwardAllCircleResponse.EveryOneCircle circle = (AwardAllCircleResponse.EveryOneCircle) item;
                    CircleDetailActivity.startById(this, circle.getGroupId(), circle.getGroupName());
                }
            });
        }

        return (CircleRankingAdapter) adapter;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.tv_title)).setText("圈子奖励分配");
        // On KitKat and later the status bar is made transparent and the title bar is shifted
        // below it.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statusView.getLayoutParams();
        // Height is 80% of the screen minus the status bar, the title bar and 100 dp. For example,
        // 1920 − 60 − 144 − 300 = 1416, and 1416 × 0.8 gives 1132.
        layoutParams.height = (int) ((UiUtils.getScreenHeight() - StatusBarUtils.getStatusBarHeight(this) - self.getResources().getDimensionPixelSize(R.dimen.title_bar_height) - AppUtils.dpToPx(100f)) * 0.8f);
        statusView.setLayoutParams(layoutParams);

        statusView.setEmptyContent("空空如也~", "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (getSwipeRefreshLayout() != null) {
            getSwipeRefreshLayout().setHeaderView(new CircleHeader(this, false, true));
        }

        // The first refresh runs 300 ms later on the main thread, and its subscription goes to
        // addSubscription.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300L));
    }

    @Override
    protected boolean isCreateAllowed() {
        // The divider sizes are converted from dp here so that createItemDecoration has them.
        dividerHeight = (int) AppUtils.dpToPx(this, 0.5f);
        dividerInset = (int) AppUtils.dpToPx(this, 20f);

        timeSub = getIntent().getStringExtra("time_sub");

        // time may stay null; only timeSub gets a default, formatted from server time as
        // yyyy-MM-dd.
        time = getIntent().getStringExtra("time");
        if (TextUtils.isEmpty(timeSub)) {
            timeSub = DateUtils.formatTime(ServerClock.getInstance().getServerTime(), "yyyy-MM-dd");
        }

        return super.isCreateAllowed();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks for the page after the last one that succeeded, because loadPage rolls currentPage
        // back on failure.
        loadPage(currentPage + 1);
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
    public void onBackPressed() {
        super.onBackPressed();
        // Finishes explicitly and plays the fade animation after the default back handling.
        finish(); animateFadeLeftIn();
    }

    @Override
    protected View createHeaderView() {
        // Inflated once. timeSub is written into the label at that moment, so it must already be
        // set by isCreateAllowed.
        if (headerView == null) {
            headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_award_all_circle_ranking, (ViewGroup) getRecyclerView().getParent(), false);
            totalAwardText = headerView.findViewById(R.id.tv_award_all_count);
            TextView tvTime = headerView.findViewById(R.id.tv_time);
            tvTime.setText(String.format("%s 奖金池金额", timeSub));
        }
        return headerView;
    }
}
