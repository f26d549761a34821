/*
 * Binds the circle award history list with one row per day. Each row puts the entry's creation
 * time on the left and its formatted award on the right of a single text view. Row size is
 * computed once in the constructor as full screen width by 60dp and applied to every new holder.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.view.SingleSeparateTextView;
import com.allaren.hairball.model.response.AwardHistoryResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;

import java.util.List;

/**
 * 部落奖励历史
 */

public class CircleAwardHistoryAdapter extends LoadMoreAdapter {

    /**
     * Kept by reference and required to be non-null, since getContentCount reads its size
     * directly.
     */
    private List<AwardHistoryResponse.EveryDayInfo> histories;

    private int itemHeight;
    private int itemWidth;

    public CircleAwardHistoryAdapter(Context context, RecyclerView recyclerView, @NonNull List<AwardHistoryResponse.EveryDayInfo> histories) {
        super(context, recyclerView);
        this.histories = histories;

        itemWidth = UiUtils.getScreenWidth();
        itemHeight = (int) AppUtils.dpToPx(60f);

    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_award_history, null, false);
        return new HistoryViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AwardHistoryResponse.EveryDayInfo item = histories.get(position);
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;

        // A null entry is skipped, so a reused holder keeps the text from its last bind.
        if (item != null){
            holder.tvName.setLeftStr(CommonUtils.dashToSlash(item.getCreateTime()));
            // The award is narrowed to float for formatMqt, which can lose precision on very large
            // values.
            holder.tvName.setText(NumFormatUtils.formatMqt((float) item.getAward()));
        }
    }

    @Override
    public int getContentCount() {
        return histories.size();
    }

    /**
     * An inner (non-static) class, so it can read the adapter's itemWidth and itemHeight.
     */
    private class HistoryViewHolder extends RecyclerView.ViewHolder{

        private final SingleSeparateTextView tvName;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_circle_name);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
        }
    }
}
