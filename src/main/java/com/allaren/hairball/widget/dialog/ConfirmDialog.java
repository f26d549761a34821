/*
 * Centered yes/no dialog whose message and button labels can be set through chained setters before
 * or after the view exists. Each setter stores its value and also writes it to the view if that
 * view is bound. onContentViewReady applies any stored values once the views are found. Each
 * button's callback decides, through its return value, whether the dialog closes.
 */
package com.allaren.hairball.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.widget.dialog.base.CenterDialog;

public class ConfirmDialog extends CenterDialog {

    private CharSequence message;
    private CharSequence cancelLabel;
    private CharSequence confirmLabel;

    private TextView messageText;
    private TextView cancelText;
    private TextView confirmText;
    private View operateLayout;

    private boolean hideOperate;

    private CancelCallback cancelCallback;
    private ConfirmCallback confirmCallback;


    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return inflater.inflate(R.layout.dialog_confirm, null);
    }

    /**
     * Returning this lets the setters be chained on one instance.
     */
    public ConfirmDialog setConfirmCallback(ConfirmCallback callback) {
        this.confirmCallback = callback;
        return this;
    }

    public ConfirmDialog setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
        return this;
    }

    public ConfirmDialog setMessage(CharSequence text) {
        message = text;
        if (messageText != null) {
            messageText.setText(text);
        }
        return this;
    }

    @Override
    protected void onContentViewReady(View contentView) {
        super.onContentViewReady(contentView);

        messageText = findViewById(R.id.tv_content);
        cancelText = findViewById(R.id.btn_cancel);
        cancelText.setOnClickListener(this::onCancelClick);
        confirmText = findViewById(R.id.btn_confirm);
        confirmText.setOnClickListener(this::onConfirmClick);

        operateLayout = findViewById(R.id.layout_operate);
        if (hideOperate) {
            operateLayout.setVisibility(View.GONE);
        }

        // Values set before the views existed are applied here, and a null value keeps the
        // layout's own text.
        if (message != null) {
            messageText.setText(message);
        }
        if (cancelLabel != null) {
            cancelText.setText(cancelLabel);
        }
        if (confirmLabel != null) {
            confirmText.setText(confirmLabel);
        }
    }

    public ConfirmDialog setCancelText(CharSequence cancelText) {
        cancelLabel = cancelText;
        if (this.cancelText != null) {
            this.cancelText.setText(cancelText);
        }
        return this;
    }

    /**
     * A callback returning true closes the dialog and false keeps it open; with no callback set,
     * the dialog always closes.
     */
    protected void onCancelClick(View v) {
        if (cancelCallback != null) {
            if (cancelCallback.onCancel()) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    public ConfirmDialog setConfirmText(CharSequence confirmText) {
        confirmLabel = confirmText;
        if (this.confirmText != null) {
            this.confirmText.setText(confirmText);
        }
        return this;
    }

    /**
     * Follows the same rule as cancel: a true result, or no callback, dismisses the dialog.
     */
    protected void onConfirmClick(View v) {
        if (confirmCallback != null) {
            if (confirmCallback.onConfirm()) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    @Override
    protected int getAnimationRes() {
        return 0;
    }

    /**
     * Return true to let the dialog dismiss after cancel is tapped.
     */
    public interface CancelCallback {

        boolean onCancel();

    }

    /**
     * Return true to let the dialog dismiss after confirm is tapped.
     */
    public interface ConfirmCallback {

        boolean onConfirm();

    }

}
