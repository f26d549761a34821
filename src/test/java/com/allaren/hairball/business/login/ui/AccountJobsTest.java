/*
 * Runs the login, registration, password reset, phone change and invite-login screens against the
 * test backend. `open` records each screen's controller, and the `@After` hook destroys them and
 * logs out, so each test starts with no session. Helpers create complete accounts, read
 * verification codes the backend recorded, and commit picker dialogs. Outcomes are then checked
 * through `UserSession`, the push client, `RxBus` events and direct backend calls such as
 * `user/login` and `user/getInformation`.
 */
package com.allaren.hairball.business.login.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.model.entity.CountrySortModel;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.model.event.FlagEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import rx.Subscription;

/** Log in, register, forgot password, change phone, driven through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit builds a new instance per test, so this list only ever holds the current test's
     * screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @After
    public void close() {
        // Screens are destroyed newest first. Logging out afterwards keeps a session from leaking
        // into the next test.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        UserSession.logout();
    }

    private <A extends android.app.Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        opened.add(c);
        return c.get();
    }

    /** A complete account (profile filled, so login does not ask for it again), logged out. */
    static User account(String phone, String password) {
        User u = TestBackend.signIn(phone, password);
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        // For an 11-digit phone this keeps the last four digits, e.g. "13700010001" gives the
        // nickname "账号0001". Filling the nickname and sex is what lets a later login skip profile
        // completion.
        body.put("nickName", "账号" + phone.substring(7));
        body.put("sex", 1);
        TestBackend.call("user/addInformation", body);
        UserSession.logout();
        return u;
    }

    /** The login screen with a registered phone typed in, once it has switched to password login. */
    private LoginActivity loginWith(String phone, Intent intent) {
        LoginActivity login = open(LoginActivity.class, intent);
        View root = login.getWindow().getDecorView();
        type(root, R.id.et_phone_number, phone);
        // Typing a registered number is expected to hide the step indicator. This screen is waited
        // for before the password is used.
        TestBackend.waitFor(() -> root.findViewById(R.id.rl_login_step_point).getVisibility() == View.GONE);
        return login;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    @Test
    public void logInByPhoneAndPassword() throws Exception {
        account("13700010001", "secret1");
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // the log-out's push restart is done
        // Push is stopped before logging in, so the later `isPushStopped` check shows that login
        // itself resumed it.
        JPushInterface.stopPush(RuntimeEnvironment.getApplication());
        List<FlagEvent> events = new ArrayList<>();
        // Every `FlagEvent` posted while the screen logs in is collected. Unsubscribing right
        // after the screen finishes bounds the count checked below to exactly one.
        Subscription sub = RxBus.getInstance().toObservable(FlagEvent.class).subscribe(events::add);

        LoginActivity login = loginWith("13700010001", new Intent());
        View root = login.getWindow().getDecorView();
        type(root, R.id.et_pwd, "secret1");
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(login::isFinishing);
        sub.unsubscribe();

        assertTrue(UserSession.isLoggedIn());
        assertEquals("13700010001", UserSession.getPhone());
        // the session survives a restart: memory emptied, the stored user is read back
        String token = UserSession.getToken();
        // Setting the static `currentUser` field to null through reflection empties the in-memory
        // session. `getToken` then has to rebuild it from stored data and return the same token.
        Field memory = UserSession.class.getDeclaredField("currentUser");
        memory.setAccessible(true);
        memory.set(null, null);
        assertEquals(token, UserSession.getToken());
        assertEquals(1, events.size());
        assertTrue(events.get(0).getFlag());
        assertFalse(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
        assertEquals(UserSession.getUserId(), JPushInterface.alias);
    }

    private static String code(String phone) {
        // Polls until the backend has recorded a code for this phone, then reads it again to
        // return it.
        TestBackend.waitFor(() -> TestBackend.start().lastCode(phone) != null);
        return TestBackend.start().lastCode(phone);
    }

    /**
     * Confirms whatever the latest dialog's wheel shows and runs the main looper, so the chosen
     * value is written to the page before it is read.
     */
    private static void commitPicker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_commit).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static JSONObject profile(String token) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        return (JSONObject) TestBackend.call("user/getInformation", body);
    }

    @Test
    public void registerWithCodeThenCompleteProfile() throws Exception {
        String phone = "13700010002";
        LoginActivity login = open(LoginActivity.class, new Intent());
        View root = login.getWindow().getDecorView();
        // country code picker: the pinyin side bar jumps to the letter, a row returns its code
        click(root, R.id.tv_phone_area);
        Intent pick = shadowOf(login).getNextStartedActivity();
        CountryPhoneActivity countries = open(CountryPhoneActivity.class, pick);
        ListView list = countries.findViewById(R.id.lv_main);
        View bar = countries.findViewById(R.id.sidebar_country);
        // The side bar is given a 20 by 270 frame, so the touch's y position falls inside it.
        bar.layout(0, 0, 20, 270);
        // The touch is at y = 270 × 25 / 27 + 2 = 252, just past the 25/27 mark of the bar. The
        // list is expected to jump so that the selected row is the one checked next.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 270f * 25 / 27 + 2, 0));
        int row = list.getSelectedItemPosition();
        assertEquals("中国", ((CountrySortModel) list.getAdapter().getItem(row)).countryName);
        list.performItemClick(null, row, row);
        assertTrue(countries.isFinishing());
        shadowOf(login).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("+86", ((TextView) root.findViewById(R.id.tv_phone_area)).getText().toString());

        type(root, R.id.et_phone_number, phone);
        TestBackend.waitFor(() -> "注册".contentEquals(((TextView) root.findViewById(R.id.tv_title)).getText()));
        click(root, R.id.tv_request_verify_code);
        type(root, R.id.et_verify_code, code(phone));
        type(root, R.id.et_pwd, "secret2");
        // The next button's selected state stands for "form complete". It is checked before
        // clicking so a missing field fails here, not at the server.
        assertTrue(root.findViewById(R.id.btn_login_next).isSelected());
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterInfoActivity.class.getName(), next.getComponent().getClassName());

        RegisterInfoActivity info = open(RegisterInfoActivity.class, next);
        View page = info.getWindow().getDecorView();
        // The info page opens with a dialog showing, and it has to close before the fields are
        // filled.
        TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(page, R.id.et_nike_name, "毛球新人");
        click(page, R.id.tv_sex);
        // No wheel is moved, so each commit takes the dialog's initial value. The asserts below
        // pin those values for sex and area.
        commitPicker();
        click(page, R.id.tv_area);
        commitPicker();
        assertEquals("男", ((TextView) page.findViewById(R.id.tv_sex)).getText().toString());
        assertEquals("北京市 北京市", ((TextView) page.findViewById(R.id.tv_area)).getText().toString());
        // avatar: the picker hands back a local picture, uploaded on "next"
        click(page, R.id.iv_user_head);
        Intent picker = shadowOf(info).getNextStartedActivity();
        File head = File.createTempFile("head", ".jpg");
        // Five known bytes are written, so the download below can prove that the avatar was
        // uploaded unchanged.
        Files.write(head.toPath(), new byte[]{1, 2, 3, 4, 5});
        PublishMediaBean media = new PublishMediaBean();
        media.setCacheFilePath(head.getPath());
        shadowOf(info).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("imageUrl", media));
        assertTrue(page.findViewById(R.id.btn_next).isSelected());
        click(page, R.id.btn_next);
        TestBackend.waitFor(info::isFinishing);

        assertEquals(phone, UserSession.getPhone());
        JSONObject me = profile(UserSession.getToken());
        assertEquals("毛球新人", me.getString("nickName"));
        assertEquals(1, me.getIntValue("sex"));
        assertEquals(110000, me.getIntValue("province"));
        assertEquals(110100, me.getIntValue("city"));
        // The stored head URL is fetched and must return exactly the bytes written to the temp
        // file.
        try (InputStream in = new URL(me.getString("headUrl")).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, in.readAllBytes());
        }

        // the agreement page opens from the assets
        click(root, R.id.tv_copy_right);
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals("file:///android_asset/HairBallProtocol.html", web.getStringExtra("extra_url"));
        try (InputStream in = login.getAssets().open("HairBallProtocol.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("毛球用户服务协议"));
        }
    }

    /**
     * Logs in directly against the backend. An `IllegalStateException` from the call counts as a
     * refused login; any other exception propagates.
     */
    private static boolean loginWorks(String phone, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("phone", phone);
        body.put("password", password);
        try {
            TestBackend.call("user/login", body);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Test
    public void forgotPasswordResetsItAndLogsIn() {
        String phone = "13700010003";
        account(phone, "oldpass1");
        LoginActivity login = loginWith(phone, new Intent());
        View root = login.getWindow().getDecorView();
        click(root, R.id.btn_forget_psw);
        Intent forgetIntent = shadowOf(login).getNextStartedActivity();
        ForgetPswActivity forget = open(ForgetPswActivity.class, forgetIntent);
        View page = forget.getWindow().getDecorView();
        type(page, R.id.et_phone_num, phone);
        click(page, R.id.tv_request_verify_code);
        type(page, R.id.et_verify_code, code(phone));
        type(page, R.id.et_password_first, "newpass1");
        type(page, R.id.et_password_second, "newpass1");
        assertTrue(page.findViewById(R.id.tv_next_step).isSelected());
        click(page, R.id.tv_next_step);
        TestBackend.waitFor(forget::isFinishing);
        // The reset screen's result code is passed on with no data. The login screen must then
        // finish with the session already set to this phone.
        shadowOf(login).receiveResult(forgetIntent, shadowOf(forget).getResultCode(), null);

        assertTrue(login.isFinishing());
        assertEquals(phone, UserSession.getPhone());
        assertTrue(loginWorks(phone, "newpass1"));
        assertFalse(loginWorks(phone, "oldpass1"));
    }

    @Test
    public void changePhoneAfterPasswordCheck() {
        account("13700010004", "secret4");
        // The account helper logs out, so signing in again gives the password check screen a
        // session.
        TestBackend.signIn("13700010004", "secret4");
        AuthPasswordActivity auth = open(AuthPasswordActivity.class, new Intent().putExtra("type", 1));
        View root = auth.getWindow().getDecorView();
        assertTrue(TestBackend.texts(root).containsAll(java.util.Arrays.asList("更换手机号", "下一步")));
        type(root, R.id.et_pwd, "wrong44");
        click(root, R.id.btn_next_step);
        // A wrong password must set an error on the field and leave the screen open for a retry.
        TestBackend.waitFor(() -> ((EditText) root.findViewById(R.id.et_pwd)).getError() != null);
        assertEquals("密码错误", ((EditText) root.findViewById(R.id.et_pwd)).getError().toString());
        type(root, R.id.et_pwd, "secret4");
        click(root, R.id.btn_next_step);
        TestBackend.waitFor(auth::isFinishing);
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(ChangePhoneActivity.class.getName(), next.getComponent().getClassName());

        ChangePhoneActivity change = open(ChangePhoneActivity.class, next);
        View page = change.getWindow().getDecorView();
        type(page, R.id.et_phone_number, "13700010005");
        click(page, R.id.tv_request_verify_code);
        type(page, R.id.et_verify_code, code("13700010005"));
        click(page, R.id.btn_change_phone_number);
        TestBackend.waitFor(change::isFinishing);

        assertEquals("13700010005", UserSession.getPhone());
        assertTrue(loginWorks("13700010005", "secret4"));
        assertFalse(loginWorks("13700010004", "secret4"));
    }

    @Test
    public void incompleteProfileLoginOpensProfileCompletion() {
        String phone = "13700010006";
        // The account is registered directly through the backend, with no profile step. That
        // leaves it incomplete, which is the case this test needs.
        Map<String, Object> body = new HashMap<>();
        body.put("phone", phone);
        body.put("areaCode", "+86");
        TestBackend.call("user/getVerificationCode", body);
        body.put("code", code(phone));
        body.put("password", "secret6");
        TestBackend.call("user/register", body);

        LoginActivity login = loginWith(phone, new Intent());
        View root = login.getWindow().getDecorView();
        type(root, R.id.et_pwd, "secret6");
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterInfoActivity.class.getName(), next.getComponent().getClassName());
        // The password is passed to profile completion under "pwd", and no session exists until
        // that step is done.
        assertEquals("secret6", next.getStringExtra("pwd"));
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void registerCodeErrorsVoiceCodeAndCountdown() {
        String phone = "13700010007";
        LoginActivity login = open(LoginActivity.class, new Intent());
        View root = login.getWindow().getDecorView();
        TextView sms = root.findViewById(R.id.tv_request_verify_code);
        TextView voice = root.findViewById(R.id.btn_forget_psw);
        type(root, R.id.et_phone_number, phone);
        // For an unregistered number the forget-password button turns into the voice-code button,
        // so the click below requests a voice code.
        TestBackend.waitFor(() -> "通过语音获取验证码".contentEquals(voice.getText()));
        click(root, R.id.btn_forget_psw);
        String code = code(phone);
        TestBackend.waitFor(() -> !sms.isClickable());
        assertFalse(voice.isClickable());
        // Three seconds of simulated time move the countdown label to 57. While it counts down,
        // neither code button is clickable.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("57秒后再次获取", sms.getText().toString());

        EditText codeInput = root.findViewById(R.id.et_verify_code);
        // The wrong code is chosen to differ from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        type(root, R.id.et_pwd, "secret7");
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(() -> codeInput.getError() != null);
        assertEquals("验证码错误", codeInput.getError().toString());
        assertFalse(login.isFinishing());

        // Running the clock 60 more seconds ends the countdown, and the SMS button comes back with
        // its original text.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(sms.isClickable());
        assertEquals("发送验证码", sms.getText().toString());
        codeInput.setText(code);
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(login::isFinishing);
        assertEquals(RegisterInfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFromCircleInviteWrongPasswordThenResultOk() {
        account("13700010008", "secret8");
        CircleInviteActionBean invite = new CircleInviteActionBean();
        invite.setInviteCode("ABC123");
        // The invite is carried in the "data" extra. With it, a successful login is expected to
        // end with `RESULT_OK` for the caller.
        LoginActivity login = loginWith("13700010008", new Intent().putExtra("data", invite));
        View root = login.getWindow().getDecorView();
        EditText password = root.findViewById(R.id.et_pwd);
        password.setText("wrong88");
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(() -> password.getError() != null);
        assertEquals("密码错误", password.getError().toString());
        assertFalse(UserSession.isLoggedIn());
        password.setText("secret8");
        // After the failed attempt the button is re-enabled only asynchronously, so the test waits
        // before clicking again.
        TestBackend.waitFor(() -> root.findViewById(R.id.btn_login_next).isEnabled());
        click(root, R.id.btn_login_next);
        TestBackend.waitFor(login::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserSession.isLoggedIn());
    }
}
