/*
 * Follows a push from the JPush broadcast to a notification and back into the app. push() sends
 * the custom-message broadcast, notes() and tapOf() read the posted notifications and the intent
 * each tap delivers, and main() starts MainActivity with such an intent so its routing shows in
 * getNextStartedActivity. The tests check titles and texts, the type and sub_type put on taps,
 * RxBus events, which messages are dropped, and routing per type, including a notice for another
 * account. They also check that push stops on logout and comes back afterwards.
 */
package com.allaren.hairball.component.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.business.msg.ui.CircleNoticeActivity;
import com.allaren.hairball.business.msg.ui.SystemNoticeActivity;
import com.allaren.hairball.component.share.ShareTest;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.event.message.BaseMessageEvent;
import com.allaren.hairball.model.event.message.TextMessageEvent;
import com.allaren.base.util.RxBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jpush.android.api.JPushInterface;
import rx.Subscription;

/** A push message reaches the receiver, shows a notification, its tap is routed; push stops and restarts on log out. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The broadcast JPush sends for a custom message. */
    private static void push(String json) {
        // setPackage keeps delivery within this app. The JSON goes in
        // JPushInterface.EXTRA_MESSAGE, where the receiver reads it.
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app().getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, json);
        app().sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so it is idled before the caller looks
        // for notifications.
        ShadowLooper.idleMainLooper();
    }

    private static List<Notification> notes() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapOf(Notification n) {
        // Reads the Intent stored in the notification's PendingIntent, which is what a tap would
        // launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static ActivityController<MainActivity> main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }

    @Test
    public void pushedNoticeIsShownAndItsTapOpensTheNoticeScreen() {
        // The signed-in user is made the session's current user. The next test shows that user
        // messages are dropped while nobody is logged in.
        UserSession.setCurrentUser(TestBackend.signIn("13900320001", "pw123456"));
        ActivityController<MainActivity> front = main(new Intent(app(), MainActivity.class));
        // Counts are compared against before rather than zero, so notifications already posted
        // don't affect the checks.
        int before = notes().size();

        push("{\"type\":1000,\"time\":1700000000000,\"alert\":\"系统通知\",\"body\":{\"text\":\"你的帖子被推荐了\"}}");
        TestBackend.waitFor(() -> notes().size() > before);
        // The newest notification is last in the list, and it is kept for the tap check below.
        Notification n = notes().get(notes().size() - 1);
        assertEquals("系统通知", shadowOf(n).getContentTitle().toString());
        assertEquals("你的帖子被推荐了", shadowOf(n).getContentText().toString());
        push("{\"type\":6002,\"alert\":\"圈子互动\",\"body\":{\"text\":\"有人赞了你\"}}"); // a newer notification leaves this one's tap as it was
        TestBackend.waitFor(() -> notes().size() > before + 1);

        // Starting MainActivity with the saved tap intent runs its notification routing. For type
        // 1000 the first activity it starts must be SystemNoticeActivity.
        ActivityController<MainActivity> tapped = main(tapOf(n));
        Intent next = shadowOf(tapped.get()).getNextStartedActivity();
        assertEquals(SystemNoticeActivity.class.getName(), next.getComponent().getClassName());
        tapped.pause().stop().destroy();
        front.pause().stop().destroy();
    }

    @Test
    public void messagesAreCheckedAndDispatchedByType() {
        List<BaseMessageEvent> events = new CopyOnWriteArrayList<>();
        Subscription sub = RxBus.getInstance().toObservable(BaseMessageEvent.class).subscribe(events::add);
        UserSession.setCurrentUser(TestBackend.signIn("13900320002", "pw123456"));
        ActivityController<MainActivity> front = main(new Intent(app(), MainActivity.class));
        int before = notes().size();

        // circle interaction message: notification opening the circle notices on sub tab 1, and an event
        PushDispatcher.dispatch("{\"type\":6002,\"alert\":\"圈子互动\",\"body\":{\"text\":\"有人赞了你\"}}");
        // dispatch is called directly, without the broadcast, and must add exactly one
        // notification.
        TestBackend.waitFor(() -> notes().size() == before + 1);
        Intent tap = tapOf(notes().get(notes().size() - 1));
        // A 6002 message becomes a tap with type 96 and sub_type 1. A result of 0 would mean the
        // extra was never put.
        assertEquals(96, tap.getIntExtra("type", 0));
        assertEquals(1, tap.getIntExtra("sub_type", 0));
        // The RxBus subscriber received the message as a TextMessageEvent carrying the body's
        // text.
        assertTrue(events.get(events.size() - 1) instanceof TextMessageEvent);
        assertEquals("有人赞了你", ((TextMessageEvent) events.get(events.size() - 1)).getText());

        // a news tip without its article, broken JSON, and user messages while logged out are dropped
        int seen = events.size();
        // A type 3000 body with only describe, and the unparsable string on the next line, must
        // both be dropped without an exception reaching the test.
        PushDispatcher.dispatch("{\"type\":3000,\"alert\":\"新闻\",\"body\":{\"describe\":\"x\"}}");
        PushDispatcher.dispatch("{not json");
        // After logout, the same 6002 message that was accepted above must produce nothing.
        UserSession.logout();
        PushDispatcher.dispatch("{\"type\":6002,\"alert\":\"圈子互动\",\"body\":{\"text\":\"有人赞了你\"}}");
        // Idling flushes anything the dispatches posted before counting.
        ShadowLooper.idleMainLooper();
        // The only notification this test added is the first 6002 one, and no event arrived after
        // seen was taken.
        assertEquals(before + 1, notes().size());
        assertEquals(seen, events.size());
        sub.unsubscribe();
        front.pause().stop().destroy();
    }

    @Test
    public void notificationTapsAreRoutedByType() {
        // signIn also sets the session user, as the last test shows by reading
        // UserSession.getUserId after it; only the id is kept here.
        String me = TestBackend.signIn("13900320003", "pw123456").getId();
        // A notification intent with type 99 must open DetailActivity with the id passed through
        // unchanged.
        Intent article = new Intent(app(), MainActivity.class).putExtra("KEY_ACTIVITY_FROM", "FROM_NOTIFY")
                .putExtra("type", 99).putExtra("id", "42");
        ActivityController<MainActivity> c = main(article);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("id"));
        c.pause().stop().destroy();

        // Type 96 with sub_type 2 must open CircleNoticeActivity.
        Intent circle = new Intent(app(), MainActivity.class).putExtra("KEY_ACTIVITY_FROM", "FROM_NOTIFY").putExtra("type", 96).putExtra("sub_type", 2);
        c = main(circle);
        next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CircleNoticeActivity.class.getName(), next.getComponent().getClassName());
        c.pause().stop().destroy();

        // a comment notice meant for another account opens nothing
        Intent other = new Intent(app(), MainActivity.class).putExtra("KEY_ACTIVITY_FROM", "FROM_NOTIFY").putExtra("type", 97).putExtra("user_id", me + "9");
        // Appending "9" makes user_id differ from the signed-in id; for example, id 17 becomes
        // 179.
        c = main(other);
        // The refusal is reported as a toast, read through ShareTest.toast.
        assertEquals("该通知不属于当前登录账号", ShareTest.toast());
        Intent started = shadowOf(c.get()).getNextStartedActivity();
        // Either nothing is started, or something other than the comment notice screen.
        assertTrue(started == null || !started.getComponent().getClassName().endsWith("CommentNoticeActivity"));
        c.pause().stop().destroy();
    }

    @Test
    public void pushStopsOnLogOutAndRestartsAfterwards() {
        TestBackend.signIn("13900320004", "pw123456");
        // startPush gets the session user's id, which signIn set just above.
        PushManager.getInstance().startPush(app(), UserSession.getUserId());
        assertFalse(JPushInterface.isPushStopped(app()));
        UserSession.logout();
        // The check follows logout directly, so logout must stop push before it returns.
        assertTrue(JPushInterface.isPushStopped(app()));
        // Push comes back with no further call from the test, so the wait polls until it is
        // running again.
        TestBackend.waitFor(() -> !JPushInterface.isPushStopped(app()));
    }
}
