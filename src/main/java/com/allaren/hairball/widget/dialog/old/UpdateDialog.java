/*
 * Builds a version-update prompt from a VersionUpdateResponse: the constructor fills the title,
 * body and buttons, and onClick handles the taps. When the installed version code is below the
 * parsed lowest allowed version, the dialog enters a forced mode. In that mode the left and close
 * buttons are hidden, back-cancel is off, and tapping upgrade opens the download URL but leaves
 * the dialog showing. Otherwise close dismisses, and upgrade opens the URL and then dismisses. The
 * URL is opened with an ACTION_VIEW intent started from an Activity context.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.SpUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.model.response.VersionUpdateResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.VersionUpdateHelper;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.HairBallImageView;

public class UpdateDialog extends ConfirmDialog {

    /**
     * Shared by every instance and styled once in the static block, so all dialogs show the same
     * span objects.
     */
    private static SpannableString titleText = new SpannableString("发现新版本");

    static {

        // The range 0 to 5 covers exactly the five characters of the title text, so the whole
        // title is black and 1.3 times larger.
        titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new RelativeSizeSpan(1.3f), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private VersionUpdateResponse updateInfo;

    private final TextView titleView;

    private final TextView bodyView;

    private final TextView rightButton;

    private final TextView leftButton;

    private final HairBallImageView closeButton;

    private final HairBallImageView topImage;

    private boolean forceUpdate = false;

    public UpdateDialog(Activity context, @NonNull VersionUpdateResponse info) {
        super(context, true);

        updateInfo = info;

        setBackgroundRes(R.drawable.shape_white_update_dialog);
        setClickRangeVisible(true);

        View rootContentView = inflater.inflate(R.layout.dialog_update_layout, null);
        titleView = rootContentView.findViewById(R.id.tv_title);
        bodyView = rootContentView.findViewById(R.id.tv_toast_body);
        rightButton = rootContentView.findViewById(R.id.tv_right);
        leftButton = rootContentView.findViewById(R.id.tv_left);
        closeButton = rootContentView.findViewById(R.id.aiv_close);
        topImage = rootContentView.findViewById(R.id.iv_top);

        if (!TextUtils.isEmpty(updateInfo.getVersion())) {

            // SPANNABLE lets the append below keep the spans and add the plain version, so version
            // "2.1" shows the styled title, a tab, then "v2.1".
            titleView.setText(titleText, TextView.BufferType.SPANNABLE);
            titleView.append(String.format("\tv%s", updateInfo.getVersion()));
        } else {

            titleView.setText(titleText);
        }

        if (!TextUtils.isEmpty(updateInfo.getText())) {
            bodyView.setText(updateInfo.getText());
        } else {

            bodyView.setText("更新内容: \r\n\r\n 1.优化app运行性能. \r\n 2.美化UI界面 \r\n 3.改进用户体验效果");
        }

        // For example, an installed code of 10 against a lowest of 12 forces the update, and an
        // installed code of 12 does not.
        if (AppUtils.getVersionCode(App.appContext) < VersionUpdateHelper.parseVersionCode(updateInfo.getLowest())) {
            forceUpdate = true;

            leftButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);

            rightButton.setText("升级");
            // With cancel off and both dismiss buttons hidden, only code can close a forced
            // dialog, because onClick skips dismiss in forced mode.
            setCancelable(false);
        } else {

            rightButton.setText("升级");
            leftButton.setVisibility(updateInfo.isLeftBtnGone() ? View.VISIBLE : View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            leftButton.setText("忽略");
        }

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Outside touches never close the dialog, in either mode.
        setCanceledOnTouchOutside(false);

        replaceContentView(rootContentView);

        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {

        UiUtils.onViewClick(v);
        switch (v.getId()) {

            case R.id.tv_left:
                if (updateInfo.isLeftBtnGone()) {

                    SpUtils.putBoolean("VERSION_INFO", "versionUserIsUpdate", false);
                }
                dismiss();
                break;
            case R.id.tv_right:
                String targetUrl = updateInfo.getUrl();
                if (!targetUrl.startsWith("http")) {

                    targetUrl = "http://" + targetUrl;
                }

                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(Uri.parse(targetUrl));

                Context context = this.context;
                // Starting an activity from a non-Activity context without a new-task flag fails
                // on Android, so this falls back to the foreground activity. If that is null too,
                // nothing is launched.
                if (context == null || !(context instanceof Activity)) {

                    context = AppTaskManager.getInstance().getCurrentActivity();
                }

                if (context != null) {
                    try {
                        context.startActivity(it);
                    } catch (Exception e) {

                        e.printStackTrace();
                        // If no handler accepts the view intent, the intent is retried on the
                        // stock browser component. An exception from this second attempt
                        // is logged.
                        it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

                        try {
                            context.startActivity(it);
                        } catch (Exception e2) {

                            e2.printStackTrace();
                        }
                    }

                }

                // Forced mode keeps the dialog up after the browser opens, so returning to the app
                // still shows the prompt.
                if (!forceUpdate) {

                    dismiss();
                }
                break;
            case R.id.aiv_close:
                dismiss();
                break;
        }
    }
}
