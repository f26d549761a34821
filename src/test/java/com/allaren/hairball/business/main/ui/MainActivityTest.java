/*
 * Drives MainActivity's bottom bar and audio bar with Robolectric against the shared test backend.
 * tab() finds a bottom-bar child by its label, and badge() reads that child's private
 * needNotifyCircle flag by reflection, so a badge is checked as state rather than as drawing. One
 * test seeds a comment on the user's post through ListTopFragmentTest's helpers and expects the
 * messages tab to be badged and to select pager page 2. The other posts a media event on RxBus and
 * checks the audio bar's text, the intent it starts and its close button.
 */
package com.allaren.hairball.business.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.allaren.base.util.RxBus;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.media.MediaPayloadBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** The main screen's bottom bar, tabs, unread badges and audio mini-bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Only direct TextView children of the bar are checked, by exact label; it throws
     * AssertionError when none matches.
     */
    private static View tab(MainActivity main, String title) {
        ViewGroup bar = main.findViewById(R.id.layout_bottom_button_group);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private static boolean badge(View tab) {
        // ReflectionHelpers.getField returns the field's value typed by the caller, here unboxed
        // to boolean.
        return ReflectionHelpers.getField(tab, "needNotifyCircle");
    }

    @Test
    public void commentOnMyPostBadgesMessagesTabWhichOpens() {
        User other = TestBackend.signIn("13900070012", "pw123456");
        User me = TestBackend.signIn("13900070011", "pw123456");
        // Points ListTopFragmentTest's static user and circle at me, so the post is published as
        // me; the other user then comments on it with its own token.
        ListTopFragmentTest.useAccount(me);
        String post = ListTopFragmentTest.post("等评论的帖子");
        Map<String, Object> comment = new HashMap<>();
        comment.put("token", other.getToken());
        comment.put("originalId", post);
        comment.put("text", "沙发");
        TestBackend.call("discuss/add", comment);

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
        MainActivity main = c.get();
        TestBackend.waitFor(() -> badge(tab(main, "消息")));
        assertFalse(badge(tab(main, "我的")));

        tab(main, "消息").performClick();
        // Runs queued main-thread work so the page switch settles before the pager index is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.vp_main);
        // The messages tab maps to page 2, and clicking the first tab's label returns the pager to
        // page 0.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((Checkable) tab(main, "消息")).isChecked());
        tab(main, "榜单").performClick();
        assertEquals(0, pager.getCurrentItem());
        c.pause().stop().destroy();
    }

    @Test
    public void audioBarShowsPlayingTitleOpensItsPostAndCloses() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
        MainActivity main = c.get();
        ListTopMediaBean media = new ListTopMediaBean();
        media.setUrl("http://127.0.0.1:1/song.mp3");
        media.setFileType("mp3");
        media.setDescription("一首歌");
        media.setAuthor("歌手");
        media.setContentId("42");
        // The bus event carries the media bean; the main looper is idled right after so the bar
        // can react before it is checked.
        RxBus.getInstance().post(new MediaPayloadBuilder().setTypeAndCount(1, -1).setMedia(media));
        shadowOf(Looper.getMainLooper()).idle();
        View bar = main.findViewById(R.id.layout_audio_control);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's text joins the description and the author with a spaced dash.
        assertEquals("一首歌 - 歌手", ((TextView) bar.findViewById(R.id.tv_audio_name)).getText().toString());

        bar.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        // The post id travels as the String extra "id", taken from the media's content id.
        assertEquals("42", open.getStringExtra("id"));

        bar.findViewById(R.id.btn_close_audio).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        c.pause().stop().destroy();
    }
}
