/*
 * Lets the user pick a withdrawal amount from a grid and withdraw it, binding an Alipay account
 * first if the user has none. The starting totals arrive as intent extras, are kept in fields, and
 * are updated after each successful withdrawal. When the screen closes they go back to the caller
 * as the activity result. An unbound user goes through three steps: the server is asked for a
 * signed auth string, the Alipay SDK's authV2 runs on an IO thread, and the result comes back to
 * the main thread through authHandler. There the auth code is bound on the server, and only then
 * does the withdrawal run.
 */
package com.allaren.hairball.business.dividend.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.allaren.base.util.RxBus;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.StatusBarUtils;

import payment.AlipayAuthResult;

import com.allaren.hairball.business.dividend.adapter.WithdrawAmountAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.UserCenterCountChangeEvent;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.GridSpacingDecoration;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;
import com.allaren.hairball.widget.recyclerview.GridRecyclerView;

import com.allaren.base.util.TaskScheduler;

import com.allaren.hairball.data.UserSession;

import com.allaren.hairball.network.api.DividendApi;

import com.allaren.hairball.network.listener.LoadingSubscriber;

import com.allaren.hairball.widget.dialog.ConfirmDialog;

import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.Map;

public class WithdrawDepositsActivity extends SampleActivity implements WithdrawAmountAdapter.OnAmountSelectListener
{

    private TextView historyMoneyView;
    private TextView awardCountView;
    private TextView descriptionView;
    private WithdrawAmountAdapter withdrawAdapter;

    /**
     * Running totals shown on screen: historyMoney is the amount already withdrawn and validMoney
     * is the balance still available; both change only after the server accepts a withdrawal.
     */
    private float historyMoney = 0;
    private float validMoney = 0;
    private int signCount;

