/*
 * Shows a ranked list of circles with their award totals, with rank numbers shown or hidden.
 * Binding pads the first row's top when ranking is on and sizes the thumbnail request to the
 * avatar's layout dimensions. It also colors the rank number by position and forwards clicks to
 * the base item click listener with the circle and position. All holders share one statically
 * cached avatar size, which caps image decoding.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.graphics.Typeface;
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
import com.allaren.hairball.model.response.AwardAllCircleResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.List;

public class CircleRankingAdapter extends LoadMoreAdapter {

    private List<AwardAllCircleResponse.EveryOneCircle> circles;
    /**
     * 10dp converted to pixels once per adapter and used as the first row's top padding.
     */
    private int padding = (int) AppUtils.dpToPx(10);
    /**
     * Only assigned in the constructors, true by default. When false, rank numbers are hidden and
     * no row gets the extra padding.
     */
    private boolean showRanking = true;

    public CircleRankingAdapter(Context context, RecyclerView recyclerView, List<AwardAllCircleResponse.EveryOneCircle> list) {
        super(context, recyclerView);
        this.circles = list;
    }

    public CircleRankingAdapter(Context context, RecyclerView recyclerView, List<AwardAllCircleResponse.EveryOneCircle> list, boolean isShow) {
        this(context, recyclerView, list);
        this.showRanking = isShow;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_award_all_circle_ranking, parent, false);
        return new RankingViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RankingViewHolder rankingViewHolder = (RankingViewHolder) holder;
        final AwardAllCircleResponse.EveryOneCircle circle = circles.get(position);
        // Both branches set padding because holders are recycled: a holder that showed row 0 may
        // later show row 5 and must lose the padding. The current padding is compared first, so
        // calls that would change nothing are skipped.
        if (position == 0 && showRanking) {
            if (rankingViewHolder.itemView.getPaddingTop() != padding) {
                rankingViewHolder.itemView.setPadding(0, padding, 0, 0);
            }
        } else {
            if (rankingViewHolder.itemView.getPaddingTop() != 0) {
                rankingViewHolder.itemView.setPadding(0, 0, 0, 0);
            }
        }
        ViewGroup.LayoutParams params = rankingViewHolder.avatar.getLayoutParams();
        // Stays empty when the avatar has no layout params; otherwise the thumbnail URL is built
        // for the avatar's declared width and height.
        String url = "";
        if (params != null) {
            MediaBean groupImage = MediaBean.parseMediaUrl(circle.getGroupImg());
            url = CommonUtils.getThumbUrl(groupImage, params.width, params.height, true);
        }

        rankingViewHolder.avatar.displayImage(url);
        rankingViewHolder.circleEarnings.setLeftStr(circle.getGroupName());
        // The award is narrowed to float before NumFormatUtils.formatMqt formats it.
        rankingViewHolder.circleEarnings.setText(String.format("%s", NumFormatUtils.formatMqt((float) circle.getAward())));
        if (showRanking) {
            // Positions 0, 1 and 2 each get their own color, and every later position shares a
            // fourth. The color is set on each bind, so recycled holders pick up the right one.
            if (position == 0) {
                rankingViewHolder.rankText.setTextColor(0xFFFFF855);
            } else if (position == 1) {
                rankingViewHolder.rankText.setTextColor(0xFFFF6562);
            } else if (position == 2) {
                rankingViewHolder.rankText.setTextColor(0xFF6975B0);
            } else {
                rankingViewHolder.rankText.setTextColor(0xFF885DBC);
            }
            // Ranks are one-based: position 0 shows "1" and position 9 shows "10".
            rankingViewHolder.rankText.setText(String.format("%d", position + 1));
        } else {
            // Nothing sets the rank text visible again; because showRanking cannot change after
            // construction, all holders of one adapter agree.
            rankingViewHolder.rankText.setVisibility(View.GONE);
        }
        // The click reports the position captured at bind time. When no listener is set, clicks
        // are ignored.
        rankingViewHolder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(circle, rankingViewHolder.itemView, position);
            }
        });
    }

    @Override
    public int getContentCount() {
        return circles.size();
    }

    static class RankingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shared by every holder of every adapter instance. The first holder whose avatar has
         * layout params stores their width, and later holders reuse it; until then it stays 0.
         */
        private static       int                  cachedAvatarSize;
        private final        TextView             rankText;
        private final        SingleSeparateTextView circleEarnings;
        private final        AdoreImageView       avatar;

        public RankingViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_member_avatar);
            circleEarnings = itemView.findViewById(R.id.tv_circle_earnings);
            rankText = itemView.findViewById(R.id.tv_ranking);
            // Keeps the current typeface family and makes it bold italic.
            rankText.setTypeface(rankText.getTypeface(), Typeface.BOLD_ITALIC);

            if (cachedAvatarSize == 0) {
                ViewGroup.LayoutParams params = avatar.getLayoutParams();
                if (params != null) {
                    cachedAvatarSize = params.width;
                }
            }
            avatar.setOptionsByName(ImageStyle.CIRCLE);
            // The circle style is applied first, then the cached size caps the decoded image in
            // both dimensions.
            avatar.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setMaxSize(cachedAvatarSize, cachedAvatarSize)
                    .setThumbnailMode(true);
            View layoutMember = itemView.findViewById(R.id.layout_member);
            // The member row is forced to the full screen width and a 50dp height, whatever the
            // inflated layout declares.
            layoutMember.setLayoutParams(new LinearLayout.LayoutParams(UiUtils.getScreenWidth(), (int) AppUtils.dpToPx(50)));
        }
    }
}
