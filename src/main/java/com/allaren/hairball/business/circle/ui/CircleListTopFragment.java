/*
 * Shows one circle's list of posts: a header with a banner pager, a pull-to-refresh list, and a
 * floating post button that shows a spinner while a post is being published. onCreate reads the
 * circle (or only its id) from the arguments, and onViewCreated wires the button and the RxBus
 * listeners. onViewCreated then either fetches the circle's basic info (first-create mode) or
 * fills the list from the disk cache. A visible load or refresh calls requestList(1), which
 * replaces items, replaces circleInfo with the server's group detail and broadcasts a
 * CircleInfoChangeEvent; load-more merges later pages into the same list. The items list is shared
 * by reference with CircleTopAdapter and the divider filter, and needsRefresh decides whether
 * becoming visible triggers a refresh.
 */
package com.allaren.hairball.business.circle.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.refresh.SwipeRefreshLayout;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeadStateFragment;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.business.circle.adapter.CircleBannerAdapter;
import com.allaren.hairball.business.circle.adapter.CircleTopAdapter;
import com.allaren.hairball.business.circle.manager.CircleUpdateManager;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.listtop.ui.PostContentActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.response.CircleDetailListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.ThrottleUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.status.LoadingCallback;
import com.allaren.hairball.utils.status.PublishListener;
import com.allaren.hairball.utils.status.PublishTask;
import com.allaren.hairball.utils.status.PublishTaskManager;
import com.allaren.hairball.widget.header.CircleHeader;
import com.allaren.hairball.widget.loading.LoadingView;
import com.allaren.hairball.widget.loading.renderer.LoadingRenderers;

import java.util.ArrayList;
import java.util.List;

public class CircleListTopFragment extends HairballHeadStateFragment implements IndexCallback {
    /**
     * Built once in showLoading and handed to every publishing task shown afterwards. It is nulled
     * in onDestroyView so the next view builds a new loading renderer.
     */
    private LoadingCallback loadingCallback;

    /**
     * Read from the "is_first_create" argument. When true, onViewCreated skips the disk cache and
     * the initial list refresh, shows content at once and only fetches the circle's basic info.
     */
    private boolean isFirstCreate;

    /**
     * Comes from the "data" argument. A first-page response's group detail or the first-create
     * basic fetch replaces it. It stays null after newInstanceById until the first page arrives,
     * so every use is null-guarded or reached only after that.
     */
    private CircleBasicInformationBean circleInfo;
    private int circleId = 0;

    private ViewGroup headerView;
    private View postButton;
    private ImageView postIcon;
    private LoadingView postLoading;

    private CircleBannerAdapter bannerAdapter;

    /**
     * This exact list instance is passed to CircleTopAdapter, so it is only mutated in place and
     * the adapter is notified afterwards; assigning a new list would leave the adapter on the old
     * one.
     */
    private final List<ListTopBean> items = new ArrayList<>();
    /**
     * The time value from the last response, sent back with the next request.
     */
    private String pageTime;
    /**
     * The last requested page. requestList sets it before the call and onError puts the old value
     * back.
     */
    private int page = 1;

    /**
     * Starts true so the first visible load refreshes. It is cleared only by a successful first
     * page and set again by a false FlagEvent or by change types 2 and 6 arriving while reloading
     * is not allowed.
     */
    private boolean needsRefresh = true;