    private static final int MSG_AUTH = 2;    // 授权
    /**
     * Created with the no-argument constructor on the main thread, so it is tied to the main
     * looper; this is what lets the IO-thread auth result reach UI code and network subscriptions
     * safely.
     */
    @SuppressLint("HandlerLeak")
    private Handler authHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_AUTH:
                    // msg.obj is the map returned by authV2 in requestAlipayAuth.
                    AlipayAuthResult result = new AlipayAuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = result.getResultStatus();
                    // Binding goes ahead only when the status is "9000" and the result code is
                    // "200"; any other combination, including a null value, shows the failure
                    // toast.
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(result.getResultCode(), "200")) {
                        // 用授权码绑定支付宝
                        addSubscription(DividendApi.bindAlipay(result.getAuthCode(), new LoadingSubscriber<String>(App.appContext, true) {
                            @Override
                            public void onNext(String s)
                            {
                                super.onNext(s);
                                // The local user is marked as bound so that later withdrawals skip
                                // the auth round trip, and then the withdrawal the user asked for
                                // continues.
                                User user = UserSession.getCurrentUser();
                                if (user != null) {
                                    user.setBindAli(true);
                                    UserSession.setCurrentUser(user);
                                }
                                withdraw();
                            }
                        }));
                    }
                    else {
                        ToastUtils.showToast("授权失败");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void withdraw()
    {
        int amount = withdrawAdapter.getSelectedAmount();
        // The amount is an integer while validMoney is a float, so a selection of 10 against a
        // balance of 9.5 is rejected; a selection of zero or less is rejected too.
        if (amount <= 0 || amount > validMoney) {
            ToastUtils.showToast("余额不足，无法提现!");
            return;
        }

        addSubscription(DividendApi.withdraw(amount, new LoadingSubscriber<String>(App.appContext, true) {
            @Override
            public void onNext(String s)
            {
                super.onNext(s);
                // The server accepted the request, so the cached user is updated to match: the
                // balance drops by the amount and the sign-in count resets to zero. The
                // user-centre listeners are then notified through RxBus.
                User user = UserSession.getCurrentUser();
                if (user != null) {
                    user.setSignInCount(0);
                    user.setBalance(user.getBalance() - amount);
                    UserSession.setCurrentUser(user);
                    RxBus.getInstance().post(new UserCenterCountChangeEvent(UserCenterCountChangeEvent.TYPE_FOURTH));
                }
                // Example: with history 3, valid 12.5 and amount 10, the totals become history 13
                // and valid 2.5, and these are the values onBackPressed returns.
                historyMoney = historyMoney + amount;
                validMoney = validMoney - amount;
                WithdrawDepositsActivity.this.signCount = 0;
                refreshMoneyViews();
                // The adapter gets the reset count of zero so the grid reflects the lost streak.
                withdrawAdapter.setSignCount(WithdrawDepositsActivity.this.signCount);
                showWithdrawSuccessDialog();
            }
        }));
    }

    @Override
    protected boolean isCreateAllowed()
    {
        // Reads the totals written by start; these fields feed initView, withdraw and the result.
        // With no usable balance (zero or below) the screen is not created at all.
        Intent intent = getIntent();
        validMoney = intent.getFloatExtra("valid", 0);
        historyMoney = intent.getFloatExtra("history", 0);
        signCount = intent.getIntExtra("sign_count", 0);
        if (validMoney <= 0) {
            ToastUtils.showToast("余额不足");
            return false;
        }
        return super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_dividend_withdraw_deposits;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);
        if (UiUtils.supportsTranslucentStatusBar(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }

        TextView title = findViewCached(R.id.tv_title);
        title.setText("提现");
        descriptionView = findViewCached(R.id.tv_description);
        GridRecyclerView recyclerView = findViewCached(R.id.recycler_view);
        historyMoneyView = findViewCached(R.id.tv_money_history);
        awardCountView = findViewCached(R.id.tv_award_all_count);
        refreshMoneyViews();
        recyclerView.setLayoutManager(new FixGridLayoutManager(getApplicationContext(), 3));
        int spaceSize = (int) AppUtils.dpToPx(15);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, spaceSize, false, false, true));
        // Cell width is the screen width minus 48dp and two 15dp gaps, split across 3 columns; on
        // a 1080px screen at density 3 that is (1080 - 144 - 90) / 3 = 282px.
        int width = (UiUtils.getScreenWidth() - (int) AppUtils.dpToPx(48) - (spaceSize * 2)) / 3;
        withdrawAdapter = new WithdrawAmountAdapter(this, recyclerView, width, signCount);
        recyclerView.setAdapter(withdrawAdapter);

        findViewCached(R.id.btn_withdraw_deposits).setOnClickListener(v -> {  // to withdraw
            if (withdrawAdapter != null) {
                // Nothing selected yields zero or less, so the user is asked to choose first;
                // otherwise the flow goes through auth, which falls straight into withdraw when
                // the account is already bound.
                if (withdrawAdapter.getSelectedAmount() <= 0) {
                    ToastUtils.showToast("请先选择要提现的金额!");
                }
                else {
                    requestAlipayAuth();
                }
            }
            else {
                onBackPressed();
                ToastUtils.showToast("提现发生错误!");
            }
        });

        findViewCached(R.id.tv_title).setOnClickListener(v -> showWithdrawSuccessDialog());
    }

    private void refreshMoneyViews()
    {
        historyMoneyView.setText(NumFormatUtils.formatTwoDecimals(historyMoney));
        awardCountView.setText(NumFormatUtils.formatTwoDecimals(validMoney));
    }

    private void requestAlipayAuth()
    {
        // A missing network stops the flow before any server or SDK call; a missing user stops it
        // silently.
        if (!NetworkStateUtils.isNetworkAvailable(self)) {
            ToastUtils.showToast("请先打开网络!!");
            return;
        }
        User user = UserSession.getCurrentUser();
        if (user == null) {
            return;
        }

        if (user.isBindAli()) {
            withdraw();
            return;
        }

        addSubscription(DividendApi.getAlipayAuthInfo(new LoadingSubscriber<String>(App.appContext, true) {
            @Override
            public void onNext(String s)
            {
                super.onNext(s);
                // The response must be a JSON object with a non-empty authInfo string, which is
                // the signed payload the Alipay SDK expects.
                JSONObject object = JSON.parseObject(s);
                if (object == null) {
                    ToastUtils.showToast("授权签名获取失败");
                    return;
                }
                final String authInfo = object.getString("authInfo");
                if (TextUtils.isEmpty(authInfo)) {
                    ToastUtils.showToast("签名为空, 停止操作");
                    return;
                }
                // authV2 blocks while the Alipay auth UI is shown, so it runs off the main thread;
                // its result is posted to authHandler rather than handled here.
                TaskScheduler.scheduleOnIo(() -> {
                    AuthTask authTask = new AuthTask(WithdrawDepositsActivity.this);
                    Map<String, String> result = authTask.authV2(authInfo, true);
                    Message msg = new Message();
                    msg.what = MSG_AUTH;
                    msg.obj = result;
                    authHandler.sendMessage(msg);
                });
            }
        }));
    }

    private void showWithdrawSuccessDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle("提现成功");
        dialog.setMessage("1.由于银行审批限制，提现申请将在24小时内到账；如遇高峰期，可能会有延迟，请耐心等待\n" +
                "2.请及时关注 我的收益 中的交易明细，查看交易记录\n" +
                "3.提现到账查询：支付宝->我的->账单，如有名称为“转账示例网络服务商”的交易记录，即提现到账成功");
        dialog.setConfirmText("我知道了");
        dialog.setCancelText("取消");
        // Confirming closes the screen through onBackPressed so the updated totals are set as the
        // result.
        dialog.setConfirmCallback(() -> {
            onBackPressed();
            return false;
        });
        dialog.show();
    }

    /**
     * Extra keys must match those read in isCreateAllowed; the caller gets the result under
     * request code 27.
     */
    public static void start(@NonNull BaseActivity activity, int signCount, float historyMoney, float validMoney)
    {
        Intent intent = new Intent(activity.getApplicationContext(), WithdrawDepositsActivity.class);
        intent.putExtra("sign_count", signCount);
        intent.putExtra("history", historyMoney);
        intent.putExtra("valid", validMoney);
        activity.startActivityForResult(intent, 27);
        activity.animateFadeRightIn();
    }

    @Override
    public void onBackPressed()
    {
        // The result must be set before super.onBackPressed finishes the activity, otherwise the
        // caller would not receive the updated totals.
        Intent intent = new Intent();
        intent.putExtra("history", historyMoney);
        intent.putExtra("valid", validMoney);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onAmountSelected(int position)
    {
        if (position == 1) {
            descriptionView.setText("1元提现说明: \r\n连续解锁1天的用户即可获得一次1元提现机会，提现后则重新计算累计解锁天数");
        }
        else if (position == 3) {
            descriptionView.setText("3元提现说明: \r\n连续解锁2天的用户即可获得一次3元提现机会，提现后则重新计算累计解锁天数");
        }
        else if (position == 10) {
            descriptionView.setText("10元提现说明: \r\n连续解锁7天的用户即可获得一次10元提现机会，提现后则重新计算累计解锁天数");
        }
        else if (position == 30) {
            descriptionView.setText("30元提现说明: \r\n连续解锁15天的用户即可获得一次30元提现机会，提现后则重新计算累计解锁天数");
        }
        else if (position == 50) {
            descriptionView.setText("50元提现说明: \r\n连续解锁25天的用户即可获得一次50元提现机会，提现后则重新计算累计解锁天数");
        }
        else if (position == 100) {
            descriptionView.setText("100元提现说明: \r\n连续解锁45天的用户即可获得一次100元提现机会，提现后则重新计算累计解锁天数");
        }
        else {
            descriptionView.setText("");
        }
    }
}
