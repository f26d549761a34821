/*
 * Opens the all-circles screen after creating a circle with one post and two joined users. It
 * checks the texts that follow the circle's name, then clicks that row and confirms it starts the
 * circle home. Setup, text collection and the list lookup come from AwardTest helpers.
 */
package com.allaren.hairball.business.circle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** All circles, most members first, a row opens the circle. */
@RunWith(RobolectricTestRunner.class)
public class CircleAllListTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void allCirclesListsACircleWithItsCountsAndOpensIt() {
        User a = TestBackend.signIn("13922000021", "pw123456");
        User b = TestBackend.signIn("13922000022", "pw123456");
        User owner = TestBackend.signIn("13922000020", "pw123456");
        // The System.nanoTime() % 100000 suffix keeps the name apart from other circles on the
        // backend. For example, a nanoTime ending in 12345 gives "全部圈12345".
        String name = "全部圈" + System.nanoTime() % 100000;
        int id = AwardTest.circleWithPosts(owner, name, "帖子");
        AwardTest.call(a, "group/join", "groupId", id);
        AwardTest.call(b, "group/join", "groupId", id);

        ActivityController<CircleAllListActivity> c = Robolectric.buildActivity(CircleAllListActivity.class).setup().windowFocusChanged(true);
        CircleAllListActivity screen = c.get();
        TestBackend.waitFor(() -> AwardTest.texts(screen).contains(name));
        List<String> t = AwardTest.texts(screen);
        int at = t.indexOf(name);
        // The five texts starting at the name must include the intro, "动态 1" and a count of 3,
        // which is the owner plus the two joiners. subList throws if fewer than five texts follow
        // the name.
        assertTrue(t.subList(at, at + 5).containsAll(java.util.Arrays.asList("简介", "动态 1", "3")));

        android.support.v7.widget.RecyclerView list = AwardTest.list(screen);
        // Clicks each visible row whose texts contain the name; only one is expected, and the
        // started intent is checked after the loop.
        for (int k = 0; k < list.getChildCount(); k++)
            if (TestBackend.texts(list.getChildAt(k)).contains(name)) list.getChildAt(k).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), next.getComponent().getClassName());
        c.pause().stop().destroy();
    }
}
