/*
 * Backs a load-more list of circle members in one of two modes fixed at construction: listType 2
 * shows join applications with accept and refuse buttons, and every other value shows members with
 * role labels and a swipe menu for kicking out and toggling manager status. Each button goes
 * through a confirm dialog or straight to a HairballApi call, and the subscriber then edits the
 * shared members list in place and notifies the adapter. Server error code 618 is treated like
 * success, and other server codes go through dispatchAction. managerCount stays zero until
 * countManagers runs, and isManagerFull reads it while binding.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.ui.CircleMemberActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.ClientCircleMemberRole;
import com.allaren.hairball.model.entity.circle.CircleMemberBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.widget.dialog.ConfirmDialog;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.SwipeMenuLayout;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;

public class CircleMemberAdapter extends LoadMoreAdapter
{
	/**
	 * Held by reference, not copied, so every removal here also changes the caller's list.
	 */
	private ArrayList<CircleMemberBean> members;
	/** 列表类型：1成员管理列表 2入圈审核列表 */
	private int listType;
	/** 圈子id */
	private final int circleId;
	/** 自身角色 */
	private ClientCircleMemberRole myRole;
	/** 是否可以点击管理 */
	private boolean manageable;
	/** 当前共有多少管理员 */
	private int managerCount;

	/** 已处理数目 */
	private int processedCount = 0;
	/** 已拒绝数目 */
	private int rejectedCount = 0;

	/**
	 * manageable becomes true only for listType 1, so any other value gets rows whose swipe menu
	 * is disabled.
	 */
	public CircleMemberAdapter(Context context, @NonNull ArrayList<CircleMemberBean> members,
			RecyclerView rv, int listType, int circleId, ClientCircleMemberRole myRole)
	{
		super(context, rv);
		this.listType = listType;
		this.members = members;
		this.circleId = circleId;
		this.myRole = myRole;

		if (this.listType == 1)
			manageable = true;
	}

	@Override
	protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
	{
		// Only listType 2 gets the application layout; 1 and any other value get the member
		// layout.
		View itemView = listType == 2 ?
				LayoutInflater.from(context).inflate(R.layout.item_circle_member_apply_list, parent, false) :
				LayoutInflater.from(context).inflate(R.layout.item_circle_member_list, parent, false);

		return new MemberViewHolder(itemView);
	}

	@Override
	protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// A null entry skips binding, so the recycled row keeps whatever it showed before.
		final CircleMemberBean item = members.get(position);

		if (holder instanceof MemberViewHolder && item != null)
		{
			final MemberViewHolder vh = (MemberViewHolder) holder;
			vh.avatar.displayImage(item.getHeadMediaBean(), true);
			vh.nameText.setText(item.getNickName());
			// Disabled by default so the role label takes no clicks; application mode enables it
			// again as the accept button.
			vh.subText.setEnabled(false);

			if (listType == 2)
			{//申请列表

				vh.subText.setEnabled(true);
				vh.subText.setVisibility(View.VISIBLE);

				// The listeners capture the item rather than the position, so after earlier rows
				// are removed the handlers still find this row through indexOf.
				vh.subText.setOnClickListener(v -> handleApply(item, true));

				vh.refuseText.setOnClickListener(v -> handleApply(item, false));

			} else
			{//成员列表 ,管理中状态下每项有两个按钮

				ClientCircleMemberRole role = item.getRoleEntity();
				if (role.isCreator())
				{
					vh.subText.setVisibility(View.VISIBLE);
					vh.subText.setText("圈主");
				} else if (role.isManager())
				{
					vh.subText.setVisibility(View.VISIBLE);
					vh.subText.setText("管理员");
				} else
				{
					vh.subText.setVisibility(View.INVISIBLE);
				}

				if (vh.swipeLayout != null)
				{
					// Recycled rows may still be swiped open from their previous item, so the
					// offset is reset on every bind.
					vh.swipeLayout.scrollTo(0, 0);
				}

				// Swiping is allowed only when all of these hold: the list is manageable, the
				// target is not the creator, the viewer's role passes isEditCircleRole, and
				// myRole.isSkr accepts the target's role.
				if (!manageable || role.isCreator() || !myRole.isEditCircleRole()//在管理中状态下非管理员或圈主无法点击
						|| !myRole.isSkr(role))
				{
					if (vh.swipeLayout != null)
						vh.swipeLayout.setSwipeEnable(false);
				} else
				{
					if (vh.swipeLayout != null)
						vh.swipeLayout.setSwipeEnable(true);

					vh.kickOutText.setVisibility(View.VISIBLE);

					// Example: with managerCount at 3, a creator viewing a normal member gets no
					// add-role button, but viewing a manager still gets the cancel option.
					if (!myRole.isCreator() //只圈主可操作其余管理员
							|| role.isCreator() //不能操作圈主
							|| (isManagerFull() && !role.isManager()))//如果管理员已满 ， 不能操作非管理员
					{
						vh.addRoleText.setVisibility(View.GONE);
					} else //只能修改管理员或非管理员
					{
						vh.addRoleText.setVisibility(View.VISIBLE);
						vh.addRoleText.setText(role.isManager() ? "取消\r\n管理员" : "设为\r\n管理员");
						vh.addRoleText.setOnClickListener(v -> showManagerDialog(item, item.getNickName(), circleId, item.getUserId()));
					}

					vh.kickOutText.setOnClickListener(v -> showKickOutDialog(item.getNickName(), circleId, item.getUserId(), item));
				}
			}
		}
	}

	@Override
	public int getContentCount()
	{
		return members.size();
	}

	/**
	 * Recounts from scratch; changeRole only adjusts the count one step at a time, so this must
	 * run again whenever the list is reloaded.
	 */
	public void countManagers()
	{
		managerCount = 0;
		for (int i = 0; i < members.size(); i++)
		{
			CircleMemberBean member = members.get(i);
			if (member.getRoleEntity().isManager())
				managerCount++;
		}
	}

	/**
	 * 处理审核操作
	 *
	 * @param item 点击item所在的数据
	 * @param accepted true处理数量，false拒绝数量
	 */
	private void handleApply(CircleMemberBean item, boolean accepted)
	{
		// Bails out before building a subscriber, so no request is sent while offline.
		if (!NetworkStateUtils.isNetworkAvailable(App.appContext))
		{
			ToastUtils.showToast("not net");
			return;
		}

		// onNext forwards to onSuccess, which calls super.onNext, so the base handling runs once
		// before the row is removed, with no recursion.
		ErrorHandlingSubscriber<String> subscriber = new ErrorHandlingSubscriber<String>(App.appContext, true)
		{
			public void onSuccess(String msg)
			{
				super.onNext(msg);
				removeHandled(item, accepted);
			}

			@Override
			public void onError(Throwable e)
			{
				super.onError(e);
				// Errors that are not ServerException get only the base handling, and the row
				// stays.
				if (e instanceof ServerException)
				{
					//618错误 删除
					if (((ServerException) e).getCode() == 618)
					{
						// The row is removed and counted under the same accepted flag as a
						// successful call.
						removeHandled(item, accepted);
					} else
						dispatchAction(((ServerException) e).getCode(), item);
				}

			}

			@Override
			public void onNext(String o)
			{
				onSuccess(o);
			}
		};

		if (accepted)
		{
			HairballApi.agreeAudit(circleId, item.getId(), subscriber);
		} else
		{
			HairballApi.refuseAudit(circleId, item.getId(), subscriber);
		}
	}

	/**
	 * 处理列表数据中的异常或其他警告信息
	 *
	 * @param code 需要处理的业务错误码
	 * @param item 点击的item对应的数据
	 */
	private void dispatchAction(int code, CircleMemberBean item)
	{
		// The item must still be in the list; 617 removes it, 615 demotes it locally, 616 promotes
		// it, and any other code is ignored without a message.
		if (members.indexOf(item) != -1 && item != null)
		{
			switch (code)
			{
				case 617:
					removeMember(item);
					break;

				case 615:
					changeRole(true, item);
					break;

				case 616:
					changeRole(false, item);
					break;
			}
		} else
		{
			//操作失败
			ToastUtils.showError("操作失败");
		}
	}

	/**
	 * Counts accepted applications and also every row removed through removeMember.
	 */
	public int getProcessedCount()
	{
		return processedCount;
	}

	public int getRefusedCount()
	{
		return rejectedCount;
	}

	/**
	 * 处理完后从列表中删掉已同意或已忽略数据
	 *
	 * @param item 对应的数据类
	 * @param accepted true已同意，false已忽略
	 */
	private void removeHandled(CircleMemberBean item, boolean accepted)
	{
		// A second callback for a row that is already gone finds -1 and does nothing, so the
		// counters are not bumped twice.
		int index = members.indexOf(item);
		if (index != -1)
		{
			members.remove(index);
			notifyItemRangeRemoved(index, 1);

			if (accepted)
			{
				processedCount++;
			} else
			{
				rejectedCount++;
			}

			// When the last row is removed, the hosting activity shows its empty view, but only
			// if context is that activity.
			if (members.size() == 0 && context instanceof CircleMemberActivity)
			{
				((CircleMemberActivity) context).showEmpty();
			}
		}
	}

	/**
	 * Returns the same counter as getProcessedCount; rejections are kept only in rejectedCount.
	 */
	public int getHandledCount()
	{
		return processedCount;
	}

	/**
	 * Exact comparison with the cap of 3; countManagers can produce a larger count, and this then
	 * returns false.
	 */
	private boolean isManagerFull()
	{
		return MAX_MANAGER_NUM == managerCount;
	}

	private static final int MAX_MANAGER_NUM = 3;

	/**
	 * At or above the cap this returns false and changes nothing; changeRole ignores the result.
	 */
	private boolean addManager()
	{
		if (MAX_MANAGER_NUM <= managerCount)
			return false;
		managerCount++;
		return true;
	}

	/**
	 * Keeps the count from going below zero.
	 */
	private boolean removeManager()
	{
		if (managerCount < 1)
			return false;
		managerCount--;
		return true;
	}

	/**
	 * 显示踢出圈子的弹窗
	 *
	 * @param nick     用户昵称
	 * @param circleId 圈子id
	 * @param userId   用户的ID
	 * @param item     该item对应的数据类
	 */
	private void showKickOutDialog(String nick, int circleId, String userId, CircleMemberBean item)
	{
		// A stale row that has already been removed shows an error toast instead of a dialog.
		int index = members.indexOf(item);
		if (index == -1)
		{
			ToastUtils.showError("打开异常");
			return;
		}
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setMessage("将\"" + nick + "\"踢出圈子?");
		dialog.setConfirmText("确定");
		dialog.setCancelText("取消");
		// The dialog is closed from the subscriber once the request ends, on success or on error.
		dialog.setConfirmCallback(() -> {
			HairballApi.removeCircleMember(userId, circleId, new LoadingSubscriber<String>(App.appContext, true)
			{
				public void onSuccess(String msg)
				{
					super.onNext(msg);

					removeMember(item);

					dialog.dismiss();
				}

				@Override
				public void onError(Throwable e)
				{
					super.onError(e);

					// As in handleApply, 618 removes the row like a success, and other server
					// codes go through dispatchAction.
					if (e instanceof ServerException)
					{
						//618错误 删除
						if (((ServerException) e).getCode() == 618)
							removeMember(item);
						else
							dispatchAction(((ServerException) e).getCode(), item);
					}

					dialog.dismiss();
				}

				@Override
				public void onNext(String o)
				{
					onSuccess(o);
				}
			});

			return false;
		});

		dialog.show();
	}

	/**
	 * 将成员从数据列表中删除
	 */
	private void removeMember(CircleMemberBean member)
	{
		// Kick-outs also raise processedCount, the same counter that accepted applications use.
		int index = members.indexOf(member);
		if (index != -1 && member != null)
		{
			members.remove(index);
			notifyItemRangeRemoved(index, 1);

			processedCount++;

			if (members.size() == 0 && context instanceof CircleMemberActivity)
			{
				((CircleMemberActivity) context).showEmpty();
			}
		}

	}

	/**
	 * 显示管理员设置弹窗
	 *
	 * @param nick      用户昵称
	 * @param circleId  圈子id
	 * @param entityIds 用户的ID串
	 * @param item      该item对应的数据类
	 */
	private void showManagerDialog(CircleMemberBean item, String nick, int circleId, String entityIds)
	{
		int index = members.indexOf(item);
		if (index == -1 || item == null)
		{
			ToastUtils.showError("打开异常");
			return;
		}

		// The target's own isEditCircleRole decides the direction: true offers cancelling and
		// demotes on success, false offers promoting.
		boolean isNeedCancel = item.getRoleEntity().isEditCircleRole();
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setMessage("将\"" + nick + "\"" + (isNeedCancel ? "取消管理员" : "设为管理员,管理员将与圈主平分收益"));
		dialog.setConfirmText("确定");
		dialog.setCancelText("取消");
		dialog.setConfirmCallback(() -> {

			// The same endpoint serves both directions; only isNeedCancel decides which local
			// change follows.
			HairballApi.setCircleManager(entityIds, circleId, new LoadingSubscriber<String>(App.appContext, true)
			{
				public void onSuccess(String msg)
				{
					super.onNext(msg);

					changeRole(isNeedCancel, item);

					dialog.dismiss();
				}

				@Override
				public void onError(Throwable e)
				{
					super.onError(e);
					if (e instanceof ServerException)
						dispatchAction(((ServerException) e).getCode(), item);
					dialog.dismiss();

				}

				@Override
				public void onNext(String o)
				{
					onSuccess(o);
				}
			});

			return false;
		});

		dialog.show();
	}

	/**
	 * Fullness is checked before removeManager when demoting, and after addManager when promoting.
	 * Example: demoting at a count of 3 sees the list as full, drops to 2 and redraws every row so
	 * the add-role buttons show again; promoting from 2 to 3 redraws every row to hide them.
	 */
	private void changeRole(boolean isNeedCancel, CircleMemberBean item)
	{
		int index = members.indexOf(item);

		if (index == -1 || item == null)
		{
			ToastUtils.showError("数据错误");
		} else
		{
			ClientCircleMemberRole role = item.getRoleEntity();
			if (isNeedCancel)
			{
				role.setRole(ClientCircleMemberRole.MEMBER_NORMAL);
				if (isManagerFull())
				{
					removeManager();
					notifyDataSetChanged();
				} else
				{
					removeManager();
					notifyItemChanged(index);
				}
			} else
			{
				role.setRole(ClientCircleMemberRole.MEMBER_MANAGER);
				addManager();
				if (isManagerFull())
				{
					notifyDataSetChanged();
				} else
				{
					notifyItemChanged(index);
				}
			}
		}
	}

	/**
	 * One holder serves both layouts; swipeLayout is null unless the row's root is a
	 * SwipeMenuLayout, and bind checks for that.
	 */
	static class MemberViewHolder extends RecyclerView.ViewHolder
	{
		private final SwipeMenuLayout swipeLayout;

		private final AdoreImageView avatar;
		private final TextView nameText;

		//普通模式  角色显示
		//申请列表   ‘同意’按钮
		private final TextView subText;

		//申请列表 拒绝按钮
		private final TextView refuseText;
		//管理中状态  增加角色
		private final TextView addRoleText;
		//管理中状态  踢出
		private final TextView kickOutText;

		MemberViewHolder(View itemView)
		{
			super(itemView);

			if (itemView instanceof SwipeMenuLayout)
			{
				swipeLayout = (SwipeMenuLayout) itemView;
			} else
			{
				swipeLayout = null;
			}

			avatar = itemView.findViewById(R.id.iv_avatar);
			nameText = itemView.findViewById(R.id.tv_name);
			subText = itemView.findViewById(R.id.tv_sub);
			refuseText = itemView.findViewById(R.id.tv_refuse);
			addRoleText = itemView.findViewById(R.id.tv_add_role);
			kickOutText = itemView.findViewById(R.id.tv_kick_out);

			// Avatar options are set once per holder rather than on each bind.
			avatar.setOptionsByName(ImageStyle.CIRCLE);
			avatar.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer).setDecodeGifImage(true);
		}
	}
}
