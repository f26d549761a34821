/*
 * Exercises EditInfoActivity against TestBackend. The first test changes nickname, sex, area and
 * avatar through the page's dialogs and a faked picker result, then saves. It reads
 * user/getInformation to check the stored values and the UserSession copy, then reopens the screen
 * to check that a signature-only save keeps area and avatar. The second test stores a city without
 * a province and checks how the area label reads. turn() moves a LoopView wheel, and each test
 * ends with UserSession.logout, leaving no signed-in user behind.
 */
package com.allaren.hairball.business.user.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.widget.LoopView;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PublishMediaBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Edit one's own profile (avatar upload, sex and area pickers, user/addInformation). */
@RunWith(RobolectricTestRunner.class)
public class EditInfoJobTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Turns a picker wheel; computeScroll stands for the frames a screen would draw. */
    private static void turn(LoopView wheel, int index) {
        // scrollToIndex only starts the wheel moving. Each computeScroll call in the poll advances
        // it by one frame, as drawing would.
        wheel.scrollToIndex(index);
        // A one-element array lets the lambda keep a count, since a captured local must be
        // effectively final.
        int[] frames = {0};
        TestBackend.waitFor(() -> {
            wheel.computeScroll();
            // The pre-increment makes this true from the seventh call at the earliest. A wheel
            // that reports the target index on an early frame is therefore not taken as settled.
            return ++frames[0] > 6 && wheel.getCurrentIndex() == index;
        });
    }

    @Test
    public void editProfileWithAvatarAndArea() throws Exception {
        User user = TestBackend.signIn("13700010101", "secret1");
        ActivityController<EditInfoActivity> c = Robolectric.buildActivity(EditInfoActivity.class).setup().windowFocusChanged(true);
        EditInfoActivity edit = c.get();
        View page = edit.getWindow().getDecorView();
        ((EditText) page.findViewById(R.id.tv_nike)).setText("改过的名字");

        // The first sex dialog is only opened and closed, to check that btn_close dismisses it.
        // The second opening is the one used.
        page.findViewById(R.id.tv_sex).performClick();
        Dialog closed = ShadowDialog.getLatestDialog();
        closed.findViewById(R.id.btn_close).performClick();
        assertFalse(closed.isShowing());
        page.findViewById(R.id.tv_sex).performClick();
        Dialog sexDialog = ShadowDialog.getLatestDialog();
        // Index 1 of the sex wheel gives the text asserted next, which the backend later stores as
        // sex 2.
        turn(sexDialog.findViewById(R.id.loopv_first), 1);
        sexDialog.findViewById(R.id.iv_commit).performClick();
        assertEquals("女", ((TextView) page.findViewById(R.id.tv_sex)).getText().toString());

        // One click may not open the area picker yet, so the click repeats until getLatestDialog
        // returns a dialog other than sexDialog.
        TestBackend.waitFor(() -> {
            page.findViewById(R.id.tv_area).performClick();
            return ShadowDialog.getLatestDialog() != sexDialog;
        });
        Dialog areaDialog = ShadowDialog.getLatestDialog();
        // Province wheel index 2 and city wheel index 1 give the label asserted below. After
        // saving, the backend stores province 440000 and city 440300 for that label.
        turn(areaDialog.findViewById(R.id.loopv_first), 2);
        turn(areaDialog.findViewById(R.id.loopv_sencond), 1);
        areaDialog.findViewById(R.id.iv_commit).performClick();
        assertEquals("广东省 深圳市", ((TextView) page.findViewById(R.id.tv_area)).getText().toString());

        // The avatar row starts a picker activity. receiveResult answers it with a
        // PublishMediaBean whose cache file holds three known bytes, passed under the imageUrl
        // extra.
        page.findViewById(R.id.rl_set_head).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        File head = File.createTempFile("avatar", ".png");
        Files.write(head.toPath(), new byte[]{9, 8, 7});
        PublishMediaBean media = new PublishMediaBean();
        media.setCacheFilePath(head.getPath());
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("imageUrl", media));
        page.findViewById(R.id.tv_save).performClick();
        // Save finishes the activity. Idling the main looper then runs anything still posted to it
        // before the backend and session are read.
        TestBackend.waitFor(edit::isFinishing);
        ShadowLooper.idleMainLooper();

        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        JSONObject me = (JSONObject) TestBackend.call("user/getInformation", body);
        assertEquals("改过的名字", me.getString("nickName"));
        assertEquals(2, me.getIntValue("sex"));
        assertEquals(440000, me.getIntValue("province"));
        assertEquals(440300, me.getIntValue("city"));
        // The stored headUrl must be fetchable, and its body must equal, byte for byte, the three
        // bytes written to the temp file above.
        try (InputStream in = new URL(me.getString("headUrl")).openStream()) {
            assertArrayEquals(new byte[]{9, 8, 7}, in.readAllBytes());
        }
        // Besides the backend record, the saved values must also reach the in-memory session user.
        assertEquals("深圳市", UserSession.getCurrentUser().getCityName());
        assertEquals(me.getString("headUrl"), UserSession.getCurrentUser().getHeadUrl());
        c.pause().stop().destroy();

        // a later edit that leaves area and avatar alone keeps them
        c = Robolectric.buildActivity(EditInfoActivity.class).setup().windowFocusChanged(true);
        EditInfoActivity again = c.get();
        View page2 = again.getWindow().getDecorView();
        // The reopened page fills area and sex from the stored user, so these labels come from the
        // previous save rather than from typing.
        assertEquals("广东省 深圳市", ((TextView) page2.findViewById(R.id.tv_area)).getText().toString());
        assertEquals("女", ((TextView) page2.findViewById(R.id.tv_sex)).getText().toString());
        ((EditText) page2.findViewById(R.id.tv_signature)).setText("只改签名");
        page2.findViewById(R.id.tv_save).performClick();
        TestBackend.waitFor(again::isFinishing);
        // body still holds the same token, so this reads the same account. City and headUrl must
        // keep their earlier values after a save that touched only the signature.
        JSONObject after = (JSONObject) TestBackend.call("user/getInformation", body);
        assertEquals("只改签名", after.getString("signature"));
        assertEquals(440300, after.getIntValue("city"));
        assertEquals(me.getString("headUrl"), after.getString("headUrl"));
        c.pause().stop().destroy();
        UserSession.logout();
    }

    @Test
    public void areaWithCityOnlyShowsNoNull() {
        User user = TestBackend.signIn("13700010102", "secret1");
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("cityName", "深圳市");
        // Only cityName is sent here, with no province or city ids, unlike the other tests.
        TestBackend.call("user/addInformation", body);
        TestBackend.signIn("13700010102", "secret1"); // the stored user now has a city but no province
        ActivityController<EditInfoActivity> c = Robolectric.buildActivity(EditInfoActivity.class).setup().windowFocusChanged(true);
        // trim() drops spaces around the lone city name. The check is that no text takes the
        // absent province's place.
        assertEquals("深圳市", ((TextView) c.get().findViewById(R.id.tv_area)).getText().toString().trim());
        c.pause().stop().destroy();
        UserSession.logout();
    }
}
