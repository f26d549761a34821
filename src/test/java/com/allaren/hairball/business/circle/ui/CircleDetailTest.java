/*
 * Exercises the circle home screen against TestBackend. It also holds helpers the other circle
 * tests reuse: token-bearing backend calls, circle and post creation, view lookup by text, row
 * lookup and a looper idle. Tests open CircleDetailActivity with only an id and a name, so the
 * screen loads the rest itself. Feed rows are found by their titles and acted on, and each effect
 * is confirmed with direct backend reads. Clicks on rows after the first action are preceded by
 * idle, so earlier UI work has run.
 */
package com.allaren.hairball.business.circle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.listtop.ui.PostContentActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.model.request.PublishMediaBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Circle home - posts, join, like, forward to another circle, the post button. */
@RunWith(RobolectricTestRunner.class)
public class CircleDetailTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Posts to path with the user's token plus the key-value pairs from kv; for example, call(u,
     * "group/join", "groupId", 7) sends the token and groupId 7. kv must alternate String keys and
     * values: an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException. A pair whose key is "token" replaces the user's token.
     */
    static Object call(User u, String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return TestBackend.call(path, body);
    }

    /**
     * Creates a circle with intro "简介" and kind 1, passing audit as isAudit (these tests use 0 for
     * open and 1 for approval). The new id is read from the reply.
     */
    static int newCircle(User owner, String name, int audit) {
        return ((JSONObject) call(owner, "group/add", "name", name, "intro", "简介", "kind", 1, "isAudit", audit, "img", "")).getIntValue("id");
    }

    /**
     * Depth-first search for a shown TextView whose text equals text exactly. It returns the first
     * match in child order, or null. Views that are not shown are skipped, so a hidden match does
     * not count.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Climbs from v to the ancestor whose parent is a RecyclerView, which is the list row. v must
     * sit inside a RecyclerView; otherwise the climb runs out of View parents and throws.
     */
    static View itemOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Runs main-looper tasks due within the next 500 ms, letting posted UI work such as list
     * refreshes finish.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the home with only "id" and "name", so the screen has to fetch the circle itself.
     */
    private static ActivityController<CircleDetailActivity> open(int id, String name) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CircleDetailActivity.class).putExtra("id", id).putExtra("name", name);
        return Robolectric.buildActivity(CircleDetailActivity.class, in).setup().windowFocusChanged(true);
    }

    /** A picture post (the circle list drops posts without media). */
    static String newPost(User u, int circle, String title) {
        // The reply is cast to String and used as the new post's id.
        return (String) call(u, "group/content/add", "groupId", circle, "title", title,
                "imgs", JSONArray.parseArray("[{\"fileUrl\":\"http://127.0.0.1:1/p.jpg\",\"fileType\":\"jpg\",\"width\":400,\"height\":300}]"));
    }

    /**
     * Reads one post's detail as the given user; the tests read the like flag as the user who
     * liked the post.
     */
    private static JSONObject post(User u, Object id) {
        return (JSONObject) call(u, "group/content/detail/get", "contentId", id);
    }

    @Test
    public void visitorJoinsLikesForwardsAndOpensCompose() {
        User owner = TestBackend.signIn("13907181001", "pw123456");
        int fish = newCircle(owner, "鱼缸", 0);
        int target = newCircle(owner, "转发目标", 0);
        String postId = newPost(owner, fish, "第一条");
        User visitor = TestBackend.signIn("13907181002", "pw123456");
        // The visitor joins only target, so fish stays a circle to join from its home, and target
        // is where the post can be forwarded.
        call(visitor, "group/join", "groupId", target);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        TestBackend.waitFor(() -> find(main.get().getWindow().getDecorView(), "圈子") != null);
        find(main.get().getWindow().getDecorView(), "圈子").performClick();
        View tabs = main.get().findViewById(R.id.tab_circle_sliding);
        TestBackend.waitFor(() -> find(tabs, "转发目标") != null); // joined circles are the forward targets

        ActivityController<CircleDetailActivity> home = open(fish, "鱼缸");
        View root = home.get().getWindow().getDecorView();
        // Waits for both the post and the "加入" button, so the feed and the join state have loaded.
        TestBackend.waitFor(() -> find(root, "第一条") != null && find(root, "加入") != null);
        find(root, "加入").performClick();
        TestBackend.waitFor(() -> find(root, "已加入") != null);
        // After joining an open circle, the visitor's role in the details is 0.
        assertEquals(0, ((JSONObject) call(visitor, "group/details/get", "groupId", fish)).getIntValue("role"));

        idle();
        itemOf(find(root, "第一条")).findViewById(R.id.iv_up_icon).performClick();
        // The like is confirmed from the server, not from the icon.
        TestBackend.waitFor(() -> post(visitor, postId).getBooleanValue("like"));

        idle();
        itemOf(find(root, "第一条")).findViewById(R.id.btn_transmit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View row = find(dialog.getWindow().getDecorView(), "转发目标");
        // Clicking the row holding "转发目标" forwards the post there; success shows the "转发成功" toast.
        itemOf(row).performClick();
        TestBackend.waitFor(() -> "转发成功".equals(CircleCreateTest.toast()));
        JSONArray forwarded = ((JSONObject) call(visitor, "group/content/list/get", "groupId", target, "pageNum", 1, "pageSize", 10)).getJSONArray("list");
        // The forwarded post is first in the target circle's list and keeps the original title.
        assertEquals("第一条", forwarded.getJSONObject(0).getString("title"));

        idle();
        home.get().findViewById(R.id.btn_post_content).performClick();
        Intent compose = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PostContentActivity.class.getName(), compose.getComponent().getClassName());
        // The composer receives the circle id under "id"; the -1 default would mean the extra is
        // missing.
        assertEquals(fish, compose.getIntExtra("id", -1));
        home.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** A post published from the circle's page shows at the top of its feed. */
    @Test
    public void publishedPostShowsAtTheTopOfItsCircle() throws java.io.IOException {
        User owner = TestBackend.signIn("13907181021", "pw123456");
        int cats = newCircle(owner, "猫窝", 0);
        newPost(owner, cats, "旧帖");
        ActivityController<CircleDetailActivity> home = open(cats, "猫窝");
        View root = home.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> find(root, "旧帖") != null);
        RecyclerView list = (RecyclerView) itemOf(find(root, "旧帖")).getParent();
        // top is the adapter position of the old post before publishing.
        int top = list.getChildAdapterPosition(itemOf(find(root, "旧帖")));
        idle();
        home.get().findViewById(R.id.btn_post_content).performClick();
        Intent compose = shadowOf(home.get()).getNextStartedActivity();
        // what the composer hands back on 发布: a title and an uploaded picture
        PublishMediaBean pic = new PublishMediaBean();
        pic.setFileType("jpg");
        pic.setUrl("http://127.0.0.1:1/new.jpg");
        // Writes a one-byte temp file so the cache path points at a real file.
        pic.setCacheFilePath(java.nio.file.Files.write(java.io.File.createTempFile("new", ".jpg").toPath(), new byte[]{1}).toString());
        PostContentEntity post = new PostContentEntity();
        post.setGroupId(cats);
        post.setTitle("新帖");
        post.setLabels(new java.util.ArrayList<>());
        post.getImgs().add(pic);
        // Hands back a composer result under "send_entity", with the circle id, the title and one
        // picture.
        shadowOf(home.get()).receiveResult(compose, android.app.Activity.RESULT_OK, new Intent().putExtra("send_entity", post));
        TestBackend.waitFor(() -> find(root, "新帖") != null);
        // The new post takes the position the old post had.
        assertEquals(top, list.getChildAdapterPosition(itemOf(find(root, "新帖"))));
        home.pause().stop().destroy();
    }

    /** Back from the circle's info screen before the page opened by id has its first page: the page still loads. */
    @Test
    public void infoScreenChangeBeforeTheFirstPageOfACircleOpenedById() {
        User owner = TestBackend.signIn("13907181031", "pw123456");
        int id = newCircle(owner, "信息圈", 0);
        newPost(owner, id, "信息圈帖子");
        CircleBasicInformationBean bean = JSON.parseObject(JSON.toJSONString(call(owner, "group/details/get", "groupId", id)), CircleBasicInformationBean.class);
        // Built without window focus and before the home, so its back press arrives while the home
        // may still be loading.
        ActivityController<CircleInfoActivity> info = Robolectric.buildActivity(CircleInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CircleInfoActivity.class).putExtra("entity", bean)).setup();
        ActivityController<CircleDetailActivity> home = open(id, "信息圈");
        info.get().onBackPressed(); // tells the open screens the circle's info (change type 1)
        View root = home.get().getWindow().getDecorView();
        // Passing means the home still loads its first page after the change.
        TestBackend.waitFor(() -> find(root, "信息圈帖子") != null);
        info.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    /** A stranger's like opens the join prompt; its join button joins (an audited circle: the request waits). */
    @Test
    public void strangerLikeAsksToJoinAndAuditedCircleWaits() {
        User owner = TestBackend.signIn("13907181011", "pw123456");
        int closed = newCircle(owner, "审核圈", 1);
        newPost(owner, closed, "审核圈帖子");
        User stranger = TestBackend.signIn("13907181012", "pw123456");

        ActivityController<CircleDetailActivity> home = open(closed, "审核圈");
        View root = home.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> find(root, "审核圈帖子") != null);
        // A stranger sees no post button.
        assertFalse(home.get().findViewById(R.id.btn_post_content).isShown());
        itemOf(find(root, "审核圈帖子")).findViewById(R.id.iv_up_icon).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Liking as a stranger shows the join prompt instead of liking.
        assertTrue(TestBackend.texts(prompt.getWindow().getDecorView()).contains("加入圈子后操作更多"));
        prompt.findViewById(R.id.btn_confirm).performClick();
        // Role 1 in the details is what a pending application on an audited circle returns here.
        TestBackend.waitFor(() -> ((JSONObject) call(stranger, "group/details/get", "groupId", closed)).getIntValue("role") == 1);
        TestBackend.waitFor(() -> "申请成功，等待圈主审核".equals(CircleCreateTest.toast()));

        idle();
        itemOf(find(root, "审核圈帖子")).findViewById(R.id.iv_up_icon).performClick();
        // A second like while the application is pending toasts at once, so it is checked without
        // waiting.
        assertEquals("等待圈主审核", CircleCreateTest.toast());
        home.pause().stop().destroy();
    }
}
