/*
 * Shows a ranked feed in a RecyclerView and manages its paging, pull-to-refresh and a sliding
 * title bar. On the first refresh, page 1 is loaded and the list is rebuilt with sticky items on
 * top. Later refreshes fetch recommended items and insert them right after the sticky block, and
 * load-more merges in further pages. The fragment owns listData and hands it to ListTopAdapter;
 * the list times and the read window are saved to UserSession so the next session starts from
 * them. RxBus events can reset the list or reach the adapter. onViewCreated must run first,
 * because the scroll, click and tip code uses views it looks up.
 */
package com.allaren.hairball.business.main.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaren.base.AppTaskManager;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListFragment;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.business.discover.ui.DiscoverSearchAllActivity;
import com.allaren.hairball.business.main.listtop.ListTopAdapter;
import com.allaren.hairball.business.tv.ui.HairBallTvActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.analytics.Tracker;
import com.allaren.hairball.component.preview.video.SmallVideoWindow;
import com.allaren.hairball.component.preview.video.SmallVideoWindowHolder;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.hairball.model.response.ListTopRecommentResponse;
import com.allaren.hairball.model.response.ListTopResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.RecyclerScrollListener;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.hairball.widget.recyclerview.HairBallRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * @description 主页面fragment（榜单）
 */
public class ListTopFragment extends BaseStateListFragment implements View.OnClickListener, IndexCallback, RecyclerScrollListener {


    /**
     * Read once from App.appContext in a static initializer. It is used both as the list's top
     * padding and as the limit for how far the title bar can slide up.
     */
    private final static int titleBarHeight = App.appContext.getResources().getDimensionPixelSize(R.dimen.listtop_title_bar_height);

    /**
     * Used as bottom padding so the last items can scroll clear of the home bottom bar.
     */
    private final static int bottomBarHeight = App.appContext.getResources().getDimensionPixelSize(R.dimen.home_bottom_bar_height);

    //标题栏位置监听
    public interface TitleBarVisibilityListener {

        /**
         * Called only on a change of state: true once the first visible item position reaches 2,
         * false once it drops below 2.
         */
        void setTitleBarShown(boolean shown);

    }

    //----------------------------------------------------------------------------------------------

    //列表数据
    private final List<ListTopBean> listData = new ArrayList<>();

    //置顶数量（用于推送置顶保持数据才正确）
    private static int stickTopCount = 0;
    //当前加载的页数
    private int page = 0;
    /**
     * Server time string from the last page response, first taken from UserSession in
     * onViewCreated. It is sent as a key for pages beyond 1 and, while the update tip is still
     * pending, as the key for the update count.
     */
    private String listTime;
    /**
     * Time key for recommendation requests. It is replaced by each recommendation response.
     */
    private String recommendTime;
    private TextView updateNumView;

    /**
     * Read window for recommendations. updateRecommendTime only moves the start later and the end
     * earlier, and both values are also saved in UserSession.
     */
    private long recommendStartTime;
    private long recommendEndTime;

    //代表刷新按钮：title bar、更新数量显示
    private View titleBarLayout;
    //列表需要恢复到的数据
    private ListTopBean anchorBean;

    //标题栏状态监听
    private TitleBarVisibilityListener titleBarVisibilityListener;
    //是否显示更新数量
    private boolean showUpdateTip = true;
    //标题栏的显示隐藏状态
    private boolean titleBarShown = false;

