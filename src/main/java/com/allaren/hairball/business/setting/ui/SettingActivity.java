/*
 * Settings screen showing the user's phone, the cache size, the app version and a dot for unread
 * service replies, with one tap handler per row. The feedback row chooses between the reply list
 * and a new-feedback screen using reply flags kept in `UserSession`, and asks the server only when
 * neither flag is set. The phone label refreshes on every `PlainEvent` posted to `RxBus`, and the
 * reply dot refreshes on each resume. Measuring and clearing the cache run through
 * `TaskScheduler`, and their label updates are queued back separately.
 */
package com.allaren.hairball.business.setting.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.login.ui.AuthPasswordActivity;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.event.PlainEvent;
import com.allaren.hairball.model.response.ReplyVerdictResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.VersionUpdateHelper;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import com.allaren.image.ImageLoader;
import com.tencent.bugly.beta.tinker.TinkerManager;

import java.util.Locale;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView phoneLabel;
    private TextView cacheLabel;
    private TextView versionLabel;
    /**
     * Label whose end drawable serves as the unread-reply dot.
     */
    private TextView feedbackDot;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        this.phoneLabel = findViewCached(R.id.tv_phone);
        this.cacheLabel = findViewCached(R.id.tv_cache);
        this.versionLabel = findViewCached(R.id.tv_version);
        this.feedbackDot = findViewCached(R.id.tv_feed_help);
        setClickListeners(this, R.id.ll_change_phone, R.id.rl_feedback, R.id.rl_about, R.id.rl_exit, R.id.rl_clean_cache, R.id.btn_update);

        // Logs the current and new patch ids, and shows them as a toast only for test accounts.
        // Returning false leaves the long press unconsumed, so releasing the button can still
        // deliver the normal click and start an update check.
        findViewCached(R.id.btn_update).setOnLongClickListener(view -> {
            try {
                String info = "versionId <" + TinkerManager.getTinkerId() + "> newVersionId <" + TinkerManager.getNewTinkerId() + ">";
                Log.i("bugly", info);
                if (UserSession.isTestAccount()) {
                    ToastUtils.showToast(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });

        // Changing the phone and logging out need an account, so guests don't see those rows.
        if (!UserSession.isLoggedIn()) {
            findViewCached(R.id.ll_change_phone).setVisibility(View.GONE);
            findViewCached(R.id.rl_exit).setVisibility(View.GONE);
        }

        // With a transparent status bar, the title bar grows by the status bar height and is
        // padded by the same amount, so its content sits below the bar.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            findViewCached(R.id.layout_title_bar).getLayoutParams().height += StatusBarUtils.getStatusBarHeight(App.appContext);
            findViewCached(R.id.layout_title_bar).setPadding(0, StatusBarUtils.getStatusBarHeight(App.appContext), 0, 0);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        updatePhoneLabel();
        loadCacheSize();
        updateVersionLabel();
        updateFeedbackDot();

        // Any `PlainEvent` triggers a phone refresh, whatever the event carries.
        addSubscription(RxBus.getInstance().toObservable(PlainEvent.class)
                .subscribe(plainEvent -> updatePhoneLabel()));
    }

    private void updateVersionLabel() {
        String versionName = AppUtils.getVersionName(App.appContext);
        // A missing version name leaves the label empty instead of showing "(vnull)".
        if (versionName != null) {
            versionLabel.setText(String.format("(v%s)", versionName));
        } else {
            versionLabel.setText("");
        }
    }

    private void updatePhoneLabel() {
        // When logged out the label is left untouched; its row is hidden in `initView` anyway.
        if (UserSession.isLoggedIn()) {
            String phone = UserSession.getPhone();
            if (!TextUtils.isEmpty(phone)) {
                phoneLabel.setText(String.format("(%s)", phone));
            } else {
                phoneLabel.setText("");
            }
        }

    }

    /**
     * Reads the cache size through `runNowIfBackground`, then queues the label update with
     * `TaskScheduler.schedule`. The value is divided by 1024 twice with integer division, so
     * 5,500,000 shows as "(5M)".
     */
    private void loadCacheSize() {
        TaskScheduler.runNowIfBackground(() -> {
            long cacheSize = FileCacheHelper.getTotalCacheSize(App.appContext);

            TaskScheduler.schedule(() -> cacheLabel.setText(
                    String.format(Locale.getDefault(), "(%sM)", cacheSize / 1024 / 1024)));
        });
    }

    /**
     * On the dialog's first button the user is logged out and the screen closes. If the factory
     * returns no dialog, nothing is shown.
     */
    private void showLogoutDialog() {
        Dialog logoutDialog = DialogFactory.createDialog(1, null, new DialogFactory.ClickListener() {
            @Override
            public void onFirstClick() {
                super.onFirstClick();
                UserSession.logoutAndNotify(SettingActivity.this);
                SettingActivity.this.onBackPressed();
            }
        });
        if (logoutDialog != null) {
            logoutDialog.show();
        }
    }

    /**
     * Shows loading, deletes cached files through `TaskScheduler`, and then on the UI thread sets
     * the label to "(0M)". It also clears the image loader's memory cache and hides the loading
     * state.
     */
    private void clearCache() {
        showLoading();
        TaskScheduler.runNowIfBackground(() -> {
            FileCacheHelper.clearCache(getApplicationContext());
            runOnUiThread(() -> {
                cacheLabel.setText(String.format(Locale.getDefault(), "(%sM)", 0));
                ImageLoader.with(App.appContext).getConfiguration().getMemoryCache().clear();//同时清缓存内存
                hideLoading();
            });
        });
    }

    /**
     * Guests always go to the submit screen. A logged-in user with a known reply goes to the list.
     * Otherwise the server is asked, and its answer is cached via `setServiceReply`, so a positive
     * reply lets later taps skip the request.
     */
    private void onFeedbackClick() {
        if (!UserSession.isLoggedIn()) {//没有登录
            openFeedbackSubmit();
        } else {
            if (UserSession.isServiceUnreadReply() || UserSession.isServiceReply()) {
                openFeedbackList();
            } else {
                //查询是否有回复
                HairballApi.getReplyVerdict(new LoadingSubscriber<ReplyVerdictResponse>(this, false) {
                    @Override
                    public void onNext(ReplyVerdictResponse replyVerdictResponse) {
                        super.onNext(replyVerdictResponse);
                        UserSession.setServiceReply(replyVerdictResponse.hasReply());
                        if (replyVerdictResponse.hasReply()) {
                            openFeedbackList();
                        } else {
                            openFeedbackSubmit();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A failed check falls back to the submit screen, so the tap still opens
                        // something.
                        openFeedbackSubmit();
                    }
                });
            }
        }
    }

    private void openFeedbackList() {
        openActivity(FeedbackListActivity.class);
        animateFadeRightIn();
    }

    private void openFeedbackSubmit() {
        openActivity(FeedbackSubmitActivity.class);
        animateFadeRightIn();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        UiUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.btn_update:
                onUpdateClick(v);
                break;
            case R.id.ll_change_phone:
                AuthPasswordActivity.start(this);
                break;
            case R.id.rl_feedback:
                onFeedbackClick();
                break;
            case R.id.rl_about:
                openActivity(AboutActivity.class);
                animateFadeRightIn();
                break;
            case R.id.rl_clean_cache:
                clearCache();
                break;
            case R.id.rl_exit:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    private void onUpdateClick(View v) {
        // The update check runs only when online, and its subscription is tied to this screen
        // through `addSubscription`.
        if (NetworkMonitor.getInstance().isConnected()) {
            addSubscription(VersionUpdateHelper.checkUpdate(self, this));
        } else {
            ToastUtils.showError(R.string.network_non);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so coming back from the feedback screens shows the current
        // unread flag.
        updateFeedbackDot();
    }

    private void updateFeedbackDot() {
        if (UserSession.isServiceUnreadReply()) {
            // Adds 4dp of padding before showing the dot drawable. The else branch removes the
            // drawable but leaves this padding in place.
            feedbackDot.setPaddingFloat(AppUtils.dpToPx(4.0F), 0.0F, 0.0F, 0.0F);
            feedbackDot.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.shape_circle_theme_color, 0);
        } else {
            feedbackDot.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
