/*
 * Robolectric tests of SettingActivity and the feedback screens, driven by view clicks while
 * TestBackend answers network calls. The first test seeds cache files of chosen sizes and ages. It
 * then checks the whole-megabyte cache label, clearing, feedback routing when no reply exists, the
 * update check, About and the log-out confirm. The second test submits feedback, reads it back
 * through feedback/getListByUid and has the backend reply to it. The settings feedback entry
 * should then open FeedbackListActivity instead of the form. The third attaches an empty media
 * item so the photo upload fails, and checks that nothing is stored.
 */
package com.allaren.hairball.business.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.setting.ui.AboutActivity;
import com.allaren.hairball.business.setting.ui.FeedbackListActivity;
import com.allaren.hairball.business.setting.ui.FeedbackSubmitActivity;
import com.allaren.hairball.business.setting.ui.SettingActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PublishMediaBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/** Settings (cache, feedback routing, about, log out) and feedback (submit, replies). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * setLength sets the file to the exact size without writing data. The modification time is
     * moved back by ageMs so the settings screen sees the file as that old.
     */
    private static File cacheFile(String name, long bytes, long ageMs) throws IOException {
        File f = new File(FileCacheHelper.getFilesDirectory(RuntimeEnvironment.getApplication()), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(bytes);
        }
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ActivityController<SettingActivity> openSettings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true);
    }

    /**
     * Consumes the next started intent; returns null when nothing was started.
     */
    private static String startedClass(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void cacheIsMeasuredInWholeMegabytesAndCleared_feedbackAboutAndLogOut() throws IOException {
        TestBackend.signIn("13900270001", "pw123456");
        File fresh = cacheFile("a.cache", 3 * 1024 * 1024 + 512 * 1024, 0);
        File old = cacheFile("old.bin", 2 * 1024 * 1024, 2 * 86400000L);
        File young = cacheFile("young.bin", 1024 * 1024, 0);

        ActivityController<SettingActivity> c = openSettings();
        SettingActivity settings = c.get();
        // 3.5 MB of cache files plus a 2 MB file older than a day; the 1 MB file of today is kept
        TestBackend.waitFor(() -> label(settings, R.id.tv_cache).startsWith("("));
        // 3,670,016 + 2,097,152 bytes is 5.5 MiB, and the label shows 5, so the fraction is
        // dropped rather than rounded up.
        assertEquals("(5M)", label(settings, R.id.tv_cache));

        settings.findViewById(R.id.rl_clean_cache).performClick();
        TestBackend.waitFor(() -> "(0M)".equals(label(settings, R.id.tv_cache)));
        // Clearing removes exactly the files that were counted and keeps the young 1 MB file.
        assertFalse(fresh.exists());
        assertFalse(old.exists());
        assertTrue(young.exists());

        // no reply yet: feedback opens the form
        settings.findViewById(R.id.rl_feedback).performClick();
        // The feedback entry waits on a backend answer before choosing a screen, so the test polls
        // by peeking before startedClass consumes the intent.
        TestBackend.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(FeedbackSubmitActivity.class.getName(), startedClass(settings));

        // no version published: the check says so and leaves no loading dialog up
        settings.findViewById(R.id.btn_update).performClick();
        TestBackend.waitFor(() -> "已是最新版本".equals(com.allaren.hairball.component.share.ShareTest.toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        settings.findViewById(R.id.rl_about).performClick();
        // About opens without a backend call, so it is read at once.
        assertEquals(AboutActivity.class.getName(), startedClass(settings));

        settings.findViewById(R.id.rl_exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestBackend.texts(dialog.getWindow().getDecorView()).contains("是否要退出毛球?"));
        // tv_right is the confirm button of the exit dialog; confirming logs out and finishes
        // settings.
        dialog.findViewById(R.id.tv_right).performClick();
        assertFalse(UserSession.isLoggedIn());
        assertTrue(settings.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void feedbackIsSentAndTheServiceReplyIsListed() {
        User me = TestBackend.signIn("13900280001", "pw123456");
        ActivityController<FeedbackSubmitActivity> fc = Robolectric.buildActivity(FeedbackSubmitActivity.class).setup().windowFocusChanged(true);
        FeedbackSubmitActivity form = fc.get();
        form.findViewById(R.id.fl_feed_type_suggest).performClick();
        ((TextView) form.findViewById(R.id.et_question)).setText("希望加上夜间模式");
        ((TextView) form.findViewById(R.id.et_phone)).setText("qq 10001");
        form.findViewById(R.id.tv_commit).performClick();
        // The form finishes only after the submit succeeds, so this wait also covers the network
        // call.
        TestBackend.waitFor(form::isFinishing);
        fc.pause().stop().destroy();

        Map<String, Object> body = new HashMap<>();
        body.put("token", me.getToken());
        // This user has sent one feedback, so entry 0 is the one just submitted; choosing the
        // suggestion type stores it as type "1".
        JSONObject sent = ((JSONArray) ((JSONObject) TestBackend.call("feedback/getListByUid", body)).get("list")).getJSONObject(0);
        assertEquals("1", sent.getString("type"));
        assertEquals("qq 10001", sent.getString("contact"));
        // Once the feedback has a reply, the same settings entry routes to the list instead of the
        // form.
        TestBackend.start().replyFeedback(sent.getString("id"), "已排期，谢谢建议");

        ActivityController<SettingActivity> c = openSettings();
        c.get().findViewById(R.id.rl_feedback).performClick();
        TestBackend.waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FeedbackListActivity.class.getName(), next.getComponent().getClassName());
        c.pause().stop().destroy();
    }

    /** A photo whose upload fails closes the loading dialog, says so, and sends nothing. */
    @Test
    public void failedPhotoUploadClosesTheLoadingDialog() {
        User me = TestBackend.signIn("13900280002", "pw123456");
        ActivityController<FeedbackSubmitActivity> fc = Robolectric.buildActivity(FeedbackSubmitActivity.class).setup().windowFocusChanged(true);
        FeedbackSubmitActivity form = fc.get();
        form.findViewById(R.id.fl_feed_type_suggest).performClick();
        ((TextView) form.findViewById(R.id.et_question)).setText("图片发不出去");
        form.findViewById(R.id.aiv_add_photo).performClick();
        Intent toPicker = shadowOf(form).getNextStartedActivity();
        // Returns an empty PublishMediaBean as the picked photo; the upload of it fails, and the
        // test waits on that toast.
        shadowOf(form).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("imageUrl", new PublishMediaBean()));
        form.findViewById(R.id.tv_commit).performClick();
        TestBackend.waitFor(() -> "图片上传失败".equals(com.allaren.hairball.component.share.ShareTest.toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The form stays open, and the list query below confirms that nothing reached the backend.
        assertFalse(form.isFinishing());
        Map<String, Object> body = new HashMap<>();
        body.put("token", me.getToken());
        assertTrue(((JSONArray) ((JSONObject) TestBackend.call("feedback/getListByUid", body)).get("list")).isEmpty());
        fc.pause().stop().destroy();
    }
}
