/*
 * Bottom dialog that lists the playing category's time points and pages more of them from the
 * server. The constructor and show refuse to open without a playing category. Once the content
 * view is ready, initViews wires the adapter, the load-more and pull-to-refresh triggers, and
 * scrolls near the current time. requestTimeLines shares the category's lastRequestMinTime and
 * lastRequestMaxTime with those triggers: load more starts from the minimum, refresh starts from
 * the maximum, and each response moves the bound it used. Picking an item hands the time string to
 * the listener and dismisses, which also cancels the pending request and the header spin.
 */
package com.allaren.hairball.business.tv.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.refresh.SwipeRefreshLayout;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.tv.adapter.TvTimeLineAdapter;
import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.tv.HairBallTVTimeLineBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.base.BottomDialog;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class TimeLineDialog extends BottomDialog {

    private final HairBallTvModel tvModel;

    private Subscription requestSubscription;

    private RecyclerView recyclerView;
    private CommonStatusView statusView;
    private SwipeRefreshLayout refreshLayout;
    private TvTimeLineAdapter timeAdapter;

    private OnTimeSelectListener selectListener;
    private TvHeadView headView;

    public TimeLineDialog(@NonNull Context context, HairBallTvModel tvModel) {
        super(context, R.style.transparent_dialog);
        this.tvModel = tvModel;

        // The dialog object is still built in this case; show checks the same condition, so the
        // dialog never appears.
        if (tvModel == null || tvModel.getPlayingCategory() == null) {
            ToastUtils.showToast("获取时间分类失败");
            dismiss();
        }
    }

    @Override
    public void show() {
        // The constructor has already toasted a missing model or playing category, so there is
        // nothing to show.
        if (tvModel != null && tvModel.getPlayingCategory() != null) {
            super.show();
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        statusView = findViewById(R.id.state_view);
        statusView.setEmptyContent(getContext().getString(R.string.state_hint_adapter_empty_list_top), "", R.drawable.ic_empty_comment);
        statusView.setErrorContent(getContext().getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getContext().getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);

        recyclerView.setLayoutManager(new FixLinearLayoutManager(App.appContext, FixLinearLayoutManager.VERTICAL, false));
        timeAdapter = new TvTimeLineAdapter(getContext(), recyclerView, tvModel);
        recyclerView.setAdapter(timeAdapter);

        // Every click dismisses the dialog, but only String items reach the selectListener.
        timeAdapter.setOnItemClickListener((item, viewHolder, position) -> {
            if (item instanceof String) {
                if (selectListener != null) {
                    selectListener.onTimeSelected(((String) item));
                }
            }
            Dispatcher.log("选中时间段item的时间: " + item.toString());
            TimeLineDialog.this.dismiss();
        });

        final HairBallTvModel.CategoryTag playingCategory = tvModel.getPlayingCategory();
        // Fewer than 10 stored time lines triggers a request from the minimum time right away.
        // With 10 or more, nothing is requested until load more or refresh.
        if (playingCategory.getTimeLines().size() < 10) {
            requestTimeLines(playingCategory.getTagId(), playingCategory.getLastRequestMinTime(), false);
        }

        timeAdapter.setOnGetMoreListener(() -> {
            requestTimeLines(playingCategory.getTagId(), playingCategory.getLastRequestMinTime(), false);
        });

        // Refresh asks from the maximum known time with refresh set, while load more asks from the
        // minimum known time.
        getRefreshLayout().setOnRefreshListener(() -> {
            requestTimeLines(playingCategory.getTagId(), playingCategory.getLastRequestMaxTime(), true);
        });

        // Index 1 of getCurrentPlayIndex holds the time string that is compared with each time
        // line's getTimeStr.
        String[] playIndex = tvModel.getCurrentPlayIndex();
        String currentTime = playIndex[1];
        ArrayList<HairBallTvModel.TimeLine> timeLines = tvModel.getPlayingCategory().getTimeLines();
        int index = -1;
        if (!TextUtils.isEmpty(currentTime) && timeLines != null) {
            for (int i = 0; i < timeLines.size(); i++) {
                if (currentTime.equals(timeLines.get(i).getTimeStr())) {
                    index = i;
                    break;
                }
            }
        }
        // Scrolls to one row above the match so that the current item is not the top row; a match
        // at index 5 scrolls to 4. Matches at 0 or 1 are already at the top, so the list stays
        // where it starts.
        if (index > 1) {
            recyclerView.getLayoutManager().scrollToPosition(index - 1);
        }

        // Not pinned, so TvHeadView turns its icon in reverse as the user drags.
        headView = new TvHeadView(getContext(), false);
        getRefreshLayout().setHeaderView(headView);
    }

    @Override
    protected int getHeight() {
        // 80% of the screen height; a 1600 px screen gives 1280.
        return (int) (UiUtils.getScreenHeight() * 0.8f);
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return View.inflate(context, R.layout.dialog_tv_time_line, null);
    }

    public void requestTimeLines(int tagId, String startTime, boolean refresh) {
        // Only the latest subscription is kept, and dismiss cancels that one.
        requestSubscription = HairballApi.getTimeLine(tagId, startTime, refresh, new ErrorHandlingSubscriber(getContext()) {
            @Override
            public void onNext(Object o) {
                handleResponse((ListResponse<HairBallTVTimeLineBean>) o);
            }

            public void handleResponse(ListResponse<HairBallTVTimeLineBean> response) {
                super.onNext(response);
                // A null response or list ends the refresh, re-enables pulling and hides the
                // load-more footer without touching the stored bounds.
                if (response == null || response.getList() == null) {
                    finishRefresh();
                    setRefreshEnabled(true);
                    timeAdapter.hideLoadMore();
                    return;
                }

                List<HairBallTVTimeLineBean> dataSet = response.getList();
                // An empty refresh shows the header text and completes with 2000. An empty load
                // more shows the footer's end message instead.
                if (dataSet.size() == 0) {
                    if (refresh) {
                        headView.showLoadingText();
                        getRefreshLayout().setRefreshComplete(2000);
                    } else {
                        timeAdapter.showEndMessage("");
                    }
                } else {
                    finishRefresh();
                    timeAdapter.insertTimeLines(dataSet, refresh);
                    // The code takes index 0 as the maximum datekey and the last item as the
                    // minimum. The first load, with an empty start time, sets both bounds; a
                    // refresh moves only the maximum, and a load more moves only the minimum. For
                    // example, a load-more page of three items sets the minimum to the third
                    // item's datekey, and the next page starts there.
                    if (TextUtils.isEmpty(startTime)) {
                        HairBallTVTimeLineBean maxTimePoint = dataSet.get(0);
                        tvModel.getPlayingCategory().setLastRequestMaxTime(maxTimePoint.getDatekey());

                        HairBallTVTimeLineBean minTimePoint = dataSet.get(dataSet.size() - 1);
                        tvModel.getPlayingCategory().setLastRequestMinTime(minTimePoint.getDatekey());
                    } else if (refresh) {
                        HairBallTVTimeLineBean maxTimePoint = dataSet.get(0);
                        tvModel.getPlayingCategory().setLastRequestMaxTime(maxTimePoint.getDatekey());
                    } else {
                        HairBallTVTimeLineBean minTimePoint = dataSet.get(dataSet.size() - 1);
                        tvModel.getPlayingCategory().setLastRequestMinTime(minTimePoint.getDatekey());
                    }
                    // Re-arms the load-more footer after a non-empty page.
                    timeAdapter.resetLoadMore();
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the footer switches to click-to-load, so the same page can be asked
                // for again.
                super.onError(e);
                finishRefresh();
                timeAdapter.showClickToLoad();
            }
        });
    }

    @Override
    protected void onContentViewReady(View view) {
        super.onContentViewReady(view);
        // initViews needs the content view, so it runs here and not in the constructor.
        initViews();
    }


    public void setSelectListener(OnTimeSelectListener listener) {
        selectListener = listener;
    }

    public interface OnTimeSelectListener {
        void onTimeSelected(String time);
    }

    @Override
    public void dismiss() {
        // The header spin is stopped and the in-flight request is cancelled, so its callback no
        // longer updates this dialog's views.
        super.dismiss();
        if (headView != null) {
            headView.stopLoading();
        }
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
        }
    }

    protected void setRefreshEnabled(boolean enabled) {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    /**
     * Looked up lazily and then cached. Before the content view exists the lookup can return null,
     * hence the null checks in its callers.
     */
    protected SwipeRefreshLayout getRefreshLayout() {
        if (refreshLayout == null) {
            refreshLayout = findViewById(R.id.swipe_refresh);
        }
        return refreshLayout;
    }

    void finishRefresh() {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        // Stops only a running refresh, so calling this after a load more has no effect.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.stopRefresh();
        }
    }
}
