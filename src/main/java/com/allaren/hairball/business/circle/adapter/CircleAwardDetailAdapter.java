/*
 * Binds the daily award detail list, where each row shows a member's avatar, nickname and award.
 * Rows fall into an admin block (role 1 or 2) and a member block (any other role). The first row
 * of each block shows a group title, found on every bind by scanning the whole list with
 * findFirstPosition, so titles follow the list's current order rather than the order of binding.
 * The list is kept by reference, so getContentCount and binding see later changes the caller makes
 * to it.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.view.SingleSeparateTextView;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.response.AwardTodayDetailResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.List;

/**
 * 部落每日奖励详情
 */

public class CircleAwardDetailAdapter extends LoadMoreAdapter {

    /**
     * Shared with the caller, not copied, and must not be null because getContentCount calls
     * size() on it.
     */
    private List<AwardTodayDetailResponse.MemberAward> members;

    /**
     * Base vertical gap, converted from 10dp to pixels once. The first row gets it as top padding,
     * and a member group title gets 1.5 times it.
     */
    private int spacing;

    /**
     * -1 means the list has no row of that group. Each bind stores here the position of the first
     * admin row or first member row in the current list, so the values follow list changes.
     */
    private int adminHeaderPosition = -1;
    private int memberHeaderPosition = -1;

    public CircleAwardDetailAdapter(Context context, RecyclerView recyclerView, List<AwardTodayDetailResponse.MemberAward> members) {
        super(context, recyclerView);
        this.members = members;
        this.spacing = (int) AppUtils.dpToPx(10f);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the item's root gets no layout params from the
        // RecyclerView at inflation.
        View view = inflater.inflate(R.layout.item_circle_award_detail_member, null, false);
        return new MemberViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MemberViewHolder holder = (MemberViewHolder) viewHolder;

        AwardTodayDetailResponse.MemberAward item = members.get(position);

        // Holders are reused, so padding is reset here: position 0 gets the top gap, and other
        // rows clear it only if an earlier bind left some. A member title row may override this
        // further down.
        if (position == 0) {
            holder.itemView.setPadding(0, spacing, 0, 0);
        } else if (holder.itemView.getPaddingTop() != 0) {
            holder.itemView.setPadding(0, 0, 0, 0);
        }

        // 如果是管理员
        if (item.getRole() == 1 || item.getRole() == 2) {
            // 如果有分组标题，且不是当前需要设置的
            adminHeaderPosition = findFirstPosition(true);
            // The current row is itself an admin, so the search always finds an index. The else
            // branch runs only for the first admin row: roles [2, 1, 0, 0] put the admin title on
            // row 0 and hide it on row 1.
            if (adminHeaderPosition != -1 && adminHeaderPosition != position) {
                holder.tvTitle.setVisibility(View.GONE);
            } else {
                adminHeaderPosition = position;
                holder.tvTitle.setText("管理员获得奖励");
                holder.tvTitle.setVisibility(View.VISIBLE);
            }
        } else {
            memberHeaderPosition = findFirstPosition(false);
            // The same rule applies to the member block, so with roles [2, 1, 0, 0] the member
            // title lands on row 2.
            if (memberHeaderPosition != -1 && memberHeaderPosition != position) {
                holder.tvTitle.setVisibility(View.GONE);
            } else {
                // For a member title at position 0, the 1.5× padding set below replaces the single
                // gap set earlier. With 10dp spacing that gives 15dp.
                memberHeaderPosition = position;
                holder.tvTitle.setText("成员获得奖励");
                holder.tvTitle.setVisibility(View.VISIBLE);
                // 标题离容器顶部的距离为间距的1.5倍
                holder.itemView.setPadding(0, (int) (1.5f * spacing), 0, 0);
            }
        }

        holder.ivAvatar.displayImage(MediaBean.parseMediaUrl(item.getHeadUrl()), true);
        holder.tvEarnings.setLeftStr(item.getNickName());
        // The award is inserted with %s, so its string form is shown as is, followed by the MQT
        // suffix.
        holder.tvEarnings.setText(String.format("%s MQT", item.getAward()));
    }

    @Override
    public int getContentCount() {
        return members.size();
    }

    /**
     * Returns the index of the first row whose role is 1 or 2 (admin true) or is neither (admin
     * false), or -1 when there is none. It walks from index 0 each time, so each bind costs O(n)
     * in the list size.
     */
    private int findFirstPosition(boolean admin) {
        for (int i = 0; i < members.size(); i++) {
            int role = members.get(i).getRole();
            if ((role == 1 || role == 2) == admin) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Static nested holder, so avatarSize is shared by every instance.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {

        /**
         * Avatar decode size, read from the first holder whose avatar has layout params and then
         * reused for all later holders. It stays 0 until such a holder appears, and it is passed
         * to setMaxSize for both sides.
         */
        private static int avatarSize;

        private final TextView tvTitle;
        private final AdoreImageView ivAvatar;
        private final SingleSeparateTextView tvEarnings;

        public MemberViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_group_name);
            ivAvatar = itemView.findViewById(R.id.iv_member_avatar);
            tvEarnings = itemView.findViewById(R.id.tv_circle_earnings);
            if (avatarSize == 0){
                ViewGroup.LayoutParams layoutParams = ivAvatar.getLayoutParams();
                if (layoutParams != null){
                    avatarSize = layoutParams.width;
                }
            }

            ivAvatar.setOptionsByName(ImageStyle.CIRCLE);
            ivAvatar.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer).setMaxSize(avatarSize,avatarSize).setDecodeGifImage(true);

            // Each row's content area gets the full screen width and a fixed 47dp height,
            // replacing whatever layout params it had.
            itemView.findViewById(R.id.layout_member)
                    .setLayoutParams(new LinearLayout.LayoutParams(UiUtils.getScreenWidth(), (int) AppUtils.dpToPx(47f)));

        }
    }
}
