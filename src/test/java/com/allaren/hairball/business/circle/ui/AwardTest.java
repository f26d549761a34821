/*
 * Walks the award screens against the test backend. Each test signs a user in, builds circles and
 * posts through direct calls, and opens one activity. It waits for the backend's figures to appear
 * as visible text, then follows clicks to the next screen through the intent that was started.
 * Amounts on screen are compared with the daily award the backend reports. Helpers build request
 * bodies, find a screen's first list and read its texts.
 */
package com.allaren.hairball.business.circle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.utils.NumFormatUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Awards - the user's award page, one day's awards per circle, a circle's day and the all-circle allotment. */
@RunWith(RobolectricTestRunner.class)
public class AwardTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Puts the user's token in the body, then reads kv as alternating keys and values. An odd
     * count makes kv[k + 1] run past the end, so always pass whole pairs.
     */
    static Object call(User u, String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        for (int k = 0; k < kv.length; k += 2) body.put((String) kv[k], kv[k + 1]);
        return TestBackend.call(path, body);
    }

    /** A circle owned by the user (with the given post titles), returns its id. */
    static int circleWithPosts(User u, String name, String... posts) {
        // The new circle's id comes back in the call's data. Each title then becomes one post in
        // that circle.
        int id = ((JSONObject) call(u, "group/add", "name", name, "intro", "简介", "kind", 0, "isAudit", 0)).getIntValue("id");
        for (String p : posts) call(u, "group/content/add", "groupId", id, "title", p);
        return id;
    }

    /**
     * Breadth-first search: children are appended while the index walks the growing list, so the
     * RecyclerView nearest the decor view is returned first.
     */
    static RecyclerView list(Activity a) {
        List<View> all = new ArrayList<>();
        all.add(a.getWindow().getDecorView());
        for (int k = 0; k < all.size(); k++) {
            if (all.get(k) instanceof RecyclerView) return (RecyclerView) all.get(k);
            if (all.get(k) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) all.get(k)).getChildCount(); j++) all.add(((ViewGroup) all.get(k)).getChildAt(j));
        }
        throw new AssertionError("no list");
    }

    static List<String> texts(Activity a) {
        return TestBackend.texts(a.getWindow().getDecorView());
    }

    @Test
    public void todaysAwardShowsFromTheUserDownToTheAllotment() {
        User u = TestBackend.signIn("13922000010", "pw123456");
        // The nanoTime suffix gives circle names that differ from run to run.
        int circle = circleWithPosts(u, "奖励圈" + System.nanoTime() % 100000, "第一帖", "第二帖");
        JSONObject day = ((JSONObject) call(u, "group/other/user/daily/award")).getJSONObject("awardDetail");
        String today = day.getString("curDate");
        // The user's award for the day, formatted by NumFormatUtils.formatMqt, is the text the
        // first two screens are expected to show.
        String mine = NumFormatUtils.formatMqt(day.getFloatValue("todayAward"));

        ActivityController<UserAwardActivity> page = Robolectric.buildActivity(UserAwardActivity.class).setup();
        TestBackend.waitFor(() -> texts(page.get()).contains("冻结: " + mine));
        page.pause().stop().destroy();

        // The day detail takes curDate with its dashes removed as its time extra.
        Intent i = new Intent().putExtra("time", today.replace("-", ""));
        ActivityController<UserAwardOneDayDetailActivity> one = Robolectric.buildActivity(UserAwardOneDayDetailActivity.class, i).setup();
        TestBackend.waitFor(() -> texts(one.get()).contains(mine));
        assertTrue(texts(one.get()).contains(today + " 获得奖励"));
        String slashed = today.replace("-", "/");
        // Clicking list child 1 must open the day detail of the circle just made, carrying its id
        // as the extra.
        list(one.get()).getChildAt(1).performClick();
        Intent next = shadowOf(one.get()).getNextStartedActivity();
        assertEquals(circle, next.getIntExtra("id", -1));

        ActivityController<AwardTodayDetailActivity> c = Robolectric.buildActivity(AwardTodayDetailActivity.class, next).setup();
        // This screen shows the unformatted float followed by " MQT". Its date label uses slashes
        // rather than dashes.
        TestBackend.waitFor(() -> texts(c.get()).contains(day.getFloatValue("todayAward") + " MQT"));
        assertTrue(texts(c.get()).containsAll(Arrays.asList(slashed + " 获得奖励", "管理员获得奖励")));
        // The allocation button opens the all-circle ranking, built here from the intent it
        // started.
        c.get().findViewById(R.id.btn_circle_allocation_log).performClick();
        ActivityController<AwardAllCircleRankingActivity> all = Robolectric.buildActivity(AwardAllCircleRankingActivity.class,
                shadowOf(c.get()).getNextStartedActivity()).setup();
        TestBackend.waitFor(() -> texts(all.get()).contains(mine));
        assertTrue(texts(all.get()).contains(today + " 奖金池金额"));
        // The activities are destroyed in reverse order of opening.
        all.pause().stop().destroy();
        c.pause().stop().destroy();
        one.pause().stop().destroy();
    }

    @Test
    public void membersShareTheCircleAwardByPointsUnderTheirRoleTitles() {
        User member = TestBackend.signIn("13922000012", "pw123456");
        // The owner signs in last: signIn sets the session user, and the detail screen must open
        // as the owner.
        User owner = TestBackend.signIn("13922000011", "pw123456");
        int circle = circleWithPosts(owner, "分奖圈" + System.nanoTime() % 100000, "一", "二");
        call(member, "group/join", "groupId", circle);
        call(member, "group/content/add", "groupId", circle, "title", "三");

        ActivityController<AwardTodayDetailActivity> c = Robolectric.buildActivity(AwardTodayDetailActivity.class,
                new Intent().putExtra("id", circle)).setup();
        TestBackend.waitFor(() -> texts(c.get()).contains("成员获得奖励"));
        List<String> t = texts(c.get());
        assertTrue(t.contains("管理员获得奖励"));
        List<Float> awards = new ArrayList<>();
        // Each amount is the number before " MQT". Exactly two are expected, the owner's first and
        // the member's second.
        for (String x : t) if (x.endsWith(" MQT")) awards.add(Float.parseFloat(x.replace(" MQT", "")));
        assertEquals(2, awards.size());
        // owner 2 posts, member 1: two thirds and one third of the circle's award, shown rounded in the header
        assertEquals(awards.get(0), 2 * awards.get(1), 0.02);
        // The header shows a whole number, so the two shares may sum to up to 0.5 away from it.
        // For example, shares of 6 and 3 match a header of 9.
        int today = Integer.parseInt(((android.widget.TextView) c.get().findViewById(R.id.tv_award_today_count)).getText().toString());
        assertEquals(today, awards.get(0) + awards.get(1), 0.5);
        c.pause().stop().destroy();
    }

    @Test
    public void aDayRowWithoutItsDateDoesNotOpen() {
        User u = TestBackend.signIn("13922000013", "pw123456");
        circleWithPosts(u, "无日圈" + System.nanoTime() % 100000, "帖");
        // Opened without a time extra, so the day it shows has no date to pass on.
        ActivityController<UserAwardOneDayDetailActivity> one = Robolectric.buildActivity(UserAwardOneDayDetailActivity.class).setup();
        // Waiting for more than one child and a shown amount makes sure a data row exists before
        // child 1 is clicked.
        TestBackend.waitFor(() -> list(one.get()).getChildCount() > 1 && texts(one.get()).stream().anyMatch(x -> x.endsWith(" MQT")));
        list(one.get()).getChildAt(1).performClick();
        // The click must show the failure toast and start no activity.
        assertEquals("时间获取失败", CircleInviteTest.toast());
        assertEquals(null, shadowOf(one.get()).getNextStartedActivity());
        one.pause().stop().destroy();
    }
}
