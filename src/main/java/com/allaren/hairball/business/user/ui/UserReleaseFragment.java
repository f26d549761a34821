/*
 * Shows the posts released by the user whose id arrives in the "userId" argument, as a paged list
 * under a half-screen header, filled first from a disk cache and then from the network. The first
 * visible load schedules requestLoad after 300 ms; later visible loads only redraw. loadData sends
 * page 1 through loadPage, and onLoadMore requests later pages, each carrying the cursor time from
 * the previous response. ListTopChangeEvents posted by other screens replace matching entries in
 * place. The items list is shared by ListTopAdapter, the cache callback, the subscriber and the
 * event handler.
 */
package com.allaren.hairball.business.user.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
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
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.main.listtop.ListTopAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.response.ListTopResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;
import com.allaren.hairball.widget.recyclerview.HairBallRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心——发布
 */
public class UserReleaseFragment extends HairballHeadStateListFragment {

  /**
   * Backing list for ListTopAdapter. Entries are found with indexOf, so matching relies on
   * ListTopBean's equals.
   */
  private final List<ListTopBean>
          items = new ArrayList<>();

  /**
   * Page most recently requested. onError puts the earlier value back so a failed page is retried
   * with the same number.
   */
  private int page = 1;
  /**
   * Time value from the last response. Requests for pages above 1 send it; page 1 always sends an
   * empty string.
   */
  private String cursor;
  /**
   * Read from the arguments in onViewCreated. It feeds both the request and the cache key.
   */
  private String userId;
  /**
   * 首次加载
   */
  private boolean firstLoad = true;
  /**
   * Inflated once in createHeaderView and reused on every later call.
   */
  private ViewGroup headerView;

  /**
   * 顶部帖子状态改变回调
   */
  private void onListTopChanged(ListTopChangeEvent event) {
    // Ignores events with no bean, events arriving before the adapter exists, and events labelled
    // with this class's name, which is the label this fragment gives its own adapter.
    ListTopBean topBean = event.getTopBean();
    if (null == topBean) {
      return;
    }
    if (null == adapter) {
      return;
    }
    if (getClass().getName().equals(event.getLabel())) {
      // 自己不处理
      return;
    }
    // Only action value 1 is handled, and only for a post already in the list; other actions and
    // unknown posts are dropped.
    int index = items.indexOf(topBean);
    if (event.getPostAction() == 1) {
      if (index >= 0) {
        // The new bean takes over the old one's scroll offset and item position, so replacing it
        // keeps the row's scroll state. The row is redrawn only when equalsListTopBody finds the
        // content different.
        ListTopBean old = items.get(index);
        // 恢复旧部分数据
        topBean.setItemScrollOffset(old.getItemScrollOffset());
        topBean.setItemPosition(old.getItemPosition());
        items.set(index, topBean);
        // 比较旧实体，去掉比较位置的部分
        if (!old.equalsListTopBody(topBean)) {
          ((ListTopAdapter) adapter).notifyItemChangedSafely(index);
        }
      }
    }

  }

  /**
   * Saves the current page so onError can restore it, then records the page being requested.
   */
  private void loadPage(final int pageNum) {
    final int previousPage = page;
    page = pageNum;

    // Page 1 sends an empty cursor and stores the response time. Page 2 then sends that stored
    // time, and so on.
    addSubscription(
            HairballApi.getMyContent(userId, pageNum > 1 ? cursor : "", pageNum, 20, "4",
                    new ErrorHandlingSubscriber<ListTopResponse>(getContext(), isResumed()) {
                      public void handleResponse(ListTopResponse response) {
                        super.onNext(response);
                        // The cursor is taken from every response, including empty later pages.
                        cursor = response.getTime();
                        // Page 1 replaces the list and hides the load-more footer before
                        // notifying.
                        if (pageNum == 1) {
                          items.clear();
                          items.addAll(response.getList());
                          ((ListTopAdapter) adapter).hideLoadMore();
                          finishLoading(false);
                          ((ListTopAdapter) adapter).notifyDataSetChanged();
                        } else {
                          // An empty later page shows the end message and leaves the list as it
                          // was.
                          if (response.getList().isEmpty()) {
                            ((ListTopAdapter) adapter).showEndMessage("没有更多内容");
                          } else {
                            // The merge listener notifies only the rows that were replaced or
                            // inserted, so visible rows are not rebound as a whole.
                            ListUtils
                                    .mergeList(items, response.getList(), false, new ListUtils
                                            .OnChangeListener() {
                                      @Override
                                      public void onItemReplaced(int index) {
                                        ((ListTopAdapter) adapter).notifyItemChangedSafely(index);
                                      }

                                      @Override
                                      public void onItemRangeInserted(int index, int count) {
                                        ((ListTopAdapter) adapter).notifyItemRangeInsertedSafely
                                                (index, count);
                                      }
                                    });
                            ((ListTopAdapter) adapter).resetLoadMore();
                          }
                        }
                      }

                      @Override
                      public void onError(Throwable e) {
                        super.onError(e);
                        // A failed first page resets firstLoad, so the next visible load schedules
                        // the request again. A failed later page keeps its rows and shows
                        // click-to-load.
                        page = previousPage;
                        if (pageNum == 1) {
                          firstLoad = true;
                          finishLoading(true);
                        } else {
                          ((ListTopAdapter) adapter).showClickToLoad();
                        }

                      }

                      @Override
                      public void onNext(ListTopResponse response) {
                        handleResponse(response);
                      }
                    }));
  }

