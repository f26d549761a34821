/*
 * Checks the comment round trip from a post's detail screen. A post is created and opened, the
 * comment button's intent is used to open the write screen, and a typed comment is submitted. The
 * server's comment list is then read back. The write screen's result is handed to the detail
 * screen, which must then show the comment and a count of one.
 */
package com.allaren.hairball.business.listtop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Write a comment from a post's detail page; it reaches the server and shows on the page. */
@RunWith(RobolectricTestRunner.class)
public class PostCommentActivityTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void commentFromDetailIsStoredAndShown() {
        User me = TestBackend.signIn("13900070031", "pw123456");
        String id = DetailActivityTest.newPost(me, "等我评论的帖子");
        ActivityController<DetailActivity> d = DetailActivityTest.open(id);
        DetailActivity detail = d.get();
        View root = detail.getWindow().getDecorView();
        // The detail screen loads asynchronously, so its title text has to appear before the
        // comment button is used.
        TestBackend.waitFor(() -> TestBackend.texts(root).contains("等我评论的帖子"));

        detail.findViewById(R.id.aiv_post_comment).performClick();
        // The intent captured from the click is reused to build the write screen, so that screen
        // gets the same extras the detail screen packed.
        Intent request = shadowOf(detail).getNextStartedActivity();
        assertEquals(PostCommentActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<PostCommentActivity> c = Robolectric.buildActivity(PostCommentActivity.class, request)
                .setup().windowFocusChanged(true);
        PostCommentActivity write = c.get();
        ((EditText) write.findViewById(R.id.et_callback_body)).setText("我的新评论");
        write.findViewById(R.id.tv_commit).performClick();
        TestBackend.waitFor(write::isFinishing);

        Map<String, Object> list = DetailActivityTest.as(me);
        list.put("contentId", id);
        list.put("pageNum", "1");
        list.put("pageSize", "10");
        // The post is new and has only this comment, so the first entry of page one is the one
        // just written.
        JSONObject stored = ((JSONObject) TestBackend.call("group/comment/list/get", list)).getJSONArray("list").getJSONObject(0);
        assertEquals("我的新评论", stored.getString("text"));

        // The result is delivered by hand, with the write screen's own code and intent, because
        // the two screens are separate controllers. The detail screen then refreshes and shows the
        // new comment and the count.
        shadowOf(detail).receiveResult(request, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        c.pause().stop().destroy();
        TestBackend.waitFor(() -> DetailActivityTest.shown(detail, "我的新评论"));
        assertTrue(TestBackend.texts(root).contains("1条评论"));
        d.pause().stop().destroy();
    }
}
