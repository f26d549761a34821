/*
 * Exercises the messages tab, index 2 of the bottom bar, whose four notice rows sit at adapter
 * positions 0 to 3 and open when a row's background view is clicked. notices() seeds an isAudit 1
 * circle, a post, the owner's own comment, a join, a comment and a like from another user, and a
 * forbid entry for the owner, so each row has unread text. openMessages builds MainActivity and
 * switches tabs, waiting for the bar and then for the fourth row. opens() clicks a row, checks the
 * target class, builds that screen from the started intent and waits for given text. Other tests
 * cover a refused token, a logged-out session and RxBus pushes older or newer than server time.
 */
package com.allaren.hairball.business.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.msg.ui.CircleNoticeActivity;
import com.allaren.hairball.business.msg.ui.CommentNoticeActivity;
import com.allaren.hairball.business.msg.ui.NoticeCorrelationActivity;
import com.allaren.hairball.business.msg.ui.SystemNoticeActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.message.UserMessageEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The messages tab (four notice rows with the stand-in's unread counts, mark read, the four notice screens). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

    /**
     * One constant serves both the owner's sign-in and the forbid entry, so both refer to the same
     * account.
     */
    private static final String OWNER = "13904010001";
    /**
     * Set by notices(); unread() uses this token, so it only works after notices has run.
     */
    private static User owner;
    private static User other;

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Sends the user's token plus alternating String keys and values to path; kv must have an even
     * length.
     */
    static Object call(User u, String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return TestBackend.call(path, body);
    }

    /** Another user asks to join the owner's circle, comments on the owner's post and likes the owner's comment; the owner gets a system notice. */
    private static void notices(String suffix) {
        other = TestBackend.signIn("13904010002", "secret1");
        owner = TestBackend.signIn(OWNER, "secret1");
        int circle = ((JSONObject) call(owner, "group/add", "name", "消息圈" + suffix, "intro", "简介", "kind", 1, "isAudit", 1, "img", "")).getIntValue("id");
        String post = (String) call(owner, "group/content/add", "groupId", circle, "title", "我的帖子" + suffix);
        String mine = ((com.alibaba.fastjson.JSONObject) call(owner, "discuss/add", "originalId", post, "text", "自己的评论" + suffix)).getString("id");
        call(other, "group/join", "groupId", circle);
        call(other, "discuss/add", "originalId", post, "text", "路过评论" + suffix);
        call(other, "discuss/addOperation", "discussId", mine, "operation", "1");
        // TestBackend.start() is called again for its returned handle, whose forbidUser adds an
        // entry for OWNER with a suffixed reason that the first row later shows.
        TestBackend.start().forbidUser(OWNER, "封禁通知" + suffix);
    }

    /**
     * Reads one section's unread count for the owner from discuss/messageCount; the main test sums
     * four sections and waits for zero.
     */
    static int unread(String profile) {
        return ((JSONObject) call(owner, "discuss/messageCount")).getJSONObject(profile).getIntValue("count");
    }

    /**
     * Matches bar children by the Integer stored under tag R.id.tag_bottom_layout, not by label
     * text.
     */
    static View tab(Activity main, int index) {
        ViewGroup bar = main.findViewById(R.id.layout_bottom_button_group);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(bar.getChildAt(i).getTag(R.id.tag_bottom_layout))) return bar.getChildAt(i);
        }
        throw new AssertionError("no tab " + index);
    }

    /**
     * Reflection failures become AssertionError, so the calling test fails without a throws
     * clause.
     */
    static boolean badge(Activity main, int index) {
        try {
            java.lang.reflect.Field f = tab(main, index).getClass().getDeclaredField("needNotifyCircle");
            f.setAccessible(true);
            return f.getBoolean(tab(main, index));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for unbound positions, so callers wait first,
     * as openMessages does for position 3; a null holder here throws.
     */
    static View row(Activity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_main);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null when the bottom text is not VISIBLE, which is how a row with nothing unread is
     * detected.
     */
    static String subtitle(Activity main, int position) {
        android.widget.TextView t = row(main, position).findViewById(R.id.tv_notify_right_text_bottom);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static ActivityController<MainActivity> openMessages() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // More than two bottom-bar children must exist before index 2 can be looked up.
        TestBackend.waitFor(() -> main.get().findViewById(R.id.layout_bottom_button_group) != null
                && ((ViewGroup) main.get().findViewById(R.id.layout_bottom_button_group)).getChildCount() > 2);
        tab(main.get(), 2).performClick();
        TestBackend.waitFor(() -> main.get().findViewById(R.id.recycler_main) != null
                && ((RecyclerView) main.get().findViewById(R.id.recycler_main)).findViewHolderForAdapterPosition(3) != null);
        return main;
    }

    /**
     * Returns the new screen's controller still running, so a caller can keep working with it, as
     * the circle-notice case does before tearing it down.
     */
    private static <T extends Activity> ActivityController<T> opens(Activity main, int position, Class<T> screen, String shown) {
        row(main, position).findViewById(R.id.v_notify_item_bg).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup().windowFocusChanged(true);
        View root = c.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> TestBackend.texts(root).stream().anyMatch(s -> s.contains(shown)));
        return c;
    }

    @Test
    public void rowsShowUnreadCountsAndOpenEachNoticeScreenMarkingItRead() {
        notices("A");
        ActivityController<MainActivity> main = openMessages();
        MainActivity a = main.get();
        // Waits on the comment row, then checks the forbid reason, the other user's comment, a
        // fixed like suffix, and that the circle row has some text.
        TestBackend.waitFor(() -> subtitle(a, 1) != null);
        assertEquals("封禁通知A", subtitle(a, 0));
        assertEquals("路过评论A", subtitle(a, 1));
        assertTrue(subtitle(a, 2).endsWith("赞了你"));
        assertNotNull(subtitle(a, 3));
        assertTrue(badge(a, 2));

        opens(a, 0, SystemNoticeActivity.class, "封禁通知A").pause().stop().destroy();
        opens(a, 1, CommentNoticeActivity.class, "路过评论A").pause().stop().destroy();
        opens(a, 2, NoticeCorrelationActivity.class, "自己的评论A").pause().stop().destroy();
        ActivityController<CircleNoticeActivity> circle = opens(a, 3, CircleNoticeActivity.class, "申请加入圈子「消息圈A」");
        ((android.support.design.widget.TabLayout) circle.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        View page = circle.get().findViewById(R.id.view_pager);
        TestBackend.waitFor(() -> TestBackend.texts(page).stream().anyMatch(s -> s.contains("赞了你的评论")));
        circle.pause().stop().destroy();
        // Opening the four screens must mark every section read on the server before the main
        // screen is resumed.
        TestBackend.waitFor(() -> unread("forbiddenLog") + unread("discuss") + unread("UnReadLog") + unread("group") == 0);
        main.pause().resume(); // back on the main screen
        // Once resumed, all four subtitles must become hidden and the messages badge must be
        // cleared.
        TestBackend.waitFor(() -> subtitle(a, 0) == null && subtitle(a, 1) == null && subtitle(a, 2) == null && subtitle(a, 3) == null);
        assertFalse(badge(a, 2));
        main.pause().stop().destroy();
    }

    /** The circle-notice row still opens its screen when marking read is refused (the user logged in on another device). */
    @Test
    public void refusedMarkReadOpensTheCircleNoticesWithoutACrash() {
        TestBackend.signIn("13904010004", "secret1");
        ActivityController<MainActivity> main = openMessages();
        MainActivity a = main.get();
        Map<String, Object> elsewhere = new HashMap<>();
        elsewhere.put("phone", "13904010004");
        elsewhere.put("password", "secret1");
        TestBackend.call("user/login", elsewhere); // a new token: the app's one is refused now
        row(a, 3).findViewById(R.id.v_notify_item_bg).performClick();
        assertEquals(CircleNoticeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Waits a fixed 1.5 s of wall time so the refused mark-read reply arrives while the
        // activity is alive; the test only checks that nothing throws.
        long answered = System.currentTimeMillis() + 1500;
        TestBackend.waitFor(() -> System.currentTimeMillis() > answered);
        main.pause().stop().destroy();
    }

    @Test
    public void loggedOutTabShowsTheLoginPromptAndRowsOpenNothing() {
        UserSession.logout();
        ActivityController<MainActivity> main = openMessages();
        MainActivity a = main.get();
        // With no session the login button is shown, and a row click only raises a toast and
        // starts no activity.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_login).getVisibility());
        row(a, 1).findViewById(R.id.v_notify_item_bg).performClick();
        assertEquals("您还未登录，请先登录", ((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        main.pause().stop().destroy();
    }

    @Test
    public void pushesNewerThanTheShownStateAddToTheRowsAndOlderOnesAreDropped() {
        other = TestBackend.signIn("13904010002", "secret1");
        User me = TestBackend.signIn("13904010003", "secret1");
        int circle = ((JSONObject) call(me, "group/add", "name", "推送圈", "intro", "简介", "kind", 1, "isAudit", 0, "img", "")).getIntValue("id");
        String post = (String) call(me, "group/content/add", "groupId", circle, "title", "推送帖");
        call(other, "group/join", "groupId", circle);
        call(other, "discuss/add", "originalId", post, "text", "推送前评论");
        ActivityController<MainActivity> main = openMessages();
        MainActivity a = main.get();
        TestBackend.waitFor(() -> "推送前评论".equals(subtitle(a, 1)));
        // Server time is the reference: a push 60 000 ms older must leave the subtitle as it was,
        // while one 60 000 ms newer replaces it with a message built from the sender's nickname.
        long shown = com.allaren.base.ServerClock.getInstance().getServerTime();
        User sender = new User();
        sender.setNickName("小明");
        RxBus.getInstance().post(new UserMessageEvent(shown - 60_000, "旧").setUser(sender));
        TestBackend.waitFor(() -> true);
        assertEquals("推送前评论", subtitle(a, 1));
        RxBus.getInstance().post(new UserMessageEvent(shown + 60_000, "新").setUser(sender));
        TestBackend.waitFor(() -> subtitle(a, 1) != null);
        assertEquals("小明给你发了一条评论", subtitle(a, 1));
        main.pause().stop().destroy();
    }
}
