/*
 * Shows an invitation built from a CircleInviteActionBean. On confirm, it sends a logged-out user
 * to LoginActivity with the bean, or submits the invite code through HairballApi. Results reach
 * the hosting activity when it implements InviteHelpDialog.InviteHelpDialogListener: onHelpSuccess
 * on success, and onHelpResult with the server code on a ServerException. The dialog closes after
 * either network outcome.
 */
package com.allaren.hairball.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.login.ui.LoginActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.base.CenterDialog;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CircleInviteDialog extends CenterDialog {

    private final BaseActivity activity;
    private CircleInviteActionBean inviteBean;
    private InviteHelpDialog.InviteHelpDialogListener inviteListener;

    private TextView contentText;
    private TextView confirmButton;

    public CircleInviteDialog(BaseActivity context, CircleInviteActionBean bean) {
        super(context);

        activity = context;
        inviteBean = bean;

        // The listener is optional; without it the request still runs, but no result is reported
        // back.
        if (context instanceof InviteHelpDialog.InviteHelpDialogListener) {
            inviteListener = (InviteHelpDialog.InviteHelpDialogListener) context;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return inflater.inflate(R.layout.dialog_circle_invite_hint, null);
    }

    @Override
    protected void onContentViewReady(View contentView) {
        super.onContentViewReady(contentView);

        // A null bean can supply neither the text nor an invite code, so the dialog shows an error
        // toast and closes before binding any views.
        if (inviteBean == null) {
            ToastUtils.showToast("数据错误");
            dismiss();
            return;
        }

        contentText = findViewById(R.id.tv_content);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(v -> onConfirmClick(v));

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Both award amounts go through formatTrimmedDecimal before being joined with the invite
        // name into one message.
        builder.append(inviteBean.getInviteName()).append(" 邀你领取 ")
                .append(NumFormatUtils.formatTrimmedDecimal(inviteBean.getInviteeAward()))
                .append(" MQT, 领取后TA将获得 ")
                .append(NumFormatUtils.formatTrimmedDecimal(inviteBean.getFirstAward()))
                .append(" MQT");
        contentText.setText(builder);
    }

    private void onConfirmClick(View view) {
        UiUtils.disableClickTemporarily(view);
        if (!UserSession.isLoggedIn()) {
            // Logged-out users get the login screen with the bean as extra "data" and request code
            // 24, and the dialog stays open in this branch.
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.putExtra("data", inviteBean);
            activity.startActivityForResult(loginIntent, 24);
            activity.animateFadeRightIn();
        } else {
            HairballApi.enterInvite(inviteBean.getInviteCode(), new LoadingSubscriber<String>(App.appContext, true) {
                @Override
                public void onNext(String s) {
                    super.onNext(s);
                    ToastUtils.showToast(R.string.toast_hint_circle_invite_success);
                    if (inviteListener != null) {
                        inviteListener.onHelpSuccess();
                    }
                    // CircleInviteDialog.this is needed here because inside the anonymous
                    // subscriber a plain this refers to the subscriber.
                    CircleInviteDialog.this.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // Only a ServerException carries a code to forward; any other error just
                    // closes the dialog.
                    if (e instanceof ServerException) {
                        ServerException exception = (ServerException) e;
                        if (inviteListener != null) {
                            inviteListener.onHelpResult(exception.getCode());
                        }
                    }
                    CircleInviteDialog.this.dismiss();
                }
            });
        }
    }

    @Override
    protected int getWidth() {
        return (int) (UiUtils.getScreenWidth() * 0.65f);
    }

    @Override
    protected int getAnimationRes() {
        return 0;
    }

}
