/*
 * Shows one user's favorite folders in a three-column grid whose first row is a full-width header.
 * When the view is created it reads `userId`, installs the item click handler and fills
 * `favorites` from the disk cache if nothing has arrived yet. The first time the page becomes
 * visible, it schedules `requestLoad` after 300 ms. `loadData` fetches the whole list in one
 * request, with no paging, and replaces the contents. A folder opens its detail screen unless it
 * is private and belongs to someone else. A folder created through `onSaveButtonClick` triggers a
 * refetch when the result comes back OK with request code 1.
 */
package com.allaren.hairball.business.user.ui;

import android.app.Activity;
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
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeadStateListFragment;
import com.allaren.hairball.business.favorite.ui.FavoriteDetailActivity;
import com.allaren.hairball.business.favorite.ui.CreateFavoritesActivity;
import com.allaren.hairball.business.user.adapter.FavoriteAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.GridSpacingDecoration;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends HairballHeadStateListFragment
{

	/**
	 * Handed to the `FavoriteAdapter` constructor; each change is followed by
	 * `notifyDataSetChanged`.
	 */
	private final List<FavoriteBean> favorites = new ArrayList<>();

	private String userId;
	private ViewGroup headerView;
	/**
	 * True until a load is scheduled or started; a failed fetch sets it back to true so the next
	 * visibility tries again.
	 */
	private boolean firstLoad = true;

	/**
	 * Follows the same cache-first pattern as the comment list, keyed by `getFavoriteUrl`.
	 */
	private void loadCache(){
		if (favorites.size() == 0)
		{
			getStatusView().showLoading();
		}
		DiskCache.getInstance().getListAsync(getFavoriteUrl(), FavoriteBean.class, data -> {
			// The cached data is dropped if the network already filled the list or the fragment is
			// gone.
			if (favorites.isEmpty() && !isDestroyedFlag())
			{
				if (data != null)
				{
					favorites.addAll(data);
					if (adapter != null)
					{
						((FavoriteAdapter) adapter).notifyDataSetChanged();
					}
				}
				// An empty cache leaves the loading state up until the network answers.
				if (favorites.size() == 0)
				{
					getStatusView().showLoading();
				} else
				{
					getStatusView().showContent();
				}
			}
		});
	}

	private void loadFavorites()
	{
		// A single request returns the full list for `userId`.
		addSubscription(HairballApi.getFavoriteQuery(userId, new ErrorHandlingSubscriber<List<FavoriteBean>>(getContext
				() , dataLoaded) {
			@Override
			public void onNext(List<FavoriteBean> list)
			{
				super.onNext(list);
				// A null list leaves the current items untouched, but `finishLoading(false)` still
				// reports success.
				if (list != null)
				{
					favorites.clear();
					favorites.addAll(list);
					((FavoriteAdapter) adapter).notifyDataSetChanged();
				}
				finishLoading(false);
			}

			@Override
			public void onError(Throwable throwable)
			{
				super.onError(throwable);
				firstLoad = true;
				finishLoading(true);
			}
		}));
	}

	@Override
	protected void bindStatusView(CommonStatusView statusView)
	{
		statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_favorite_himself), "", R.drawable
                .ic_empty_collection);
		statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
		statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
	}

	@Override
	protected void loadVisibleData()
	{
		super.loadVisibleData();
		if (firstLoad)
		{
			firstLoad = false;
			// Same 300 ms deferred first load as the comment list.
			addSubscription(TaskScheduler.scheduleDelayedOnMain(this::requestLoad, 300L));
		}
	}

	@Override
	protected ViewGroup createHeaderView()
	{
		// Inflated once and cached. Its first child gets half the screen height.
		if (headerView == null)
		{
			headerView = (ViewGroup) LayoutInflater.from(App.appContext).inflate(R.layout.common_state_head_layout,
					getRecyclerView(), false);
			View view = headerView.getChildAt(0);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = UiUtils.getScreenHeight(getActivity()) / 2;
			view.setLayoutParams(layoutParams);
		}
		return headerView;
	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager()
	{
		return createGridLayoutManager();
	}

	@Override
	protected RecyclerView.ItemDecoration createItemDecoration()
	{
		// Spacing for 3 columns with 3 dp gaps, matching the span count of the layout manager.
		return new GridSpacingDecoration(3, (int) AppUtils.dpToPx(3.0f), false, true);
	}

	@Override
	protected HeaderAndFooterAdapter createAdapter()
	{
		return getAdapter();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Builds its own full-size `RecyclerView`, with no overscroll glow and no scrollbar,
		// instead of inflating a layout.
		RecyclerView recyclerView = new SkinCompatRecyclerView(getActivity());
		recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT));
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setVerticalScrollBarEnabled(false);
		recyclerView.setId(R.id.recycler_view);

		return recyclerView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			userId = args.getString("userId");
		}
		((FavoriteAdapter) adapter).setOnItemClickListener(((parent, itemView, position) ->
		{
			EventReporter.report(itemView.getContext(), AnalyticsEvent.CLICK_USER_COLLECT);
			// The listener's position is used directly as an index into `favorites`.
			FavoriteBean bean = favorites.get(position);
			// Private favorites may only be opened by their owner
			if (bean.isPrivate() && !UserSession.isCurrentUser(bean.getUserId()))
			{
				ToastUtils.showError(R.string.toast_collect_cannot_look);
				UiUtils.shake(itemView, AppUtils.dpToPx(4.0f));
			} else
			{
				Intent intent = new Intent(getContext(), FavoriteDetailActivity.class);
				intent.putExtra("entity", bean);
				startActivity(intent);
				// Called right after `startActivity` so the transition plays with the launch.
				animateActivityExit();
			}
		}));
		getRecyclerView().setPadding(0, 0, 0, 0);
		getRecyclerView().setClipToPadding(false);
		loadCache();
	}

	@Override
	protected void loadData()
	{
		firstLoad = false;
		loadFavorites();
	}

	/**
	 * The owner's title-bar button: opens the create-folder screen; a created folder reloads the
	 * list.
	 */
	public void onSaveButtonClick()
	{
		// Request code 1 is the value `onActivityResult` checks for.
		startActivityForResult(new Intent(getContext(), CreateFavoritesActivity.class), 1);
		animateActivityExit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled result, leaves the list as it is.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			loadFavorites();
		}
	}

	public String getFavoriteUrl(){
		// The user id is concatenated directly onto the path, so a null id produces a key ending
		// in "null".
		return "favorite/query" + userId;
	}

	public GridLayoutManager createGridLayoutManager()
	{
		GridLayoutManager layoutManager = new FixGridLayoutManager(getContext(), 3);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// Position 0 takes all 3 spans, a full row; every other position takes one column,
				// so positions 1 to 3 share the next row.
				return (position == 0 ? 3 : 1);
			}
		});
		return layoutManager;
	}

	protected FavoriteAdapter getAdapter()
	{
		if (adapter != null)
		{
			return (FavoriteAdapter) adapter;
		} else
		{
			adapter = new FavoriteAdapter(getContext(), getRecyclerView(), favorites, 0);
			((FavoriteAdapter) adapter).setHasStableIds(true);
			return (FavoriteAdapter) adapter;
		}
	}
}
