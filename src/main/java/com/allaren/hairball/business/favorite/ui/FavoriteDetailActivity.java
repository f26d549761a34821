/*
 * Shows one favorite folder's contents as a paged list beneath a header that moves and fades as
 * the list scrolls. isCreateAllowed reads the FavoriteBean "entity" extra and derives favoriteId,
 * isOwner and the "can_select" mode. initData then binds the favorite. Binding fills the list from
 * a disk cache and requests page 1 from the server, and later pages come through onLoadMore using
 * the server's time cursor. Tapping an item either opens the content or, in select mode, returns
 * the item as the "back_data" result. The owner can open CreateFavoritesActivity with request code
 * 4, and the name it returns updates both header titles.
 */
package com.allaren.hairball.business.favorite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.ui.UidProvider;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.common.ui.NoFoundActivity;
import com.allaren.hairball.business.favorite.adapter.FavoriteContentAdapter;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.FavoriteContentBean;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.utils.helper.RecyclerScrollListener;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * getUid from UidProvider returns favoriteId, and onScrolled from RecyclerScrollListener drives
 * the header motion.
 */
public class FavoriteDetailActivity extends BaseRefreshStateListActivity implements View.OnClickListener, UidProvider, RecyclerScrollListener {

    private TextView headTitleView;
    private View headLayout;
    private View titleBar;
    private TextView titleText;
    private AdoreImageView headBackground;
    /**
     * The theme's second color at 80% alpha, computed in initView. The title bar background fades
     * toward it while scrolling.
     */
    private int titleTint;
    private TextView collectNumberView;
    private View editButton;
    private ImageView shareButton;

    private boolean isOwner;
    /**
     * Read from the "can_select" extra. When true, taps return the item instead of opening it, and
     * the edit and share buttons are hidden.
     */
    private boolean canSelect;

    private ArrayList<FavoriteContentBean> contents = new ArrayList<>();
    private FavoriteContentAdapter contentAdapter;

    /**
     * Taken from each response's time, sent back when requesting page 2 onward, and sent as "" for
     * page 1.
     */
    private String pageTime;
    /**
     * The last requested page. loadContents sets it before the request and restores the previous
     * value if the request fails.
     */
    private int page = 1;
    private String favoriteId;
    private FavoriteBean favorite;

