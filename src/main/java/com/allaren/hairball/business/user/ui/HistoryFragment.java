/*
 * Shows the logged-in user's browsing history in pages of 20, backed by one items list that the
 * HistoryAdapter draws. When its view is created it builds its own RecyclerView and fills the list
 * from the disk cache. The first time the page becomes visible, it schedules requestLoad after 300
 * ms. loadData then loads page 1, and onLoadMore loads the pages after it. page, cursor and
 * firstLoad are shared by these calls. A failure puts page back, and a failed first page sets
 * firstLoad again, so the next visibility retries.
 */
package com.allaren.hairball.business.user.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeadStateListFragment;
import com.allaren.hairball.business.user.adapter.HistoryAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心——浏览历史: the posts the logged-in user has opened, newest first, 20 a page.
 */
public class HistoryFragment extends HairballHeadStateListFragment {

  /**
   * HistoryAdapter holds this same list, so it is changed in place and then the adapter is
   * notified.
   */
  private final List<ListTopBean> items = new ArrayList<>();
  private int page = 1;
  /** Server time of the last page; later pages send it so the list doesn't shift while paging. */
  private String cursor = "";
  /**
   * True until a page-1 load starts; loadVisibleData uses it to schedule only one first load.
   */
  private boolean firstLoad = true;
  /**
   * Built once in createHeaderView and reused on later calls.
   */
  private ViewGroup headerView;

  /**
   * 获取浏览历史缓存链接 (the key HairballApi stores page 1 under).
   */
  public String getHistoryUrl() {
    // For user id "42" this gives "browseHisory/query42".
    return "browseHisory/query" + UserSession.getUserId();
  }

  private void loadPage(final int pageNum) {
    final int previousPage = page;
    page = pageNum;
    // Page 1 sends an empty cursor; later pages send the time of the last response.
    addSubscription(HairballApi.queryBrowseHistory(pageNum > 1 ? cursor : "", pageNum, 20,
            new ErrorHandlingSubscriber<ListResponse<ListTopBean>>(getContext(), isResumed()) {
              @Override
              public void onNext(ListResponse<ListTopBean> response) {
                super.onNext(response);
                // Overwritten by every successful page, not only page 1.
                cursor = response.getTime();
                List<ListTopBean> list = response.getList();
                // Page 1 replaces the list; a null list leaves it empty and the status view
                // decides what to show.
                if (pageNum == 1) {
                  items.clear();
                  if (list != null) {
                    items.addAll(list);
                  }
                  // Passes false here, while a failed first page passes true.
                  finishLoading(false);
                  getAdapter().notifyDataSetChanged();
                } else if (list == null || list.isEmpty()) {
                  getAdapter().showEndMessage("没有更多内容");
                } else {
                  // Only the new rows are inserted: with 20 items and 20 more, rows 20 to 39 are
                  // added.
                  int start = items.size();
                  items.addAll(list);
                  getAdapter().notifyItemRangeInserted(start, list.size());
                  getAdapter().resetLoadMore();
                }
              }

              @Override
              public void onError(Throwable e) {
                super.onError(e);
                // Restoring page makes the next load-more ask for the failed page again.
                page = previousPage;
                if (pageNum == 1) {
                  // Setting firstLoad back means the next time the page becomes visible, the
                  // delayed first load is scheduled again.
                  firstLoad = true;
                  finishLoading(true);
                } else {
                  getAdapter().showClickToLoad();
                }
              }
            }));
  }

  @Override
  protected void bindStatusView(CommonStatusView statusView) {
    statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_history), "",
            R.drawable.ic_empty_comment);
    statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "",
            R.drawable.ic_image_failed);
    statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "",
            R.drawable.ic_image_failed);
  }

  @Override
  public void onLoadMore() {
    super.onLoadMore();
    loadPage(page + 1);
  }

  @Override
  protected void loadVisibleData() {
    super.loadVisibleData();
    // Later visibility only redraws what is already loaded and makes no request.
    if (firstLoad) {
      firstLoad = false;
      addSubscription(TaskScheduler.scheduleDelayedOnMain(HistoryFragment.this::requestLoad, 300L));
    } else {
      getAdapter().notifyDataSetChanged();
    }
  }

  @Override
  protected void loadData() {
    // Cleared here too, so a load started another way stops visibility from scheduling another
    // one.
    firstLoad = false;
    loadPage(1);
  }

  @Override
  protected ViewGroup createHeaderView() {
    // The child is sized to half the screen height: on a 1920 px screen it is 960 px.
    if (null == headerView) {
      headerView = (ViewGroup) LayoutInflater.from(App.appContext)
              .inflate(R.layout.common_state_head_layout, getRecyclerView(), false);
      View child = headerView.getChildAt(0);
      ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
      layoutParams.height = UiUtils.getScreenHeight(getActivity()) / 2;
      child.setLayoutParams(layoutParams);
    }
    return headerView;
  }

  @Override
  protected HeaderAndFooterAdapter createAdapter() {
    // Uses the same lookup as the rest of the class, so the base gets the adapter over items.
    return getAdapter();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable
          Bundle savedInstanceState) {
    // The list view is created in code and given R.id.recycler_view as its id, with no layout
    // file.
    RecyclerView recyclerView = new SkinCompatRecyclerView(getActivity());
    recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    recyclerView.setVerticalScrollBarEnabled(false);
    recyclerView.setId(R.id.recycler_view);
    return recyclerView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after super.onViewCreated, so the status view used by loadCache is ready.
    loadCache();
  }

  private void loadCache() {
    if (items.isEmpty()) {
      getStatusView().showLoading();
    }
    // The cache key is the same per-user key as getHistoryUrl.
    DiskCache.getInstance().getListAsync(getHistoryUrl(), ListTopBean.class, cached -> {
      // A page that already arrived, or a destroyed fragment, wins over the cache.
      if (!items.isEmpty() || isDestroyedFlag()) {
        return;
      }
      if (cached != null) {
        items.addAll(cached);
        if (adapter != null) {
          getAdapter().notifyDataSetChanged();
        }
      }
      // An empty cache keeps the loading state until page 1 answers.
      if (items.isEmpty()) {
        getStatusView().showLoading();
      } else {
        getStatusView().showContent();
      }
    });
  }

  /**
   * Until the base stores an adapter, each call builds a fresh HistoryAdapter over items with
   * stable ids.
   */
  protected HistoryAdapter getAdapter() {
    if (adapter != null) {
      return (HistoryAdapter) adapter;
    }
    HistoryAdapter historyAdapter = new HistoryAdapter(activity, recyclerView, items);
    historyAdapter.setHasStableIds(true);
    return historyAdapter;
  }
}
