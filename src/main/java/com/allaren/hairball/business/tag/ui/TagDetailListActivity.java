/*
 * Shows a paged list of entries for one label under a collapsing, parallax header. isCreateAllowed
 * reads the label and a type flag from the intent. initView and initData then set up the list and
 * header. Type 0 draws the label's own name and image, and any other type draws a fixed recommend
 * header. Page 1 comes from onRefresh and later pages from onLoadMore; both go through loadPage,
 * which stores the requested page in pageNum before the request and restores the old value on
 * error. The lastTime returned with page 1 is sent with every later page request.
 * ListTopChangeEvents from the RxBus are forwarded to the adapter.
 */
package com.allaren.hairball.business.tag.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.ui.UidProvider;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.font.TextView;
import com.allaren.component.media.ImageUrlParser;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeaderActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.response.ListTopResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.recyclerview.HairBallRecyclerView;
import com.allaren.hairball.business.main.listtop.ListTopAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Also supplies the label id as the uid and the status view's rectangle as bounds.
 */
public class TagDetailListActivity extends HairballHeaderActivity implements View.OnClickListener, UidProvider {

    private AdoreImageView tagIcon;
    private AdoreImageView headBackground;
    private View headForeground;
    private TextView totalCountView;

    private LabelBean label;
    /**
     * Read from the intent in isCreateAllowed. It is 0 for an ordinary label and 1 when start()
     * was given a label with id -1; it selects the title and header style in initData.
     */
    private int type = 0;
    /**
     * The last page requested, not the last one loaded. It is 0 until the first loadPage call, so
     * after page 1 succeeds a load-more asks for page 2.
     */
    private int pageNum;
    /**
     * Stays empty until page 1 succeeds, then holds that response's time, which is passed with
     * every later page request. onRefresh clears it so page 1 is always requested without it.
     */
    private String lastTime = "";

    /**
     * Backing list handed to the ListTopAdapter constructor. Page 1 replaces its contents and
     * later pages are merged into it.
     */
    private final List<ListTopBean> topList = new ArrayList<>();

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerDecoration.Builder(self)
                .setSpaceProvider(new DividerDecoration.SpaceProvider() {

                    // Computed once per provider, in pixels.
                    int spacing = (int) AppUtils.dpToPx(7.f);

                    @Override
                    public int getSpace(int position, RecyclerView parent) {
                        // The first position gets no gap and every other position gets a 7dp gap,
                        // for example 0 → 0 and 3 → 7dp.
                        return position == 0 ? 0 : spacing;
                    }
                })
                .setColor(0)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getTagListAdapter();
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected ListTopAdapter getTagListAdapter() {
        // Reuses the adapter field once it exists, so repeated calls return the same instance. The
        // class name passed here is the same string that dispatchListTopChange compares against
        // the event label.
        return adapter != null ?
                (ListTopAdapter) adapter :
                new ListTopAdapter(this, getRecyclerView(), topList, getClass().getName());
    }

    public static void start(BaseActivity activity, @NonNull LabelBean label) {
        Intent intent = new Intent(activity, TagDetailListActivity.class);
        intent.putExtra("data", label);
        // An id of -1 adds type 1, which switches the screen to the fixed recommend title and
        // header. Any other id leaves the extra out, so the type defaults to 0.
        if (label.getId() == -1) {
            intent.putExtra("type", 1);
        }
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    /**
     * 同步站内推荐列表信息
     */
    private void dispatchListTopChange(ListTopChangeEvent listTopChangeEvent) {
        // Events whose label equals this class's name are ignored. Every other event is applied to
        // the adapter, and only once the adapter exists.
        if (!getClass().getName().equals(listTopChangeEvent.getLabel())) {
            if (adapter != null) {
                ((ListTopAdapter) adapter).onListTopChanged(listTopChangeEvent);
            }
        }
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        tagIcon = findViewCached(R.id.iv_tag_icon);
        headBackground = findViewCached(R.id.iv_head_background);
        // The top-centre pivot makes any scaling of the header image grow downward and evenly to
        // both sides.
        headBackground.setPivotX(UiUtils.getScreenWidth() / 2);
        headBackground.setPivotY(0);
        headForeground = findViewCached(R.id.view_head_foreground);
        RecyclerView recyclerView = getRecyclerView();
        ((HairBallRecyclerView) recyclerView).setLoadMoreEnabled(true);
        ((HairBallRecyclerView) recyclerView).setRefreshEnabled(false);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Keeps up to 3 off-screen rows bound. Fixed size lets the list skip re-measuring itself
        // when items change.
        recyclerView.setItemViewCacheSize(3);
        recyclerView.setHasFixedSize(true);

        getStatusView().setBackgroundColor(0xff0e0e0e);
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_list_top), "", R.drawable.ic_empty_comment);
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        final AppBarLayout appBarLayout = findViewCached(R.id.layout_appbar);
        appBarLayout.addOnOffsetChangedListener((sourceLayout, verticalOffset) -> {

            // Gives the collapse fraction from 0 (expanded) to 1 (collapsed). For example, an
            // offset of -150 with a range of 300 gives 0.5: the icon alpha becomes 0.5 and the
            // background moves up by a quarter of (its height minus 44dp).
            float x = (float) Math.abs(verticalOffset) / sourceLayout.getTotalScrollRange();
            tagIcon.setAlpha(1 - x);

            // Moves the background up at half the collapse rate. At full collapse it has moved up
            // by half of (its height minus 44dp).
            headBackground.setTranslationY(-x / 2 * (headBackground.getHeight() - AppUtils.dpToPx(44f)));
        });