    /**
     * Overwritten with the server total on every response, decremented on local removal, and
     * passed to the share parameters.
     */
    public int collectCount;

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Half-dp divider. The space provider returns 0 for index 0, so no line is drawn above the
        // first row.
        final int divider = (int) AppUtils.dpToPx(this, 0.5f);
        return new DividerDecoration.Builder(this)
                .setColor(getResources().getColor(R.color.global_split_line_depth))
                .setSpaceProvider((index, view) -> index <= 0 ? 0 : divider)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Creates the adapter once and reuses it. It needs favorite and canSelect, which
     * isCreateAllowed sets.
     */
    protected FavoriteContentAdapter getAdapter() {
        if (contentAdapter != null) {
            return contentAdapter;
        }
        contentAdapter = new FavoriteContentAdapter(this, getRecyclerView(), contents, canSelect, UserSession.isCurrentUser(favorite.getUserId()));

        contentAdapter.setOnItemClickListener((datum, v, position) -> {
            FavoriteContentBean favoriteContentBean = (FavoriteContentBean) datum;
            if (null == favoriteContentBean) {
                return;
            }
            // Only type 1 items with content are checked. Removed content (removeStatus 1) is
            // always refused. Content with status 0 is refused in select mode, and in view mode it
            // is refused unless the current user owns it. Each refusal shows an error and shakes
            // the row by 3dp.
            if (favoriteContentBean.getContentType() == 1 && null != favoriteContentBean.getContent()) {
                ListTopBean content = favoriteContentBean.getContent();
                if (content.getRemoveStatus() == 1) {
                    ToastUtils.showError(canSelect ? "选择的内容已被删除，无法发布" : "内容已被删除");
                    UiUtils.shake(v, AppUtils.dpToPx(3));
                    return;
                }
                if (content.getStatus() == 0) {
                    if (canSelect) {
                        ToastUtils.showError("选择的内容无法发布");
                        UiUtils.shake(v, AppUtils.dpToPx(3));
                        return;
                    } else if (!UserSession.isCurrentUser(content.getUserId())) {
                        ToastUtils.showError("内容无法查看");
                        UiUtils.shake(v, AppUtils.dpToPx(3));
                        return;
                    }
                }
            }

            if (canSelect) {
                returnContent(favoriteContentBean);
            } else {
                openContent(favoriteContentBean);
            }
        });

        // The display clamps at 0, so a count that drops from 0 to -1 still shows 0.
        contentAdapter.setOnRemoveListener(data -> {
            collectCount--;
            collectNumberView.setText(String.format(Locale.getDefault(), "%d条收藏", collectCount < 1 ? 0 : collectCount));
        });
        return contentAdapter;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        getRecyclerView().setClipToPadding(false);
        getRecyclerView().setClipChildren(false);
        // Top padding equal to the header's height, with clipping off, starts the first row below
        // the overlaid header and lets rows scroll beneath it.
        getRecyclerView().setPadding(0, findViewCached(R.id.layout_top_head).getLayoutParams().height, 0, 0);

        // Pull-to-refresh stays off, and page 1 is loaded explicitly by bindFavorite.
        setRefreshEnabled(false);

        titleBar = findViewCached(R.id.layout_title_bar);
        headLayout = findViewCached(R.id.layout_top_head);
        headBackground = findViewCached(R.id.iv_head_background);

        headBackground.setOptionsByName(ImageStyle.RECT_BLUR);
        // The blurred cover is limited to screen width by 140dp, then resized to half the screen
        // width by 65dp.
        headBackground.getOptions()
                .setMaxSize(UiUtils.getScreenWidth(this), (int) AppUtils.dpToPx(140.0f))
                .setResize(UiUtils.getScreenWidth(this) / 2, (int) AppUtils.dpToPx(65.0f));

        headTitleView = findViewCached(R.id.tv_head_title);
        collectNumberView = findViewCached(R.id.tv_collect_number);
        titleText = findViewCached(R.id.tv_title);
        editButton = findViewCached(R.id.iv_edit);
        shareButton = findViewCached(R.id.iv_share);
        // Hidden until updateActionVisibility decides from ownership and mode.
        editButton.setVisibility(View.INVISIBLE);

        setClickListeners(this, R.id.iv_edit, R.id.layout_title_bar, R.id.iv_share);

        titleTint = UiUtils.applyAlpha(SkinManager.getInstance().getColor(R.color.theme_second_color), 0.8f);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The title text is transparent only while the header has not been laid out (height 0).
        float headHeight = headLayout.getHeight();
        if (headHeight <= 0) {
            titleText.setAlpha(0);
        } else {
            titleText.setAlpha(1);
        }

        // Up to the header height, the header moves up by dy while the background and head title
        // move down by dy/2, using integer division. The title text sits at (headHeight - dy)/2 -
        // 26dp, floored at 0. For example, with headHeight 400, dy 100 and 26dp = 78px, the title
        // sits at 150 - 78 = 72. Beyond the header height, the header is pinned at -headHeight and
        // the title at 0.
        if (dy <= headHeight) {
            headLayout.setTranslationY(-dy);

            headBackground.setTranslationY(dy / 2);
            headTitleView.setTranslationY(dy / 2);

            float titleY = headHeight - dy;
            titleY = titleY / 2;
            titleY -= AppUtils.dpToPx(26);
            if (titleY < 0) {
                titleY = 0;
            }
            titleText.setTranslationY(titleY);
        } else {
            headLayout.setTranslationY(-headHeight);

            titleText.setTranslationY(0);
        }

        // Background alpha is dy divided by the bar height, with the full tint past it. For
        // example, a bar of 150 and dy 75 gives alpha 0.5. A zero height gives alpha 0 rather than
        // dividing by zero.
        float statusHeight = titleBar.getHeight();

        if (dy > statusHeight) {
            titleBar.setBackgroundColor(titleTint);
        } else {
            float alpha = statusHeight == 0 ? 0 : (float) dy / statusHeight;
            titleBar.setBackgroundColor(UiUtils.applyAlpha(titleTint, alpha));
        }

    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        // The empty-state text differs for the owner and for other viewers.
        statusView.setEmptyContent(getString(isOwner ? R.string.state_hint_adapter_empty_favorite_myself : R.string.state_hint_adapter_empty_favorite_himself), "", R.drawable.ic_empty_collection);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    private void showEmptyState() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Binds the favorite if one is present, otherwise loads it by id if an id exists.
        if (favorite == null) {
            if (TextUtils.isEmpty(favoriteId)) {
                showEmptyState();
            } else {
                loadFavorite(favoriteId);
            }
        } else {
            bindFavorite(favorite);
        }
    }

