/*
 * Checks OtherCenterActivity, the page shown for another account. One user gets a nickname,
 * province and city ids, a circle with one picture post, a favourite and a comment. A second user
 * then signs in and opens the page by userId. The test waits for the nickname and tab counts 1, 1,
 * 1, checks the area text and an analytics record, then clicks each of the three tabs and waits
 * for its list. call() and newPost() are public static, and BusinessCardTest uses newPost to build
 * its data.
 */
package com.allaren.hairball.business.user.ui;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Another user's centre: profile, counts and the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class OtherCenterTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    public static Object call(User u, String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        // kv is read as alternating key and value. An odd length throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key fails the cast. A
        // "token" key in kv replaces the one put above.
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return TestBackend.call(path, body);
    }

    /** A circle of the user's with one picture post in it (lists drop posts without media). */
    public static String newPost(User u, String circleName, String title) {
        // The id in the object group/add returns is the new circle, and it goes in as groupId
        // below.
        int circle = ((JSONObject) call(u, "group/add", "name", circleName, "intro", "简介", "kind", 1, "isAudit", 0, "img", "")).getIntValue("id");
        JSONArray imgs = JSONArray.parseArray("[{\"fileUrl\":\"http://127.0.0.1:1/p.jpg\",\"fileType\":\"jpg\",\"width\":400,\"height\":300}]");
        // group/content/add returns the new post's id as a String, which callers pass on to
        // favorite/collect and discuss/add.
        return (String) call(u, "group/content/add", "groupId", circle, "title", title, "imgs", imgs);
    }

    static List<String> counts(TabLayout tabs) {
        List<String> out = new ArrayList<>();
        // Reads the number label inside each tab's custom view, in tab order. A tab without a
        // custom view would throw NullPointerException.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_tab_layout_item_number)).getText().toString());
        }
        return out;
    }

    @Test
    public void showsTheUsersProfileCountsAndTabs() {
        User other = TestBackend.signIn("13904030002", "secret1");
        call(other, "user/addInformation", "nickName", "路人乙", "province", 440000, "city", 440300); // ids only, as the app sends
        String his = newPost(other, "乙的圈", "乙的帖子");
        // The favourite and the comment give the other user one item on each of the remaining
        // tabs, so all three counts read 1.
        call(other, "favorite/collect", "contentType", "1", "contentId", his);
        call(other, "discuss/add", "originalId", his, "text", "乙的评论");
        // Signing in as a second account makes the page a view of someone else's centre.
        TestBackend.signIn("13904030001", "secret1");

        // As a comment's avatar opens it (DiscussAdapter, ListTopPresenter).
        Intent next = new Intent(RuntimeEnvironment.getApplication(), OtherCenterActivity.class).putExtra("userId", other.getId());
        ActivityController<OtherCenterActivity> centre = Robolectric.buildActivity(OtherCenterActivity.class, next).setup().windowFocusChanged(true);
        OtherCenterActivity c = centre.get();
        TabLayout tabs = c.findViewById(R.id.tablayout_mian);
        // Polls until both the profile and the counts have arrived, since they load separately
        // from the page's setup.
        TestBackend.waitFor(() -> "路人乙".contentEquals(((TextView) c.findViewById(R.id.tv_nike)).getText())
                && counts(tabs).equals(Arrays.asList("1", "1", "1")));
        // Only the ids 440000 and 440300 were sent, so the province and city names here come from
        // those ids alone.
        assertEquals("广东省 深圳市", ((TextView) c.findViewById(R.id.tv_area)).getText().toString());
        assertTrue(com.baidu.mobstat.StatService.reported.contains("resume OtherCenterActivity")); // the visit reached analytics
        View pager = c.findViewById(R.id.vp_main);
        String[] shown = {"默认收藏夹", "乙的帖子", "乙的评论"};
        for (int i = 0; i < shown.length; i++) {
            ((View) tabs.getTabAt(i).getCustomView().getParent()).performClick();
            // shown[i] is copied into a local because the lambda needs an effectively final value,
            // and i changes each round.
            String text = shown[i];
            TestBackend.waitFor(() -> TestBackend.texts(pager).stream().anyMatch(s -> s.contains(text)));
        }
        centre.pause().stop().destroy();
    }
}
