/*
 * Shows the logged-in user's favorites in a three-column grid whose first position spans the full
 * width, filled first from a disk cache and then from the network. loadCache runs once the view
 * exists. Each resume and each visible load with a logged-in user schedules requestLoad after 300
 * ms, and loadData calls loadFavorites, which replaces the whole list in a single unpaged request.
 * The favorites list is shared by FavoriteAdapter, the cache callback, the subscriber, the click
 * handler and the FlagEvent handler that empties it. Item clicks open FavoriteDetailActivity or
 * CreateFavoritesActivity depending on the position.
 */
package com.allaren.hairball.business.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeadStateListFragment;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.business.favorite.ui.CreateFavoritesActivity;
import com.allaren.hairball.business.favorite.ui.FavoriteDetailActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.business.user.adapter.FavoriteAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.GridSpacingDecoration;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心——收藏
 */
public class UserFavoriteFragment extends HairballHeadStateListFragment implements IndexCallback {

  /**
   * Backing list handed to FavoriteAdapter. Every mutation is followed by notifyDataSetChanged on
   * that adapter.
   */
  private final List<FavoriteBean> favorites = new ArrayList<>();
  private ViewGroup headerView;

  /**
   * Cache key for the favorites list, with the user id appended directly: an id of 42 gives
   * "favorite/query42".
   */
  public static String getFavoriteUrl() {
    return "favorite/query" + UserSession.getUserId();
  }

  /**
   * Fetches the whole list in one request with no page number. Each success replaces the list
   * rather than merging into it.
   */
  private void loadFavorites() {
    addSubscription(
            HairballApi.getFavoriteList(
                    new ErrorHandlingSubscriber<List<FavoriteBean>>(getContext(), isResumed()) {
                      public void handleResponse(List<FavoriteBean> response) {
                        super.onNext(response);
                        // A null response leaves the list as it was, but finishLoading(false)
                        // still ends loading as a success.
                        if (response != null) {
                          favorites.clear();
                          favorites.addAll(response);
                          ((FavoriteAdapter) adapter).notifyDataSetChanged();
                        }
                        finishLoading(false);
                      }

                      @Override
                      public void onError(Throwable e) {
                        // On failure the view enters the error state while any cached favorites
                        // stay in the list.
                        super.onError(e);
                        finishLoading(true);
                      }

                      @Override
                      public void onNext(List<FavoriteBean> response) {
                        handleResponse(response);
                      }
                    }));
  }

  /**
   * Called for FlagEvent. It schedules no fetch itself; the next resume or visible load refills
   * the list.
   */
  private void clearFavorites() {
    favorites.clear();
    ((FavoriteAdapter) adapter).notifyDataSetChanged();
  }

  /**
   * Shows the loading view before the asynchronous read starts. The callback drops cached data if
   * the network has already filled the list or the fragment is destroyed.
   */
  private void loadCache() {
    if (0 == favorites.size()) {
      getStatusView().showLoading();
    }
    DiskCache.getInstance().getListAsync(getFavoriteUrl(), FavoriteBean.class, cached -> {
      if (!favorites.isEmpty() || isDestroyedFlag()) {
        return;
      }
      if (cached != null) {
        favorites.addAll(cached);
        if (adapter != null) {
          ((FavoriteAdapter) adapter).notifyDataSetChanged();
        }
      }
      if (favorites.size() == 0) {
        getStatusView().showLoading();
      } else {
        getStatusView().showContent();
      }
    });
  }

