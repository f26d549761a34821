/*
 * Shows one user's comments as a paged list under a header sized to half the screen. When the view
 * is created it reads `userId` from the arguments and fills `items` from the disk cache, but only
 * if nothing has arrived yet. The first time the page becomes visible, it schedules the base
 * class's `requestLoad` after 300 ms. `loadData` starts page 1, and each load-more asks for the
 * next page of 20. Page 1 replaces the list and later pages merge into it. On failure the page
 * counter is rolled back, and a failed page 1 re-arms `firstLoad` so the next visibility retries.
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
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeadStateListFragment;
import com.allaren.hairball.business.user.adapter.CommentAdapter;
import com.allaren.hairball.model.entity.MineCenterDiscussEntity;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiscussListFragment extends HairballHeadStateListFragment
{

	/**
	 * Handed to the `CommentAdapter` constructor; every change below is followed by
	 * `notifyDataSetChanged` so the list redraws.
	 */
	private final List<MineCenterDiscussEntity> items = new ArrayList<>();

	/**
	 * Last requested page, 1-based. It is advanced before the request and restored if the request
	 * fails.
	 */
	private int page = 1;

	private String userId;
	private ViewGroup headerView;
	/**
	 * Stays true until a load is scheduled or started; a failed page 1 sets it back to true.
	 */
	private boolean firstLoad = true;

	private void loadPage(int page)
	{
		// Kept so `onError` can undo the advance. Loading page 3 from page 2 sets `page` to 3, and
		// a failure puts back 2, so the next load-more asks for 3 again.
		final int oldPage = this.page;
		this.page = page;

		addSubscription(HairballApi.getMineCenterDiscuss(userId, page, 20,
				new ErrorHandlingSubscriber<List<MineCenterDiscussEntity>>(getContext(), dataLoaded)
				{
					@Override
					public void onNext(List<MineCenterDiscussEntity> list)
					{
						super.onNext(list);
						if (list != null)
						{
							// This `page` is the method parameter captured by the subscriber, not
							// the field.
							if (page == 1)
							{
								items.clear();
								items.addAll(list);
								((CommentAdapter) adapter).hideLoadMore();
								((CommentAdapter) adapter).notifyDataSetChanged();
								// Passes false here and true from `onError`.
								finishLoading(false);
							} else
							{
								// An empty later page is taken as the end of the data.
								if (list.size() == 0)
								{
									((CommentAdapter) adapter).showEndMessage("没有更多内容");
								} else
								{
									// Replace entries already present, append the rest
									for (int i = 0 , len = list.size(); i < len; i ++)
									{
										MineCenterDiscussEntity history = list.get(i);
										// `contains` and `indexOf` use the entity's `equals`. An
										// incoming entry equal to one already listed overwrites it
										// in place; anything else is appended at the end.
										if (items.contains(history))
										{
											int index = items.indexOf(history);
											items.set(index, history);
										} else
										{
											items.add(history);
										}
									}
									((CommentAdapter) adapter).notifyDataSetChanged();
									((CommentAdapter) adapter).resetLoadMore();
								}
							}
						}
					}

					@Override
					public void onError(Throwable throwable)
					{
						super.onError(throwable);
						DiscussListFragment.this.page = oldPage;
						// Again the captured parameter: a failed page 1 goes back to the
						// full-screen error path, and a later page only offers click-to-load.
						if (page == 1)
						{
							firstLoad = true;
							finishLoading(true);
						} else
						{
							((CommentAdapter) adapter).showClickToLoad();
						}
					}
				}));
	}

	private void loadCache(){
		// The spinner is shown only when nothing is listed yet.
		if (items.size() == 0)
		{
			getStatusView().showLoading();
		}
		DiskCache.getInstance().getListAsync(getRequestUrl(), MineCenterDiscussEntity.class, data -> {
			// The callback can arrive after network data filled the list or after the fragment was
			// destroyed; either case drops the cached data.
			if (items.isEmpty() && !isDestroyedFlag())
			{
				if (data != null)
				{
					items.addAll(data);
					// The adapter may not exist yet when the cache answers.
					if (adapter != null)
					{
						((CommentAdapter) adapter).notifyDataSetChanged();
					}
				}
				// An empty cache keeps the loading state rather than showing empty, leaving the
				// final state to the network result.
				if (items.size() == 0)
				{
					getStatusView().showLoading();
				} else
				{
					getStatusView().showContent();
				}
			}
		});
	}

	@Override
	protected void bindStatusView(CommonStatusView statusView)
	{
		statusView.setEmptyContent(getString(R.string.state_hint_adapter_empty_comment_info), "", R.drawable
				.ic_empty_detial_comment);
		statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
		statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
	}

	@Override
	public void onLoadMore()
	{
		super.onLoadMore();
		loadPage(page + 1);
	}

	@Override
	protected void loadVisibleData()
	{
		super.loadVisibleData();
		if (firstLoad)
		{
			firstLoad = false;
			// The 300 ms delay postpones the request after the page first shows; the task is
			// registered with `addSubscription`.
			addSubscription(TaskScheduler.scheduleDelayedOnMain(this::requestLoad, 300L));
		}
	}

	@Override
	protected ViewGroup createHeaderView()
	{
		// Inflated once and reused on later calls. Its first child is sized to half the screen
		// height.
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
	protected RecyclerView.ItemDecoration createItemDecoration()
	{
		return new DividerDecoration.Builder(getContext())
				.setHeight((int) AppUtils.dpToPx(getContext(), 1.0f))
				.setMargin(0)
				.build();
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
		// The view returned by the base class is discarded; this fragment supplies its own
		// `RecyclerView`.
		super.onCreateView(inflater, container, savedInstanceState);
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
		// 3 dp of top padding, with clipping off, lets items scroll through the padding area.
		getRecyclerView().setPadding(0, (int)AppUtils.dpToPx(3.0f), 0, 0);
		getRecyclerView().setClipToPadding(false);
		loadCache();
	}

	@Override
	protected void loadData()
	{
		// Clearing `firstLoad` here stops `loadVisibleData` from scheduling a second load.
		firstLoad = false;
		loadPage(1);
	}

	/**
	 * Creates the adapter lazily on first call, over `items`, and returns the same instance
	 * afterwards.
	 */
	protected CommentAdapter getAdapter()
	{
		if (adapter != null)
		{
			return (CommentAdapter) adapter;
		} else
		{
			adapter = new CommentAdapter(getContext(), getRecyclerView(), items, false);
			return (CommentAdapter) adapter;
		}
	}

	public String getRequestUrl(){
		// The user id is appended straight onto the path, so a null `userId` yields a key ending
		// in "null".
		return "discuss/centerDiscuss/v2"  + userId;
	}
}
