/*
 * Shows paged search results for one type, 0 content, 1 labels or 2 circles, taken from the "type"
 * extra, under a header with the total count. initResultView reads the extras and picks the
 * request type key, adapter and divider style, leaving the content shifted off-screen.
 * notifyFirstVisible slides the content in and loads page 1 after 300 ms. loadPage fetches 10
 * items per request into the items list, replacing it on page 1 and merging on later pages. Back
 * and close play an exit animation that ends in finish.
 */
package com.allaren.hairball.business.discover.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.discover.adapter.CircleListAdapter;
import com.allaren.hairball.business.discover.adapter.LabelListAdapter;
import com.allaren.hairball.business.main.listtop.ListTopAdapter;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.response.DiscoverDetailsResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.recyclerview.HairBallRecyclerView;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class DiscoverSearchSingleDetailActivity extends BaseDiscoverSearchActivity {

    /**
     * Unlike the base screen, this one allows swipe-back.
     */
    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    private HairBallRecyclerView resultRecycler;
    /**
     * 0, 1 or 2 from the "type" extra; any other value makes initResultView finish the screen.
     */
    private int resultType;
    private LoadMoreAdapter listAdapter;
    /**
     * Raw list passed to the adapter's constructor; loadPage changes it and then sends the
     * matching notify call.
     */
    private List items = new ArrayList<>();
    /**
     * Next page to request, starting at 1; onSearch resets it and loadPage advances it.
     */
    private int page = 1;
    private TextView countView;

    /**
     * Request type sent to the server: "title", "label" or "group", matching resultType.
     */
    private String typeKey;

    /**
     * Requests the current page with 10 items for typeKey and picks out the section for
     * resultType. Page 1 replaces the items and the header count, and later pages merge into them.
     */
    private void loadPage() {
        HairballApi.searchDiscover(keyword, typeKey, page, 10,
                new ErrorHandlingSubscriber(self) {

                    @SuppressLint("DefaultLocale")
                    public void onResponse(DiscoverDetailsResponse response) {
                        super.onNext(response);
                        ArrayList list = null;
                        int counts = 0;
                        // If the matching section is null, list stays null and the screen shows
                        // NO_DATA.
                        if (resultType == 0 && response.getTitle() != null) {
                            list = response.getTitle().getList();
                            counts = response.getTitle().getTotal();
                        } else if (resultType == 1 && response.getLabel() != null) {
                            list = response.getLabel().getList();
                            counts = response.getLabel().getTotal();
                        } else if (resultType == 2 && response.getCircle() != null) {
                            list = response.getCircle().getList();
                            counts = response.getCircle().getTotal();
                        }
                        if (list == null) {
                            showState(STATE_VIEW_CHECK.NO_DATA);
                            listAdapter.hideLoadMore();
                            return;
                        }
                        if (page == 1) {
                            EventReporter.report(App.appContext, AnalyticsEvent.SEARCH_SUCCESS);
                            items.clear();
                            items.addAll(list);
                            listAdapter.notifyDataSetChanged();
                            listAdapter.hideLoadMore();
                            // For a first page of 10 items, the trigger count is 9.
                            listAdapter.setTriggerCount(items.size() - 1);
                            countView.setText(String.format("%d %s", counts, resultType == 0 ? "条内容" : (resultType == 1 ? "个标签" : "个圈子")));
                            // An empty first page returns before page++, so page stays 1 and a new
                            // search asks for page 1 again.
                            if (list.size() == 0) {
                                showState(STATE_VIEW_CHECK.NO_DATA);
                                return;
                            }
                        } else {
                            // An empty later page shows the end message and still advances page.
                            if (list.isEmpty()) {
                                listAdapter.showEndMessage("没有更多内容");
                            } else {
                                // Merges the new page into items and reports each replaced
                                // position or inserted range to the adapter.
                                ListUtils.mergeList(items, list, false, new ListUtils.OnChangeListener() {
                                    @Override
                                    public void onItemReplaced(int position) {
                                        listAdapter.notifyItemChangedSafely(position);
                                    }

                                    @Override
                                    public void onItemRangeInserted(int positionStart, int itemCount) {
                                        listAdapter.notifyItemRangeInsertedSafely(positionStart, itemCount);
                                    }
                                });
                                listAdapter.resetLoadMore();
                            }
                        }
                        // After a first page of 10 items, page becomes 2 and the next loadPage
                        // asks for page 2.
                        page++;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // A failed later page offers tap-to-load at the same page number, since
                        // page was not advanced. A failed first page goes through the network
                        // check, which may show the error layout.
                        if (page > 1) {
                            listAdapter.showClickToLoad();
                        } else {
                            checkNetwork();
                        }
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onNext(Object o) {
                        onResponse((DiscoverDetailsResponse) o);
                    }
                });
    }

    /**
     * Hides the close button with a 250 ms transition, slides the content one screen width to the
     * right from 350 ms to 650 ms, and fades the blur from 500 ms. The screen finishes when that
     * fade ends, at about 700 ms.
     */
    private void exitAnimate() {
        TransitionManager.beginDelayedTransition((ViewGroup) closeButton.getParent(), new com.transitionseverywhere.AutoTransition()
                .setDuration(250L));
        closeButton.setVisibility(View.GONE);
        findViewCached(R.id.layout_content).animate().translationX(UiUtils.getScreenWidth()).withLayer().setStartDelay(350L).setDuration(300L);
        findViewCached(R.id.view_blur).animate().alpha(0f).withLayer().setStartDelay(500L).setDuration(200L).withEndAction(() -> {
            finish();
            clearTransition();
        });
    }

    /**
     * Slides the content back from the off-screen offset set in initResultView. The close
     * button appears 200 ms later, and that task is tracked with the other subscriptions.
     */
    private void enterAnimate() {
        findViewCached(R.id.layout_content).animate().translationX(0f).withLayer();
        addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> {
            TransitionManager.beginDelayedTransition((ViewGroup) closeButton.getParent(), new com.transitionseverywhere.AutoTransition()
                    .setDuration(250L));
            closeButton.setVisibility(View.VISIBLE);
        }, 200L));
    }

    /**
     * Skips events whose label is this class's name, which is the label given to ListTopAdapter,
     * and skips label and circle adapters. Other events go to the content adapter.
     */
    private void onListTopChanged(ListTopChangeEvent event) {
        if (getClass().getName().equals(event.getLabel()) || listAdapter == null
                || !(listAdapter instanceof ListTopAdapter)) {
            return;
        }
        ((ListTopAdapter) listAdapter).onListTopChanged(event);
    }

    /**
     * Starts over at page 1 from the top; loadPage reads the keyword field, not this parameter.
     */
    @Override
    protected void onSearch(String keyword) {
        page = 1;
        resultRecycler.scrollToPosition(0);
        loadPage();
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        enterAnimate();
        // The first load waits 300 ms while the slide-in runs.
        TaskScheduler.scheduleDelayedOnMain(() -> loadPage(), 300L);
    }

    @Override
    public void onBackPressed() {
        // destroyed is set on the first press, so later presses do nothing while the exit
        // animation plays. super is not called, so finishing happens only at the end of
        // exitAnimate.
        if (!destroyed) {
            destroyed = true;
            exitAnimate();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.btn_cancel: {
                final Intent intent = new Intent(this, MainActivity.class);
                // Returns to an existing MainActivity, clearing the activities above it and
                // reusing that instance instead of creating a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                animateFadeRightIn();
                break;
            }
        }
    }

    @Override
    protected int getResultLayoutId() {
        return R.layout.layout_discover_search_result_article;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void initResultView() {
        super.initResultView();
        // Starts the content one screen width to the right so that enterAnimate can slide it in.
        findViewCached(R.id.layout_content).setTranslationX(UiUtils.getScreenWidth());
        // Makes the result container visible before any data arrives.
        showState(STATE_VIEW_CHECK.HAS_DATA);
        resultRecycler = findViewCached(R.id.recycler_main);
        resultType = getIntent().getIntExtra("type", -1);
        final String key = getIntent().getStringExtra("data");
        final int counts = getIntent().getIntExtra("total", 0);
        // Without a keyword there is nothing to search, so the screen closes.
        if (TextUtils.isEmpty(key)) {
            finish();
            return;
        }
        if (resultType == 0
                || resultType == 1
                || resultType == 2) {
            keyword = key;
            cancelButton.setVisibility(View.VISIBLE);
            // Runs before the base attaches its text watcher, so this text starts no suggestion
            // request.
            searchEditText.setText(keyword);
            countView = new TextView(this);
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            countView.setLayoutParams(params);
            // Default header text; each type branch below replaces it with its own unit.
            countView.setText(String.format("%d 个标签", counts));
            countView.setTextAppearance(this, R.style.font_white);
            countView.setPaddingFloat(AppUtils.dpToPx(15f), AppUtils.dpToPx(17f),
                    0f, AppUtils.dpToPx(8f));
            if (resultType == 0) {
                typeKey = "title";
                resultRecycler.setLayoutManager(new LinearLayoutManager(self));
                // Content rows are separated by 7dp gaps with color 0.
                resultRecycler.addItemDecoration(new DividerDecoration.Builder(self).size((int) AppUtils.dpToPx(self, 7)).color(0).build());
                // This class's name is the label that onListTopChanged compares against incoming
                // events.
                listAdapter = new ListTopAdapter(self, resultRecycler, items, getClass().getName());
                countView.setText(String.format("%d 条内容", counts));
                addSubscription(RxBus.getInstance().toObservable(ListTopChangeEvent.class).subscribe(
                        event -> onListTopChanged(event)));
                searchEditText.setHint("搜索内容");
            } else if (resultType == 1) {
                typeKey = "label";
                resultRecycler.setLayoutManager(new LinearLayoutManager(self));
                resultRecycler.addItemDecoration(new DividerDecoration.Builder(self)
                        .sizeProvider((position, view) -> position == 0 ? 0 : (int) AppUtils.dpToPx(self, 0.5f))
                        .margin((int) AppUtils.dpToPx(self, 13), 0)
                        .colorProvider(((position, view) -> position == 0 ? 0 : 0x19FFFFFF))
                        .build());
                listAdapter = new LabelListAdapter(items, self, resultRecycler);
                countView.setText(String.format("%d 个标签", counts));
                searchEditText.setHint("搜索标签");
            } else if (resultType == 2) {
                typeKey = "group";
                resultRecycler.setLayoutManager(new LinearLayoutManager(self));
                resultRecycler.addItemDecoration(new DividerDecoration.Builder(self)
                        .sizeProvider((position, view) -> position == 0 ? 0 : (int) AppUtils.dpToPx(self, 0.5f))
                        .margin((int) AppUtils.dpToPx(self, 13), 0)
                        .colorProvider(((position, view) -> position == 0 ? 0 : 0x19FFFFFF))
                        .build());
                listAdapter = new CircleListAdapter(items, self, resultRecycler);
                countView.setText(String.format("%d 个圈子", counts));
                searchEditText.setHint("搜索圈子");
            }
            listAdapter.setHeaderView(countView);
            resultRecycler.setAdapter(listAdapter);
            // Load-more requests go straight to loadPage with the current page number.
            listAdapter.setOnGetMoreListener(() -> loadPage());
            // Puts the cursor after the prefilled keyword.
            searchEditText.setSelection(searchEditText.getText().toString().length());
        } else {
            finish();
        }
    }

}
