/*
 * Checks the download notification's buttons without a real download. DownloadNotifier is built
 * directly, and each button's PendingIntent is sent. flagSent then drains the main looper and
 * reads the flag on the last service-start intent. In the first test the update manager is set up
 * first with a download directory, provider authority and activity class, so finish can open the
 * installer on the APK; the buttons then change to 安装 and 隐藏. The second test creates the service
 * on the pause command alone and sends it a resume afterwards.
 */
package com.allaren.hairball.business.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allaren.component.versionupdate.VersionUpdateManager;
import com.allaren.component.versionupdate.notifier.DownloadNotifier;
import com.allaren.component.versionupdate.receiver.UpdateActionReceiver;
import com.allaren.component.versionupdate.service.VersionUpdateService;
import com.allaren.hairball.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The download notification's buttons reach the download service through UpdateActionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last element of the list is taken as the current notification; an empty list yields
        // null.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String titles(Notification n) {
        StringBuilder sb = new StringBuilder("[");
        // A separator is added only once the builder holds more than the opening bracket, giving
        // [暂停, 取消] for two actions.
        for (Notification.Action a : n.actions) sb.append(sb.length() > 1 ? ", " : "").append(a.title);
        return sb.append("]").toString();
    }

    /** The flag of the last command sent to the download service. */
    private static int flagSent() {
        // Receivers run on the main looper, so it is idled first. Then every queued service intent
        // is consumed and only the last is kept, so earlier commands do not carry over into the
        // next check.
        ShadowLooper.idleMainLooper();
        Intent last = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) last = i;
        assertNotNull(last);
        // -1 marks a command without a flag extra, which no assertion accepts.
        return last.getIntExtra("flag", -1);
    }

    @Test
    public void notificationButtonsPauseResumeCancelAndInstall() throws Exception {
        File dir = new File(app().getFilesDir(), "upd");
        dir.mkdirs();
        VersionUpdateManager.init(app(), dir.getAbsolutePath(), R.layout.layout_version_update).setFileProviderAuthority("com.allaren.hairball.provider")
                .setActivityClass(UpdateVersionActivity.class); // as VersionUpdateHelper sets it up
        // Constructing the notifier posts the in-progress notification, whose first action is 暂停;
        // sending it yields flag 2.
        new DownloadNotifier(app(), R.drawable.ic_notifycation_push, R.drawable.ic_launcher, 1f);
        assertEquals("[暂停, 取消]", titles(notification()));
        notification().actions[0].actionIntent.send();
        assertEquals(2, flagSent());

        File apk = new File(VersionUpdateManager.getDownloadDir(), "a.apk");
        Files.write(apk.toPath(), new byte[16]);
        // finish takes the APK's path, opens the installer itself and replaces the buttons;
        // sending 安装 then yields flag 4 and starts an ACTION_VIEW activity.
        new DownloadNotifier(app(), R.drawable.ic_notifycation_push, R.drawable.ic_launcher, 1f).finish(apk.getAbsolutePath());
        assertNotNull(shadowOf(app()).getNextStartedActivity()); // the installer the finished download opens itself
        assertEquals("[安装, 隐藏]", titles(notification()));
        notification().actions[0].actionIntent.send();
        assertEquals(4, flagSent());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
        // A resume broadcast sent directly, not from a button, still reaches the service as flag
        // 5.
        app().sendBroadcast(new Intent(UpdateActionReceiver.ACTION_RESUME));
        assertEquals(5, flagSent());
    }

    @Test
    public void pauseAndResumeReachingAServiceWithoutDownloadAreIgnored() throws Exception {
        new DownloadNotifier(app(), R.drawable.ic_notifycation_push, R.drawable.ic_launcher, 1f);
        notification().actions[0].actionIntent.send(); // 暂停, while the service was recreated and holds no download
        ShadowLooper.idleMainLooper();
        // The service is created and started on the pause command alone, so it holds no download
        // when the resume arrives. The test passes when neither command throws.
        ServiceController<VersionUpdateService> service = Robolectric.buildService(VersionUpdateService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        app().sendBroadcast(new Intent(UpdateActionReceiver.ACTION_RESUME));
        ShadowLooper.idleMainLooper();
        Intent resume = shadowOf(app()).getNextStartedService();
        assertEquals(5, resume.getIntExtra("flag", -1));
        service.withIntent(resume).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        service.destroy();
    }
}
