/*
 * Exercises the TV channel screen under Robolectric against the shared test backend. videoPost
 * creates a label, a circle and one post that holds a single mp4 entry tagged with that label, and
 * returns the label id. liked then sends that id as the categoryId when it reads
 * television/timeContent. Taps go through tap, which sends a down and an up event and then drains
 * the main looper. tagNames reads the names the tag views hold, because those views draw their
 * text. The second test builds TimeLineDialog directly with an empty tag list.
 */
package com.allaren.hairball.business.tv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.component.share.ShareTest;
import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** The TV channel plays the tag's video posts of the day; like/unlike, share and the timeline. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Every request body starts with the user's token, and callers add their own fields to the
     * returned map.
     */
    private static Map<String, Object> body(User u) {
        Map<String, Object> b = new HashMap<>();
        b.put("token", u.getToken());
        return b;
    }

    /** A tagged circle post holding one video; returns the tag id. */
    private static int videoPost(User me) {
        Map<String, Object> b = body(me);
        b.put("name", "电视标签34");
        // The label id is read as an int for the labels array and the return value; the circle id
        // is kept as the raw object and sent back unchanged as groupId.
        int labelId = ((JSONObject) TestBackend.call("label/add", b)).getIntValue("id");
        b = body(me);
        b.put("name", "电视圈34");
        Object groupId = ((JSONObject) TestBackend.call("group/add", b)).get("id");
        JSONObject video = new JSONObject();
        video.put("fileType", "mp4");
        video.put("fileUrl", "http://127.0.0.1/m/tv34.mp4");
        video.put("printScreen", "http://127.0.0.1/m/tv34.jpg");
        video.put("description", "今天的节目34");
        video.put("width", 640);
        video.put("height", 360);
        b = body(me);
        b.put("groupId", groupId);
        b.put("title", "电视帖子34");
        // imgs and labels go as JSON arrays: one video entry with its cover, description and 640
        // by 360 size, and one label id.
        JSONArray imgs = new JSONArray();
        imgs.add(video);
        b.put("imgs", imgs);
        JSONArray labels = new JSONArray();
        labels.add(labelId);
        b.put("labels", labels);
        TestBackend.call("group/content/add", b);
        return labelId;
    }

    private static boolean liked(User me, int tag) {
        Map<String, Object> b = body(me);
        b.put("categoryId", tag);
        // Reads the timeline for the tag and returns the like flag of its first entry. The tag
        // carries one post, so that entry is the liked video.
        JSONObject out = (JSONObject) TestBackend.call("television/timeContent", b);
        return out.getJSONArray("tvContents").getJSONObject(0).getBooleanValue("like");
    }

    /** The tag list draws its names (TvTagView.onDraw): the names its tag views hold. */
    private static java.util.List<String> tagNames(View list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            View item = ((android.view.ViewGroup) list).getChildAt(i);
            collectTagViews(item, out);
        }
        return out;
    }

    private static void collectTagViews(View v, java.util.List<String> out) {
        if (v instanceof TvTagView) {
            // The name is read from the textStr field through ReflectionHelpers; a tag view's own
            // children are not searched.
            out.add((String) org.robolectric.util.ReflectionHelpers.getField(v, "textStr"));
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectTagViews(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void tap(View v) {
        // Both events share one down time, with the up 50 ms after the down, at (1, 1) inside the
        // view. Idling the main looper then runs the click and anything it posts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void channelPlaysTheDaysVideosAndTheViewerLikesSharesAndBrowsesTheTimeline() throws InterruptedException {
        User me = TestBackend.signIn("13900340001", "pw123456");
        // The creation time is taken in GMT+8 just before posting, so it can be compared with the
        // hour and day the timeline lists the post under.
        java.time.ZonedDateTime made = java.time.ZonedDateTime.now(java.time.ZoneId.of("GMT+8"));
        int tag = videoPost(me);

        ActivityController<HairBallTvActivity> c = Robolectric.buildActivity(HairBallTvActivity.class).setup().windowFocusChanged(true);
        HairBallTvActivity tv = c.get();
        // The tag list fills asynchronously, so the test waits until the new tag's name is among
        // the drawn names.
        TestBackend.waitFor(() -> tagNames(tv.findViewById(R.id.rcy_tag)).contains("电视标签34"));

        tv.findViewById(R.id.btn_share).performClick();
        ShadowLooper.idleMainLooper();
        // The share panel is read as the latest dialog shown, then closed with its own button.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        panel.findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();

        // The like state is checked on the backend rather than on the button, and each toggle is
        // waited for until it is recorded.
        tap(tv.findViewById(R.id.btn_collect));
        TestBackend.waitFor(() -> liked(me, tag));
        Thread.sleep(600);
        tap(tv.findViewById(R.id.btn_collect));
        TestBackend.waitFor(() -> !liked(me, tag));

        tv.findViewById(R.id.btn_timeline).performClick();
        // The timeline loads its entries after it opens, so the wait covers both its being the
        // latest dialog and the video's description appearing in it.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimeLineDialog
                && TestBackend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今天的节目34"));
        // listed under today (its header has the weekday) and the hour it was posted
        java.util.List<String> line = TestBackend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The hour row is the posting hour followed by ":00", for example 14:00 for a post made at
        // 14:37. The day header begins with the month, 月, the day, 日 and a space. The shown texts
        // are the assertion message, so a failure prints them.
        assertTrue(line.toString(), line.contains(made.getHour() + ":00")
                && line.stream().anyMatch(t -> t.startsWith(made.getMonthValue() + "月" + made.getDayOfMonth() + "日 ")));
        c.pause().stop().destroy();
    }

    /** A timeline asked for with no playing category says so and stays closed. */
    @Test
    public void timelineWithoutAPlayingCategoryStaysClosed() {
        // Setup alone suffices: the dialog is built directly on the activity from a model whose
        // tag list is empty.
        ActivityController<HairBallTvActivity> c = Robolectric.buildActivity(HairBallTvActivity.class).setup();
        HairBallTvModel noTags = new HairBallTvModel();
        noTags.setTagList(new java.util.ArrayList<>());
        TimeLineDialog dialog = new TimeLineDialog(c.get(), noTags);
        // With no tag to take the category from, show leaves the dialog closed and raises a toast,
        // which ShareTest.toast reads.
        dialog.show();
        assertFalse(dialog.isShowing());
        assertEquals("获取时间分类失败", ShareTest.toast());
        c.pause().stop().destroy();
    }
}
