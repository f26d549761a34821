/*
 * Shows one circle's award history day by day, a page at a time, under a header with the circle's
 * avatar, its name and its total award. start passes the circle as a Parcelable. isCreateAllowed
 * reads it back and also computes the divider sizes. initData schedules startRefresh after 300 ms;
 * a refresh then loads page 1, and load-more asks for currentPage + 1. historyList is the
 * adapter's backing list, so each response changes it in place and then calls
 * notifyDataSetChanged. loadPage sets currentPage before the request and restores it on error.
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
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeaderActivity;
import com.allaren.hairball.business.circle.adapter.CircleAwardHistoryAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.response.AwardHistoryResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.header.CircleHeader;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史奖励
 */
public class AwardHistoryActivity extends HairballHeaderActivity {

    /**
     * Cached header; createHeaderView inflates it only on its first call.
     */
    private ViewGroup headerView;
    private TextView totalAwardText;

    /**
     * Read from the "data" extra; loadPage uses its id, and the header uses its name and image.
     */
    private CircleBasicInformationBean circleBean;

    /**
     * Last page requested. loadPage sets it before the request and rolls it back if the request
     * fails.
     */
    private int currentPage;
    private int dividerHeight;
    private int dividerInset;

    /**
     * The same list object the adapter draws from; responses change it in place.
     */
    private List<AwardHistoryResponse.EveryDayInfo> historyList = new ArrayList<>();

    /**
     * The circle travels as a Parcelable under "data". isCreateAllowed reads it back and stops if it
     * is absent.
     */
    public static void start(@NonNull BaseActivity activity, CircleBasicInformationBean circleBean) {
        Intent intent = new Intent(activity, AwardHistoryActivity.class);
        intent.putExtra("data", circleBean);

        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    private void loadPage(final int page) {
        // The previous page is kept so onError can restore it. For example, if loading page 4
        // fails, currentPage returns to 3 and the next load-more asks for 4 again.
        final int lastPage = this.currentPage;
        this.currentPage = page;

        // circleBean is used without a null check. It is set in isCreateAllowed.
        addSubscription(HairballApi.getAwardHistory(circleBean.getId(), page, new ErrorHandlingSubscriber<AwardHistoryResponse>(App.appContext) {

            @Override
            public void onNext(AwardHistoryResponse response) {
                super.onNext(response);

                List<AwardHistoryResponse.EveryDayInfo> list = response.getList();
                // A null list ends the load without an error state and hides the load-more footer.
                if (list == null) {
                    onLoadComplete(0, false);
                    ((CircleAwardHistoryAdapter) adapter).hideLoadMore();
                } else if (page == 1) {
                    // Page 1 replaces the whole history rather than adding to it.
                    historyList.clear();
                    historyList.addAll(list);
                    ((CircleAwardHistoryAdapter) adapter).hideLoadMore();
                    onLoadComplete(1500, false);
                    adapter.notifyDataSetChanged();

                    // The header total comes from groupDetail, and only on page 1. Without it, the
                    // blank text set in createHeaderView remains.
                    CircleBasicInformationBean information = response.getGroupDetail();
                    if (information != null) {
                        double totalAward = information.getAward();
                        // The award is cast to float before formatting with two decimals.
                        totalAwardText.setText(String.format("%s", NumFormatUtils.formatTwoDecimals(((float) totalAward))));
                    }
                } else {
                    // An empty later page shows the end message and keeps the advanced
                    // currentPage.
                    if (list.isEmpty()) {
                        ((CircleAwardHistoryAdapter) adapter).showEndMessage("没有更多内容");
                        return;
                    }

                    ((CircleAwardHistoryAdapter) adapter).resetLoadMore();
                    // The new page is merged into historyList through ListUtils.mergeList, then
                    // the whole list is redrawn.
                    ListUtils.mergeList(historyList, list, false, null);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                AwardHistoryActivity.this.currentPage = lastPage;
                // A failed first page shows the full error state, while a failed later page shows
                // a click-to-load footer.
                if (page == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((CircleAwardHistoryAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Divider sizes come from isCreateAllowed and are 0 before it runs.
        return new DividerDecoration.Builder(this)
                .setColor(getResources().getColor(R.color.global_split_line_light))
                .setHeight(dividerHeight)
                .setInset(dividerInset, 0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getHistoryAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected CircleAwardHistoryAdapter getHistoryAdapter() {
        // Created lazily over historyList; unlike the ranking list, it has no item click listener.
        if (adapter == null) {
            this.adapter = new CircleAwardHistoryAdapter(this, getRecyclerView(), historyList);
        }

        return (CircleAwardHistoryAdapter) adapter;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.tv_title)).setText("往期奖励");
        // On KitKat and later the status bar becomes transparent and the title bar is shifted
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
        circleBean = getIntent().getParcelableExtra("data");
        // Without the circle extra, isCreateAllowed shows a toast and returns false before the
        // divider sizes are computed.
        if (circleBean == null) {
            ToastUtils.showToast("获取圈子信息失败");
            return false;
        }

        // Converted from dp for createItemDecoration: a 0.5 dp line with a 20 dp left inset.
        dividerHeight = (int) AppUtils.dpToPx(this, 0.5f);
        dividerInset = (int) AppUtils.dpToPx(this, 20f);

        return super.isCreateAllowed();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks for the page after the last one that succeeded.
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
        // Built once from circleBean, so it relies on isCreateAllowed having loaded it.
        if (headerView == null) {
            // Inflated against the list's parent but not attached to it, so the header adapter can
            // place it itself.
            headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_award_history_head_, (ViewGroup) getRecyclerView().getParent(), false);
            AdoreImageView avatar = headerView.findViewById(R.id.iv_avatar);
            avatar.setOptionsByName(ImageStyle.CIRCLE);
            // The same pixel size, 21 dp (63 px at density 3), caps the decoded image and sizes
            // the requested thumbnail URL.
            int avatarSize = (int) AppUtils.dpToPx(21f);
            avatar.getOptions()
                    .setMaxSize(avatarSize, avatarSize)
                    .setDecodeGifImage(true)
                    .setDisplayer(ImageLoaderConfig.defaultTransformation);

            TextView circleName = headerView.findViewById(R.id.tv_circle_name);

            totalAwardText = headerView.findViewById(R.id.tv_award_all_count);

            avatar.displayUrl(CommonUtils.getThumbUrl(circleBean.getImgMediaBean(), avatarSize, avatarSize, true));

            // Starts blank; the total is filled in only when a page-1 response carries the circle
            // details.
            totalAwardText.setText("");
            circleName.setText(circleBean.getName());
        }
        return headerView;
    }
}
