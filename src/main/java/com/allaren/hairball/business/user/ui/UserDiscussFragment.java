/*
 * Shows the logged-in user's discussion comments as a paged list under a half-screen header,
 * filled first from a disk cache and then from the network. loadCache runs once the view exists
 * and only fills a list that is still empty. When the fragment becomes visible, or when reload()
 * is called while resumed, requestLoad is scheduled after 50 ms. loadData sends page 1 through
 * loadPage, and onLoadMore requests the following pages. The items list is shared by the adapter,
 * the cache callback, the network subscriber and the FlagEvent handler, and needsRefresh decides
 * whether becoming visible starts a new fetch.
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
import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeadStateListFragment;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.base.callback.Reloadable;
import com.allaren.hairball.business.user.adapter.CommentAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.MineCenterDiscussEntity;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心——新讨论
 */
public class UserDiscussFragment extends HairballHeadStateListFragment implements Reloadable,
        IndexCallback {

  /**
   * Backing list handed to CommentAdapter in getAdapter. Every change made here is followed by a
   * notify call on that adapter, because the adapter reads this same list.
   */
  private final List<MineCenterDiscussEntity> items = new ArrayList<>();

  /**
   * Page most recently requested, starting at 1. loadPage sets it before the request, and onError
   * puts the earlier value back so a failed page can be asked for again.
   */
  private int page = 1;
  private ViewGroup headerView;

  /**
   * Cache key for the discussion list, with the user id appended directly: an id of 42 gives
   * "discuss/centerDiscuss/v242".
   */
  public static String getDiscussUrl() {
    return "discuss/centerDiscuss/v2" + UserSession.getUserId();
  }

  /**
   * page is updated before the login check, so a logged-out call still advances the counter even
   * though no request is sent.
   */
  private void loadPage(final int pageNum) {
    final int previousPage = page;
    page = pageNum;
    if (!UserSession.isLoggedIn()) {
      return;
    }
    // A response for page 1 replaces the whole list. A later page is appended, or, when it comes
    // back empty, ends paging with an end message.
    addSubscription(
            HairballApi.getMineCenterDiscuss(UserSession.getUserId(), pageNum, 20,
                    new ErrorHandlingSubscriber<List<MineCenterDiscussEntity>>(getContext(),
                            isResumed()) {
                      // handleResponse does the work for onNext and calls super.onNext itself,
                      // because onNext is overridden to delegate here. A null response changes
                      // nothing and leaves the loading state as it was.
                      public void handleResponse(final List<MineCenterDiscussEntity> response) {
                        super.onNext(response);

                        if (response != null) {
                          // Page 1 replaces whatever the cache put in, hides the load-more footer
                          // and marks the data as current.
                          if (pageNum == 1) {
                            items.clear();
                            items.addAll(response);
                            ((CommentAdapter) adapter).hideLoadMore();
                            ((CommentAdapter) adapter).notifyDataSetChanged();
                            finishLoading(false);
                            // Only a successful page 1 clears the flag, so a failed first load is
                            // tried again on the next visible load.
                            needsRefresh = false;
                          } else {
                            // An empty later page leaves items untouched but keeps page advanced:
                            // if page 3 comes back empty, page stays 3 and the next onLoadMore
                            // asks for 4.
                            if (response.isEmpty()) {
                              ((CommentAdapter) adapter).showEndMessage("没有更多内容");
                            } else {
                              // Merged with no change listener, so the whole adapter is refreshed
                              // afterwards instead of single rows.
                              ListUtils.mergeList(items, response, false, null);
                              ((CommentAdapter) adapter).resetLoadMore();
                              ((CommentAdapter) adapter).notifyDataSetChanged();
                            }
                          }
                        }
                      }

                      @Override
                      public void onError(Throwable e) {
                        super.onError(e);
                        // Restores the counter so a retry asks for the same page: if loading page
                        // 3 fails, page returns to 2 and the next onLoadMore requests 3 again.
                        page = previousPage;
                        // A failed first page switches to the base class's error state. A failed
                        // later page keeps the rows already loaded and shows a click-to-load
                        // footer.
                        if (pageNum == 1) {
                          finishLoading(true);
                        } else {
                          ((CommentAdapter) adapter).showClickToLoad();
                        }
                      }

                      @Override
                      public void onNext(List<MineCenterDiscussEntity> response) {
                        handleResponse(response);
                      }
                    }));
  }

  /**
   * The callback returns early if the network has already filled items or the fragment is
   * destroyed, so cached data never overwrites fresher rows.
   */
  private void loadCache() {
    DiskCache.getInstance().getListAsync(getDiscussUrl(), MineCenterDiscussEntity.class,
            cached -> {
              if (!items.isEmpty() || isDestroyedFlag()) {
                return;
              }
              if (cached != null) {
                items.addAll(cached);
                if (adapter != null) {
                  ((CommentAdapter) adapter).notifyDataSetChanged();
                }
              }
              // With nothing cached the loading view stays up; otherwise cached rows are shown
              // until the network answer replaces them.
              if (items.size() == 0) {
                getStatusView().showLoading();
              } else {
                getStatusView().showContent();
              }
            });
  }

  /**
   * The error state and the no-network state share the same text and image.
   */
  @Override
  protected void bindStatusView(CommonStatusView statusView) {
    statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_comment_info), "",
            R.drawable.ic_empty_detial_comment);
    statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "",
            R.drawable.ic_image_failed);
    statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "",
            R.drawable.ic_image_failed);
  }

  @Override
  public void onIndexChanged(int index) {
    // Scrolls to position 15 whatever index is passed.
    scrollToPosition(15);
  }

  /**
   * Starts true so the first visible load fetches. reload and FlagEvent set it again, and a
   * successful page 1 clears it.
   */
  private boolean needsRefresh = true;

  @Override
  public void reload() {
    needsRefresh = true;
    // When the fragment is not resumed nothing is scheduled here; the raised flag makes
    // loadVisibleData fetch on the next visible load instead.
    if (isResumed()) {
      addSubscription(
              TaskScheduler.scheduleDelayedOnMain(UserDiscussFragment.this::requestLoad, 50L));
    }
  }

  @Override
  public void onLoadMore() {
    super.onLoadMore();
    loadPage(page + 1);
  }

  @Override
  protected void loadVisibleData() {
    super.loadVisibleData();
    // Fetches only for a logged-in user with stale data. The delayed task goes through
    // addSubscription so it is tied to this fragment.
    if (UserSession.isLoggedIn() && needsRefresh) {
      addSubscription(
              TaskScheduler.scheduleDelayedOnMain(UserDiscussFragment.this::requestLoad, 50L));
    }
  }

  @Override
  protected ViewGroup createHeaderView() {
    // Inflated once and reused on later calls. Its first child is sized to half the screen height:
    // a 1920 px screen gives 960 px.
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
  protected RecyclerView.ItemDecoration createItemDecoration() {
    return new DividerDecoration.Builder(getContext())
            .setSize((int) AppUtils.dpToPx(getContext(), 1.0F))
            .setOffset(0)
            .build();
  }

  @Override
  protected HeaderAndFooterAdapter createAdapter() {
    // Delegates to getAdapter, so the base class and this class use the same adapter instance.
    return getAdapter();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable
          Bundle savedInstanceState) {
    // The view from super.onCreateView is discarded and a SkinCompatRecyclerView with fixed size
    // and no scrollbar is returned instead.
    super.onCreateView(inflater, root, savedInstanceState);
    RecyclerView recyclerView = new SkinCompatRecyclerView(getActivity());
    recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recyclerView.setHasFixedSize(true);
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    recyclerView.setVerticalScrollBarEnabled(false);
    recyclerView.setId(R.id.recycler_view);
    return recyclerView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The bottom padding equals the bottom bar height. With clipToPadding off, rows still draw in
    // that padding while the last row can scroll clear of the bar.
    getRecyclerView()
            .setPadding(0, (int) AppUtils.dpToPx(3.0F), 0,
                    getResources().getDimensionPixelSize(R.dimen.home_bottom_bar_height));
    getRecyclerView().setClipToPadding(false);
    loadCache();

    // A FlagEvent only empties the list and raises needsRefresh. The new fetch waits for the next
    // visible load.
    addSubscription(RxBus.getInstance().toObservable(FlagEvent.class).subscribe(flag -> {
      items.clear();
      ((CommentAdapter) (adapter)).notifyDataSetChanged();
      needsRefresh = true;
    }));
  }

  @Override
  protected void loadData() {
    loadPage(1);
  }

  /**
   * Creates CommentAdapter over items on first use and stores it in the inherited field, so later
   * calls return the same instance.
   */
  protected CommentAdapter getAdapter() {
    if (adapter != null) {
      return (CommentAdapter) adapter;
    }
    adapter = new CommentAdapter(getContext(), getRecyclerView(), items, true);
    return (CommentAdapter) adapter;
  }

}
