/*
 * Checks the ranked feed on MainActivity's first tab against the shared test backend. Posts are
 * published through the backend, then the test waits for their rows, toggles a like, reads the
 * result back from the server, opens a post and taps the tab again to load recommendations. Static
 * fields hold the signed-in user and that user's test circle. useAccount replaces both and is also
 * called from MainActivityTest to publish as another account, and body() and post() need it to
 * have run first.
 */
package com.allaren.hairball.business.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.model.entity.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** The ranked feed lists the stand-in's posts; like, open detail, tap the tab again for recommendations. */
@RunWith(RobolectricTestRunner.class)
public class ListTopFragmentTest {

    /**
     * Static, so sign-in and circle creation happen once for this class's tests unless useAccount
     * is called again.
     */
    private static User me;
    /**
     * Kept as the raw id object from the group/add reply and sent back unchanged in each post
     * body.
     */
    private static Object groupId;

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Signs in (needs the application) and creates the test circle once. */
    @Before
    public void circle() {
        if (me == null) {
            useAccount(TestBackend.signIn("13900070001", "pw123456"));
        }
    }

    /** Posts made by {@link #post} go to a new circle of this user. */
    static void useAccount(User user) {
        me = user;
        Map<String, Object> g = body();
        // The nanoTime remainder modulo 1000000 adds up to six digits, so each call names its
        // circle differently.
        g.put("name", "榜单测试圈" + System.nanoTime() % 1000000);
        g.put("intro", "圈子简介");
        g.put("kind", "1");
        g.put("isAudit", "0");
        groupId = ((JSONObject) TestBackend.call("group/add", g)).get("id");
    }

    static Map<String, Object> body() {
        Map<String, Object> b = new HashMap<>();
        b.put("token", me.getToken());
        return b;
    }

    /** Publishes a one-picture post in the test circle; returns its id. */
    static String post(String title) {
        Map<String, Object> b = body();
        b.put("groupId", groupId);
        b.put("title", title);
        JSONObject img = new JSONObject();
        // The title's hashCode gives each post its own image file name; 400 by 300 is the declared
        // size.
        img.put("fileUrl", "http://127.0.0.1:1/" + title.hashCode() + ".jpg");
        img.put("fileType", "jpg");
        img.put("width", 400);
        img.put("height", 300);
        JSONArray imgs = new JSONArray();
        imgs.add(img);
        b.put("imgs", imgs);
        // String.valueOf turns the reply into text, so the content id is returned as a String
        // whatever JSON type the server sends.
        return String.valueOf(TestBackend.call("group/content/add", b));
    }

    /**
     * Reads the post with the current user's token, so the like flag reflects that user.
     */
    static JSONObject detail(String id) {
        Map<String, Object> b = body();
        b.put("contentId", id);
        return (JSONObject) TestBackend.call("content/getContentDetails", b);
    }

    /**
     * Looks only at laid-out children for a title view with exactly this text. It returns null
     * while the row is not bound, which the waitFor callers poll on.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_content_title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void feedListsLikesOpensAndRecommends() {
        String first = post("第一条帖子");
        post("第二条帖子");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
        MainActivity main = c.get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> row(list, "第一条帖子") != null && row(list, "第二条帖子") != null);

        // The first click must bring the server's likeCount to 1 with like true, and the second
        // must bring like back to false with a count of 0.
        row(list, "第一条帖子").findViewById(R.id.iv_up_icon).performClick();
        TestBackend.waitFor(() -> detail(first).getIntValue("likeCount") == 1);
        assertTrue(detail(first).getBooleanValue("like"));
        row(list, "第一条帖子").findViewById(R.id.iv_up_icon).performClick();
        TestBackend.waitFor(() -> !detail(first).getBooleanValue("like"));
        assertEquals(0, detail(first).getIntValue("likeCount"));

        row(list, "第一条帖子").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());

        // A newer post someone liked is recommended when the feed tab is tapped again.
        String fresh = post("新的推荐帖子");
        Map<String, Object> like = body();
        like.put("contentId", fresh);
        TestBackend.call("content/like", like);
        // onTabClick(0) is posted through the bottom bar, so it runs as a main-looper task rather
        // than inline in the test.
        main.findViewById(R.id.layout_bottom_button_group).post(() -> main.onTabClick(0));
        TestBackend.waitFor(() -> row(list, "新的推荐帖子") != null);
        // After the reload, the feed also shows the last-seen refresh marker row.
        assertTrue(TestBackend.texts(list).contains("上次看到这里 ,  点击刷新"));
        c.pause().stop().destroy();
    }
}