    //加载推荐数据
    private void loadRecommend() {
        // The first recommendation request after only page loads reuses the page time as its key.
        if (recommendTime == null) {
            recommendTime = listTime;
        }

        // Requests recommendations for the current window. The subscriber inserts the results
        // after the sticky items and reports the count in a tip.
        addSubscription(HairballApi.getRecommendTimeRange(recommendTime, recommendStartTime, recommendEndTime,
                new ErrorHandlingSubscriber<ListTopRecommentResponse>(activity, true) {
                    // A field of this subscriber, so it adds up insertions across every onNext
                    // call of this one request, starting from 0.
                    private int loadedCount;

                    @Override
                    public void onNext(ListTopRecommentResponse listTopRecommentResponse) {
                        super.onNext(listTopRecommentResponse);

                        //保存加载时间
                        recommendTime = listTopRecommentResponse.getTime();
                        // Saved under the same UserSession key as page loads, so the next
                        // session's listTime is whichever response came last.
                        UserSession.setListTopLastTime(listTopRecommentResponse.getTime());

                        //插入现有列表内容
                        List<ListTopBean> listTopBeen = listTopRecommentResponse.getList();
                        if (listTopBeen != null && !listTopBeen.isEmpty()) {
                            updateRecommendTime(listTopRecommentResponse.getStartRecommentTime(), listTopRecommentResponse.getEndRecommentTime());

                            // Inserts at index stickTopCount so sticky items stay first. Only
                            // insertions are counted; for example, 3 new beans go into loadedCount
                            // as 3.
                            ListUtils.mergeListAt(listData, listTopBeen, stickTopCount, new ListUtils.NoOpChangeListener() {
                                @Override
                                public void onItemRangeInserted(int positionStart, int itemCount) {
                                    loadedCount += itemCount;
                                }
                            });
                            // Marks the row just after the inserted block. With 2 sticky items and
                            // 3 inserted, the position is 3 + 2 = 5; with nothing inserted it is
                            // -1, meaning no marker.
                            getListTopAdapter().setRefreshPosition(loadedCount > 0 ? loadedCount + stickTopCount : -1, false);
                            getListTopAdapter().notifyDataSetChanged();
                            onLoadComplete(0, false);

                            if (loadedCount > 0) {
                                // A zero delay still posts the tip to a later main-thread turn
                                // instead of running it inside onNext.
                                TaskScheduler.scheduleDelayedOnMain(() -> {
                                    // The flag from the response picks between the "new list"
                                    // wording and the "recommended" wording.
                                    if (listTopRecommentResponse.isNewListTop()) {
                                        showTip(getString(R.string.tip_update_new_count, loadedCount));
                                    } else {
                                        showTip(getString(R.string.tip_recommend_count, loadedCount));
                                    }

                                }, 0);
                            }

                        } else {
                            // An empty or null result ends the refresh and hides the load-more
                            // footer; the list itself is not changed.
                            onLoadComplete(0, false);
                            getListTopAdapter().hideLoadMore();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Passing true reports a failed refresh; listData is kept as it was.
                        onLoadComplete(0, true);
                    }
                }));
    }

    /**
     * 更新推荐的時間
     */
    private void updateRecommendTime(long startTimeUnix, long endTimeUix) {
        // The start only moves forward, and values of zero or less are ignored. Stored 100 with
        // server 120 gives 120; server 90 leaves 100.
        if (startTimeUnix > 0 && recommendStartTime < startTimeUnix) {
            recommendStartTime = startTimeUnix;
            UserSession.setReadStartTime(recommendStartTime);
        }
        // The end is taken when none is stored (zero or less) or when the server's end is earlier.
        // Stored 0 with server 500 gives 500; stored 500 with server 600 stays 500.
        if (endTimeUix > 0 && (recommendEndTime <= 0 || recommendEndTime > endTimeUix)) {
            recommendEndTime = endTimeUix;
            UserSession.setReadEndTime(recommendEndTime);
        }
    }

    /**
     * 显示提示
     */
    private void showTip(String text) {
        //设置内容
        updateNumView.setText(text);

        //取消之前任务
        Object tag = updateNumView.getTag();
        // Cancels the pending hide from an earlier tip, so that old timer cannot hide this new tip
        // early.
        if (tag != null && tag instanceof Subscription && !((Subscription) tag).isUnsubscribed()) {
            ((Subscription) tag).unsubscribe();
        }
        //显示出来
        UiUtils.slideAway(updateNumView, 300, true);
        //2.5s后自动隐藏
        Subscription s = TaskScheduler.scheduleDelayedOnMain(
                () -> UiUtils.slideAway(updateNumView, 400, false), 2500);
        // The hide task is also kept as the view's tag, so the next showTip call can find it and
        // cancel it.
        addSubscription(s);
        //保存之前操作，等到下次使用时将其取消
        updateNumView.setTag(s);
    }



    /**
     * Registers an idle handler that runs once, when the main queue is idle, and prefetches 6 view
     * holders into the list.
     */
    private void schedulePreload(final RecyclerView view) {
        Looper.myQueue().addIdleHandler(() -> {
            try {
                getListTopAdapter();
                ListTopAdapter.prefetchViewHolders(view, 6);
            } catch (Exception e) {
                // Exceptions are only printed, so a failed prefetch does not break the list.
                e.printStackTrace();
            }
            // Returning false removes the idle handler after this single run.
            return false;
        });
    }

    //上下切换分发
    private void dispatchListTopChange(ListTopChangeEvent event) {
        //注意类名
        if (getClass().getName().equals(event.getLabel())) {
            // Events whose label equals this class name are skipped; that is the same label given
            // to the adapter when it is created.
            return;
        }
        // The adapter can still be null if the event arrives before createAdapter has run.
        if (adapter != null) {
            ((ListTopAdapter) adapter).onListTopChanged(event);
        }
    }

    //旗帜事件处理
    private void handleFlagEvent(FlagEvent flagEvent) {
        //清空数据、刷新
        page = 0;
        // page is reset to 0 so that startRefresh, through onRefresh, loads page 1 instead of
        // recommendations.
        listData.clear();
        ((ListTopAdapter) adapter).notifyDataSetChanged();
        startRefresh();
    }

    //视频推送更新事件
    private void updateStatus(boolean flag) {
        //启动时不需要
        if (flag && AppTaskManager.getInstance().isAppInForeground() && listData.size() == 0) {
            // Reloads only when the app is in the foreground and the list is empty; otherwise the
            // toggle is ignored.
            page = 0;
            ((ListTopAdapter) adapter).notifyDataSetChanged();
            startRefresh();
        }
    }

    /**
     * 加载页面数据
     */
    private void loadPage(final int targetPage) {
        // The previous page number is kept so onError can restore it, and a retry then asks for
        // the same page again.
        final int originPage = page;
        // page is advanced before the response arrives, so onLoadMore and onRefresh see the target
        // page while the request is in flight.
        page = targetPage;
        // The first key is listTime only for pages beyond 1. The second key is listTime while the
        // update tip is still pending and listTime is set. Pages hold 20 items.
        addSubscription(HairballApi.getListTopByTwoKeys(
                page > 1 ? listTime : "",
                showUpdateTip && listTime != null ? listTime : "",
                page,
                20,

                new ErrorHandlingSubscriber<ListTopResponse>(activity, true) {
                    @Override
                    public void onNext(ListTopResponse listTop) {
                        super.onNext(listTop);

                        // Whatever the outcome, view holders are prefetched 100 ms later, once the
                        // main queue is idle.
                        List<ListTopBean> pageList = listTop.getList();
                        //空闲时预缓存item视图
                        addSubscription(TaskScheduler.scheduleDelayedOnMain(
                                () -> schedulePreload(recyclerView), 100));

                        // A null page list ends loading and hides the footer without changing any
                        // data.
                        if (pageList == null) {
                            onLoadComplete(0, false);
                            ((ListTopAdapter) adapter).hideLoadMore();
                            return;
                        }

                        // Page 1 replaces the whole list, sticky items first.
                        if (targetPage == 1) {
                            listData.clear();
                            //置顶
                            List<ListTopBean> stickList = listTop.getStickList();

                            if (stickList != null && !stickList.isEmpty()) {
                                listData.addAll(stickList);
                                // Sticky items are removed from the page list so they do not
                                // appear twice; removeAll matches them by ListTopBean.equals.
                                pageList.removeAll(stickList);
                                // stickTopCount is static, so it is shared by every instance and
                                // read through getStickTopCount.
                                stickTopCount = stickList.size();
                            } else {
                                stickTopCount = 0;
                            }

                            //加载成功后添加数据并更新界面
                            listData.addAll(pageList);

                            ((ListTopAdapter) adapter).hideLoadMore();
                            onLoadComplete(0, false);
                            // listData already includes the sticky items here. For example, 2
                            // sticky and 18 other items give 20 + 2 - 1 = 21.
                            getListTopAdapter().setTriggerCount(listData.size() + stickTopCount - 1);
                            // A full reload clears any refresh marker left by recommendations.
                            getListTopAdapter().setRefreshPosition(-1, false);
                            getListTopAdapter().notifyDataSetChanged();
                            // Takes the read window from the first page, under the same
                            // forward-only rules.
                            updateRecommendTime(listTop.getReadStartTimeUnix(), listTop.getReadEndTimeUnix());
                        } else {
                            // An empty later page shows the end message and does not reset
                            // load-more.
                            if (pageList.isEmpty()) {
                                //界面末端提示
                                ((ListTopAdapter) adapter).showEndMessage("我是有底线的");
                            } else {
                                // Merges later pages into listData; replaced items notify a change
                                // and new items notify a range insert.
                                ListUtils.mergeList(listData, pageList, false,
                                        new ListUtils.OnChangeListener() {
                                            @Override
                                            public void onItemReplaced(int position) {
                                                getListTopAdapter().notifyItemChangedSafely(position);
                                            }

                                            @Override
                                            public void onItemRangeInserted(int positionStart, int itemCount) {
                                                getListTopAdapter().notifyItemRangeInsertedSafely(positionStart, itemCount);
                                            }
                                        });
                                getListTopAdapter().resetLoadMore();
                            }
                        }

                        // 显示列表更新数量
                        if (listTop.getUpdateCount() > 0 && showUpdateTip && listTime != null) {
                            showUpdateTip = false;
                            TaskScheduler.scheduleDelayedOnMain(() -> showTip(
                                    getString(R.string.tip_recommend_count, listTop.getUpdateCount())), 100);
                        }

                        //保存加载时间
                        listTime = listTop.getTime();
                        // listTime is updated only after this request's keys were built, so the
                        // next page uses this response's time.
                        UserSession.setListTopLastTime(listTop.getTime());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // Restores the page number so a later load-more asks for the same page
                        // again.
                        page = originPage;

                        // A failed page 1 shows the error state; a failed later page shows a
                        // tap-to-load footer instead.
                        if (targetPage == 1) {
                            onLoadComplete(0, true);
                        } else {
                            ((ListTopAdapter) adapter).showClickToLoad();
                        }
                    }
                }));
    }

    /**
     * Static accessor for the shared sticky count.
     */
    public static int getStickTopCount() {
        return stickTopCount;
    }

    //滚动回调
    @Override
    public void onScrolled(RecyclerView recyclerView, int dy, int dx) {
        //更新顶部布局位置
        if (!isLoadingMore() || dy < 0) {
            //向上滑动 toolbar显示和隐藏
            float translationY = titleBarLayout.getTranslationY() - dy;
            // The bar moves with the scroll except during load-more, where only scrolling up moves
            // it. It is held between -titleBarHeight and 0. With height 120 and translation -100,
            // dy 50 gives -150, clamped to -120; dy -30 gives -70.
            translationY = translationY > 0 ? 0 : translationY < -titleBarHeight ? -titleBarHeight : translationY;
            titleBarLayout.setTranslationY(translationY);
        }

        if (titleBarVisibilityListener != null) {
            // The host title bar counts as shown once the first visible item position is 2 or
            // more.
            final boolean newShown = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition() >= 2;

            //标题栏时候显示
            if (!titleBarShown && newShown) {
                titleBarShown = true;
                titleBarVisibilityListener.setTitleBarShown(true);
            } else if (titleBarShown && !newShown) {
                titleBarShown = false;
                titleBarVisibilityListener.setTitleBarShown(false);
            }
        }
    }

    /**
     * 初始化状态页面
     */
    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        // Error and no-network states share the same text and image.
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_list_top), "", R.drawable.ic_empty_comment);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    //监听选中的index改变
    @Override
    public void onIndexChanged(int index) {
        // Nothing happens until the adapter exists.
        if (adapter == null) {
            return;
        }

        // A first call saves an anchor bean, jumps near the top and refreshes. The next call
        // scrolls back to that anchor.
        if (anchorBean == null) {
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            //超过第5个item时记录当前位置的数据
            if (position != -1 && position > 5) {
                // Converts the adapter position to a data index. The index is then clamped to the
                // last item, so an index past the end takes the final bean.
                position = getListTopAdapter().toDataPosition(position);

                if (position >= 0 && listData.size() > 0) {
                    anchorBean = listData.get(Math.min(listData.size() - 1, position));
                }
            }

            // Jumps near the top at once. The refresh starts 200 ms later.
            scrollToPosition(5);

            //跳转完毕后刷新
            TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 200);
        } else {
            //滚动到之前页面的动态内容位置
            int position = getListTopAdapter().indexOfBean(anchorBean);
            // If the anchor bean is not found, it is kept, so a later call can try again; dragging
            // the list clears it.
            if (position >= 0) {
                UiUtils.scrollToPositionSmooth(recyclerView, position);
                anchorBean = null;
            }
        }

    }

    @Override
    public void onLoadMore() {
        // A page of 0 is treated as 1, so load-more never asks for page 1.
        if (page <= 0) {
            page = 1;
        }

        loadPage(page + 1);
    }

    @Override
    protected void triggerFirstVisible() {
        super.triggerFirstVisible();

        // The first time the fragment becomes visible, it starts a refresh.
        startRefresh();
    }

    @Override
    public void onRefresh() {
        // The window is reloaded from UserSession whenever either bound is missing.
        if (recommendStartTime <= 0 || recommendEndTime <= 0) {
            this.recommendStartTime = UserSession.getReadStartTime();
            this.recommendEndTime = UserSession.getReadEndTime();
        }

        // With no page loaded yet, it loads page 1; otherwise it loads recommendations and reports
        // a pull-refresh event.
        if (page == 0) {
            //加载第一页数据
            loadPage(1);
        } else {
            //其他情况加载推荐数据
            loadRecommend();
            //埋点（第一页不加载）
            EventReporter.report(getActivity(), AnalyticsEvent.PULL_REFRESH);
        }
    }

    @Override
    protected void loadVisibleData() {
        // Starts page tracking; it is paired with the page end sent from onInvisible.
        super.loadVisibleData();

        //埋点
        Tracker.onPageStart(activity, "榜单");
    }

    @Override
    public void onInvisible() {
        // Ends the page tracking started in loadVisibleData.
        super.onInvisible();

        //埋点
        Tracker.onPageEnd(activity, "榜单");

    }

    //--------------  分页端 -----------------------------------------------

    protected ListTopAdapter getListTopAdapter() {
        ListTopAdapter listTopAdapter;
        // Returns the existing adapter when there is one. Otherwise it builds one on listData,
        // labelled with this class name, with stable ids, and a refresh click that starts a
        // refresh 200 ms later.
        if (adapter != null) {
            listTopAdapter = (ListTopAdapter) adapter;
        } else {
            listTopAdapter = new ListTopAdapter(activity, getRecyclerView(), listData, getClass().getName());
            listTopAdapter.setOnGetMoreListener(this);
            listTopAdapter.setHasStableIds(true);
            listTopAdapter.setRefreshClickListener(view -> //点击item后延时刷新
                    TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 200));
        }

        return listTopAdapter;
    }

    // ---------------- 点击 -------------------------------------------------------


    //ONCLICK
    @Override
    public void onClick(View v) {
        // Passes the clicked view to ignoreRapidClick before any action runs.
        UiUtils.ignoreRapidClick(v);

        switch (v.getId()) {
            // Tapping the title bar jumps near the top of the list.
            case R.id.view_title_bar:
                // 返回顶部
                scrollToPosition(5);
                break;
            case R.id.btn_ball_tv:
                // Closes the floating small video window, if it is showing, before the TV screen
                // opens.
                SmallVideoWindow smallVideoWindow = SmallVideoWindowHolder.getInstance().getWindow();
                if (smallVideoWindow != null && smallVideoWindow.isShowing()) {
                    //关闭悬浮窗口
                    smallVideoWindow.hide();
                }

                //直接启动tv
                startActivity(new Intent(getContext(), HairBallTvActivity.class));

                Context context = getContext();
                // The fade-in transition runs only when the host is a BaseActivity.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).animateFadeRightIn();
                }
                break;
            case R.id.btn_ball_search:
                DiscoverSearchAllActivity.start(activity);
                break;
        }
    }

    //生命周期方法

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with an inflater built from getContext() rather than the one passed in.
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_list_top, container, false);
    }


    //销毁释放
    @Override
    public void onDestroy() {
        // Clears the list data; the static stickTopCount keeps its value.
        super.onDestroy();

        //清空数据
        listData.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On KitKat or later, moves the state view and title bar down by the status bar height and
        // shows a background view of that height.
        if (UiUtils.isKitKatOrLater(getActivity())) {
            int statusPadding = StatusBarUtils.getStatusBarHeight(App.appContext);

            ((FrameLayout.LayoutParams) findViewCached(R.id.state_view).getLayoutParams()).topMargin += statusPadding;
            ((FrameLayout.LayoutParams) findViewCached(R.id.layout_title_bar).getLayoutParams()).topMargin += statusPadding;
            findViewCached(R.id.bg_status).getLayoutParams().height = statusPadding;
            findViewCached(R.id.bg_status).setVisibility(View.VISIBLE);
        }

        RecyclerView listRecyclerView = getRecyclerView();
        ((HairBallRecyclerView) listRecyclerView).setOverScrollEnabled(true);
        ((HairBallRecyclerView) listRecyclerView).setAutoLoadEnabled(false);
        // Children are not clipped to the padding, so items can scroll under the title bar and
        // bottom bar.
        listRecyclerView.setClipToPadding(false);
        listRecyclerView.setClipChildren(false);
        listRecyclerView.setPadding(0, titleBarHeight, 0, bottomBarHeight);
        //HeaderView
        CircleHeaderAutoHide headerView = new CircleHeaderAutoHide(getContext(), true);
        // Uses a circle header that hides itself as the pull-to-refresh header.
        getSwipeRefreshLayout().setHeaderView(headerView);
        //顶部Header
        titleBarLayout = findViewCached(R.id.layout_title_bar);
        //更新数量显示
        updateNumView = findViewCached(R.id.tv_update_num);
        //禁止item上下动画
        ((SimpleItemAnimator) listRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // title bar
        setClickListeners(this, R.id.view_title_bar, R.id.btn_ball_tv, R.id.btn_ball_search);

        //列表变化
        addSubscription(RxBus.getInstance().toObservable(ListTopChangeEvent.class)
                .subscribe(listTopChangeEvent -> dispatchListTopChange(listTopChangeEvent)));
        //旗帜按钮事件
        addSubscription(RxBus.getInstance().toObservable(FlagEvent.class)
                .subscribe(flagEvent -> handleFlagEvent(flagEvent)));
        //视频更新事件
        addSubscription(RxBus.getInstance().toObservable(ToggleEvent.class)
                .subscribe(toggleEvent -> updateStatus(toggleEvent.flag)));

        // Seeds listTime from the saved value, so the first page request can ask for an update
        // count.
        listTime = UserSession.getListTopLastTime();

        //监听标题栏位置
        if (getActivity() instanceof TitleBarVisibilityListener) {
            // The host activity receives title bar changes only if it implements the listener.
            titleBarVisibilityListener = ((TitleBarVisibilityListener) getActivity());
        }

        listRecyclerView.setItemViewCacheSize(3);// Viewcache缓存
        listRecyclerView.setHasFixedSize(true);// 如果RecyclerView确定其本身的大小，此设置可以防止不必要的布局重新计算
        //启动界面
        getStatusView().showLoading();

        //滚动监听
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging clears the saved anchor, so the next onIndexChanged records a new one.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    //拖动时取消待恢复的位置
                    anchorBean = null;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Places 7 dp of transparent space between items.
        return new DividerDecoration.Builder(getContext())
                .setHeight((int) AppUtils.dpToPx(getContext(), 7))
                .setColor(Color.TRANSPARENT)
                .build();
    }

    //adapter创建
    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        // Supplies the adapter to the base list fragment.
        return getListTopAdapter();
    }

    //获取滚动后的顶部不会挡住数据区
    @NonNull
    @Override
    public RectF getBounds() {
        RectF rectF = new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
        // Removes the part of the title bar still on screen from the visible area. With height 120
        // and translation -50, the top becomes 70; a fully hidden bar gives 0, and max keeps it
        // from going negative.
        rectF.top += Math.max(0, titleBarLayout.getHeight() + titleBarLayout.getTranslationY());
        return rectF;
    }
}
