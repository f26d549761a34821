package com.allaren.hairball.business.dividend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.hairball.R;

/**
 * Withdrawal amounts (yuan) in a grid. An amount can be chosen once the consecutive sign-in days
 * reach its requirement; every tap reports the amount so its rule can be shown.
 */
public class WithdrawAmountAdapter extends RecyclerView.Adapter<WithdrawAmountAdapter.AmountViewHolder> {

    private static final int[] AMOUNTS = {1, 3, 10, 30, 50, 100};
    /**
     * Consecutive days needed for the amount at the same index.
     */
    private static final int[] REQUIRED_DAYS = {1, 2, 7, 15, 25, 45};

    private final Context context;
    private final OnAmountSelectListener listener;
    private final int itemWidth;
    private int signCount;
    private int selectedPosition = -1;

    public WithdrawAmountAdapter(Context context, RecyclerView recyclerView, int itemWidth, int signCount) {
        this.context = context;
        this.listener = context instanceof OnAmountSelectListener ? (OnAmountSelectListener) context : null;
        this.itemWidth = itemWidth;
        this.signCount = signCount;
    }

    /**
     * The chosen amount in yuan, or 0 when none is chosen.
     */
    public int getSelectedAmount() {
        return selectedPosition < 0 ? 0 : AMOUNTS[selectedPosition];
    }

    /**
     * A new count drops a choice it no longer allows.
     */
    public void setSignCount(int signCount) {
        this.signCount = signCount;
        if (selectedPosition >= 0 && !isUnlocked(selectedPosition)) {
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    private boolean isUnlocked(int position) {
        return signCount >= REQUIRED_DAYS[position];
    }

    @Override
    public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_withdraw_amount, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        view.setLayoutParams(params);
        return new AmountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AmountViewHolder holder, int position) {
        holder.amountText.setText(context.getString(R.string.dividend_withdraw_amount, AMOUNTS[position]));
        holder.amountText.setEnabled(isUnlocked(position));
        holder.amountText.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (isUnlocked(adapterPosition)) {
                selectedPosition = adapterPosition;
                notifyDataSetChanged();
            }
            if (listener != null) {
                listener.onAmountSelected(AMOUNTS[adapterPosition]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return AMOUNTS.length;
    }

    static class AmountViewHolder extends RecyclerView.ViewHolder {

        private final TextView amountText;

        AmountViewHolder(View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.tv_amount);
        }
    }

    public interface OnAmountSelectListener {

        /**
         * @param amount the tapped amount in yuan
         */
        void onAmountSelected(int amount);
    }
}