        CoordinatorLayout.LayoutParams appBarLayoutLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // In immersive mode the status bar becomes transparent and the app bar moves down by the
        // status bar height, so the header can draw behind the status bar.
        if (UiUtils.isImmersiveStatusBar(this)){
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
            StatusBarUtils.setTransparentStatusBar(this);
            appBarLayoutLayoutParams.topMargin = statusBarHeight;
        }

        // The background and foreground span the app bar plus that top margin, so they also fill
        // the area under the status bar.
        int headBackgroundHeight = appBarLayoutLayoutParams.height + appBarLayoutLayoutParams.topMargin;
        headBackground.getLayoutParams().height = headBackgroundHeight;
        headBackground.getLayoutParams().width = UiUtils.getScreenWidth();

        headForeground.getLayoutParams().height = headBackgroundHeight;

        // Pads the status view's bottom by the same margin that was added at the top.
        getStatusView().setPadding(0, 0, 0, appBarLayoutLayoutParams.topMargin);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Type 0 uses the label name, with a fixed fallback when the name is empty; any other type
        // always uses a fixed recommend title.
        if (type == 0) {
            String title = label.getName();
            if (TextUtils.isEmpty(title)) {
                collapsingToolbarLayout.setTitle("标签");
            } else {
                collapsingToolbarLayout.setTitle(title);
            }
        } else {
            collapsingToolbarLayout.setTitle("编辑推荐");
        }

