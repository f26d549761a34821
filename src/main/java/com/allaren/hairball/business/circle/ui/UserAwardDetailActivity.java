/*
 * Shows a paged list of the current user's award history. onRefresh requests page 1 and onLoadMore
 * requests the next page from HairballApi.getUserAwardHistory. The results are written into
 * awardList, which the UserAwardAdapter renders. The page field holds the last requested page and
 * goes back to its previous value when a request fails. The first refresh is started 300 ms after
 * the screen first becomes visible.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.circle.adapter.UserAwardAdapter;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.UserAwardHistoryResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class UserAwardDetailActivity extends BaseRefreshStateListActivity {

    /**
     * Backing list given to the adapter; loadPage's callbacks change it in place, so the adapter
     * always renders this same instance.
     */
    private List<UserAwardHistoryResponse> awardList = new ArrayList<>();
    /**
     * Set before a request returns and restored on error, so a failed load-more retries the same
     * page: page 2, load-more asks for 3, it fails, page returns to 2, and the next load-more asks
     * for 3 again.
     */
    private int page;

    /**
     * Does nothing when the network check fails; otherwise it opens this screen, finishes the
     * calling activity and plays the fade-right transition.
     */
    public static void start(BaseActivity activity) {
        if (!InputValidator.checkNetworkReady()) return;
        Intent intent = new Intent();
        intent.setClass(activity, UserAwardDetailActivity.class);
        activity.startActivity(intent);
        activity.finish(); activity.animateFadeRightIn();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_award_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        getSwipeRefreshLayout().setHeaderView(new CircleHeaderAutoHide(this, false));
        TextView tvTitle = findViewCached(R.id.tv_title);
        tvTitle.setText("交易明细");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // One-dp divider with a 19 dp margin, coloured from the current skin.
        return new DividerDecoration.Builder(self)
                .setHeight((int) AppUtils.dpToPx(self, 1))
                .setMargins((int) AppUtils.dpToPx(19), 0)
                .setColor(SkinManager.getInstance().getColor(R.color.global_split_line_depth))
                .build();
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_list_top), "", R.drawable.ic_empty_comment);
        // Error and no-network states share the same text and image.
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        // startRefresh runs on the main thread 300 ms later. The task is held with the
        // activity's subscriptions.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    public void onLoadMore() {
        // The base handling runs before the next page is requested.
        super.onLoadMore();
        loadPage(page + 1);
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getOrCreateAdapter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade-left transition runs after the base back handling.
        animateFadeLeftIn();
    }

    protected UserAwardAdapter getOrCreateAdapter() {
        // Returns the existing adapter when set; otherwise builds a UserAwardAdapter over
        // awardList.
        return adapter != null ? (UserAwardAdapter) adapter : new UserAwardAdapter(this, getRecyclerView(), awardList);
    }

    private void loadPage(int pageNum) {
        // Kept so onError can roll page back.
        int oldPage = page;
        page = pageNum;

        addSubscription(HairballApi.getUserAwardHistory(pageNum, new ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>>(App.appContext) {

            @Override
            public void onNext(ListResponse<UserAwardHistoryResponse> response) {
                super.onNext(response);
                List<UserAwardHistoryResponse> data = response.getList();
                // A null list ends loading with no error flag and hides the footer; awardList is
                // left as it was.
                if (data == null) {
                    onLoadComplete(0, false);
                    ((UserAwardAdapter) adapter).hideLoadMore();
                    return;
                }
                // Page 1 replaces every row and redraws the whole list.
                if (pageNum == 1) {
                    awardList.clear();
                    awardList.addAll(data);
                    ((UserAwardAdapter) adapter).hideLoadMore();
                    adapter.notifyDataSetChanged();
                    onLoadComplete(500, false);
                } else if (data.isEmpty()) {
                    ((UserAwardAdapter) adapter).showEndMessage("没有更多");
                } else {
                    // Merges the new rows into awardList; the listener sends each replaced index
                    // and inserted range to the adapter's safe notify methods, so only changed
                    // rows redraw, then the footer is reset for the next load-more.
                    ListUtils.mergeList(awardList, data,false, new ListUtils.OnChangeListener() {
                        @Override
                        public void onItemReplaced(int index) {
                            ((UserAwardAdapter) adapter).notifyItemChangedSafely(index);
                        }

                        @Override
                        public void onItemRangeInserted(int positionStart, int itemCount) {
                            ((UserAwardAdapter) adapter).notifyItemRangeInsertedSafely(positionStart, itemCount);
                        }
                    });
                    ((UserAwardAdapter) adapter).resetLoadMore();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                page = oldPage;
                // A failed first page is reported through onLoadComplete with the error flag; a
                // failed later page keeps the rows and shows a click-to-load footer.
                if (pageNum == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((UserAwardAdapter) adapter).showClickToLoad();
                }
            }

        }));

    }
}