    @Override
    protected boolean isCreateAllowed() {
        // If "entity" is missing, the "id" extra is kept, an error toast is shown and creation is
        // refused. Otherwise it sets isOwner, favoriteId and canSelect before the base check,
        // ahead of adapter creation.
        favorite = getIntent().getParcelableExtra("entity");
        if (favorite == null) {
            favoriteId = getIntent().getStringExtra("id");
            ToastUtils.showError("未知错误");
            return false;
        }

        isOwner = UserSession.isCurrentUser(favorite.getUserId());
        favoriteId = favorite.getId();
        canSelect = getIntent().getBooleanExtra("can_select", false);

        return super.isCreateAllowed();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Requests the page after the last one requested.
        loadContents(page + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_detail;
    }

    @Override
    public void onRefresh() {
        loadContents(1);
    }

    @Override
    public String getUid() {
        return favoriteId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 matches the edit launch in onClick, and the name arrives as a String
        // extra.
        if (resultCode == RESULT_OK && requestCode == 4) {
            String name = data.getStringExtra("entity");
            if (!TextUtils.isEmpty(name)) {
                favorite.setName(name);
                headTitleView.setText(name);
                titleText.setText(name);
            }
        }

    }

    private void bindFavorite(FavoriteBean model) {
        if (model == null) {
            showEmptyState();
            return;
        }

        // Sets the favorite before updateActionVisibility, which reads its type.
        favorite = model;
        updateActionVisibility();

        headTitleView.setText(favorite.getName());
        titleText.setText(favorite.getName());

        //cache
        loadCachedContents();
        //request
        loadContents(1);

        // contents is non-empty here only if the cache callback has already filled it. Otherwise
        // the loading view is shown.
        if (contents.size() == 0) {
            getStatusView().showLoading();
        }

        TaskScheduler.scheduleDelayedOnMain(() -> {
            if (!TextUtils.isEmpty(favorite.getCoverUrl())) {
                float margin = AppUtils.dpToPx(3);
                // The width is the screen width minus two 3dp margins, divided by 3, and the
                // height is width/7*8 in integers. For example, a 1080px screen with 9px margins
                // gives 354 wide and 50*8 = 400 tall.
                int headWidth = (int) ((UiUtils.getScreenWidth() - margin * 2f) / 3);
                int headHeight = headWidth / 7 * 8;

                ImageUrlBuilder builder = new ImageUrlBuilder(favorite.getCoverUrl())
                        .setRequestSize(favorite.getWidth(), favorite.getHeight())
                        .setCropMode(true)
                        .setOriginal(false)
                        .setTargetSize(headWidth, headHeight);
                headBackground.displayUrl(builder.toUrl());
            } else {
                // Without a cover, a default background resource is chosen from the favorite id.
                headBackground.displayResource(ListUtils.getDefaultBgRes(favorite.getId(), -1));
            }
        }, 50);
    }

    private void loadFavorite(String favoriteId) {
        // On success the result is bound, and on error the code falls back to showEmptyState.
        addSubscription(HairballApi.getFavorite(favoriteId,
                new ErrorHandlingSubscriber(self) {
                    public void onSuccess(FavoriteBean data) {
                        super.onNext(data);
                        bindFavorite(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        showEmptyState();
                    }

                    @Override
                    public void onNext(Object o) {
                        onSuccess((FavoriteBean) o);
                    }
                }));
    }

    private void shareFavorite() {
        if (favorite == null) {
            return;
        }

        ShareDialogHelper.ShareParams params = ShareDialogHelper.ShareParams.fromFavorite(favorite, collectCount);
        ShareDialogHelper.getInstance().createShareDialog(this, params, new NoOpShareListener() {
        });
    }

    private void openContent(FavoriteContentBean bean) {
        // Type 0 items open a media preview. Otherwise the embedded content opens DetailActivity,
        // or, if it is missing, the content is fetched by the media's content id.
        if (bean.getContentType() == 0) {
            ImagePreview.showMedia(this, bean.getMedia(), null);
            return;
        }

        ListTopBean topBean = bean.getContent();

        if (topBean != null) {
            DetailActivity.start(this, topBean, false);
        } else if (bean.getMedia() != null) {
            openContentById(bean.getMedia().getContentId());
        }
    }

    private void openContentById(String topicId) {
        showLoading();
        // The loading view covers the request. A server 404 opens NoFoundActivity and finishes
        // this screen.
        addSubscription(HairballApi.getContentDetail(topicId, new ErrorHandlingSubscriber(self) {
            public void onSuccess(ListTopBean data) {
                super.onNext(data);
                hideLoading();
                DetailActivity.start(FavoriteDetailActivity.this, data, false);
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                super.onError(e);
                if (e instanceof ServerException && ((ServerException) e).getCode() == 404) {
                    Intent intent = new Intent(self, NoFoundActivity.class);
                    self.startActivity(intent);
                    self.finish();
                }
            }

            @Override
            public void onNext(Object o) {
                onSuccess((ListTopBean) o);
            }
        }));
    }

    private void loadCachedContents() {
        DiskCache.getInstance().getListAsync(getCacheKey(), FavoriteContentBean.class, datas -> {
            // Applies cached data only while contents is still empty and the activity is alive, so
            // it cannot overwrite a network result that arrived first.
            if (contents.isEmpty() && !isDestroyed()) {
                if (datas != null) {
                    contents.addAll(datas);
                    if (contentAdapter != null) {
                        contentAdapter.notifyDataSetChanged();
                    }
                }

                if (contents.size() > 0) {
                    getStatusView().showContent();
                }
            }
        });
    }

    private void loadContents(int p) {
        // prev lets a failed request restore page, so the next load-more asks for the same page
        // again.
        int prev = page;
        page = p;
        // Passes the cache key, the time cursor for pages after 1, the favorite id, the page
        // number and a page size of 10.
        addSubscription(HairballApi.getFavoriteContent(getCacheKey(), page > 1 ? pageTime : "", favorite.getId(), p, 10, new ErrorHandlingSubscriber(this) {
            public void onSuccess(ListResponse<FavoriteContentBean> data) {
                super.onNext(data);

                pageTime = data.getTime();

                List<FavoriteContentBean> list = data.getList();

                // The server total replaces collectCount and its text, which discards any local
                // removal counts.
                collectCount = data.getTotal();
                collectNumberView.setText(String.format("%d条收藏", data.getTotal()));

                // A null list only hides the load-more footer. Page 1 replaces the list, a later
                // empty page shows the end message, and a later non-empty page is merged in.
                if (list == null) {
                    contentAdapter.hideLoadMore();
                } else if (p == 1) {
                    contents.clear();

                    contents.addAll(list);

                    contentAdapter.hideLoadMore();

                    onLoadComplete(200, false);
                    setRefreshEnabled(false);

                    contentAdapter.notifyDataSetChanged();
                } else if (list.isEmpty()) {
                    contentAdapter.showEndMessage("没有更多内容");
                } else {
                    contentAdapter.resetLoadMore();

                    ListUtils.mergeList(contents, list, false, null);

                    contentAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                page = prev;

                // A failed page 1 completes the loading state with the error flag. A failed later
                // page shows a click-to-load footer.
                if (p == 1) {
                    onLoadComplete(200, true);
                    setRefreshEnabled(false);
                } else {
                    contentAdapter.showClickToLoad();
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onNext(Object o) {
                onSuccess((ListResponse<FavoriteContentBean>) o);
            }
        }));
    }

    @Override
    public void onClick(View v) {
        UiUtils.guardClick(v);

        switch (v.getId()) {
            case R.id.iv_edit:
                Intent intent = new Intent(this, CreateFavoritesActivity.class);
                intent.putExtra("entity", favorite);
                startActivityForResult(intent, 4);
                animateFadeRightIn();
                break;
            case R.id.layout_title_bar:
                scrollToPosition(9);
                break;
            case R.id.iv_share:
                shareFavorite();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Always finishes the activity with the fade-left animation.
        super.onBackPressed();
        finish();
        animateFadeLeftIn();
    }

    // cache key of this favorite's content list
    public String getCacheKey() {
        // Returns "" if the favorite, its user id or its id is missing. Otherwise it concatenates
        // the pieces without separators, so user "u1" and id "f2" give
        // "favorite/queryContent/v2u1f2".
        if (favorite == null || TextUtils.isEmpty(favorite.getUserId()) || TextUtils.isEmpty(favorite.getId())) {
            return "";
        }
        return "favorite/queryContent/v2" + favorite.getUserId() + favorite.getId();
    }

    private void returnContent(FavoriteContentBean favoriteContent) {
        // Returns the chosen item under "back_data" on the launching intent with RESULT_OK.
        Intent intent = getIntent();
        intent.putExtra("back_data", favoriteContent);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    private void updateActionVisibility() {
        // Select mode hides both buttons. The owner sees share, and sees edit unless the
        // favorite's type is "0". Other viewers see neither.
        if (canSelect) {
            editButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else {
            if (isOwner) {
                shareButton.setVisibility(View.VISIBLE);

                if ("0".equals(favorite.getType())) {
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }

            } else {
                editButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            }
        }
    }
}