  @Override
  protected void bindStatusView(CommonStatusView statusView) {
    statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_release_himself), "",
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
    // Only the first visible load fetches; later ones just rebind. Both this method and loadData
    // clear firstLoad.
    if (firstLoad) {
      firstLoad = false;
      addSubscription(
              TaskScheduler.scheduleDelayedOnMain(UserReleaseFragment.this::requestLoad, 300L));
    } else {
      getAdapter().notifyDataSetChanged();
    }
  }

  @Override
  protected ViewGroup createHeaderView() {
    // Inflated once and reused. Its first child is sized to half the screen height: a 1920 px
    // screen gives 960 px.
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
    // Position 0 gets no space. Every other position gets 7 dp, converted to pixels once and
    // truncated to an int.
    return new DividerDecoration.Builder(getContext())
            .setSpaceProvider(new DividerDecoration.SpaceProvider() {

              float spacing = AppUtils.dpToPx(7.0F);

              @Override
              public int getSpace(int position, RecyclerView parent) {
                if (position == 0) {
                  return 0;
                }
                return (int) spacing;
              }
            })
            .setOffset(0).build();
  }

  @Override
  protected HeaderAndFooterAdapter createAdapter() {
    return getAdapter();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable
          Bundle savedInstanceState) {
    super.onCreateView(inflater, root, savedInstanceState);
    // Enables load-more and disables refresh. Turning off change animations makes
    // notifyItemChanged calls from list-top events redraw in place without a cross-fade.
    HairBallRecyclerView recyclerView = new SkinCompatRecyclerView(getActivity());
    recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    recyclerView.setLoadMoreEnabled(true);
    recyclerView.setRefreshEnabled(false);
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    recyclerView.setVerticalScrollBarEnabled(false);
    recyclerView.setId(R.id.recycler_view);
    return recyclerView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // userId is read here, before loadCache builds its cache key from it; without arguments it
    // stays null.
    final Bundle extras = getArguments();
    if (extras != null) {
      userId = extras.getString("userId");
    }

    ((ListTopAdapter) adapter).setOnItemClickListener((parent, itemView, position) -> {
      // Clicks index items directly with the adapter position and open DetailActivity for that
      // post.
      EventReporter.report(itemView.getContext(), AnalyticsEvent.CLICK_USER_RELEASE);
      DetailActivity.start(getContext(), items.get(position));
    });

    // Adds 3 dp of top padding with clipToPadding off, so rows scroll through the padding area.
    getRecyclerView().setPadding(0, (int) AppUtils.dpToPx(3.0F), 0, 0);
    getRecyclerView().setClipToPadding(false);

    loadCache();

    // The event subscription goes through addSubscription and is tied to this fragment.
    addSubscription(RxBus.getInstance().toObservable(ListTopChangeEvent.class)
            .subscribe(event -> onListTopChanged(event)));
  }

  @Override
  protected void loadData() {
    // Clearing firstLoad here stops a later visible load from scheduling a second first-page
    // request.
    firstLoad = false;
    loadPage(1);
  }

  /**
   * 获取发布列表缓存链接
   */
  public String getRequestUrl() {
    // Cache key built from userId: an id of "7" gives "content/getMyselfContent7myself=false".
    return "content/getMyselfContent" + userId + "myself=false";
  }

  /**
   * Shows loading before the asynchronous read. The callback drops cached data if the network has
   * already filled items or the fragment is destroyed.
   */
  private void loadCache() {
    if (0 == items.size()) {
      getStatusView().showLoading();
    }
    DiskCache.getInstance().getListAsync(getRequestUrl(), ListTopBean.class, cached -> {
      if (!items.isEmpty() || isDestroyedFlag()) {
        return;
      }
      if (cached != null) {
        items.addAll(cached);
        if (adapter != null) {
          ((ListTopAdapter) adapter).notifyDataSetChanged();
        }
      }
      if (items.size() == 0) {
        getStatusView().showLoading();
      } else {
        getStatusView().showContent();
      }
    });
  }

  /**
   * Returns the stored adapter when there is one. Otherwise it builds a ListTopAdapter labelled
   * with this class's name, with stable ids, and returns it without storing it in the field.
   */
  protected ListTopAdapter getAdapter() {
    if (adapter != null) {
      return (ListTopAdapter) adapter;
    }
    ListTopAdapter listTopAdapter = new ListTopAdapter(activity, recyclerView, items,
            getClass().getName());
    listTopAdapter.setHasStableIds(true);
    return listTopAdapter;
  }

}
