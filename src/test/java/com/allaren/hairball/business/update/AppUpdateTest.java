package com.allaren.hairball.business.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.allaren.component.versionupdate.VersionUpdateManager;
import com.allaren.component.versionupdate.notifier.DownloadNotifier;
import com.allaren.component.versionupdate.receiver.UpdateActionReceiver;
import com.allaren.component.versionupdate.service.VersionUpdateService;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.setting.ui.SettingActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.response.VersionUpdateResponse;
import com.allaren.hairball.network.exception.MessageException;
import com.allaren.hairball.network.model.Response;
import com.allaren.hairball.network.util.ResponseTransformer;
import com.allaren.stub.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** J29: a published version is offered, downloaded with a notification and installed; forced updates; notification buttons. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static BackendServer server;
    /** Each publication gets a higher code than the ones before, so the last one published is the current one. */
    private static int seq = 100;

    @BeforeClass
    public static void backend() {
        server = TestBackend.start();
    }

    /** Back to "1.0.0 is current": no update offered and no lowest version sent any more. */
    @AfterClass
    public static void withdraw() {
        server.publishVersion("1.0.0", ++seq, null, null, null, false);
    }

    /** Uploads a file as the app's file client does (multipart, a "parameter" part with the token); returns its URL. */
    private static String upload(User user, String name, byte[] bytes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "upload/user").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"parameter\"\r\nContent-Type: application/json; charset=utf-8\r\n\r\n{\"token\":\""
                + user.getToken() + "\"}\r\n--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
                + "\"\r\nContent-Type: multipart/form-data\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("url");
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent nextStarted(Class<?> type) {
        TestBackend.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String titles(Notification n) {
        StringBuilder sb = new StringBuilder("[");
        for (Notification.Action a : n.actions) sb.append(sb.length() > 1 ? ", " : "").append(a.title);
        return sb.append("]").toString();
    }

    /** The flag of the last command sent to the download service. */
    private static int flagSent() {
        ShadowLooper.idleMainLooper();
        Intent last = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) last = i;
        assertNotNull(last);
        return last.getIntExtra("flag", -1);
    }

    @Test
    public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
        User admin = TestBackend.signIn("13900290001", "pw123456");
        byte[] apk = new byte[300 * 1024];
        new Random(29).nextBytes(apk);
        server.publishVersion("1.0.1", ++seq, "1.0.0", "修复若干问题", upload(admin, "hairball-1.0.1.apk", apk), false);

        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true);
        sc.get().findViewById(R.id.btn_update).performClick();
        ActivityController<UpdateVersionActivity> uc = Robolectric.buildActivity(UpdateVersionActivity.class, nextStarted(UpdateVersionActivity.class)).setup();
        UpdateVersionActivity dialog = uc.get();
        String shown = TestBackend.texts(dialog.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("发现新版本\tv1.0.1") && shown.contains("修复若干问题"));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_left).getVisibility()); // asked for by the user: no "ignore"

        dialog.findViewById(R.id.btn_update).performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(VersionUpdateService.class.getName(), start.getComponent().getClassName());
        ServiceController<VersionUpdateService> service = Robolectric.buildService(VersionUpdateService.class, start).create().startCommand(0, 1);
        TestBackend.waitFor(() -> notification() != null
                && String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).contains("点击安装"));

        // the finished download opens the installer on the APK, handed over through the app's file provider
        TestBackend.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.allaren.hairball.provider", install.getData().getAuthority());
        try (InputStream in = app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        service.destroy();
        uc.pause().stop().destroy();
        sc.pause().stop().destroy();
    }

    @Test
    public void versionsAreComparedByTheirDigitsAndAnOutdatedAppIsHeldBack() {
        VersionUpdateResponse r = new VersionUpdateResponse();
        r.setVersion("1.0.1");
        r.setLowest("1.0.0");
        assertTrue(r.isNeedUpdate());
        assertFalse(r.isForceUpdate());
        r = new VersionUpdateResponse();
        r.setVersion("1.0.0");
        r.setLowest("1.0.1");
        assertFalse(r.isNeedUpdate());
        assertTrue(r.isForceUpdate());

        Response<String> reply = new Response<>();
        reply.setCode(200);
        reply.setData("ok");
        assertEquals("ok", new ResponseTransformer<String>().call(reply)); // no androidLowest
        reply.setAndroidLowest("1.0.0");
        assertEquals("ok", new ResponseTransformer<String>().call(reply));
        reply.setAndroidLowest("1.0.1");
        try {
            new ResponseTransformer<String>().call(reply);
            throw new AssertionError("an app below androidLowest must be stopped");
        } catch (MessageException expected) {
        }
    }

    @Test
    public void aRaisedLowestVersionForcesTheUpdateThatCannotBeDismissed() throws Exception {
        User me = TestBackend.signIn("13900290002", "pw123456");
        server.publishVersion("1.0.2", ++seq, "1.0.2", "必须更新", upload(me, "hairball-1.0.2.apk", new byte[2048]), true);
        // any call now fails; the app then asks for the update and shows it as forced
        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true);
        sc.get().findViewById(R.id.rl_feedback).performClick();
        nextStarted(com.allaren.hairball.business.setting.ui.FeedbackSubmitActivity.class); // the failed reply check falls back to the form
        ActivityController<UpdateVersionActivity> uc = Robolectric.buildActivity(UpdateVersionActivity.class, nextStarted(UpdateVersionActivity.class)).setup();
        UpdateVersionActivity dialog = uc.get();
        assertTrue(TestBackend.texts(dialog.getWindow().getDecorView()).toString().contains("必须更新"));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_close).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_left).getVisibility());
        assertFalse(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        uc.pause().stop().destroy();
        sc.pause().stop().destroy();
        withdraw();
    }

    @Test
    public void notificationButtonsPauseResumeCancelAndInstall() throws Exception {
        File dir = new File(app().getFilesDir(), "upd");
        dir.mkdirs();
        VersionUpdateManager.init2(app(), dir.getAbsolutePath(), R.layout.layout_version_update).setDescription("com.allaren.hairball.provider");
        new DownloadNotifier(app(), R.drawable.ic_notifycation_push, R.drawable.ic_launcher, 1f);
        assertEquals("[暂停, 取消]", titles(notification()));
        notification().actions[0].actionIntent.send();
        assertEquals(2, flagSent());

        File apk = new File(VersionUpdateManager.getDownloadDir(), "a.apk");
        Files.write(apk.toPath(), new byte[16]);
        new DownloadNotifier(app(), R.drawable.ic_notifycation_push, R.drawable.ic_launcher, 1f).finish(apk.getAbsolutePath());
        assertNotNull(shadowOf(app()).getNextStartedActivity()); // the installer the finished download opens itself
        assertEquals("[安装, 隐藏]", titles(notification()));
        notification().actions[0].actionIntent.send();
        assertEquals(4, flagSent());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
        // only files of the download folder are installed
        app().sendBroadcast(new Intent(UpdateActionReceiver.ACTION_INSTALL).putExtra("path", new File(dir, "../x.apk").getPath()));
        assertEquals(4, flagSent());
        assertNull(shadowOf(app()).getNextStartedActivity());
        app().sendBroadcast(new Intent(UpdateActionReceiver.ACTION_RESUME));
        assertEquals(5, flagSent());
    }
}
