/*
 * Tests the earnings screen and the withdrawal screen against the backend. Each test signs a user
 * in, sets up the screen, and waits for text from the backend. It then clicks through and checks
 * the latest toast or dialog. The withdrawal test passes its balances as intent extras and marks
 * Alipay bound only in the local session.
 */
package com.allaren.hairball.business.dividend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** My earnings (ranking, details) and withdrawal to Alipay, which stays unauthorised. */
@RunWith(RobolectricTestRunner.class)
public class DividendTest {

    /** The app's toasts (ToastManager) carry their text in a custom view. */
    static String toast() {
        // Unlike the invite tests' helper, this casts the toast view straight to a TextView, so it
        // only reads toasts whose view is a single TextView.
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((android.widget.TextView) t.getView()).getText().toString();
    }

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void earningsShowTheRankingAndOpenTheDetails() {
        TestBackend.signIn("13900360001", "pw123456");
        ActivityController<MyDividendActivity> c = Robolectric.buildActivity(MyDividendActivity.class).setup().windowFocusChanged(true);
        MyDividendActivity a = c.get();
        TestBackend.waitFor(() -> TestBackend.texts(a.getWindow().getDecorView()).contains("我的收益"));
        // Runs main-looper tasks due within the next two seconds before the click.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        a.findViewById(R.id.btn_convert_money).performClick();
        // This user's convert button only toasts that there is no MQT to convert.
        TestBackend.waitFor(() -> "没有可分红的MQT".equals(toast()));

        // The details button starts the transaction-detail screen; the intent is checked by class,
        // then built by hand.
        a.findViewById(R.id.btn_look_detail).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserAwardDetailActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<UserAwardDetailActivity> d = Robolectric.buildActivity(UserAwardDetailActivity.class, next).setup();
        assertTrue(TestBackend.texts(d.get().getWindow().getDecorView()).contains("交易明细"));
        d.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    @Test
    public void anInviteRewardIsMqtAndItsMoneyShowsApart() {
        User inviter = TestBackend.signIn("13900360003", "pw123456");
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        // The second user signs in only to redeem the inviter's code; the inviter then signs in
        // again so the screen acts as the inviter.
        body.put("token", TestBackend.signIn("13900360004", "pw123456").getToken());
        body.put("inviteCode", inviter.getInviteCode());
        TestBackend.call("group/other/invite/entry", body); // the inviter earns 10 MQT
        TestBackend.signIn("13900360003", "pw123456");
        ActivityController<MyDividendActivity> c = Robolectric.buildActivity(MyDividendActivity.class).setup().windowFocusChanged(true);
        MyDividendActivity a = c.get();
        TestBackend.waitFor(() -> TestBackend.texts(a.getWindow().getDecorView()).contains("¥ 1.00")); // the ranking shows money
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        a.findViewById(R.id.btn_convert_money).performClick();
        // The convert dialog is the latest dialog; its 10.00 MQT and ¥ 1.00 lines show the reward
        // counted in MQT with its money shown apart.
        java.util.List<String> exchange = TestBackend.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(exchange.toString(), exchange.contains("兑换 10.00 MQT") && exchange.contains("可获得分红 ¥ 1.00"));
        c.pause().stop().destroy();
    }

    @Test
    public void withdrawalNeedsAlipayBoundOnTheServer() {
        TestBackend.signIn("13900360002", "pw123456");
        // valid 50 and history 0 are floats and sign_count 7 an int.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), WithdrawDepositsActivity.class)
                .putExtra("valid", 50f).putExtra("history", 0f).putExtra("sign_count", 7);
        ActivityController<WithdrawDepositsActivity> c = Robolectric.buildActivity(WithdrawDepositsActivity.class, in).setup().visible();
        WithdrawDepositsActivity a = c.get();
        RecyclerView amounts = (RecyclerView) a.findViewById(R.id.recycler_view);
        // Measuring and laying out to 1080 by 1000 by hand makes the RecyclerView create its rows;
        // without it getChildAt(0) would be null.
        amounts.measure(0, 0);
        amounts.layout(0, 0, 1080, 1000);
        amounts.getChildAt(0).performClick();

        a.findViewById(R.id.btn_withdraw_deposits).performClick();
        // With the session as signed in, the withdrawal is refused with 授权失败.
        TestBackend.waitFor(() -> "授权失败".equals(toast()));

        User u = UserSession.getCurrentUser();
        // Setting bindAli only changes the local session; the server still answers that Alipay
        // must be bound first.
        u.setBindAli(true);
        UserSession.setCurrentUser(u);
        a.findViewById(R.id.btn_withdraw_deposits).performClick();
        TestBackend.waitFor(() -> "请先绑定支付宝".equals(toast()));
        c.pause().stop().destroy();
    }
}
