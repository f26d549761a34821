/*
 * Tests the post detail screen against the backend. newPost creates a circle and one picture post
 * for a user, comments go in through discuss/add, and open shows the post by id the way a deep
 * link does. The checks are: post and comments shown, like and comment vote reaching the server,
 * the empty hint after an empty comment refresh, the not-found page for an unknown id, and
 * reaching a post from the comments tab of another user's centre. Users sign in in an order that
 * leaves the acting user as the session.
 */
package com.allaren.hairball.business.listtop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.tag.ui.TagTest;
import com.allaren.hairball.business.user.ui.OtherCenterActivity;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** A post's detail page with its comments, post like and comment vote; the not-found page; opened from a user's comment. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * A request body holding only the user's token; callers add the rest.
     */
    static Map<String, Object> as(User u) {
        Map<String, Object> b = new HashMap<>();
        b.put("token", u.getToken());
        return b;
    }

    /** A circle of the user with one picture post; returns the post id. */
    static String newPost(User u, String title) {
        // The nanoTime suffix keeps circle names apart between runs; kind and isAudit go as
        // strings here.
        Map<String, Object> g = as(u);
        g.put("name", "详情测试圈" + System.nanoTime() % 1000000);
        g.put("intro", "简介");
        g.put("kind", "1");
        g.put("isAudit", "0");
        Object groupId = ((JSONObject) TestBackend.call("group/add", g)).get("id");
        Map<String, Object> b = as(u);
        b.put("groupId", groupId);
        b.put("title", title);
        JSONArray imgs = new JSONArray();
        imgs.add(JSONObject.parseObject("{\"fileUrl\":\"http://127.0.0.1:1/d.jpg\",\"fileType\":\"jpg\",\"width\":400,\"height\":300}"));
        b.put("imgs", imgs);
        // The content/add reply is the post id itself, made a string for open.
        return String.valueOf(TestBackend.call("group/content/add", b));
    }

    /** Scrolls the page to its end (comments sit below the post) and looks for the text. */
    static boolean shown(DetailActivity detail, String text) {
        RecyclerView list = detail.findViewById(R.id.recycler_main);
        // Scrolling to the last item makes the list bind the comment rows that follow the post;
        // with no adapter yet it scrolls to 0.
        list.scrollToPosition(list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 1);
        return TestBackend.texts(list).contains(text);
    }

    /** Opens the detail page by id, as a deep link does. */
    static ActivityController<DetailActivity> open(String id) {
        // startById only starts an intent, which Robolectric records on the application shadow; it
        // is taken from there and built into a controller.
        DetailActivity.startById(RuntimeEnvironment.getApplication(), id);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().windowFocusChanged(true);
    }

    @Test
    public void detailShowsPostAndCommentsThenLikeAndVote() {
        User other = TestBackend.signIn("13900070022", "pw123456");
        // Me signs in last, so the screen acts as me while the comment belongs to other.
        User me = TestBackend.signIn("13900070021", "pw123456");
        String id = newPost(me, "详情页的帖子");
        Map<String, Object> c = as(other);
        c.put("originalId", id);
        c.put("text", "第一条评论");
        TestBackend.call("discuss/add", c);

        ActivityController<DetailActivity> ctl = open(id);
        DetailActivity detail = ctl.get();
        View root = detail.getWindow().getDecorView();
        TestBackend.waitFor(() -> TestBackend.texts(root).contains("详情页的帖子"));
        TestBackend.waitFor(() -> shown(detail, "第一条评论"));
        // The comment count is checked once the comment itself is visible.
        assertTrue(TestBackend.texts(root).contains("1条评论"));

        // The like icon is looked up inside the bottom bar, so it is the post's like that is
        // clicked.
        detail.findViewById(R.id.ll_bottom_bar).findViewById(R.id.iv_like).performClick();
        Map<String, Object> q = as(me);
        q.put("contentId", id);
        // Polls the server until the post reports exactly one like.
        TestBackend.waitFor(() -> ((JSONObject) TestBackend.call("content/getContentDetails", q)).getIntValue("likeCount") == 1);

        // The first vote button found in the list belongs to the only comment.
        detail.findViewById(R.id.recycler_main).findViewById(R.id.ll_click_like).performClick();
        Map<String, Object> list = as(me);
        list.put("originalId", id);
        list.put("userId", me.getId());
        list.put("pageNum", "1");
        list.put("pageSize", "10");
        // isOperation 1 on the first comment of page 1 means me's vote was recorded.
        TestBackend.waitFor(() -> ((JSONObject) TestBackend.call("discuss/list/v3", list))
                .getJSONArray("list").getJSONObject(0).getIntValue("isOperation") == 1);
        ctl.pause().stop().destroy();
    }

    @Test
    public void refreshWithoutTheLastCommentShowsTheEmptyHint() {
        User me = TestBackend.signIn("13900070031", "pw123456");
        String id = newPost(me, "评论没了的帖子");
        Map<String, Object> c = as(me);
        c.put("originalId", id);
        c.put("text", "后来没了的评论");
        TestBackend.call("discuss/add", c);

        ActivityController<DetailActivity> ctl = open(id);
        DetailActivity detail = ctl.get();
        // The comment must be on screen first so the empty refresh visibly replaces it.
        TestBackend.waitFor(() -> shown(detail, "后来没了的评论"));
        // the stand-in deletes no comment: the refreshed page comes back empty, handed on as the presenter does
        detail.onCommentsLoaded(new DiscussLinkedList(), true);
        // After the empty page is handed on, the empty hint appears and the old comment is gone.
        TestBackend.waitFor(() -> shown(detail, "还没有评论，快来抢沙发"));
        assertFalse(TestBackend.texts(detail.findViewById(R.id.recycler_main)).contains("后来没了的评论"));
        ctl.pause().stop().destroy();
    }

    @Test
    public void missingPostShowsTheNotFoundPage() {
        TestBackend.signIn("13900070021", "pw123456");
        // An id that none of these tests creates.
        ActivityController<DetailActivity> ctl = open("987654321");
        DetailActivity detail = ctl.get();
        TestBackend.waitFor(() -> detail.findViewById(R.id.fl_no_find_root) != null
                && detail.findViewById(R.id.fl_no_find_root).isShown());
        // The not-found page takes the place of the normal root, which is set to GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.rl_root).getVisibility());
        assertTrue(TestBackend.texts(detail.findViewById(R.id.fl_no_find_root)).contains("该内容已被删除"));
        ctl.pause().stop().destroy();
    }

    @Test
    public void commentRowInAUsersCentreOpensItsPost() {
        User other = TestBackend.signIn("13900070042", "pw123456");
        String id = newPost(other, "他评论过的帖子");
        Map<String, Object> c = as(other);
        c.put("originalId", id);
        c.put("text", "中心里的评论");
        TestBackend.call("discuss/add", c);
        // Signing in as a different user makes the centre below someone else's.
        TestBackend.signIn("13900070041", "pw123456");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherCenterActivity.class).putExtra("userId", other.getId());
        ActivityController<OtherCenterActivity> ctl = Robolectric.buildActivity(OtherCenterActivity.class, intent).setup().windowFocusChanged(true);
        OtherCenterActivity centre = ctl.get();
        TabLayout tabs = centre.findViewById(R.id.tablayout_mian);
        // Tabs arrive asynchronously; the third tab's custom view must exist before its parent,
        // the tab view that takes clicks, is clicked.
        TestBackend.waitFor(() -> tabs.getTabCount() == 3 && tabs.getTabAt(2).getCustomView() != null);
        ((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
        View pager = centre.findViewById(R.id.vp_main);
        // TagTest.withText returns null until a view showing the text exists in the pager; its
        // parent row takes the click.
        TestBackend.waitFor(() -> TagTest.withText(pager, "中心里的评论") != null);
        ((View) TagTest.withText(pager, "中心里的评论").getParent()).performClick();
        // peek leaves the intent queued so the next step can take it.
        TestBackend.waitFor(() -> shadowOf(centre).peekNextStartedActivity() != null);

        ActivityController<DetailActivity> d = Robolectric.buildActivity(DetailActivity.class, shadowOf(centre).getNextStartedActivity())
                .setup().windowFocusChanged(true);
        TestBackend.waitFor(() -> TestBackend.texts(d.get().getWindow().getDecorView()).contains("他评论过的帖子"));
        d.pause().stop().destroy();
        ctl.pause().stop().destroy();
    }
}
