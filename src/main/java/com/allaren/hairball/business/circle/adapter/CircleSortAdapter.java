/*
 * Lays out the user's circles as a grid of square cells that can switch into a delete mode.
 * Tapping a cell outside delete mode posts a CircleInfoChangeEvent with type 9 and the circle's
 * id, then calls onBackPressed on the host. The delete icon calls exitCircle, and on success
 * removes the cell and posts a type 7 event. The host context is cast to BaseActivity in both
 * paths.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.manager.CircleUpdateManager;
import com.allaren.hairball.business.circle.view.CircleSortView;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.List;

public class CircleSortAdapter extends HeaderAndFooterAdapter
{
	private final int itemSize;
	private List<CircleBasicInformationBean> circles;
	private boolean deleteMode;

	public CircleSortAdapter(Context context, RecyclerView rv, List<CircleBasicInformationBean> circles)
	{
		super(context, rv);
		// Screen width minus four 20dp gaps, split into three columns. Example: a 1080px screen at
		// density 3 gives 1080 − 4×60 = 840, and 840 / 3 = 280px per cell.
		itemSize = (int) ((UiUtils.getScreenWidth() - AppUtils.dpToPx(20) * 4f) / 3f);

		this.circles = circles;
	}

	@Override
	protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = inflater.inflate(R.layout.item_circle_sort, parent, false);
		// Forces each cell to be square at the computed size.
		itemView.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize));
		return new SortViewHolder(itemView, itemSize);
	}

	@Override
	protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		final CircleBasicInformationBean entity = circles.get(position);
		SortViewHolder vh = (SortViewHolder) holder;

		MediaBean bean = entity.getImgMediaBean();

		// Recycled cells are reset before this item's values are applied.
		vh.sortView.reset();
		vh.sortView.setEntity(entity);
		vh.sortView.setTextStr(entity.getName());
		vh.sortView.setUpdateCount(CircleUpdateManager.getInstance().getCount(entity.getId()));

		if (bean != null)
			vh.sortView.setBottomColor(UiUtils.withAlpha(bean.getColor(), 0.9f));

		// The mode is applied to each cell as it binds; setDeleteMode does not notify, so rows
		// already on screen change only when they are next bound.
		vh.sortView.setDeleteState(deleteMode);
		vh.sortView.postInvalidate();

		if (bean != null)
		{
			vh.sortView.displayImage(bean, true);
		}

		vh.sortView.setDeleteListener(v -> {
			//删除  关注  操作
			deleteCircle(entity);
		});

		vh.itemView.setOnClickListener(v -> {
			if (!deleteMode)//删除模式不触发进入圈子
			{
				RxBus.getInstance().post(new CircleInfoChangeEvent(9,
						entity.getId(), getClass().getName()));
				((BaseActivity) context).onBackPressed();
			}
		});

		// Returns false when no listener is set, so the long press is not consumed. The current
		// index comes from indexOf, so it stays right after earlier cells are deleted.
		vh.itemView.setOnLongClickListener(v -> itemLongClickListener != null && itemLongClickListener.onItemLongClick(entity, v, circles.indexOf(entity)));
	}

	private void deleteCircle(CircleBasicInformationBean circle)
	{
		// Bails out before any request while offline.
		if (!NetworkStateUtils.isNetworkAvailable(context))
		{
			ToastUtils.showToast(context.getString(R.string.no_net));
			return;
		}

		((BaseActivity) context).addSubscription(HairballApi.exitCircle(circle.getId(), new LoadingSubscriber<String>(context, true)
		{
			// indexOf guards against the circle already being gone from the list. The posted
			// event's sender name comes from getClass() inside the anonymous subscriber, so it
			// differs from the name posted on a tap.
			public void onSuccess(String msg)
			{
				super.onNext(msg);

				int index = circles.indexOf(circle);
				if (index > -1)
				{
					circles.remove(index);
					notifyItemRemoved(index);
					RxBus.getInstance().post(new CircleInfoChangeEvent(7, circle.getId(),
							getClass().getName()));
				}
			}

			@Override
			public void onNext(String o)
			{
				onSuccess(o);
			}
		}));
	}

	@Override
	public int getContentCount()
	{
		return circles.size();
	}

	/**
	 * Only stores the flag; the caller has to refresh the adapter for visible cells to change.
	 */
	public void setDeleteMode(boolean deleteMode)
	{
		this.deleteMode = deleteMode;
	}

	public static class SortViewHolder extends RecyclerView.ViewHolder
	{
		public final View maskView;
		public CircleSortView sortView;

		public SortViewHolder(View itemView, int itemSize)
		{
			super(itemView);

			sortView = itemView.findViewById(R.id.sort_view);
			maskView = itemView.findViewById(R.id.view_mask);

			// The inner sort view is sized to match the square cell.
			sortView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
		}
	}

}
