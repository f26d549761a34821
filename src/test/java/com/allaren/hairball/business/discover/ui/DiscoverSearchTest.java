/*
 * Tests the discovery search screens against the shared backend. seed gives one signed-in user
 * several things named after a word: a circle, a picture post, a text-only post and a tag. The
 * tests type that word, wait for suggestions, and open the first one to inspect the section list.
 * One test then follows the circle section into its single-section screen. Each word gets a
 * time-based suffix, so a run searches a word earlier runs did not seed.
 */
package com.allaren.hairball.business.discover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Search - keyword suggestions, the three result sections, one section's paged results. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverSearchTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Builds a body from the user's token plus the key/value pairs given in turn, e.g. call(u,
     * "label/add", "name", "x") sends token and name; an odd count throws on the last key.
     */
    static Object call(User u, String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        for (int k = 0; k < kv.length; k += 2) body.put((String) kv[k], kv[k + 1]);
        return TestBackend.call(path, body);
    }

    /** A circle named after the word, with a picture post and a text post titled with it, and a tag. */
    static String seed(User u, String word) {
        // The new circle's id ties both posts to it; kind and isAudit are sent as numbers here.
        int id = ((JSONObject) call(u, "group/add", "name", word + "圈", "intro", "关于" + word, "kind", 0, "isAudit", 0)).getIntValue("id");
        JSONObject img = new JSONObject();
        img.put("fileUrl", "http://127.0.0.1/none.jpg");
        img.put("fileType", "jpg");
        img.put("width", 100);
        img.put("height", 100);
        JSONArray imgs = new JSONArray();
        imgs.add(img);
        // Only this post carries an imgs array; the next has a title alone, which the content
        // section is expected to leave out.
        call(u, "group/content/add", "groupId", id, "title", word + "的照片", "imgs", imgs);
        call(u, "group/content/add", "groupId", id, "title", word + "只有字");
        call(u, "label/add", "name", word + "标签");
        return word;
    }

    static List<String> texts(Activity a) {
        return TestBackend.texts(a.getWindow().getDecorView());
    }

    /**
     * Looks only at children currently attached to the list, so a row scrolled off is not found;
     * the failure lists what was visible.
     */
    static View row(RecyclerView list, String text) {
        for (int k = 0; k < list.getChildCount(); k++)
            if (TestBackend.texts(list.getChildAt(k)).contains(text)) return list.getChildAt(k);
        throw new AssertionError("no row " + text + " in " + TestBackend.texts(list));
    }

    @Test
    public void suggestionsLeadToSectionsAndOneSectionsPages() {
        User u = TestBackend.signIn("13922000030", "pw123456");
        String word = seed(u, "海豚" + System.nanoTime() % 100000);

        ActivityController<DiscoverSearchAllActivity> c = Robolectric.buildActivity(DiscoverSearchAllActivity.class).setup().windowFocusChanged(true);
        DiscoverSearchAllActivity screen = c.get();
        ((EditText) screen.findViewById(R.id.et_discover_search)).setText(word);
        RecyclerView suggestions = screen.findViewById(R.id.rv_search_list);
        // Suggestions arrive asynchronously, so the test waits for the circle, picture-post and
        // tag names, then expects the bare word as the first row.
        TestBackend.waitFor(() -> TestBackend.texts(suggestions).containsAll(Arrays.asList(word + "圈", word + "的照片", word + "标签")));
        assertEquals(word, TestBackend.texts(suggestions).get(0));
        suggestions.getChildAt(0).performClick();

        RecyclerView results = screen.findViewById(R.id.rv_list);
        // The circle section's count 1个圈子 showing marks the sections as loaded.
        TestBackend.waitFor(() -> TestBackend.texts(results).contains("1个圈子"));
        List<String> t = TestBackend.texts(results);
        assertTrue(t.contains("# " + word + "标签"));
        // the text-only post is left out of the content section
        assertTrue(t.contains(word + "的照片"));
        assertFalse(t.contains(word + "只有字"));

        // The circle section's count opens the single-section screen, with type 2 in its intent.
        TextView more = (TextView) row(results, "1个圈子").findViewById(R.id.tv_num);
        more.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("type", -1));
        ActivityController<DiscoverSearchSingleDetailActivity> d = Robolectric.buildActivity(DiscoverSearchSingleDetailActivity.class, next).setup().windowFocusChanged(true);
        // That screen writes its count with a space, 1 个圈子, and lists the circle by name.
        TestBackend.waitFor(() -> texts(d.get()).contains("1 个圈子") && texts(d.get()).contains(word + "圈"));
        d.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    @Test
    public void audioResultWithAuthorButNoDescriptionShowsTheAuthor() {
        User u = TestBackend.signIn("13922000031", "pw123456");
        String word = "鲸鱼" + System.nanoTime() % 100000;
        // The circle's intro lacks the word, so only the post title can match.
        int id = ((JSONObject) call(u, "group/add", "name", word + "圈", "intro", "听歌", "kind", 0, "isAudit", 0)).getIntValue("id");
        JSONObject audio = new JSONObject();
        audio.put("fileUrl", "http://127.0.0.1/song.mp3");
        // An alink attachment with an author field but no description field.
        audio.put("fileType", "alink");
        audio.put("author", "乐队");
        JSONArray imgs = new JSONArray();
        imgs.add(audio);
        call(u, "group/content/add", "groupId", id, "title", word + "的歌", "imgs", imgs);

        ActivityController<DiscoverSearchAllActivity> c = Robolectric.buildActivity(DiscoverSearchAllActivity.class).setup().windowFocusChanged(true);
        DiscoverSearchAllActivity screen = c.get();
        ((EditText) screen.findViewById(R.id.et_discover_search)).setText(word);
        RecyclerView suggestions = screen.findViewById(R.id.rv_search_list);
        TestBackend.waitFor(() -> TestBackend.texts(suggestions).contains(word));
        suggestions.getChildAt(0).performClick();
        RecyclerView results = screen.findViewById(R.id.rv_list);
        TestBackend.waitFor(() -> TestBackend.texts(results).contains(word + "的歌"));
        // The row shows the author after a " - " separator even with no description.
        assertTrue(TestBackend.texts(row(results, word + "的歌")).contains(" - 乐队"));
        c.pause().stop().destroy();
    }
}
