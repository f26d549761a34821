/*
 * Shows a user's award history, with rows read from a list held by reference from the caller. Each
 * row gets the entry's detail text, a date formatted from its unix creation time, and a signed,
 * colored amount.
 */
package com.allaren.hairball.business.circle.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.model.response.UserAwardHistoryResponse;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.NumFormatUtils;

import java.util.List;

public class UserAwardAdapter extends LoadMoreAdapter {

    private List<UserAwardHistoryResponse> awardHistory;

    public UserAwardAdapter(Context context, RecyclerView recyclerView, List<UserAwardHistoryResponse> list) {
        super(context, recyclerView);
        this.awardHistory = list;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_award_user_list, parent, false);
        return new AwardViewHolder(view);
    }

    /**
     * String.format below runs without an explicit locale; this annotation silences the lint
     * warning about that.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserAwardHistoryResponse historyResponse = awardHistory.get(position);
        AwardViewHolder viewHolder = (AwardViewHolder) holder;
        viewHolder.detailText.setText(historyResponse.getDetail());
        viewHolder.timeText.setText(DateUtils.formatSmartDate(historyResponse.getCreateTimeUnix()));
        // The award is narrowed to float, and zero counts as a gain.
        float mqtInfo = (float) historyResponse.getAward();
        String mqt;
        // Gains are purple, with "+" before formatMqt's output. Losses are red and formatted to
        // two decimals plus a unit, so -3.5 becomes "-3.50 MQT". The color is set in both
        // branches, so recycled holders never keep the old one.
        if (mqtInfo >= 0) {
            viewHolder.moneyText.setTextColor(0xFF885DBC);
            mqt = "+" + NumFormatUtils.formatMqt(mqtInfo);
        } else {
            viewHolder.moneyText.setTextColor(0xFFFF6562);
            mqt = String.format("%.2f", mqtInfo) + " MQT";
        }
        viewHolder.moneyText.setText(mqt);
    }

    @Override
    public int getContentCount() {
        return awardHistory.size();
    }

    class AwardViewHolder extends RecyclerView.ViewHolder {

        private final TextView detailText;
        private final TextView timeText;
        private final TextView moneyText;

        public AwardViewHolder(View view) {
            super(view);
            detailText = view.findViewById(R.id.tv_type);
            timeText = view.findViewById(R.id.tv_time);
            moneyText = view.findViewById(R.id.tv_money);
        }
    }
}
