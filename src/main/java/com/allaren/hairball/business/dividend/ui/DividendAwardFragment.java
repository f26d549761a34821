/*
 * Reuses the paging, refresh and status handling of MqtAwardFragment, fetching money records from
 * DividendApi.getMoneyRecords instead, and shows each row's amount as a signed yuan value.
 */
package com.allaren.hairball.business.dividend.ui;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.adapter.UserAwardAdapter;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.UserAwardHistoryResponse;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.NumFormatUtils;

import com.allaren.hairball.network.api.DividendApi;
import rx.Subscription;

/**
 * 交易明细 - 分红: money records (exchanges in, withdrawals out), shown in yuan.
 */
public class DividendAwardFragment extends MqtAwardFragment {

    @Override
    protected Subscription loadRecords(int pageNum, ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>> receiver) {
        return DividendApi.getMoneyRecords(pageNum, receiver);
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return new UserAwardAdapter(getContext(), getRecyclerView(), records) {
            @Override
            protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The base binding runs first, and then its tv_money text is overwritten.
                super.bindContentViewHolder(holder, position);
                // The sign comes from the award, so -12.5 shows "-¥ " with 12.5 formatted to two
                // decimals, and 0 counts as "+¥ ".
                float money = (float) records.get(position).getAward();
                ((TextView) holder.itemView.findViewById(R.id.tv_money))
                        .setText((money >= 0 ? "+¥ " : "-¥ ") + NumFormatUtils.formatTwoDecimals(Math.abs(money)));
            }
        };
    }
}
