package com.allaren.hairball.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.EditText;
import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.base.CenterDialog;
import com.allaren.hairball.widget.toast.ToastUtils;

/**
 * 给好友助力: the user types a friend's invite code and redeems it. Results go to the host activity
 * when it implements InviteHelpDialogListener (CircleInviteDialog reports to the same listener).
 */
public class InviteHelpDialog extends CenterDialog {

    private final BaseActivity activity;
    private final CircleInviteActionBean inviteBean;
    private InviteHelpDialogListener helpListener;

    private EditText codeInput;

    public InviteHelpDialog(BaseActivity context, CircleInviteActionBean bean) {
        super(context);

        activity = context;
        inviteBean = bean == null ? new CircleInviteActionBean() : bean;

        if (context instanceof InviteHelpDialogListener) {
            helpListener = (InviteHelpDialogListener) context;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return inflater.inflate(R.layout.dialog_invite_help, null);
    }

    @Override
    protected void onContentViewReady(View contentView) {
        super.onContentViewReady(contentView);

        codeInput = findViewById(R.id.et_invite_code);
        if (!TextUtils.isEmpty(inviteBean.getInviteCode())) {
            codeInput.setText(inviteBean.getInviteCode());
        }
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> onConfirmClick(v));
    }

    /**
     * Called by the host in its onResume while the dialog shows: a code copied in another app is
     * filled in when the box is still empty.
     */
    public void onHostResume() {
        if (codeInput == null || !TextUtils.isEmpty(codeInput.getText())) {
            return;
        }
        String clip = CommonUtils.getClipboardText(activity);
        if (clip != null && clip.trim().length() == 6) {
            codeInput.setText(clip.trim());
            codeInput.setSelection(codeInput.length());
        }
    }

    private void onConfirmClick(View view) {
        UiUtils.disableClickTemporarily(view);
        String code = codeInput.getText() == null ? "" : codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showError(R.string.hint_input_invite_code);
            return;
        }
        inviteBean.setInviteCode(code);

        activity.addSubscription(HairballApi.enterInvite(code, new LoadingSubscriber<String>(activity, true) {
            @Override
            public void onNext(String s) {
                super.onNext(s);
                ToastUtils.showToast(R.string.toast_hint_circle_invite_success);
                if (helpListener != null) {
                    helpListener.onHelpSuccess();
                }
                InviteHelpDialog.this.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (e instanceof ServerException) {
                    int code = ((ServerException) e).getCode();
                    if (helpListener != null) {
                        helpListener.onHelpResult(code);
                    }
                    // 701 not a new user, 702 same device, 703 already received: retrying cannot
                    // help, so the dialog closes; other errors leave it open to fix the code.
                    if (code >= 701 && code <= 703) {
                        InviteHelpDialog.this.dismiss();
                    }
                }
            }
        }));
    }

    @Override
    protected int getAnimationRes() {
        return 0;
    }

    /**
     * Told about redeeming an invite code, from this dialog or from CircleInviteDialog.
     */
    public interface InviteHelpDialogListener {

        /** A server result code other than success, e.g. 701, 702 or 703. */
        void onHelpResult(int resultCode);

        void onHelpSuccess();
    }
}
