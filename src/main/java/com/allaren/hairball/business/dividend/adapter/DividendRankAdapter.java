/*
 * Binds ranking rows from index 3 of the ranking list onward, with adapter position p showing list
 * index p + 3 and rank number p + 4. The list is held by reference, so the caller changes it and
 * then calls updateRange or notifies the adapter. Because every row is offset by three, a change
 * that reaches past the top three rebinds the whole list.
 */
package com.allaren.hairball.business.dividend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.response.DividendRankResponse;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.List;

/**
 * Dividend ranking rows from fourth place on; the first three are drawn by the screen's header.
 */
public class DividendRankAdapter extends LoadMoreAdapter {

    private static final int TOP_COUNT = 3;

    /**
     * The whole ranking list, top three included, shared with the caller.
     */
    private final List<DividendRankResponse.ListBean> ranks;

    public DividendRankAdapter(Context context, RecyclerView recyclerView, List<DividendRankResponse.ListBean> ranks) {
        super(context, recyclerView);
        this.ranks = ranks;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return new RankViewHolder(inflater.inflate(R.layout.item_dividend_rank, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        RankViewHolder rankHolder = (RankViewHolder) holder;
        // For example, position 0 reads ranks.get(3) and shows rank "4".
        DividendRankResponse.ListBean bean = ranks.get(position + TOP_COUNT);
        rankHolder.rankText.setText(String.valueOf(position + TOP_COUNT + 1));
        // An empty head URL loads ""; otherwise the URL is passed through
        // MediaBean.createMediaFromUrl first.
        rankHolder.avatar.displayImage(TextUtils.isEmpty(bean.getHeadUrl()) ? "" : MediaBean.createMediaFromUrl(bean.getHeadUrl()).getUrl());
        rankHolder.nameText.setText(bean.getNickName());
        // The amount is shown as "¥ " followed by the value formatted to two decimals.
        rankHolder.moneyText.setText("¥ " + NumFormatUtils.formatTwoDecimals(bean.getMoney()));
    }

    /**
     * Rows given by their index in the whole ranking list (top three included) changed or were
     * added; the rows are offset by the top three, so the whole list is rebound.
     */
    public void updateRange(int listPosition, int count) {
        // For example, listPosition 0 with count 3 ends at 3, which is not above 3, so it touches
        // only the top three and nothing is rebound; listPosition 2 with count 2 ends at 4 and
        // rebinds the list.
        if (count > 0 && listPosition + count > TOP_COUNT) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getContentCount() {
        // Floored at 0, so a list of 2 gives 0 rows and a list of 10 gives 7.
        return Math.max(0, ranks.size() - TOP_COUNT);
    }

    static class RankViewHolder extends RecyclerView.ViewHolder {

        private final TextView rankText;
        private final AdoreImageView avatar;
        private final TextView nameText;
        private final TextView moneyText;

        RankViewHolder(View itemView) {
            super(itemView);
            rankText = itemView.findViewById(R.id.tv_ranking);
            avatar = itemView.findViewById(R.id.iv_avatar);
            nameText = itemView.findViewById(R.id.tv_nick_name);
            moneyText = itemView.findViewById(R.id.tv_money);
            avatar.setOptionsByName(ImageStyle.CIRCLE);
        }
    }
}
