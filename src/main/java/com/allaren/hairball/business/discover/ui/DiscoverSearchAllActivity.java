/*
 * Shows a combined search result holding a few entries each of content, labels and circles, with a
 * more action per section that opens DiscoverSearchSingleDetailActivity for that type. onSearch
 * requests type "all" and hands the response to SearchAllAdapter. It falls back to NO_DATA when
 * the request fails or all three lists are empty. The title bar is transparent from initView and
 * fades in with the cancel button and the keyboard when the screen first becomes visible.
 */
package com.allaren.hairball.business.discover.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.discover.adapter.SearchAllAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.response.DiscoverDetailsResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;

import java.util.ArrayList;

/**
 * 全部搜索结果
 */
public class DiscoverSearchAllActivity extends BaseDiscoverSearchActivity {

    /**
     * Does nothing for a null caller; otherwise starts this screen and calls clearTransition on
     * the caller.
     */
    public static void start(BaseActivity baseActivity) {
        if (baseActivity == null) {
            return;
        }
        baseActivity.startActivity(new Intent(baseActivity, DiscoverSearchAllActivity.class));
        baseActivity.clearTransition();
    }

    /**
     * Both values are 3, so each search asks for 3 entries per section; the max keeps the request
     * at least as large as the preview.
     */
    private static int DEFAULT_PAGE_SIZE = 3;
    private static int MAX_PREVIEW_SIZE = 3;

    private SearchAllAdapter searchAdapter;

    /**
     * 打开单项详情 {@link DiscoverSearchSingleDetailActivity}
     *
     * @param type 0 内容, 1 标签, 2 圈子
     */
    private void openDetail(int type, int counts) {
        // Types other than 0, 1 and 2 are ignored. "data", "type" and "total" are the extras the
        // detail screen reads in its initResultView.
        switch (type) {
            case 0:
            case 1:
            case 2:
                final Intent intent = new Intent(self, DiscoverSearchSingleDetailActivity.class);
                intent.putExtra("data", keyword);
                intent.putExtra("type", type);
                intent.putExtra("total", counts);
                startActivity(intent);
                clearTransition();
                break;
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        findViewCached(R.id.title_layout).setAlpha(0f);
    }

    @Override
    protected void onSearch(final String key) {
        // Uses the keyword field, already set by the text watcher or a suggestion tap, not the key
        // parameter. The state stays HAS_DATA, as set by the base, unless every section is empty.
        HairballApi.searchDiscover(keyword, "all", 1,
                Math.max(DEFAULT_PAGE_SIZE, MAX_PREVIEW_SIZE), new LoadingSubscriber(self) {
                    public void onResponse(DiscoverDetailsResponse response) {
                        super.onNext(response);
                        EventReporter.report(App.appContext, AnalyticsEvent.SEARCH_SUCCESS);
                        searchAdapter.setData(response);
                        ArrayList<LabelBean> labels = response.getLabel().getList();
                        ArrayList<ListTopBean> titles = response.getTitle().getList();
                        ArrayList<CircleBasicInformationBean> circles = response.getCircle().getList();
                        // A single non-empty section is enough to keep the HAS_DATA layout.
                        if (labels.size() == 0 && titles.size() == 0 && circles.size() == 0) {
                            showState(STATE_VIEW_CHECK.NO_DATA);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        showState(STATE_VIEW_CHECK.NO_DATA);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((DiscoverDetailsResponse) o);
                    }
                });
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        // The keyboard is shown through TaskScheduler rather than inline.
        TaskScheduler.schedule(() -> KeyboardHelper.showKeyboard(searchEditText));
        cancelButton.setVisibility(View.VISIBLE);
        findViewCached(R.id.title_layout).animate().alpha(1f).withLayer();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel leaves this screen via onBackPressed, which runs the base's fade
                // animation.
                onBackPressed();
                break;
        }
    }

    @Override
    protected int getResultLayoutId() {
        return R.layout.layout_discover_search_result_all;
    }

    @Override
    protected void initResultView() {
        final RecyclerView view = findViewCached(R.id.rv_list);
        view.setLayoutManager(new FixLinearLayoutManager(this));
        view.addItemDecoration(new DividerDecoration.Builder(self)
                .sizeProvider(((position, parent) -> position == 0 ? 0 : (int) AppUtils.dpToPx(self, 0.5f)))
                .margin((int) AppUtils.dpToPx(self, 13), 0).color(0x19FFFFFF).build());
        searchAdapter = new SearchAllAdapter(this, view);
        // Section more taps pass the section type and its total to openDetail.
        searchAdapter.setOnMoreClickListener((type, counts) -> {
            openDetail(type, counts);
        });
        view.setAdapter(searchAdapter);
        setClickListeners(this);
    }


}
