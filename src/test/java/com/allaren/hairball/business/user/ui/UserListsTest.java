/*
 * Creates a circle, one picture post and one comment for a signed-in user. It then opens
 * UserReleaseListActivity and UserCommentListActivity with the user id under "id" and checks each
 * list. shows() waits for the expected text, recreates the activity as a configuration change
 * would, and waits again. It then requires that text exactly once among all texts on the page.
 */
package com.allaren.hairball.business.user.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A user's released posts and comments, each listed on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static Object call(User u, String path, Object... kv) {
        Map<String, Object> b = new HashMap<>();
        b.put("token", u.getToken());
        // Pairs from kv follow the token in order, read as key then value. An odd count throws on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
        return TestBackend.call(path, b);
    }

    private static void shows(Class<? extends Activity> screen, String id, String text) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, in).setup().visible();
        // The list fills after setup returns, so the text is polled for rather than read once.
        TestBackend.waitFor(() -> TestBackend.texts(c.get().getWindow().getDecorView()).contains(text));
        c.recreate(); // rotated: the restored list shows, and no second list over it
        TestBackend.waitFor(() -> TestBackend.texts(c.get().getWindow().getDecorView()).contains(text));
        // Collections.frequency counts equal strings only, so a longer text that merely contains
        // the title is not counted.
        assertEquals(1, Collections.frequency(TestBackend.texts(c.get().getWindow().getDecorView()), text));
        c.pause().stop().destroy();
    }

    @Test
    public void ownPostsAndCommentsAreListed() {
        User me = TestBackend.signIn("13900370011", "pw123456");
        // The id is kept as the raw Object from the response and passed back unchanged as groupId.
        Object groupId = ((JSONObject) call(me, "group/add", "name", "名单圈37")).get("id");
        // One jpg entry with width and height is attached, since lists drop posts without media.
        JSONObject img = new JSONObject();
        img.put("fileType", "jpg");
        img.put("fileUrl", "http://127.0.0.1/m/p37.jpg");
        img.put("width", 300);
        img.put("height", 200);
        com.alibaba.fastjson.JSONArray imgs = new com.alibaba.fastjson.JSONArray();
        imgs.add(img);
        Object postId = call(me, "group/content/add", "groupId", groupId, "title", "发布37", "imgs", imgs);
        call(me, "discuss/add", "originalId", postId, "text", "评论37");

        shows(UserReleaseListActivity.class, me.getId(), "发布37");
        shows(UserCommentListActivity.class, me.getId(), "评论37");
    }
}
