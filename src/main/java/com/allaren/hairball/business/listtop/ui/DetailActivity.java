/*
 * Shows the detail screen for one list-top post: a RecyclerView holding the post header and its
 * comments, a title bar that swaps content as the list scrolls, and like, favorite, share, forward
 * and comment actions. isCreateAllowed reads the launch extras and returns false when there is no
 * usable id. initData subscribes to RxBus events and then either binds the bean it was given or
 * asks the presenter to loadDetail, which calls back into bindData. bindData builds the adapter on
 * its first call and hands it to presenter.initList; later calls only swap the bean. Local edits
 * to topBean are broadcast on RxBus in onDestroy, and matching events from other screens update
 * this one.
 */
package com.allaren.hairball.business.listtop.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.ui.UidProvider;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.base.HairballBaseActivity;
import com.allaren.hairball.business.circle.dialog.TransmitDialog;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.listtop.presenter.ListTopContract;
import com.allaren.hairball.business.listtop.presenter.ListTopPresenter;
import com.allaren.hairball.business.listtop.detail.ListTopDetailAdapter;
import com.allaren.hairball.business.login.ui.LoginActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.analytics.Tracker;
import com.allaren.hairball.component.collect.FavoritesCollectionHelper;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.component.playback.PlaybackManager;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.event.media.MediaPayloadBuilder;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.widget.ScrollTextView;
import com.allaren.hairball.widget.dialog.old.LinearListDialog;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DetailActivity extends HairballBaseActivity<ListTopContract.Presenter> implements View.OnClickListener, UidProvider, ListTopContract.View {

    /**
     * Marker annotation that only tags the last parameter of startCircle. It declares no members
     * or retention, so it places no limit on the int passed.
     */
    public @interface CIRCLE_FORM_TYPE {
    }

    /**
     * Launch source for circle posts, read from the "from_type" extra only when is_circle is set.
     * It is passed to presenter.setReplyMode, and a nonzero value enables the group-detail fetch
     * in loadGroupDetail.
     */
    public int fromType = 0;

    private RecyclerView recyclerView;
    /**
     * updateTitleVisibility slides and fades these two bars in opposite directions as the list
     * scrolls.
     */
    private View titleRangeView, titleContentView;
    private View rootView;
    private TextView titleView;
    private ScrollTextView collectView, likeCountView;
    private TextView transmitView;
    private ImageView favoriteIcon, likeIcon;

    /**
     * Read from the "thumds" extra and passed unchanged to the adapter constructor. It is null for
     * every start overload, since each one passes null.
     */
    private ArrayList<String> thumbs;

    /**
     * Taken from the intent for circle launches, then overwritten by bindData with the bean's
     * group id. It filters incoming CircleInfoChangeEvents and is the target id posted in
     * onDestroy.
     */
    private int circleId;
    /**
     * Read from the "type" extra, default 1. A value of 2 makes shouldScrollToComments ask for a
     * single scroll to the comments once they load.
     */
    private int type;
    private ListTopBean topBean;
    /**
     * Id used to load the detail. isCreateAllowed sets it from the bean or the "id" extra, getUid
     * returns it, and onClick ignores every click while it is empty.
     */
    private String postId;
    /**
     * Reply target saved when login is needed first. A later FlagEvent whose flag is true opens
     * the reply screen for it and clears it, so the reply opens at most once.
     */
    private DiscussLinkedList.DiscussBean pendingDiscuss;
    /**
     * Shown by showNoFind. onDestroy checks whether it is visible so that it skips the final
     * change broadcast on a post that was not found.
     */
    private ViewStub noFindStub;

    /**
     * When a bean was passed in at launch, true makes initData also fetch a fresh copy from the
     * server after binding the passed one.
     */
    private boolean refresh = true;
    private boolean isCircle = false;

    /**
     * Set once the scroll to the comments is scheduled, so that later comment refreshes do not
     * jump the list again.
     */
    private boolean scrollHandled = false;
    /**
     * Records which title state is showing, so the 350 ms animations start only when the state
     * changes and not on every scroll callback.
     */
    private boolean titleVisible = true;

    private ListTopDetailAdapter adapter;
    /**
     * bindData calls this for circle beans with status 127. It hides the title content bar and the
     * comment button.
     */
    private void hideCommentEntry() {
        titleContentView.setVisibility(View.GONE);
        findViewCached(R.id.aiv_post_comment).setVisibility(View.GONE);
    }

    /**
     * A null bean or null id is simply left out of the intent, and isCreateAllowed then needs at
     * least one non-empty id to open. An Application context has no task of its own, so NEW_TASK
     * is added for it.
     */
    public static void startWithOptions(Context context, ListTopBean bean, String id, boolean refresh, int type, ArrayList<String> thumbs, boolean isCircle, int circleId, int fromType) {
        Intent intent = new Intent(context, DetailActivity.class);
        if (bean != null)
        {
            intent.putExtra("data", bean);
        }
        if (id != null)
        {
            intent.putExtra("id", id);
        }
        intent.putExtra("circle_id", circleId);
        intent.putStringArrayListExtra("thumds", thumbs);
        intent.putExtra("type", type);
        intent.putExtra("from_type", fromType);
        intent.putExtra("refresh", refresh);
        if (context instanceof Application)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("is_circle", isCircle);
        context.startActivity(intent);
        // A calling BaseActivity plays the forward transition into the detail screen.
        if (context instanceof BaseActivity)
        {
            ((BaseActivity) context).animateFadeRightIn();
        }
    }

    /**
     * Opens a non-circle post from a bean with type 1, no thumbs and circle id 0.
     */
    public static void start(Context context,
                             ListTopBean bean,
                             boolean refresh) {
        startWithOptions(context, bean, null, refresh, 1, null, false, 0, 0);
    }

    public static void start(Context context,
                             ListTopBean bean) {
        start(context, bean, true);
    }

    /**
     * With only an id and no bean, initData shows loading and fetches the detail before anything
     * is bound.
     */
    public static void startById(Context context,
                                 String id) {
        startWithOptions(context, null, id, true, 1, null, false, 0, 0);
    }

    /**
     * The circle form type travels as the "from_type" extra. The "type" extra stays 1, so circle
     * launches never auto-scroll to the comments.
     */
    public static void startCircle(Context context, String id, int circleId, @CIRCLE_FORM_TYPE int type) {
        startWithOptions(context, null, id, true, 1, null, true, circleId, type);
    }

    /**
     * Does nothing until firstVisibleDone is set. The decision comes only from the first visible
     * adapter position, so it is the same on every scroll callback until the list crosses the
     * header boundary.
     */
    private void updateTitleVisibility(RecyclerView recyclerView) {
        if (!firstVisibleDone) {
            return;
        }

        boolean scrollToTop = true;
        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // Compared against the header count minus one. With 3 headers, positions 0 and 1 keep the
        // top state, and position 2 or more switches to the scrolled state.
        if (position >= adapter.getHeaderCount() - 1) {
            scrollToTop = false;
        }

        if (scrollToTop) {
            if (!titleVisible) {
                titleVisible = true;

                // Top state: the range bar slides down by its own height and fades out while the
                // content bar returns to offset 0 at full opacity.
                titleRangeView.animate().translationY(titleRangeView.getHeight()).alpha(0f).setDuration(350).withLayer().start();
                titleContentView.animate().translationY(0).alpha(1f).setDuration(350).withLayer().start();
            }
        } else {
            if (titleVisible) {
                titleVisible = false;

                titleRangeView.animate().translationY(0).alpha(1f).setDuration(350).withLayer().start();
                titleContentView.animate().translationY(-titleContentView.getHeight()).alpha(0f).setDuration(350).withLayer().start();
            }
        }

    }

    /**
     * Ignores events for other circles and events whose message is this class name. Change type 4
     * carries a newer bean that replaces topBean when the ids match. Type 5 for the current post
     * closes the screen through onBackPressed. showNoFind and onDestroy post types 5 and 4 in this
     * same form.
     */
    private void onCircleInfoChanged(CircleInfoChangeEvent changeEvent) {
        if (isCircle && circleId == changeEvent.getTargetId() && !changeEvent.getMessage().equals(getClass().getName())) {
            int changeType = changeEvent.getChangeType();
            if (changeType == 4) {
                ListTopBean listTopBean = changeEvent.getTopBean();
                if (listTopBean != null && listTopBean.getId().equals(topBean.getId())) {
                    topBean = listTopBean;
                    updateViews(false);
                }
            } else if (changeType == 5) {
                ListTopBean listTopBean = changeEvent.getTopBean();
                if (listTopBean != null) {
                    if (TextUtils.equals(listTopBean.getId(), topBean.getId())) {
                        //传回来的主题即当前主题
                        onBackPressed();
                    }
                }

            }
        }

    }

    /**
     * Handles only post action 1. The first block copies the favorite flag, count and content id
     * when the bean equals topBean and the flag or count differs, then redraws without animation.
     * The second block, for events not labelled with this class name, pushes the bean into the
     * adapter and refreshes its count.
     */
    private void onListTopChanged(ListTopChangeEvent listTopChangeEvent) {
        if (listTopChangeEvent != null && listTopChangeEvent.getTopBean() != null) {
            ListTopBean changeBean = listTopChangeEvent.getTopBean();
            if (listTopChangeEvent.getPostAction() == 1) {
                if (topBean != null) {
                    if (changeBean.equals(topBean) && (topBean.getCollect() != changeBean.getCollect()
                            || changeBean.getCollectCount() != topBean.getCollectCount())) {
                        topBean.setCollectCount(changeBean.getCollectCount());
                        topBean.setCollect(changeBean.getCollect());
                        topBean.setFavoriteContentId(changeBean.getFavoriteContentId());
                        updateViews(false);
                    }
                    if (changeBean.equals(topBean) && !getClass().getName().equals(listTopChangeEvent.getLabel())) {
                        if (listTopChangeEvent.getPostAction() == 1) {
                            if (adapter != null) {
                                adapter.setTopBean(changeBean);
                                adapter.refreshLastCount();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On a true FlagEvent, for a circle post opened with a nonzero fromType, this fetches the
     * circle's basic info and stores it on topBean. canOperate reads that group detail to allow or
     * block actions.
     */
    private void loadGroupDetail(FlagEvent event) {
        if (event.getFlag() && isCircle && fromType != 0) {
            addSubscription(HairballApi.getCircleBasic(topBean.getGroupId(), new ErrorHandlingSubscriber(this) {
                @Override
                public void onNext(Object o) {
                    handleGroupDetail((CircleBasicInformationBean) o);
                }

                // super.onNext runs first so the base subscriber still handles the result. A null
                // result keeps the existing group detail.
                public void handleGroupDetail(CircleBasicInformationBean bean) {
                    super.onNext(bean);
                    if (bean != null) {
                        topBean.setGroupDetail(bean);
                    }
                }
            }));
        }
    }

    /**
     * With withAnim true, the like and collect counts go through setValue, and the forward button
     * style follows isTranspond. With false, these views only get setHighlighted. The icons are
     * set in both cases, and circle posts always hide the favorite controls and show the forward
     * count.
     */
    private void updateViews(boolean withAnim) {
        // The title shows the post's discuss count, formatted with the default locale.
        titleView.setText(String.format(Locale.getDefault(), "%d条评论", topBean.getDiscussCount()));

        boolean like = topBean.getLike();
        boolean collect = topBean.getCollect();

        if (withAnim) {
            if (!isCircle) {
                collectView.setValue(collect, topBean.getCollectCount());
            }
            likeCountView.setValue(like, topBean.getLikeCount());
            if (topBean.isTranspond()) {
                // A post that may not be forwarded gets the gray icon and text. onClick refuses to
                // open the forward dialog for it.
                transmitView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_transmit_gray_, 0, 0, 0);
                transmitView.setTextColor(0xff7c7c7c);
            } else {
                transmitView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_transmit_white, 0, 0, 0);
                transmitView.setTextColor(0xffffffff);
            }

        } else {
            likeCountView.setHighlighted(like);
            if (!isCircle) {
                collectView.setHighlighted(collect);
            }
        }
        likeIcon.setImageResource(like ? R.drawable.ic_list_like_selector : R.drawable.ic_list_like_unselector);
        if (!isCircle) {
            favoriteIcon.setImageResource(collect ? R.drawable.ic_list_top_favorite : R.drawable.ic_list_top_favorite_no);
        } else {
            favoriteIcon.setVisibility(View.GONE);
            collectView.setVisibility(View.GONE);
            transmitView.setVisibility(View.VISIBLE);
            transmitView.setText(String.format("%d", topBean.getTranspondCount()));
        }
    }

    /**
     * Changes only local state and views, with no request sent. The count is clamped at zero:
     * cancelling with a count of 0 computes -1, which is stored as 0.
     */
    private void updateCollectState(boolean cancel) {
        int collectCount = topBean.getCollectCount();
        //更改图标
        if (cancel) {
            favoriteIcon.setImageResource(R.drawable.ic_list_top_favorite_no);
            --collectCount;
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_list_top_favorite);
            ++collectCount;
        }

        collectView.setHighlighted(!cancel);
        //赋值或减值
        topBean.setCollect(!cancel);
        topBean.setCollectCount(Math.max(0, collectCount));
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Entry points 0 and 1 start login without a result. Any other value, such as 2 from the
     * favorite button, uses request code 7, so onActivityResult sees the login result.
     */
    @Override
    public void openLogin(int entryPoint) {
        Intent intent = new Intent(self, LoginActivity.class);

        if (0 == entryPoint) {
            startActivity(intent);
        } else if (1 == entryPoint) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, 7);
        }
        animateFadeRightIn();
    }

    @Override
    public void launchIntent(Intent intent, int requestCode) {
        // -1 means no result is wanted. The forward transition plays in both cases.
        if (requestCode == -1) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
        animateFadeRightIn();
    }

    /**
     * Change animations are turned off so that item updates redraw rows in place instead of
     * cross-fading them.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        recyclerView = findViewCached(R.id.recycler_main);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        titleRangeView = findViewCached(R.id.ll_title_range);
        titleContentView = findViewCached(R.id.ll_title_content);
        rootView = findViewCached(R.id.rl_root);
        noFindStub = findViewById(R.id.stub_no_find);

        titleView = findViewCached(R.id.tv_title);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        favoriteIcon = findViewCached(R.id.iv_favorites);
        collectView = findViewCached(R.id.tv_collect);
        likeIcon = findViewCached(R.id.iv_like);
        likeCountView = findViewCached(R.id.tv_like);
        transmitView = findViewCached(R.id.btn_transmit);

        // For circle launches the favorite controls are hidden here already. updateViews repeats
        // this once bindData learns from the bean that it is a circle post.
        if (isCircle) {
            favoriteIcon.setVisibility(View.GONE);
            collectView.setVisibility(View.GONE);
            transmitView.setVisibility(View.VISIBLE);
        }
        // Every action button is routed to onClick, which applies the network and login checks.
        setClickListeners(this, R.id.iv_like, R.id.tv_like, R.id.tv_collect, R.id.iv_favorites, R.id.aiv_post_comment, R.id.btn_share, R.id.btn_transmit);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTitleVisibility(recyclerView);
            }
        });

        // On KitKat and later the status bar is transparent, so the title bar is padded down and
        // made taller by the status bar height. The list's top padding then equals the new bar
        // height. Example: a 48 px bar and a 24 px status bar give padding 24, height 72 and list
        // padding 72.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            findViewCached(R.id.layout_title_bar)
                    .setPadding(0, StatusBarUtils.getStatusBarHeight(App.appContext), 0, 0);
            findViewCached(R.id.layout_title_bar).getLayoutParams().height += StatusBarUtils.getStatusBarHeight(App.appContext);
            recyclerView.setPadding(0, findViewCached(R.id.layout_title_bar).getLayoutParams().height, 0, 0);

        }
    }

    /**
     * A logged-out user is sent to login and the target is kept in pendingDiscuss. A logged-in
     * user must also pass checkLogin, which for circle posts checks the member role and may show a
     * toast.
     */
    @Override
    public void onDiscussClick(DiscussLinkedList.DiscussBean discussBean) {
        if (!UserSession.isLoggedIn()) {
            openLogin(1);
            pendingDiscuss = discussBean;
        } else if (checkLogin()) {
            if (isCircle) {
                PostCommentActivity.startCircleReplyCallback(this, discussBean, true);
            } else {
                PostCommentActivity.startReplyCallback(this, discussBean, true);
            }
        }
    }

    /**
     * The adapter appends the list, or replaces it when refresh is true. If the server total is
     * larger than the bean's count, the count is raised and redrawn: a count of 10 with a total of
     * 12 becomes 12. A null list only marks loading as finished.
     */
    @Override
    public void onCommentsLoaded(DiscussLinkedList discussList, boolean refresh) {
        if (discussList != null) {
            adapter.addDiscussList(discussList, refresh);
            //如果被吐槽了
            if (adapter.getTopBean() != null && adapter.getTopBean().getDiscussCount() < adapter.getDiscussList().getTotalNum()) {
                adapter.updateDiscussCount(adapter.getDiscussList().getTotalNum());
                updateViews(true);
            }
            if (refresh && shouldScrollToComments()) {
                scrollToCommentsIfRequested();
            }
        } else {
            adapter.markLoaded();
        }
    }

    /**
     * A null bean shows the not-found view. The first call builds the adapter, wires the presenter
     * as its click and load-more listener, and asks presenter.initList for comments already held,
     * showing them at once if there are any. Later calls only replace the adapter's bean.
     */
    @Override
    public void bindData(ListTopBean listTopBean) {

        if (listTopBean == null) {
            showNoFind();
            return;
        } else {
            if (listTopBean.isCircleBean() && listTopBean.getStatus() == 127){
                hideCommentEntry();
            }
            //新数据没有圈子详情时沿用已有的圈子详情
            if ((topBean != null && topBean.getGroupDetail() != null)
                    && listTopBean.getGroupDetail() == null) {
                listTopBean.setGroupDetail(topBean.getGroupDetail());
            }
            topBean = listTopBean;
            // circleId and isCircle are taken from the bean itself here, which overrides the
            // values read from the launch intent.
            circleId = topBean.getGroupId();
            isCircle = topBean.isCircleBean();
        }

        if (recyclerView.getAdapter() == null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            FixLinearLayoutManager linearLayoutManager = new FixLinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL,
                    false);
            recyclerView.setLayoutManager(linearLayoutManager);
            adapter = new ListTopDetailAdapter(self, recyclerView, null, thumbs, new DiscussLinkedList(), isCircle);

            recyclerView.setAdapter(adapter);
            // FIXME: 通过 presenter 的子类调用父类方法
            adapter.setOnItemClickListener((ListTopPresenter) presenter);
            adapter.setTopBean(topBean);
            adapter.setOnGetMoreListener(() -> presenter.loadList());
            final DiscussLinkedList discussList = presenter.initList(postId, self, adapter);

            if (discussList.size() > 0) {
                onCommentsLoaded(discussList, true);
            }

        } else {
            adapter.setTopBean(topBean);
        }

        updateViews(true);
    }

    /**
     * collect is the current state. Removing a favorite changes local state only when the helper
     * reports success. Adding one opens SelectFavoritesActivity and changes nothing here.
     */
    public void toggleFavorite(boolean collect) {
        if (collect) {
            if (FavoritesCollectionHelper.cancelFavoriteById(topBean.getFavoriteContentId())) {
                //取消收藏
                ToastUtils.showToast(getString(R.string.toast_collect_cancel));

                updateCollectState(true);
                topBean.setFavoriteContentId("");
            }
        } else {
            //收藏
            SelectFavoritesActivity.startWithListTop(self, topBean.getFirstMedia(), topBean);
        }
    }

    /**
     * With substitute, "copy" is inserted at index 0, so the report item moves to index 1. Each
     * listener checks the index for its own layout. The report item calls presenter.retry.
     */
    @Override
    public void showCommentMenu(boolean substitute, final String content) {
        ArrayList<String> items = new ArrayList<>();
        if (substitute) {
            items.add("复制");
        }
        items.add("举报");
        LinearListDialog.Builder builder = new LinearListDialog.Builder(items, this).setShowCancel(true)
                .setGravityMode(1);
        if (substitute) {
            builder.setItemTextColor(R.color.white, 0).setItemTextColor(R.color.favorite_select, 1);

            builder.setOnItemClickListener((position, title, identity) -> {
                if (position == 1) {
                    presenter.retry();
                } else if (position == 0) {
                    if (CommonUtils.copyToClipboard(DetailActivity.this, content)) {
                        ToastUtils.showToast(R.string.toast_comment_copy_success);
                    } else {
                        ToastUtils.showError(R.string.toast_comment_copy_err);
                    }
                }
            });
        } else {
            builder.setItemTextColor(R.color.favorite_select, 0);
            builder.setOnItemClickListener((position, title, identity) -> {
                if (position == 0) {
                    presenter.retry();
                }
            });
        }
        builder.build().show();
    }

    /**
     * Applies only to circle posts, and only outside test mode unless force is set. Role 1 is
     * blocked with the review-pending toast and role -1 is blocked silently. Missing group detail
     * is blocked with the failure toast. Any other role, and every non-circle post, is allowed.
     */
    public boolean canOperate(boolean toast, boolean force) {
        boolean allow = true;
        if (isCircle && (!AppConfig.isTestMode || force)) {
            CircleBasicInformationBean bean = topBean.getGroupDetail();
            if (bean != null) {
                if (bean.getRole() == 1) {
                    allow = false;
                    if (toast) {
                        ToastUtils.showError("等待圈主审核");
                    }
                } else if (bean.getRole() == -1) {
                    allow = false;
                }
            } else {
                allow = false;
                if (toast) {
                    ToastUtils.showError("操作失败");
                }

            }
        }
        return allow;
    }

    /**
     * Each subscription goes through addSubscription. Two separate subscribers listen for
     * FlagEvent: one opens a pending reply, the other loads the group detail.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

        addSubscription(RxBus.getInstance()
                .toObservable(FlagEvent.class)
                .subscribe(flagEvent -> {
                    if (flagEvent.getFlag() && pendingDiscuss != null) {
                        if (isCircle) {
                            PostCommentActivity.startCircleReplyCallback(this, pendingDiscuss, true);
                        } else {
                            PostCommentActivity.startReplyCallback(this, pendingDiscuss, true);
                        }
                        pendingDiscuss = null;
                    }
                }));

        addSubscription(RxBus.getInstance()
                .toObservable(ListTopChangeEvent.class)
                .subscribe(listTopChangeEvent -> {
                    onListTopChanged(listTopChangeEvent);
                })
        );

        addSubscription(RxBus.getInstance()
                .toObservable(CircleInfoChangeEvent.class)
                .subscribe(changeEvent -> {
                    onCircleInfoChanged(changeEvent);
                })
        );

        addSubscription(RxBus.getInstance()
                .toObservable(FlagEvent.class)
                .subscribe(event -> {
                    loadGroupDetail(event);
                })
        );

        // A passed-in bean is shown at once and, when refresh is set, reloaded in the background.
        // With only an id, the loading view stays up until the presenter calls bindData.
        if (topBean != null || postId == null) {
            bindData(topBean);

            if (refresh && postId != null) {
                presenter.loadDetail(postId);
            }
        } else {
            showLoading();
            presenter.loadDetail(postId);
        }
    }

    /**
     * Circle extras are read only when is_circle is true. A bean takes precedence, and the "id"
     * extra is ignored whenever a bean is present, so a bean with an empty id makes this return
     * false.
     */
    @Override
    protected boolean isCreateAllowed() {
        thumbs = getIntent().getStringArrayListExtra("thumds");
        refresh = getIntent().getBooleanExtra("refresh", true);
        type = getIntent().getIntExtra("type", 1);
        ListTopBean bean = getIntent().getParcelableExtra("data");
        isCircle = getIntent().getBooleanExtra("is_circle", false);
        if (isCircle) {
            circleId = getIntent().getIntExtra("circle_id", 0);
            fromType = getIntent().getIntExtra("from_type", 0);
            presenter.setReplyMode(fromType);
        }
        if (bean != null) {
            String id = bean.getId();
            if (!TextUtils.isEmpty(id)) {
                topBean = bean;
                postId = id;
                return true;
            }
        } else {
            String id = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(id)) {
                postId = id;
                return true;
            }
        }

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    /**
     * Setting the ViewStub visible inflates it, which is why fl_no_find_root can be looked up
     * afterwards. On KitKat and later the back button is moved below the status bar.
     */
    @Override
    public void showNoFind() {
        rootView.setVisibility(View.GONE);
        noFindStub.setVisibility(View.VISIBLE);

        if (UiUtils.isKitKatOrLater(this)) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.fl_no_find_root).findViewById(R.id.iv_back_no_find).getLayoutParams();
            params.topMargin = StatusBarUtils.getStatusBarHeight(App.appContext);
        }

        // If this post's first media is the audio now playing, a playback payload with count -1 is
        // posted. The removal is then broadcast, as circle type 5 or list action 3. With no bean,
        // only a non-circle id-based event can be sent.
        if (topBean != null) {
            ListTopMediaBean firstMedia = topBean.getFirstMedia();
            if (firstMedia != null && firstMedia.isAudio() && firstMedia.equals(PlaybackManager.getInstance().getCurrentMedia())) {
                RxBus.getInstance().post(new MediaPayloadBuilder()
                        .setTypeAndCount(PlaybackManager.getInstance().getState(), -1)
                        .setCaption(PlaybackManager.getInstance().getPlayingUrl()));
            }
            if (isCircle) {
                RxBus.getInstance().post(new CircleInfoChangeEvent(5, topBean.getGroupId(), topBean, getClass().getName()));
            } else {
                RxBus.getInstance().post(new ListTopChangeEvent(topBean, getClass().getName(), 3));
            }
        } else {
            if (postId != null && !isCircle) {
                RxBus.getInstance().post(new ListTopChangeEvent(postId, getClass().getName(), 3));
            }
        }
    }

    @Override
    public String getUid() {
        return postId;
    }

    @Nullable
    @Override
    public DiscussLinkedList getDiscussList() {
        return adapter == null ? null : adapter.getDiscussList();
    }

    @Override
    public boolean checkLogin() {
        return canOperate(true, false);
    }

    /**
     * The request is forwarded to ShareClient's QQ handler first, whatever its code. Code 7 with
     * type 1 is a new comment: it raises the count, marks the author as an outsider when
     * canOperate(false, true) fails, and hands the comment to the presenter. Type 2 handles the
     * 225 and 214 actions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareClient.getInstance(this).onQqActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 7:
                    int resultType = data.getIntExtra("type", 0);
                    if (resultType == 1) {
                        topBean.setDiscussCount(topBean.getDiscussCount() + 1);
                        titleView.setText(String.format(Locale.getDefault(), "%d条评论", topBean.getDiscussCount()));
                        DiscussLinkedList.DiscussBean discussBean =  data.getParcelableExtra("discuss_object");

                        discussBean.setOutsider(!canOperate(false, true));
                        presenter.onCallbackDiscuss(discussBean);
                    } else if (resultType == 2) {
                        int action = data.getIntExtra("data", -1);
                        if (action == 225) {
                            // Sets the flag that onClick checks to refuse new comments, and
                            // refreshes the adapter's count row.
                            topBean.setIsNoDiscuss(1);
                            adapter.refreshLastCount();
                        } else if (action == 214) {
                            presenter.reloadToCurrentPage();
                        }

                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    /**
     * guardClick runs first. The first switch lets the favorite and share buttons skip the common
     * gate. Every other button needs a network, a login (entry 0), and for circle posts a passing
     * checkLogin.
     */
    @Override
    public void onClick(final View v) {
        UiUtils.guardClick(v);

        if (topBean == null || TextUtils.isEmpty(postId)) {
            return;
        }
        //非登录状态能点击的按钮
        switch (v.getId()) {
            case R.id.tv_collect:
            case R.id.iv_favorites:
            case R.id.btn_share:
                break;
            default:
                if (!NetworkMonitor.getInstance().isConnected()) {
                    ToastUtils.showError(R.string.toast_hint_non_network);
                    return;
                }
                if (!UserSession.isLoggedIn()) {
                    openLogin(0);
                    return;
                } else if (isCircle && !checkLogin()) {
                    //登录后，检查是否可以操作
                    return;
                }
                break;
        }

        switch (v.getId()) {
            case R.id.aiv_post_comment: {
                presenter.clearClickedIndex();

                // A new top-level comment uses the post id as both its original and parent id,
                // with level -1.
                DiscussLinkedList.DiscussBean discussBean = new DiscussLinkedList.DiscussBean();
                discussBean.setOriginalId(topBean.getId());
                discussBean.setParentId(topBean.getId());
                discussBean.setLevel(-1);
                //未登录
                if (!UserSession.isLoggedIn()) {
                    pendingDiscuss = discussBean;
                    openLogin(1);
                    return;
                }
                // A nonzero no-discuss flag refuses the comment with a toast and shakes the window
                // by 6 dp.
                if (topBean.getIsNoDiscuss() != 0) {
                    ToastUtils.showError(R.string.toast_hint_comment_shut_up);
                    UiUtils.shake(getWindow().getDecorView(), AppUtils.dpToPx(6.0f));
                    return;
                }

                if (isCircle) {
                    PostCommentActivity.startCircleReplyCallback(this, discussBean, true);
                } else {
                    PostCommentActivity.startReplyCallback(this, discussBean, true);
                }
            }
            break;
            case R.id.iv_favorites:
            case R.id.tv_collect: {
                // The favorite buttons do their own checks. Login uses entry 2, so the result
                // comes back through request code 7.
                if (!NetworkMonitor.getInstance().isConnected()) {
                    ToastUtils.showError(R.string.toast_hint_non_network);
                    return;
                }

                if (!UserSession.isLoggedIn()) {
                    openLogin(2);
                    return;
                }

                toggleFavorite(topBean.getCollect());
            }
            break;
            case R.id.btn_share: {
                share();
            }
            break;
            case R.id.btn_transmit:
                if (topBean.isTranspond()) {
                    ToastUtils.showToast("作者不允许转发");
                } else {
                    TransmitDialog.show(this, topBean);
                }
                break;
            case R.id.tv_like:
            case R.id.iv_like: {
                // The first tap creates the wobble animator and stores it in the icon's tag. Later
                // taps end it if it is running or restart it otherwise.
                Object wobbleRotateTag = likeIcon.getTag();
                if (wobbleRotateTag == null || !(wobbleRotateTag instanceof ObjectAnimator)) {
                    ObjectAnimator animator = UiUtils.wobbleRotate(likeIcon);
                    likeIcon.setTag(animator);
                } else {
                    ObjectAnimator animator = (ObjectAnimator) wobbleRotateTag;
                    if (animator.isRunning()) {
                        animator.end();
                    } else {
                        animator.start();
                    }
                }

                // The count changes from the old like state before the flag flips. That is why the
                // assignment below comes last. Circle posts call likeCircleContent in both
                // directions, and the request is not awaited before the views update.
                if (topBean.getLike()) {
                    topBean.setLikeCount(topBean.getLikeCount() - 1);
                    if (isCircle) {
                        addSubscription(HairballApi.likeCircleContent(topBean.getId(), new ErrorHandlingSubscriber<String>(App.appContext)));
                    } else {
                        addSubscription(HairballApi.cancelContentLike(topBean.getId(), UserSession.getUserId(), new ErrorHandlingSubscriber<String>(self)));
                    }
                } else {
                    topBean.setLikeCount(topBean.getLikeCount() + 1);
                    if (isCircle) {
                        addSubscription(HairballApi.likeCircleContent(topBean.getId(), new ErrorHandlingSubscriber<String>(App.appContext)));
                    } else {
                        addSubscription(HairballApi.likeContent(topBean.getId(), UserSession.getUserId(), new ErrorHandlingSubscriber<String>(self)));
                    }
                }
                topBean.setLike(!topBean.getLike());//必须最后进行赋值
                updateViews(false);
            }
            break;
        }
    }

    /**
     * Broadcasts the final bean so that other screens can sync likes, favorites and counts. It is
     * skipped when the not-found view is shown, since showNoFind already posted a removal. Circle
     * posts send type 4. Others send action 1, which onListTopChanged handles.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (topBean != null && noFindStub.getVisibility() != View.VISIBLE) {
            if (isCircle) {
                RxBus.getInstance().post(new CircleInfoChangeEvent(4, circleId, topBean, DetailActivity.class.getName()));
            } else {
                RxBus.getInstance().post(new ListTopChangeEvent(topBean, getClass().getName(), 1));
            }

        }
    }

    /**
     * Intents delivered to this activity are passed to ShareClient's Weibo handler.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareClient.getInstance(this).onWeiboResponse(intent);
    }

    /**
     * Paired with onPageStart in onResume, so the page is timed only while it is visible.
     */
    @Override
    protected void onPause() {
        super .onPause();
        Tracker.onPageEnd(this, "详情页");//统计页面
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker.onPageStart(this, "详情页");//统计页面
    }

    @Override
    protected Class<? extends ListTopContract.Presenter> getPresenterClass() {
        return ListTopPresenter.class;
    }

    /**
     * Runs only once the adapter holds a bean. The scroll is scheduled rather than run at once,
     * and it puts the first item after the headers at the top.
     */
    public void scrollToCommentsIfRequested() {
        if (shouldScrollToComments()) {
            if (adapter.getTopBean() != null) {//等数据加载完再执行
                scrollHandled = true;
                TaskScheduler.schedule(() ->
                        ((LinearLayoutManager) recyclerView.getLayoutManager())
                                .scrollToPositionWithOffset(adapter.getHeaderCount(), 0));
            }
        }
    }

    protected boolean shouldScrollToComments() {
        return type == 2 && !scrollHandled;
    }

    /**
     * When fromListTop returns null, no dialog is shown and no share event is reported.
     */
    public void share() {
        ShareDialogHelper.ShareParams shareParams = ShareDialogHelper.ShareParams.fromListTop(topBean, true);
        if (shareParams != null) {
            ShareDialogHelper.getInstance().createShareDialog(this, shareParams, new NoOpShareListener());

            EventReporter.report(getApplicationContext(), AnalyticsEvent.SHARE_POST_DETAIL);
        }
    }

}
