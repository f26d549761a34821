/*
 * Checks how HairballApi and FileTransfer calls against TestBackend deliver data and failures.
 * Result extends the app's ErrorHandlingSubscriber, so its own handling (toasts, session changes)
 * still runs before the test records the value or error and sets done, which await() polls through
 * TestBackend.waitFor. The session is logged out after every test, so a sign-in cannot leak into
 * the next one. code() reads the numeric code from either exception type, and lastToast() joins
 * the texts of the newest toast's view.
 */
package com.allaren.hairball.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import com.allaren.base.util.RxBus;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.IsRegisterResponseEntity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.request.UserInformationRequestBean;
import com.allaren.hairball.network.exception.ApiException;
import com.allaren.hairball.network.exception.MessageException;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.http.transfer.ProgressRequestBody;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.ProgressSubscriber;
import com.allaren.hairball.network.model.LoadResult;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import rx.Subscription;

/** The network rules the jobs rest on, through HairballApi against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /** Keeps what a call delivered, with the app's own error handling (hints on). */
    static class Result<T> extends ErrorHandlingSubscriber<T> {
        T value;
        Throwable error;
        /**
         * done is set last in each callback, so once await sees it the value or error is already
         * stored; volatile makes that write visible to the polling check.
         */
        volatile boolean done;

        Result() {
            super(RuntimeEnvironment.getApplication(), true);
        }

        @Override
        public void onNext(T t) {
            // super runs first so the app's own handling, such as a toast, has happened by the
            // time done becomes true.
            super.onNext(t);
            value = t;
            done = true;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            error = e;
            done = true;
        }

        Result<T> await() {
            TestBackend.waitFor(() -> done);
            return this;
        }
    }

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @After
    public void logout() {
        UserSession.logout();
    }

    private static int code(Throwable e) {
        // Anything that is not an ApiException is cast to ServerException, so another throwable
        // type fails this cast with a ClassCastException.
        return e instanceof ApiException ? ((ApiException) e).getCode() : ((ServerException) e).getCode();
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Texts are joined with no separator; null when no toast has been shown yet.
        return toast == null ? null : String.join("", TestBackend.texts(toast.getView()));
    }

    @Test
    public void envelopeDataAndErrorCodes() {
        TestBackend.signIn("13700010201", "secret1");
        // The sign-in makes sure the account exists for the register check; logging out again lets
        // the calls below run with no session token.
        UserSession.logout();

        Result<IsRegisterResponseEntity> registered = new Result<>();
        HairballApi.checkRegister("+86", "13700010201", registered);
        // A known phone reports isRegister 1.
        assertEquals(1, registered.await().value.getIsRegister());

        // business codes the screens route to fields arrive as ApiException with the server's text
        Result<User> wrongPassword = new Result<>();
        HairballApi.login("13700010201", "nope123", wrongPassword);
        assertTrue(wrongPassword.await().error instanceof ApiException);
        // The code and the message come straight from the server's reply, so a screen can show the
        // exact text.
        assertEquals(212, code(wrongPassword.error));
        assertEquals("密码错误", wrongPassword.error.getMessage());
        Result<User> unknownPhone = new Result<>();
        HairballApi.login("13700010299", "nope123", unknownPhone);
        // An unknown phone yields an error that ApiException.isTokenExpired accepts.
        assertTrue(ApiException.isTokenExpired(unknownPhone.await().error));

        // other failures are ServerException, shown with the server's text
        Result<User> missing = new Result<>();
        HairballApi.getUserProfile("987654321", missing);
        assertTrue(missing.await().error instanceof ServerException);
        assertEquals(404, code(missing.error));
        // The server's text reaches the user as a toast through ErrorHandlingSubscriber; it is
        // polled for because it may show after the error is delivered.
        TestBackend.waitFor(() -> "用户不存在".equals(lastToast()));

        // a lowest supported version above the installed one fails every call, OK or not
        TestBackend.start().publishVersion("9.0.0", 900, "9.0.0", "必须更新", "http://127.0.0.1/x.apk", true);
        try {
            Result<IsRegisterResponseEntity> outdated = new Result<>();
            HairballApi.checkRegister("+86", "13700010201", outdated);
            assertTrue(outdated.await().error instanceof MessageException);
        } finally {
            TestBackend.start().publishVersion("9.0.1", 901, "1.0.0", "", "http://127.0.0.1/x.apk", false);
        }
    }

    @Test
    public void tokenIsAddedToFormAndJsonCalls() {
        User user = TestBackend.signIn("13700010202", "secret1");

        // a form call without a user id answers for the session's own account
        Result<User> me = new Result<>();
        // A null user id makes the call answer for the signed-in account, checked by id and phone.
        HairballApi.getUserProfile(null, me);
        assertEquals(user.getId(), me.await().value.getId());
        assertEquals("13700010202", me.value.getPhone());

        // a JSON body call: the bean carries no token, the session's is added
        UserInformationRequestBean bean = new UserInformationRequestBean();
        bean.setNickName("令牌测试");
        bean.setSex(2);
        Result<String> saved = new Result<>();
        HairballApi.updateUserInfo(bean, saved);
        // A null error means the update was accepted; reading the profile again shows the new
        // nickname and sex 2.
        assertNull(saved.await().error);
        Result<User> again = new Result<>();
        HairballApi.getUserProfile(null, again);
        assertEquals("令牌测试", again.await().value.getNickName());
        assertEquals(2, again.value.getSex());
    }

    @Test
    public void uploadThenFetchByUrl() throws Exception {
        User user = TestBackend.signIn("13700010203", "secret1");
        File file = File.createTempFile("pic", ".jpg");
        // The bytes need not be a real picture; the test only checks that the same bytes come
        // back.
        byte[] bytes = "not really a picture".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        List<Object> uploaded = new ArrayList<>();
        FileTransfer.uploadFile(user.getToken(), file, new ProgressSubscriber(RuntimeEnvironment.getApplication(), true) {
            @Override
            public void onNext(Object o) {
                uploaded.add(o);
            }
        });
        TestBackend.waitFor(() -> !uploaded.isEmpty());
        // The first onNext delivers a LoadResult whose path is the URL of the uploaded file on the
        // local backend.
        String url = ((LoadResult) uploaded.get(0)).getPath();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Object> fetched = new ArrayList<>();
        // Downloads into an in-memory stream so the received bytes can be compared with the
        // uploaded ones.
        FileTransfer.downloadFile(url, out, new ProgressSubscriber(RuntimeEnvironment.getApplication(), true) {
            @Override
            public void onNext(Object o) {
                fetched.add(o);
            }
        });
        TestBackend.waitFor(() -> !fetched.isEmpty());
        assertTrue(((LoadResult) fetched.get(0)).isSuccess());
        assertArrayEquals(bytes, out.toByteArray());
    }

    /** An upload body written twice (a logging copy, then the real call) reaches each sink in full. */
    @Test
    public void uploadBodyWrittenTwiceReachesEachSink() throws Exception {
        // The same body object is written to two separate buffers, and each must receive the full
        // text.
        RequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("text/plain"), "twice"), null);
        Buffer first = new Buffer();
        Buffer second = new Buffer();
        body.writeTo(first);
        body.writeTo(second);
        assertEquals("twice", first.readUtf8());
        assertEquals("twice", second.readUtf8());
    }

    @Test
    public void forceLogoutCodesEndTheSession() {
        List<FlagEvent> events = new ArrayList<>();
        // The subscription is made before any sign-in so every FlagEvent sent when the session
        // ends is captured; it is removed at the end.
        Subscription sub = RxBus.getInstance().toObservable(FlagEvent.class).subscribe(events::add);

        // 211: the session's token was replaced by a login elsewhere
        TestBackend.signIn("13700010204", "secret1");
        Map<String, Object> body = new HashMap<>();
        body.put("phone", "13700010204");
        body.put("password", "secret1");
        // A second login for the same account, made directly on the backend, replaces the token
        // held by the session.
        TestBackend.call("user/login", body);
        Result<User> stale = new Result<>();
        HairballApi.getUserProfile(null, stale);
        assertEquals(211, code(stale.await().error));
        assertFalse(UserSession.isLoggedIn());
        assertEquals(1, events.size());
        // The 211 reply logs the session out and posts exactly one FlagEvent whose flag is false.
        assertFalse(events.get(0).getFlag());

        // 2002: a call that needs a user made without a token
        Result<String> noToken = new Result<>();
        // The session is gone after the 211, so this update goes out without a token and is
        // answered with 2002.
        HairballApi.updateUserInfo(new UserInformationRequestBean(), noToken);
        assertEquals(2002, code(noToken.await().error));
        TestBackend.waitFor(() -> "您还未登录，请先登录".equals(lastToast()));
        // The 2002 reply shows the login toast and posts a second FlagEvent.
        assertEquals(2, events.size());
        sub.unsubscribe();
    }
}