    /**
     * Shown only for a logged-in user with a known circle whose role is neither 1 nor -1.
     * INVISIBLE keeps the button's layout space, unlike the GONE used for error 609.
     */
    private void updatePostButtonVisibility() {
        boolean visible = UserSession.isLoggedIn()
                && circleInfo != null
                && circleInfo.getRole() != 1 && circleInfo.getRole() != -1;
        postButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * In first-create mode the adapter shows its load-failed row with an empty message; otherwise
     * the cached first-page response is read under the key from buildListUrl. With no circleInfo,
     * nothing is loaded here.
     */
    private void loadCircleData() {
        if (isFirstCreate) {
            ((CircleTopAdapter) adapter).showLoadFailed("", false);
        } else if (circleInfo != null) {
            String url = buildListUrl(circleInfo.getId());
            DiskCache.getInstance().getObjectAsync(url, CircleDetailListResponse.class, (rsp) -> {
                // Fills only while items is still empty and the fragment is alive, so a network
                // page that arrived first is not overwritten by the older cached copy.
                if (items.isEmpty() && !isDestroyedFlag()) {
                    if (rsp != null && rsp.getList() != null) {
                        items.addAll(rsp.getList());
                        if (adapter != null) {
                            ((CircleTopAdapter) adapter).notifyDataSetChanged();
                        }
                    }
                    // Switches to content only when the cache yielded rows; otherwise the loading
                    // state set in inflateView stays until the network answers.
                    if (items.size() > 0) getStatusView().showContent();
                }
            });
        }
    }

    private void openPostContent() {
        // Nothing opens while a publish task for this circle is active, so one post per circle is
        // in flight at a time.
        if (PublishTaskManager.getInstance().isTaskActive(String.valueOf(circleInfo.getId()))) return;

        Intent intent = new Intent(activity, PostContentActivity.class);
        intent.putExtra("id", circleId);

        // Passes the button's screen rectangle inset by 4dp on the sides and 10dp top and bottom.
        // For example, a button spanning x 100 to 200 px on a display where 4dp is 8px is sent as
        // 108 to 192.
        RectF rectF = UiUtils.getScreenRect(postButton);
        rectF.left += AppUtils.dpToPx(4.0F);
        rectF.right -= AppUtils.dpToPx(4.0F);
        rectF.top += AppUtils.dpToPx(10.0F);
        rectF.bottom -= AppUtils.dpToPx(10.0F);

        intent.putExtra("key_location", rectF);
        // Request code 8 is the case onActivityResult handles to start the publishing spinner.
        startActivityForResult(intent, 8);
        animateActivityEnter();
    }

    /**
     * Inside CircleDetailActivity this depends on whether the fragment is visible, elsewhere on
     * the inherited dataLoaded flag. Change types 2 and 6 use it to choose between reloading now
     * and deferring with needsRefresh.
     */
    private boolean isPostButtonAllowed() {
        return activity instanceof CircleDetailActivity ? isVisible() : dataLoaded;
    }

    private void restoreDraft() {
        // Does nothing before circleInfo is known or once the fragment is destroyed or detached.
        // In all other cases showLoading turns the spinner on or off to match any task stored
        // under circleId.
        if (circleInfo != null && !isDestroyedFlag() && !isDetached()) {
            showLoading(PublishTaskManager.getInstance()
                    .getTask(String.valueOf(circleId)));
        }
    }

    /**
     * Gives the post button's bottom margin: 60dp under MainActivity, 30dp under
     * CircleDetailActivity, and 0 for any other or a null activity.
     */
    private static int getPostButtonMargin(BaseActivity activity) {
        int dist = 0;
        if (activity != null) {
            if (activity instanceof MainActivity) {
                dist = (int) AppUtils.dpToPx(60.0F);
            } else if (activity instanceof CircleDetailActivity) {
                dist = (int) AppUtils.dpToPx(30.0F);
            }
        }
        return dist;
    }

    @NonNull
    private static View createView(Context context, @Nullable ViewGroup container) {
        return inflateView(context, container);
    }

    /**
     * Stores only the id, so circleInfo stays null until a first page's group detail arrives.
     */
    public static CircleListTopFragment newInstanceById(BaseActivity activity, @IntRange(from = 0) int id) {
        CircleListTopFragment fragment = new CircleListTopFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        args.putInt("data_sub", getPostButtonMargin(activity));
        return fragment;
    }

    public static CircleListTopFragment newInstance(BaseActivity activity, @NonNull CircleBasicInformationBean circle) {
        return newInstanceWithFlag(activity, circle, false);
    }

    /**
     * isFirstCreate selects the first-create path in onViewCreated and is also passed to
     * CircleTopAdapter.
     */
    public static CircleListTopFragment newInstanceWithFlag(BaseActivity activity,
                                                            @NonNull CircleBasicInformationBean circle,
                                                            boolean isFirstCreate) {
        CircleListTopFragment fragment = new CircleListTopFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", circle);
        args.putInt("data_sub", getPostButtonMargin(activity));
        args.putBoolean("is_first_create", isFirstCreate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or non-publishing task restores the icon. Otherwise the spinner is shown and the task
     * gets the shared callback, whose success and failure both call showLoading(null), so the icon
     * returns when publishing ends either way.
     */
    private void showLoading(PublishTask task) {
        if (task == null || !task.isPublishing()) {
            postLoading.setVisibility(View.INVISIBLE);
            postIcon.setVisibility(View.VISIBLE);
        } else {
            if (loadingCallback == null) {
                loadingCallback = new LoadingCallback() {
                    @Override
                    public void onSuccess() {
                        showLoading(null);
                    }

                    @Override
                    public void onFailure() {
                        showLoading(null);
                    }
                };

                // The renderer is built only together with the callback, sized to the spinner's
                // layout params, with a 2.5dp white stroke.
                LoadingRenderers.Builder builder = new LoadingRenderers.Builder(getContext());
                builder.setStrokeWidth((int) AppUtils.dpToPx(2.5f));
                builder.setWidth(postLoading.getLayoutParams().width);
                builder.setHeight(postLoading.getLayoutParams().height);
                builder.setColor(Color.WHITE);
                postLoading.setLoadingRenderer(builder.build());
            }
            task.setListener(loadingCallback);
            postLoading.setVisibility(View.VISIBLE);
            postIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaches a CircleHeader as the pull-to-refresh header and puts the status view into loading.
     * Under MainActivity it pads the list 13dp on top and by the bottom bar height below;
     * clipToPadding false lets rows scroll through that padding.
     */
    private static View inflateView(Context context,
                                    @Nullable ViewGroup container) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_circle_list_top, container, false);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setHeaderView(new CircleHeader(context, false));
        }

        CommonStatusView statusView = view.findViewById(R.id.state_view);
        if (statusView != null) statusView.showLoading();

        if (context instanceof MainActivity) {
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                recyclerView.setPadding(
                        0, (int) AppUtils.dpToPx(13.0F), 0,
                        context.getResources().getDimensionPixelSize(R.dimen.home_bottom_bar_height));
                recyclerView.setClipToPadding(false);

                recyclerView.setHasFixedSize(true);
            }
        }

        return view;
    }

    private void onCircleInfoChanged(CircleInfoChangeEvent event) {
        // Skips events for other circles and events whose message is this class's name, which are
        // the ones this fragment posts itself.
        if (circleId != event.getTargetId() || event.getMessage().equals(getClass().getName()))
            return;

        switch (event.getChangeType()) {
            // Type 1: only the same circle is handled. isDisplayChange is computed before
            // cloneThis, so the header is refreshed only when that check found a display
            // difference.
            case 1:
                CircleBasicInformationBean circle = event.getCircle();
                if (circle == null || circleInfo == null || circle.getId() != circleInfo.getId()) {
                    break;
                }

                boolean displayChange = circle.isDisplayChange(circleInfo);
                circle.cloneThis(circleInfo);

                if (displayChange) {
                    updateStatus(true);
                }
                updatePostButtonVisibility();
                break;
            // Types 4 and 5 forward the bean to the adapter as a ListTopChangeEvent, with type 1
            // for event 4 and type 3 for event 5.
            case 4:
            case 5:
                ListTopBean topBean = event.getTopBean();
                if (topBean != null) {
                    ((CircleTopAdapter) adapter).onListTopChanged(
                            new ListTopChangeEvent(
                                    topBean,
                                    "",
                                    event.getChangeType() != 4 ? 3 : 1
                            )
                    );
                }
                break;
            // Types 2 and 6 reload after 50ms when isPostButtonAllowed is true; otherwise
            // needsRefresh defers the reload to the next visible load.
            case 2:
            case 6:
                if (isPostButtonAllowed()) {
                    TaskScheduler.scheduleDelayedOnMain(() -> loadData(false), 50L);
                } else {
                    needsRefresh = true;
                }
                break;
            // Type 9 refreshes only when no refresh is already pending and CircleUpdateManager
            // reports a count above zero for this circle.
            case 9:
                if (event.getTargetId() == circleId
                        && !needsRefresh
                        && CircleUpdateManager.getInstance().getCount(circleId) > 0) {
                    startRefresh();
                }
                break;
        }
    }

    /**
     * Does nothing until getHeaderView has created bannerAdapter and circleInfo is known.
     */
    private void updateStatus(boolean isBasicChanged) {
        if (bannerAdapter != null && circleInfo != null) {
            bannerAdapter.setHeaderBean(circleInfo, isBasicChanged);
        }
    }

    /**
     * For id 42 this gives "group/content/list/get42response"; loadCircleData uses the same string
     * as the disk cache key.
     */
    public static String buildListUrl(int circleId) {
        return "group/content/list/get" + circleId + "response";
    }

    private void requestList(int page) {
        // The previous page is kept so onError can restore it. For example, after page 3 a failed
        // load-more for 4 sets page back to 3, and the next load-more asks for 4 again.
        int previousPage = this.page;
        this.page = page;

        addSubscription(HairballApi.getCircleDetailList(page, circleId, pageTime,
                new ErrorHandlingSubscriber<CircleDetailListResponse>(App.appContext, true) {

                    @Override
                    public void onNext(CircleDetailListResponse rsp) {
                        super.onNext(rsp);
                        pageTime = rsp.getTime();
                        List<ListTopBean> loadedList = rsp.getList();

                        // A null list ends loading with no error and hides the load-more row.
                        if (loadedList == null) {
                            onLoadComplete(0, false);
                            ((CircleTopAdapter) adapter).hideLoadMore();
                        } else if (page == 1) {
                            // A first page replaces the whole list and clears the circle's pending
                            // update count.
                            CircleUpdateManager.getInstance().clearCount(circleId);
                            items.clear();
                            items.addAll(loadedList);
                            // The post total becomes the larger of the detail's count and the
                            // response total, never below 0. For example, 10 and 12 give 12, and
                            // -1 and -3 give 0.
                            CircleBasicInformationBean topBasic = rsp.getGroupDetail();
                            if (topBasic != null) {
                                //更新帖子总数量
                                topBasic.setContentNum(
                                        Math.max(0, Math.max(topBasic.getContentNum(), rsp.getTotal())));

                                // Compared against the old circleInfo before it is replaced,
                                // because afterwards both sides would be the same object.
                                boolean displayChange = topBasic.isDisplayChange(circleInfo);
                                circleInfo = topBasic;
                                ((CircleTopAdapter) adapter).setCircleInfo(circleInfo);
                                //更新顶部显示数据
                                if (displayChange) {
                                    updateStatus(true);
                                }
                                //更新发帖按钮可见性
                                updatePostButtonVisibility();
                                //更新草稿显示
                                restoreDraft();
                                // Posted with this class name as the message: onCircleInfoChanged
                                // here ignores it, and other listeners get the new detail.
                                RxBus.getInstance().post(
                                        new CircleInfoChangeEvent(
                                                1,
                                                topBasic,
                                                CircleListTopFragment.class.getName()
                                        )
                                );
                            }
                            ((CircleTopAdapter) adapter).hideLoadMore();
                            ((CircleTopAdapter) adapter).notifyDataSetChanged();
                            // Scrolls to the top only when there are rows.
                            if (items.size() > 0) {
                                getRecyclerView().scrollToPosition(0);
                            }
                            onLoadComplete(500, false);
                            // Cleared only after a successful first page, so later visible loads
                            // just rebind holders instead of refetching.
                            needsRefresh = false;
                            pageTime = rsp.getTime();
                        } else if (loadedList.isEmpty()) {
                            ((CircleTopAdapter) adapter).showEndMessage("\u6ca1\u6709\u66f4\u591a");
                        } else {
                            // Merges the next page into items. Each replacement or insertion
                            // reported by the merge is passed on as a matching adapter
                            // notification, and load-more is then re-armed for the following page.
                            ListUtils.mergeList(items, loadedList, false, new ListUtils.OnChangeListener() {
                                @Override
                                public void onItemReplaced(int position) {
                                    ((CircleTopAdapter) adapter).notifyItemChangedSafely(position);
                                }

                                @Override
                                public void onItemRangeInserted(int positionStart, int itemCount) {
                                    ((CircleTopAdapter) adapter).notifyItemRangeInsertedSafely(positionStart, itemCount);
                                }
                            });
                            ((CircleTopAdapter) adapter).resetLoadMore();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);

                        // Restored on every failure, including a first-page one.
                        CircleListTopFragment.this.page = previousPage;

                        // Server code 609 broadcasts change type 7 for this circle, hides the
                        // header and post button with GONE, and shows content with the adapter's
                        // load-failed row.
                        if (t instanceof ServerException && ((ServerException) t).getCode() == 609) {
                            RxBus.getInstance().post(
                                    new CircleInfoChangeEvent(
                                            7,
                                            circleId,
                                            CircleListTopFragment.class.getName()
                                    )
                            );
                            getStatusView().showContent();
                            getHeaderView().setVisibility(View.GONE);
                            postButton.setVisibility(View.GONE);
                            ((CircleTopAdapter) adapter).showLoadFailed("", false);
                        } else if (page == 1) {
                            // A failed first page reports an error to onLoadComplete; a failed
                            // later page shows a tap-to-load row.
                            onLoadComplete(0, true);
                        } else {
                            ((CircleTopAdapter) adapter).showClickToLoad();
                        }
                    }
                }));
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        // The error and no-network states use the same hint text and image.
        statusView.setEmptyContent(
                getString(R.string.state_hint_adapter_empty_circle_list_top), "",
                R.drawable.ic_empty_collection);
        statusView.setErrorContent(
                getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(
                getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    public void onIndexChanged(int index) {
        // When the throttle check for the "circleRefresh" key with 300ms returns false, a refresh
        // runs. It runs at once if the first visible row is below position 3, otherwise after
        // 100ms. When the check passes, the list scrolls to the top instead.
        if (!ThrottleUtils.isAllowedAndUpdate("circleRefresh", 300L, true)) {
            TaskScheduler.scheduleDelayedOnMain(
                    this::startRefresh,
                    (index = ((LinearLayoutManager) getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition()) < 3 ? 0 : 100);
        } else {
            UiUtils.scrollToTop(getRecyclerView(), 10);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks for the page after the last one requested; a failure restores page so the same
        // number is asked for again.
        requestList(page + 1);
    }

    @Override
    public void onRefresh() {
        ((CircleTopAdapter) adapter).createRefreshHolder();
        // Always reloads from page 1, which replaces the list in onNext.
        requestList(1);
    }

    @Override
    protected void loadVisibleData() {
        super.loadVisibleData();

        if (needsRefresh) {
            // Waits 50ms and checks visibility again, so a fragment swiped past quickly does not
            // refresh.
            addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> {
                if (isVisible()) startRefresh();
            }, 50L));
        } else {
            ((CircleTopAdapter) adapter).notifyVisibleHolders();
        }
        // Runs on every visible load so the spinner matches any publish task started while the
        // fragment was hidden.
        restoreDraft();
    }

    @Override
    protected View createHeaderView() {
        return getHeaderView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are dropped for every request code, including codes the superclass would
        // otherwise handle.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 8:
                // When no task is active yet, a new task is started from the returned intent and
                // drives the spinner through showLoading.
                if (PublishTaskManager.getInstance().isTaskActive(String.valueOf(circleInfo.getId()))) {
                    return;
                }

                PublishTask task = new PublishTask(null);
                task.startFromIntent(data);
                showLoading(task);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each factory sets arguments, so getArguments is non-null here. "data" takes precedence
        // and "id" is read only when no circle was passed.
        circleInfo = getArguments().getParcelable("data");
        isFirstCreate = getArguments().getBoolean("is_first_create", false);
        if (circleInfo != null) {
            circleId = circleInfo.getId();
        } else {
            circleId = getArguments().getInt("id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(getContext(), container);
    }

    @Override
    public void onDestroyView() {
        // The old list lets go of the kept header and footer, which the page's next list shows.
        getRecyclerView().setAdapter(null);
        // Nulled so the next view's showLoading builds a renderer for its own spinner view.
        loadingCallback = null;
        super.onDestroyView();
        // Detaches any task still stored for this circle so it no longer calls back into the
        // destroyed views.
        PublishTask task = PublishTaskManager.getInstance().getTask(String.valueOf(circleId));
        if (task != null) task.setListener((PublishListener) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreDraft();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        postButton = view.findViewById(R.id.btn_post_content);
        postIcon = postButton.findViewById(R.id.iv_post_content);
        postLoading = postButton.findViewById(R.id.loading_post_content);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) postButton.getLayoutParams();
        if (params != null) {
            // Applies the margin computed by getPostButtonMargin in the factory.
            params.bottomMargin = getArguments().getInt("data_sub");
            postButton.setLayoutParams(params);
        }

        postButton.setOnClickListener((v) -> openPostContent());
        ((CircleTopAdapter) adapter).setOnItemClickListener((holder, v, pos) -> {
            // pos indexes straight into items, the same list the adapter shows.
            EventReporter.report(v.getContext(), AnalyticsEvent.CLICK_ME_HISTORY);
            DetailActivity.start(getContext(), items.get(pos));
        });

        // A false flag empties the list and marks it for refresh; a true flag refreshes at once,
        // but only inside CircleDetailActivity.
        addSubscription(RxBus.getInstance()
                .toObservable(FlagEvent.class)
                .subscribe((event) -> {
                    if (!event.getFlag()) {
                        //清空列表
                        items.clear();
                        ((CircleTopAdapter) adapter).notifyDataSetChanged();
                        needsRefresh = true;
                    } else if (getActivity() instanceof CircleDetailActivity) {
                        TaskScheduler.schedule(this::startRefresh);
                    }
                }));

        addSubscription(RxBus.getInstance().toObservable(CircleInfoChangeEvent.class).subscribe((event) -> {
            onCircleInfoChanged(event);
        }));

        // First-create mode shows the adapter's hint row without loading the list, enables
        // pull-to-refresh and fetches only the circle's basic info to fill the header.
        if (isFirstCreate) {
            // the new circle's hint row shows until the user refreshes
            needsRefresh = false;
            getStatusView().showContent();
            setRefreshEnabled(true);
            addSubscription(HairballApi.getCircleBasic(circleId,
                    new ErrorHandlingSubscriber<CircleBasicInformationBean>(App.appContext) {
                        @Override
                        public void onNext(CircleBasicInformationBean circle) {
                            super.onNext(circle);
                            if (circle != null) {
                                circleInfo = circle;
                                updateStatus(true);
                            }
                        }
                    }));
        } else {
            loadCircleData();
        }
        // Runs with the circleInfo from the arguments, so a fragment built by id keeps its button
        // hidden until the first page arrives.
        updatePostButtonVisibility();
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // 7dp dividers in the theme colour; the filter below shifts positions by one for the
        // header row.
        return new DividerDecoration.Builder(getContext())
                .setDividerHeight((int) AppUtils.dpToPx(getContext(), 7.0F))
                .setColor(getResources().getColor(R.color.theme_first_color))
                .setMargin(0)
                .setFilter((viewPosition, parent) -> {
                    // With 5 items, view positions 1 to 4 map to 0 to 3 and return false, while
                    // position 0 (the header) and 5 return true.
                    int position = viewPosition - 1;
                    return position < 0 || position >= items.size() - 1;
                })
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        // Returns the same lazily created CircleTopAdapter that the rest of the class casts
        // adapter to.
        return getTopAdapter();
    }

    protected ViewGroup getHeaderView() {
        // Created once and reused. For example, on a 1080px wide screen where 15dp is 45px and
        // 20dp is 60px, the banner pages are 1035px wide and 499px high.
        if (headerView == null) {
            headerView = (ViewGroup) LayoutInflater.from(App.appContext)
                    .inflate(R.layout.layout_circle_detail_list_head, getRecyclerView(), false);
            if (getActivity() instanceof CircleDetailActivity)
                headerView.setPadding(0, (int) AppUtils.dpToPx(15.0F), 0, 0);
            ViewPager viewPager = headerView.findViewById(R.id.vp_main);
            viewPager.setOffscreenPageLimit(2);
            bannerAdapter = new CircleBannerAdapter(activity, viewPager, true,
                    (int) (UiUtils.getScreenWidth() - AppUtils.dpToPx(15.0F)),
                    (int) ((UiUtils.getScreenWidth() - AppUtils.dpToPx(20.0F)) * 0.49f));
            viewPager.setAdapter(bannerAdapter);
            viewPager.setPageTransformer(true, new CircleBannerAdapter.CardScaleTransformer());

            // Called only after bannerAdapter exists, because updateStatus does nothing without
            // it.
            updateStatus(true);
        }
        return headerView;
    }

    protected CircleTopAdapter getTopAdapter() {
        // Created once with the shared items list. Its refresh row calls onIndexChanged(0), and
        // setTriggerCount(3) is passed the value 3.
        if (adapter == null) {
            adapter = new CircleTopAdapter(activity, getRecyclerView(), items,
                    getClass().getName(),
                    circleInfo, isFirstCreate);
            ((CircleTopAdapter) adapter).setRefreshClickListener(v -> onIndexChanged(0));
            ((CircleTopAdapter) adapter).setHasStableIds(true);
            ((CircleTopAdapter) adapter).setTriggerCount(3);
        }
        return (CircleTopAdapter) adapter;
    }
}