        if (type == 0) {
            //标签
            String imgUrl = label.getImgUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                // The theme colour is parsed from the image URL. At 60% alpha it tints the overlay
                // and also serves as the loading and error placeholder.
                int themeColor = ImageUrlParser.parse(imgUrl, 2).getAvColor();
                int headForegroundColor = UiUtils.applyAlpha(themeColor, 0.6f);
                // Requests a thumbnail sized to the screen width and to the header height computed
                // above.
                String backgroundUrl = CommonUtils.getThumbUrl(label.getMedia(), UiUtils.getScreenWidth(), headBackground.getLayoutParams().height, true);
                headBackground.setOptionsByName(ImageStyle.RECT);

                PlaceholderColor placeholderColor = new PlaceholderColor(headForegroundColor);
                // Using the same colour for loading and error means the header shows the tinted
                // colour while the image loads and if it fails.
                headBackground.getOptions()
                        .setMaxSize(UiUtils.getScreenWidth(), getResources().getDimensionPixelSize(R.dimen.user_info_collapsing_layout_height))
                        .setResize(UiUtils.getScreenWidth(), getResources().getDimensionPixelSize(R.dimen.user_info_collapsing_layout_height))
                        .setLoadingImage(placeholderColor)
                        .setErrorImage(placeholderColor)
                        .setDisplayer(ImageLoaderConfig.transitionDisplayer);

                headBackground.displayImage(backgroundUrl);

                headForeground.setBackgroundColor(headForegroundColor);
            } else {
                // A label with no image URL gets a bundled background and a fixed overlay colour
                // instead.
                headBackground.setImageResource(R.drawable.bg_tag_head);
                headForeground.setBackgroundColor(0x995c8a9f);
            }
        } else {
            headBackground.setImageResource(R.drawable.bg_tag_recommend_head);
            headForeground.setBackgroundColor(0x99676767);
        }

        // Registered through addSubscription, like the page requests.
        addSubscription(RxBus.getInstance().toObservable(ListTopChangeEvent.class).subscribe(listTopChangeEvent -> dispatchListTopChange(listTopChangeEvent)));
    }

    @Override
    protected boolean isCreateAllowed() {
        // Reads the label and type. A missing label or an id of 0 shows an error toast and refuses
        // creation; otherwise the base class decides.
        label = getIntent().getParcelableExtra("data");
        type = getIntent().getIntExtra("type", 0);
        //标签已经失效
        if (label == null || label.getId() == 0) {
            ToastUtils.showError("标签已经失效");
            return false;
        }

        return super.isCreateAllowed();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks for the page after the last one requested. After a failed request, pageNum has been
        // restored, so the same page is asked for again.
        loadPage(pageNum + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tag_detail_list;
    }

    @Override
    public void onRefresh() {
        // Clears lastTime first so page 1 is requested without a time and then sets a fresh one.
        lastTime = "";
        loadPage(1);
    }

    private void loadPage(int requestPage) {
        // Saves the previous page number so onError can roll pageNum back.
        final int lastPageNum = this.pageNum;
        this.pageNum = requestPage;
        // Requests 20 items of the requested page for this label id, passing lastTime.
        addSubscription(HairballApi.getListTopPage(lastTime, label.getId(), requestPage, 20, new ErrorHandlingSubscriber<ListTopResponse>(getApplicationContext(), true) {

            @Override
            public void onNext(ListTopResponse listTopResponse) {
                super.onNext(listTopResponse);

                List<ListTopBean> pageList = listTopResponse.getList();
                // A null list is treated as a finished load with no error, and the load-more
                // footer is hidden.
                if (pageList == null) {
                    onLoadComplete(0, false);
                    ((ListTopAdapter) adapter).hideLoadMore();
                } else if (requestPage == 1) {
                    // Page 1 replaces the whole list and hides the footer before reporting
                    // success.
                    topList.clear();
                    topList.addAll(pageList);
                    ((ListTopAdapter) adapter).hideLoadMore();
                    onLoadComplete(0, false);

                    // The total header is shown only when the total is positive; otherwise it
                    // keeps its previous visibility.
                    if (listTopResponse.getTotal() > 0) {
                        totalCountView.setText(String.format("- %s条内容 -", listTopResponse.getTotal()));
                        totalCountView.setVisibility(View.VISIBLE);
                    }

                    getTagListAdapter().notifyDataSetChanged();
                    // lastTime is updated only from page 1 responses.
                    lastTime = listTopResponse.getTime();
                } else {
                    // An empty later page shows the end message. pageNum has still moved forward,
                    // so the next load-more asks for the page after it.
                    if (pageList.isEmpty()) {
                        ((ListTopAdapter) adapter).showEndMessage("我是有底线的");
                    } else {
                        // Merges the page into topList. Each replaced index or inserted range is
                        // passed to the adapter's safe notify methods, and the footer is then
                        // reset for the next load.
                        ListUtils.mergeList(topList, pageList, false, new ListUtils.OnChangeListener() {

                            @Override
                            public void onItemReplaced(int index) {
                                getTagListAdapter().notifyItemChangedSafely(index);
                            }

                            @Override
                            public void onItemRangeInserted(int fromIndex, int count) {
                                getTagListAdapter().notifyItemRangeInsertedSafely(fromIndex, count);
                            }
                        });
                        getTagListAdapter().resetLoadMore();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // For example, if a request for page 3 fails, pageNum returns to 2 and the next
                // load-more asks for page 3 again.
                pageNum = lastPageNum;
                // A failed page 1 hides the total and reports an error load to the base class. A
                // failed later page shows the tap-to-load footer instead.
                if (requestPage == 1) {
                    totalCountView.setVisibility(View.GONE);
                    onLoadComplete(0, true);
                } else {
                    ((ListTopAdapter) adapter).showClickToLoad();
                }
            }
        }));
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        // startRefresh runs 300 ms after first visibility; the delayed task is registered
        // with addSubscription.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    public String getUid() {
        // The uid is the label id as a string, or null before the label has been read.
        return label != null ? String.valueOf(label.getId()) : null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_title_bar:
                // A tap on the title bar scrolls to position 5.
                scrollToPosition(5);
                break;
            default:
                break;
        }
    }

    @Override
    protected View createHeaderView() {
        // Created hidden at a height of 43dp. loadPage shows it with the total once page 1 reports
        // a positive count.
        totalCountView = new TextView(this);
        totalCountView.setFocusable(false);
        totalCountView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        totalCountView.setTextAppearance(App.appContext, R.style.font_white_minimum);
        totalCountView.setTextColor(SkinManager.getInstance().getColor(R.color.white));
        totalCountView.setBackgroundColor(Color.BLACK);
        totalCountView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(43f)));
        totalCountView.setVisibility(View.GONE);
        return totalCountView;
    }

    @NonNull
    @Override
    public RectF getBounds() {
        // Reports the status view's on-screen rectangle.
        return UiUtils.getViewRect(getStatusView());
    }
}
