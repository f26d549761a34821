/*
 * Shows an exchange prompt with the MQT amount and the money it brings, each formatted to two
 * decimals when the dialog is created. Clicks on the confirm and cancel buttons go to the
 * listener. Once a listener is set, the dialog never dismisses itself, so the listener must close
 * it. Without a listener, either button just dismisses it.
 */
package com.allaren.hairball.business.dividend.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.NumFormatUtils;

/**
 * Asks to exchange the exchangeable MQT for money: shows the MQT amount and the money it brings,
 * with confirm and cancel buttons reported to the listener.
 */
public class ExchangeDialog extends Dialog implements View.OnClickListener {

    private final float award;
    private final float money;
    private OnConfirmListener listener;

    /**
     * Both amounts are stored here and only read in onCreate, so later changes to the caller's
     * values are not shown.
     */
    public ExchangeDialog(Context context, float award, float money) {
        super(context, R.style.transparent_dialog);
        this.award = award;
        this.money = money;
    }

    /**
     * The field is read at click time, so setting the listener after show still takes effect.
     */
    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dividend_exchange);
        ((TextView) findViewById(R.id.tv_exchange_award)).setText(getContext().getString(R.string.dividend_exchange_award, NumFormatUtils.formatTwoDecimals(award)));
        ((TextView) findViewById(R.id.tv_exchange_money)).setText(getContext().getString(R.string.dividend_exchange_money, NumFormatUtils.formatTwoDecimals(money)));
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No listener means nobody handles the result, so the click only closes the dialog.
        if (listener == null) {
            dismiss();
            return;
        }
        // Only the two buttons get this listener, so any id other than confirm is the cancel
        // button.
        if (v.getId() == R.id.btn_confirm) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }

    public interface OnConfirmListener {

        void onConfirm();

        void onCancel();
    }
}
