/*
 * Robolectric tests of MainActivity's tab at index 3 for a signed-in user and a logged-out one. A
 * test seeds the user's data through TestBackend, opens the tab with openTab, and uses
 * TestBackend.waitFor until the views show what it expects. It then destroys the activity. The
 * profile tests first call profileAskedAt, which reaches ThrottleUtils' static lastTimes map by
 * reflection. That lets a test suppress or force the next profile request, because the map's state
 * carries over from earlier tests in the same JVM.
 */
package com.allaren.hairball.business.main.ui;

import static com.allaren.hairball.business.main.ui.MessagesTabTest.call;
import static com.allaren.hairball.business.main.ui.MessagesTabTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.setting.ui.SettingActivity;
import com.allaren.hairball.business.user.ui.EditInfoActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.utils.ThrottleUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The mine tab (own profile, counts, the four sub-tabs, settings and profile edit, the logged-out overlay). */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * Runs once before any test in this class, so sign-ins and backend calls have a server to
     * reach.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Sets (or, with null, clears) the last time the mine tab asked for the profile. */
    @SuppressWarnings("unchecked")
    static void profileAskedAt(Long when) throws Exception {
        // The field is static, which is why it is read with f.get(null); the map is keyed by the
        // throttled call's name.
        Field f = ThrottleUtils.class.getDeclaredField("lastTimes");
        f.setAccessible(true);
        Map<String, Long> times = (Map<String, Long>) f.get(null);
        // Removing the key lets the next tab visit fetch at once; putting a time makes the
        // throttle measure from that time.
        if (when == null) times.remove("getMineInfo");
        else times.put("getMineInfo", when);
    }

    /**
     * setup() runs create, start and resume, and window focus is then given. The tab can be
     * clicked only once the bottom button group exists, and the tab's content is ready only once
     * layout_root appears. The controller is returned so the caller can destroy the activity.
     */
    static ActivityController<MainActivity> openTab(int index) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        TestBackend.waitFor(() -> main.get().findViewById(R.id.layout_bottom_button_group) != null);
        tab(main.get(), index).performClick();
        TestBackend.waitFor(() -> main.get().findViewById(R.id.layout_root) != null);
        return main;
    }

    /**
     * The nickname shows up as the collapsing toolbar's title, so the tests compare against this
     * value.
     */
    static CharSequence title(MainActivity a) {
        return ((CollapsingToolbarLayout) a.findViewById(R.id.collapsing_toolbar)).getTitle();
    }

    /**
     * Collects the number text from each sub-tab's custom view in tab order; the first test
     * expects four entries, all "1".
     */
    static List<String> counts(MainActivity a) {
        TabLayout tabs = a.findViewById(R.id.layout_tab);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_tab_layout_item_number)).getText().toString());
        }
        return out;
    }

    /**
     * Clicks the parent of the custom view, the tab's own view, and then searches all text under
     * the ViewPager. A match can therefore come from any page the pager has loaded, not only the
     * selected one.
     */
    static void showsOnPage(MainActivity a, int page, String text) {
        TabLayout tabs = a.findViewById(R.id.layout_tab);
        ((View) tabs.getTabAt(page).getCustomView().getParent()).performClick();
        View pager = a.findViewById(R.id.vp_main);
        TestBackend.waitFor(() -> TestBackend.texts(pager).contains(text));
    }

    @Test
    public void showsTheProfileCountsAndSubTabsAndOpensSettingsAndEdit() throws Exception {
        // Creates one item for each count: a post through OtherCenterTest.newPost, a comment on
        // it, a browse-history entry and a favorite of it, after setting the nickname.
        User me = TestBackend.signIn("13904020001", "secret1");
        call(me, "user/addInformation", "nickName", "麦田M");
        String post = com.allaren.hairball.business.user.ui.OtherCenterTest.newPost(me, "我的圈M", "我的帖子M");
        call(me, "discuss/add", "originalId", post, "text", "我的评论M");
        call(me, "browseHisory/add", "contentId", post);
        call(me, "favorite/collect", "contentType", "1", "contentId", post);
        // Clears the throttle so the visit below fetches the profile rather than being skipped.
        profileAskedAt(null);

        ActivityController<MainActivity> main = openTab(3);
        MainActivity a = main.get();
        // Both the title and all four counts are polled together, because they arrive with the
        // same asynchronous profile load.
        TestBackend.waitFor(() -> "麦田M".contentEquals(title(a)) && counts(a).equals(java.util.Arrays.asList("1", "1", "1", "1")));
        showsOnPage(a, 0, "默认收藏夹");
        showsOnPage(a, 1, "我的帖子M");
        // Pages 1 and 2 both list the same post; page 3 lists the comment.
        showsOnPage(a, 2, "我的帖子M");
        showsOnPage(a, 3, "我的评论M");

        // Settings is started with startActivity and edit with startActivityForResult, so each is
        // read with its own shadow getter.
        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.btn_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_edit_info).performClick();
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(EditInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
        main.pause().stop().destroy();
    }

    @Test
    public void theProfileIsAskedForAtMostOnceInTenMinutes() throws Exception {
        User me = TestBackend.signIn("13904020002", "secret1");
        call(me, "user/addInformation", "nickName", "旧名T");
        profileAskedAt(null);
        ActivityController<MainActivity> main = openTab(3);
        MainActivity a = main.get();
        TestBackend.waitFor(() -> "旧名T".contentEquals(title(a)));

        // The name changes on the server only; the tab switch below falls inside the throttle
        // window, so the title must stay the old one.
        call(me, "user/addInformation", "nickName", "新名T");
        tab(a, 0).performClick();
        tab(a, 3).performClick();
        TestBackend.waitFor(() -> true);
        assertEquals("旧名T", title(a).toString());

        // 600_001 ms ago is one millisecond past ten minutes (600_000 ms), so the next visit is
        // allowed to fetch and shows the new name.
        profileAskedAt(System.currentTimeMillis() - 600_001L);
        tab(a, 0).performClick();
        tab(a, 3).performClick();
        TestBackend.waitFor(() -> "新名T".contentEquals(title(a)));
        main.pause().stop().destroy();
    }

    @Test
    public void loggedOutShowsTheLoginOverlayOverTheProfile() {
        // Logs out explicitly, because earlier tests may have left a signed-in session.
        UserSession.logout();
        ActivityController<MainActivity> main = openTab(3);
        MainActivity a = main.get();
        TestBackend.waitFor(() -> a.findViewById(R.id.layout_unlogin) != null);
        // The profile layout is INVISIBLE, not GONE, while the overlay with the login button is
        // shown over it.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_coordinator_mine).getVisibility());
        assertTrue(a.findViewById(R.id.layout_unlogin).findViewById(R.id.btn_login).isShown());
        // The overlay has its own settings button, separate from btn_setting, and it still opens
        // SettingActivity.
        a.findViewById(R.id.btn_unlogin_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();
    }
}