  @Override
  protected void bindStatusView(CommonStatusView statusView) {
    statusView
            .setEmptyContent(getString(R.string.state_hint_adapter_empty_favorite_myself), "",
                    R.drawable.ic_image_failed);
    statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "",
            R.drawable.ic_image_failed);
    statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "",
            R.drawable.ic_image_failed);
  }

  @Override
  public void onIndexChanged(int index) {
    // Scrolls to position 4 whatever index is passed.
    scrollToPosition(4);
  }

  @Override
  protected void loadVisibleData() {
    super.loadVisibleData();
    // There is no staleness flag here, so every visible load by a logged-in user schedules a new
    // fetch after 300 ms.
    if (UserSession.isLoggedIn()) {
      addSubscription(
              TaskScheduler.scheduleDelayedOnMain(UserFavoriteFragment.this::requestLoad, 300L));
    }
  }

  @Override
  protected ViewGroup createHeaderView() {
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
  public RecyclerView.LayoutManager createLayoutManager() {
    return createGridLayoutManager();
  }

  @Override
  protected RecyclerView.ItemDecoration createItemDecoration() {
    // Spacing for 3 columns at 3 dp, matching the span count of createGridLayoutManager.
    return new GridSpacingDecoration(3, (int) AppUtils.dpToPx(3.0F), false, true);
  }

  @Override
  protected HeaderAndFooterAdapter createAdapter() {
    return getAdapter();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable
          Bundle savedInstanceState) {
    // Builds the list view directly: a SkinCompatRecyclerView filling its parent with no
    // overscroll and no scrollbar.
    RecyclerView recyclerView = new SkinCompatRecyclerView(getActivity());
    recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    recyclerView.setVerticalScrollBarEnabled(false);
    recyclerView.setId(R.id.recycler_view);
    return recyclerView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Besides the visible-load path, each resume by a logged-in user also schedules requestLoad
    // after 300 ms.
    if (UserSession.isLoggedIn() && isResumed()) {
      addSubscription(
              TaskScheduler.scheduleDelayedOnMain(UserFavoriteFragment.this::requestLoad, 300L));
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Only bottom padding is set, equal to the bottom bar height, so the last row is not covered
    // by the bar.
    getRecyclerView()
            .setPadding(0, 0, 0,
                    getResources().getDimensionPixelSize(R.dimen.home_bottom_bar_height));
    // item 不会改变高度，这里可以设置， true
    getRecyclerView().setHasFixedSize(true);
    ((FavoriteAdapter) adapter).setOnItemClickListener((parent, itemView, position) -> {
      // Any position other than -1 indexes favorites directly and opens FavoriteDetailActivity
      // with that entry as "entity". -1 opens CreateFavoritesActivity, tagged with MainActivity's
      // class name.
      if (position != -1) {
        EventReporter.report(itemView.getContext(), AnalyticsEvent.CLICK_ME_COLLECT);
        Intent intentFavor = new Intent(getContext(), FavoriteDetailActivity.class);
        intentFavor.putExtra("entity", favorites.get(position));
        startActivity(intentFavor);
        animateActivityExit();
        return;
      }
      Intent intent = new Intent(getContext(), CreateFavoritesActivity.class);
      intent.putExtra("KEY_ACTIVITY_FROM", MainActivity.class.getName());
      startActivity(intent);
      animateActivityExit();
    });
    // Starts the cache read after the click listener is set, since the listener casts the adapter
    // that cached rows will fill.
    loadCache();
    // A FlagEvent only empties the list. Fresh data comes from the next resume or visible load.
    addSubscription(RxBus.getInstance().toObservable(FlagEvent.class).subscribe(flag -> {
      clearFavorites();
    }));
  }

  @Override
  protected void loadData() {
    loadFavorites();
  }

  /**
   * Adapter position 0 takes all 3 spans and every other position takes one. Positions 1–3
   * therefore share the second row and 4–6 the third.
   */
  public GridLayoutManager createGridLayoutManager() {
    GridLayoutManager layoutManager = new FixGridLayoutManager(getContext(), 3);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (position == 0) {
          return 3;
        }
        return 1;
      }
    });
    return layoutManager;
  }

  /**
   * Creates FavoriteAdapter over favorites on first use and stores it. Stable ids are enabled
   * right at creation because RecyclerView rejects setHasStableIds once the adapter has observers.
   */
  protected FavoriteAdapter getAdapter() {
    if (adapter != null) {
      return (FavoriteAdapter) adapter;
    }
    adapter = new FavoriteAdapter(getContext(), getRecyclerView(), favorites, 1);
    ((FavoriteAdapter) adapter).setHasStableIds(true);
    return (FavoriteAdapter) adapter;
  }
}
