package com.allaren.hairball.widget.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.base.CenterDialog;

public class ShareDialog extends CenterDialog implements View.OnClickListener {

    private final String text;
    private final Activity activity;

    private TextView contentText;
    private View qqButton;
    private View wechatButton;

    public ShareDialog(Activity context, @NonNull String text) {
        super(context);
        this.activity = context;
        this.text = text;
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return inflater.inflate(R.layout.dialog_command_join_circle_copy, null);
    }

    @Override
    protected void onContentViewReady(View contentView) {
        super.onContentViewReady(contentView);

        contentText = findViewById(R.id.tv_content);
        qqButton = findViewById(R.id.btn_qq);
        wechatButton = findViewById(R.id.btn_wechat);
        qqButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);

        contentText.setText(text.replaceAll("\0", "").replaceAll("\u000f", ""));
    }

    @Override
    protected int getWidth() {
        return (int) (UiUtils.getScreenWidth() * 0.75f);
    }

    @Override
    protected int getAnimationRes() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_qq:
                ShareClient.shareText(text, activity, "com.tencent.mobileqq.activity.JumpActivity");
                break;

            case R.id.btn_wechat:
                if (ShareClient.checkAppInstalled(activity, ShareClient.SHARE_WECHAT_FRIENDS, activity.getString(R.string.toast_hint_share_no_wechat))) {
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    activity.startActivity(intent);
                }
                break;

        }
    }
}
