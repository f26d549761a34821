package com.allaren.hairball.business.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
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
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

/** A published version is offered, downloaded with a notification and installed; cancel, pause and resume there; versions compared. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static BackendServer server;

    @BeforeClass
    public static void backend() {
        server = TestBackend.start();
    }

    /** Back to "1.0.0 is current": no update offered and no lowest version sent any more. */
    @AfterClass
    public static void withdraw() {
        server.publishVersion("1.0.0", 1000, null, null, null, false);
    }

    /** Each test runs in a new Application: the update manager is set up again, as on the app's first start. */
    @Before
    public void freshStart() {
        ReflectionHelpers.setStaticField(com.allaren.component.versionupdate.VersionUpdateManager.class, "config", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Uploads a file as the app's file client does (multipart, a "parameter" part with the token); returns its URL. */
    static String upload(BackendServer server, User user, String name, byte[] bytes) throws Exception {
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

    @Test
    public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
        byte[] apk = publish("1.0.1", 300 * 1024);

        // the phone has room for the download (Robolectric reports no free space by default)
        org.robolectric.shadows.ShadowStatFs.registerStats(com.allaren.hairball.utils.FileUtils.getExternalFilesDir(app()), 100000, 100000, 100000);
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
        ServiceController<VersionUpdateService> service = startDownload(start);
        assertNotNull(notification()); // the download shows its progress

        // the finished download opens the installer on the APK, handed over through the app's file provider
        TestBackend.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.allaren.hairball.provider", install.getData().getAuthority());
        java.io.File saved = new java.io.File(com.allaren.component.versionupdate.VersionUpdateManager.getDownloadDir(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(saved.toPath()));
        service.destroy();
        uc.pause().stop().destroy();
        sc.pause().stop().destroy();
    }

    private static int published = 100;

    /** Publishes this version, newer than any published before, with a random APK of this size; returns the APK. */
    private static byte[] publish(String version, int size) throws Exception {
        byte[] apk = new byte[size];
        new Random(++published).nextBytes(apk);
        server.publishVersion(version, published, "1.0.0", "修复若干问题", upload(server, TestBackend.signIn("13900290001", "pw123456"), "hairball-" + version + ".apk", apk), false);
        return apk;
    }

    /** 设置 -> 检查更新 -> 更新, as the user taps them; returns the download service, started with the command sent. */
    private static ServiceController<VersionUpdateService> tapUpdate() {
        org.robolectric.shadows.ShadowStatFs.registerStats(com.allaren.hairball.utils.FileUtils.getExternalFilesDir(app()), 100000, 100000, 100000);
        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true);
        sc.get().findViewById(R.id.btn_update).performClick();
        ActivityController<UpdateVersionActivity> uc = Robolectric.buildActivity(UpdateVersionActivity.class, nextStarted(UpdateVersionActivity.class)).setup();
        uc.get().findViewById(R.id.btn_update).performClick();
        uc.pause().stop().destroy();
        sc.pause().stop().destroy();
        return startDownload(shadowOf(app()).getNextStartedService());
    }

    /**
     * Starts the service on this command and runs the main thread's tasks one at a time until the download's
     * notification shows: a fast download's last callbacks, which clear it, can't run before it is seen.
     */
    private static ServiceController<VersionUpdateService> startDownload(Intent command) {
        ServiceController<VersionUpdateService> service = Robolectric.buildService(VersionUpdateService.class, command).create();
        service.get().onStartCommand(command, 0, 1);
        for (int tasks = 0; notification() == null && tasks < 100; tasks++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        return service;
    }

    /** Taps a button of the download notification: its broadcast reaches each receiver registered for it, the service each command sent. */
    private static void tap(String button, ServiceController<VersionUpdateService> service) {
        for (Notification.Action a : notification().actions) {
            Intent sent = shadowOf(a.actionIntent).getSavedIntent();
            if (button.equals(a.title.toString())) for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(sent)) r.onReceive(app(), sent);
        }
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) service.withIntent(i).startCommand(0, 2);
    }

    /** Waits until the stopped download has written its last bytes. */
    private static void stopped() {
        TestBackend.waitFor(() -> ShadowLog.getLogsForTag(VersionUpdateService.class.getName()).stream().anyMatch(l -> l.msg.startsWith("取消")));
    }

    /** The APK the installer is opened on. */
    private static byte[] installed() throws Exception {
        TestBackend.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        String name = shadowOf(app()).getNextStartedActivity().getData().getLastPathSegment();
        return java.nio.file.Files.readAllBytes(new java.io.File(com.allaren.component.versionupdate.VersionUpdateManager.getDownloadDir(), name).toPath());
    }

    @Test
    public void updatingAgainAfterCancelDownloads() throws Exception {
        byte[] apk = publish("1.0.2", 1536 * 1024);
        tap("取消", tapUpdate());
        stopped();
        Thread.sleep(500); // the user comes back later than the dialog's 500 ms throttle
        ServiceController<VersionUpdateService> service = tapUpdate();
        assertArrayEquals(apk, installed());
        service.destroy();
    }

    @Test
    public void pauseAndResumeFromTheNotificationGiveTheServedFile() throws Exception {
        byte[] apk = publish("1.0.3", 1536 * 1024);
        ServiceController<VersionUpdateService> service = tapUpdate();
        tap("暂停", service);
        stopped();
        tap("恢复", service);
        assertArrayEquals(apk, installed());
        service.destroy();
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
}
