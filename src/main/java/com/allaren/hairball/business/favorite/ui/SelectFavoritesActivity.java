/*
 * Lets the user pick a favorites folder, in one of two modes chosen by the launching intent. When
 * a list-top or media extra is present, it shows a vertical folder list with a create-folder row,
 * and tapping a folder (or creating one) collects the item through FavoritesCollectionHelper and
 * then closes. For type 1 it also updates the list-top bean and posts it on RxBus. With no extras
 * it shows a three-column grid whose items open FavoriteDetailActivity, and the selection made
 * there is relayed back to the caller. In both modes, loadFavorites feeds HairballApi's folder
 * list into whichever adapter initView built, and initView relies on isCreateAllowed having
 * already read the extras.
 */
package com.allaren.hairball.business.favorite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.favorite.adapter.FavoriteCollectAdapter;
import com.allaren.hairball.business.user.adapter.FavoriteAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.collect.FavoritesCollectionHelper;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.response.FavoriteSuccessResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.GridSpacingDecoration;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * desc: 收藏夹列表
 */

public class SelectFavoritesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "list_top" extra, which only startWithListTop supplies; after a type 1 collect
     * it is updated and posted as a ListTopChangeEvent.
     */
    private ListTopBean listTop;
    /**
     * Read from the "data" extra: startWithListTop puts a ListTopMediaBean there and
     * startWithMedia a MediaBean. It is passed to FavoritesCollectionHelper as the item to
     * collect.
     */
    private MediaBean media;

    /**
     * 0 for media collects, 1 for list-top collects, and left at -1 when launched without extras;
     * only 1 triggers the RxBus update.
     */
    private int type = -1;

    /**
     * A FavoriteCollectAdapter in list mode or a FavoriteAdapter in grid mode; loadFavorites
     * checks the runtime type before handing it data.
     */
    private BaseRecyclerAdapter adapter;


    /**
     * Does nothing if any argument is null. Type 1 makes a successful collect update the bean and
     * broadcast it.
     */
    public static void startWithListTop(com.allaren.base.ui.BaseActivity activity, ListTopMediaBean listTopMedia, ListTopBean bean) {
        if (activity != null && listTopMedia != null && bean != null) {
            Intent intent = new Intent(activity, SelectFavoritesActivity.class);
            intent.putExtra("data", listTopMedia);
            intent.putExtra("type", 1);
            intent.putExtra("list_top", bean);
            activity.startActivity(intent);
            activity.animateFadeRightIn();
        }
    }

    /**
     * Passes no extras, so the screen opens in grid mode; the folder chosen on the detail screen
     * comes back to this caller through the request-22 relay.
     */
    public static void startForResult(com.allaren.base.ui.BaseActivity activity, int requestCode) {
        Intent intent = new Intent(activity, SelectFavoritesActivity.class);
        activity.startActivityForResult(intent, requestCode);
        activity.animateFadeRightIn();
    }

    /**
     * Type 0 collects the media with no RxBus follow-up.
     */
    public static void startWithMedia(com.allaren.base.ui.BaseActivity activity, MediaBean mediaBean) {
        if (activity != null && mediaBean != null) {
            Intent intent = new Intent(activity, SelectFavoritesActivity.class);
            intent.putExtra("data", mediaBean);
            intent.putExtra("type", 0);
            activity.startActivity(intent);
            activity.animateFadeRightIn();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        RecyclerView recyclerView = findViewCached(R.id.recycler_main);
        // Neither extra present means browse-and-select grid mode; otherwise the list serves as
        // the collect target.
        if (listTop == null && media == null) {
            setupGridList(recyclerView);
        } else {
            setupLinearList(recyclerView);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // A single fetch whose result goes to the adapter already built by initView.
        loadFavorites();
    }

    @Override
    protected boolean isCreateAllowed() {
        listTop = getIntent().getParcelableExtra("list_top");
        media = getIntent().getParcelableExtra("data");
        // When an extra is present, creation is refused if the "type" extra is missing. With no
        // extras (startForResult), creation is allowed and type stays -1.
        if (listTop != null || media != null) {
            type = getIntent().getIntExtra("type", -1);
            return type != -1;
        }
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect;
    }

    private void setupGridList(RecyclerView recyclerView) {
        // Grid mode selects an existing folder through the detail screen, so the create-folder row
        // is hidden.
        findViewById(R.id.ll_collect_create).setVisibility(View.GONE);
        recyclerView.setLayoutManager(new FixGridLayoutManager(self, 3));
        // Three columns with 3dp gaps, converted to pixels.
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, (int) AppUtils.dpToPx(3.0F), false, false));
        adapter = new FavoriteAdapter(self, recyclerView, new ArrayList<>(), 2);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((item, itemView, position) -> {
            if (item instanceof FavoriteBean) {
                final FavoriteBean bean = (FavoriteBean) item;
                Intent intent = new Intent(App.appContext, FavoriteDetailActivity.class);
                intent.putExtra("entity", bean);
                // "can_select" lets the detail screen return a choice; request code 22 is matched
                // in onActivityResult to forward it.
                intent.putExtra("can_select", true);
                startActivityForResult(intent, 22);
                animateFadeRightIn();
            }
        });
    }

    private void setupLinearList(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new FavoriteCollectAdapter(this, recyclerView, new ArrayList<>());
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener((item, itemView, position) -> {
            // Checking connectivity first means an offline tap only shows an error toast and sends
            // no request.
            if (!NetworkMonitor.getInstance().isConnected()) {
                ToastUtils.showError(R.string.network_non);
            } else if (item instanceof FavoriteBean) {
                collectToFavorite(((FavoriteBean) item).getId());
            }
        });

        // The create row is wired only in list mode; onClick opens CreateFavoritesActivity from
        // it.
        setClickListeners(this, new int[]{R.id.ll_collect_create});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancel, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 20) {
                // Request 20 returns the new folder's id from CreateFavoritesActivity; a missing
                // or empty id shows an error toast instead of collecting.
                String favoriteId = data.getStringExtra("id");
                if (TextUtils.isEmpty(favoriteId)) {
                    ToastUtils.showError(R.string.toast_collect_error);
                } else {
                    collectToFavorite(favoriteId);
                }
            } else if (requestCode == 22) {
                // Request 22 forwards the detail screen's intent unchanged to whoever started this
                // screen, then closes.
                setResult(RESULT_OK, data);
                onBackPressed();
            }
        }
    }

    /**
     * 收藏帖子
     */
    private void collectToFavorite(String favoriteId) {
        // The helper gets mode 1 for list-top collects and 0 otherwise, which includes type -1.
        FavoritesCollectionHelper helper = new FavoritesCollectionHelper(self, type == 1 ? 1 : 0, media, favoriteId);
        helper.setListener(new FavoritesCollectionHelper.CollectListener() {
            @Override
            protected void onSuccess(FavoriteSuccessResponse response) {
                ToastUtils.showSuccess(SelectFavoritesActivity.this.getString(R.string.toast_collect_success));
                // The screen closes first, then the list-top state is updated using the content id
                // from the response.
                SelectFavoritesActivity.this.onBackPressed();
                notifyListTopCollected(response.getFavoriteContentId());
            }
        });
        // The analytics event is reported when the request is sent, whatever its outcome.
        EventReporter.report(this, AnalyticsEvent.COLLECT_IMAGE);
        helper.collect();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade-left exit pairs with the fade-right entry used by every launcher.
        animateFadeLeftIn();
    }

    private void notifyListTopCollected(String id) {
        // Only list-top collects post an event; media collects end after the toast.
        if (type == 1) {
            if (listTop != null) {
                listTop.setCollect(true);
                // Updates the bean locally, e.g. a count of 4 becomes 5, so subscribers can
                // refresh without refetching.
                listTop.setCollectCount(listTop.getCollectCount() + 1);
                listTop.setFavoriteContentId(id);// 收藏的帖子在收藏夹中的id
                RxBus.getInstance().post(new ListTopChangeEvent(listTop, getClass().getName(), 1));
            } else {
                // A type 1 collect without a listTop bean is reported rather than posted.
                ErrorReporter.reportInvalidArgument("收藏成功后找不到listopBean, 无法发送事件");
            }
        }
    }

    private void loadFavorites() {
        addSubscription(HairballApi.getFavoriteList(new LoadingSubscriber<List<FavoriteBean>>(this) {
            @Override
            public void onNext(List<FavoriteBean> favoriteBeans) {
                super.onNext(favoriteBeans);
                // A null list leaves the adapter empty; otherwise it goes to whichever adapter
                // type initView created.
                if (null != favoriteBeans) {
                    if (adapter instanceof FavoriteCollectAdapter)
                        ((FavoriteCollectAdapter) adapter).setFavorites(favoriteBeans);
                    else if (adapter instanceof FavoriteAdapter)
                        ((FavoriteAdapter) adapter).setFavorites(favoriteBeans);
                }
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any click is handled.
        UiUtils.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.ll_collect_create:
                final Intent intent = new Intent(getApplicationContext(), CreateFavoritesActivity.class);
                // Request code 20 makes onActivityResult collect the item into the newly created
                // folder.
                startActivityForResult(intent, 20);
                animateFadeRightIn();
                break;
            default:
                break;
        }

    }
}
