/*
 * Covers circle creation across the allowance screen and the info form, with the server clock
 * pinned to a chosen hour because the free round depends on it. The allowance screen is built
 * directly with the "type" code and "total" balance it would be given. The form runs against
 * TestBackend for the picture upload and the create call. Toasts are read back through toast,
 * which the other circle tests also use. After a free creation the backend answers 601 from
 * group/allow/get, the same code that allowanceBranches gets for a user who already owns a circle.
 */
package com.allaren.hairball.business.circle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ServerClock;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.PublishMediaBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Creating a circle - the allowance screen (free round at 13:00, codes 599/600/601, paid balance) and the form. */
@RunWith(RobolectricTestRunner.class)
public class CircleCreateTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** The app's toasts (ToastManager) carry their text in a custom view. */
    static String toast() {
        // Returns null when no toast has been shown. The cast assumes the toast's view is a
        // TextView.
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView()).getText().toString();
    }

    /**
     * Pins ServerClock to today at the given hour and five minutes, keeping the current seconds.
     * clockAt(14) gives 14:05 and clockAt(10) gives 10:05, one on each side of 13:00. The clock is
     * a shared singleton, so the value holds until the next call.
     */
    private static void clockAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 5);
        ServerClock.getInstance().setServerTime(c.getTimeInMillis());
    }

    /** As start(activity, bean) opens it: the allowance code and the balance from group/allow/get. */
    private static ActivityController<CircleCreateQualificationActivity> qualification(int code, float total) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CircleCreateQualificationActivity.class)
                .putExtra("type", code).putExtra("total", total);
        return Robolectric.buildActivity(CircleCreateQualificationActivity.class, in).setup().windowFocusChanged(true);
    }

    /**
     * Reads group/allow/get as the user; the reply carries "code" and "award".
     */
    private static JSONObject allowance(User u) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        return (JSONObject) TestBackend.call("group/allow/get", body);
    }

    @Test
    public void userCreatesAFreeCircle() throws Exception {
        User user = TestBackend.signIn("13907182001", "pw123456");
        clockAt(14);
        // At 14:05 with code 200 the free round is open, so the button reads "开始抢注".
        ActivityController<CircleCreateQualificationActivity> q = qualification(200, 0f);
        assertEquals("开始抢注", ((TextView) q.get().findViewById(R.id.btn_circle_free_register)).getText().toString());
        q.get().findViewById(R.id.btn_circle_free_register).performClick();
        Intent next = shadowOf(q.get()).getNextStartedActivity();
        assertEquals(CircleCreateInfoActivity.class.getName(), next.getComponent().getClassName());

        // The form is built from the very intent that the allowance screen started.
        ActivityController<CircleCreateInfoActivity> form = Robolectric.buildActivity(CircleCreateInfoActivity.class, next).setup().windowFocusChanged(true);
        CircleCreateInfoActivity a = form.get();
        ((EditText) a.findViewById(R.id.tv_circle_create_name)).setText("新建的圈");
        ((EditText) a.findViewById(R.id.tv_circle_create_des)).setText("大家好");
        // Name and description alone are refused: without a picture the form toasts instead of
        // creating the circle.
        a.findViewById(R.id.btn_circle_create).performClick();
        assertEquals("请选择一张圈子图片", toast());

        a.findViewById(R.id.layout_set_head).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        // The temp file serves as both the picked path and the cache path handed to the form.
        File png = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        PublishMediaBean media = new PublishMediaBean(png.getPath());
        media.setCacheFilePath(png.getPath());
        // The picker's answer is delivered by hand under "imageUrl".
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("imageUrl", media));
        // This wait only ends when the upload writes a URL into this same media object, so it
        // relies on the form keeping the instance it received.
        TestBackend.waitFor(() -> media.getUrl() != null && !media.getUrl().isEmpty());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // Ticks the agreement before the second create attempt.
        a.findViewById(R.id.tv_agree).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        a.findViewById(R.id.btn_circle_create).performClick();
        // Creation is asynchronous. peekNextStartedActivity waits for the start without consuming
        // it, leaving the intent for the get below.
        TestBackend.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), home.getComponent().getClassName());
        CircleBasicInformationBean made = home.getParcelableExtra("data");
        assertEquals("新建的圈", made.getName());
        // The home is told this is a first creation through "is_first_create".
        assertTrue(home.getBooleanExtra("is_first_create", false));
        // Having created a circle, the user now gets 601 from the allowance call.
        assertEquals(601, allowance(user).getIntValue("code"));
        ActivityController<CircleDetailActivity> h = Robolectric.buildActivity(CircleDetailActivity.class, home).setup().windowFocusChanged(true);
        // The new circle's home shows "邀请好友加入"; the texts are checked as one joined string.
        TestBackend.waitFor(() -> TestBackend.texts(h.get().getWindow().getDecorView()).toString().contains("邀请好友加入"));
        h.pause().stop().destroy();
        form.pause().stop().destroy();
        q.pause().stop().destroy();
    }

    /** Keyboard text arrives with a composing span over it; setText runs it through the filters. */
    private static SpannableString composing(String text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | Spanned.SPAN_COMPOSING);
        return s;
    }

    @Test
    public void typedNameAndDescriptionAreCleaned() {
        ActivityController<CircleCreateInfoActivity> form = Robolectric.buildActivity(CircleCreateInfoActivity.class).setup().windowFocusChanged(true);
        EditText name = form.get().findViewById(R.id.tv_circle_create_name);
        EditText desc = form.get().findViewById(R.id.tv_circle_create_des);
        name.setText(composing("abc-def-ghi-jkl")); // cut to 12, then only letters and digits kept
        desc.setText(composing("大家好😀\n欢迎"));
        // Trace: the first 12 characters are "abc-def-ghi-". Dropping the dashes leaves
        // "abcdefghi", and "jkl" never arrives.
        assertEquals("abcdefghi", name.getText().toString());
        // The emoji and the line break are removed, and the Chinese on both sides is joined.
        assertEquals("大家好欢迎", desc.getText().toString());
        form.pause().stop().destroy();
    }

    @Test
    public void allowanceBranches() {
        // 599: no free creation at all
        ActivityController<CircleCreateQualificationActivity> q = qualification(599, 0f);
        // Code 599 hides the free block. With a balance of 0, the paid button only toasts.
        assertEquals(View.GONE, q.get().findViewById(R.id.layout_free_create).getVisibility());
        q.get().findViewById(R.id.btn_circle_money_register).performClick();
        assertEquals("余额不足，多赚点奖励再来吧", toast());
        q.pause().stop().destroy();

        // before 13:00 the round is closed
        clockAt(10);
        q = qualification(200, 0f);
        // With code 200 at 10:05 the free button shows the opening time. Clicking it opens a
        // dialog with the circle_create_hint_one_title text.
        assertEquals("13:00开抢", ((TextView) q.get().findViewById(R.id.btn_circle_free_register)).getText().toString());
        q.get().findViewById(R.id.btn_circle_free_register).performClick();
        assertTrue(TestBackend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(q.get().getString(R.string.circle_create_hint_one_title)));
        q.pause().stop().destroy();

        // 600: today's places are gone
        clockAt(14);
        q = qualification(600, 0f);
        // Code 600 after 13:00 opens the dialog with the circle_create_hint_two_title text and
        // starts nothing.
        q.get().findViewById(R.id.btn_circle_free_register).performClick();
        assertTrue(TestBackend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(q.get().getString(R.string.circle_create_hint_two_title)));
        assertEquals(null, shadowOf(q.get()).getNextStartedActivity());
        q.pause().stop().destroy();

        // 601 from the server: the user already owns a circle
        User owner = TestBackend.signIn("13907182011", "pw123456");
        // Creates a circle directly through group/add with an empty img, so the user already owns
        // one before asking for the allowance.
        Map<String, Object> body = new HashMap<>();
        body.put("token", owner.getToken());
        body.put("name", "已有的圈");
        body.put("img", "");
        TestBackend.call("group/add", body);
        JSONObject allow = allowance(owner);
        assertEquals(601, allow.getIntValue("code"));
        // Set again just before the screen is built, since the branch depends on the hour.
        clockAt(14);
        // The screen gets exactly what the server returned, with the award used as its balance.
        q = qualification(allow.getIntValue("code"), allow.getFloatValue("award"));
        q.get().findViewById(R.id.btn_circle_free_register).performClick();
        // The 601 branch only toasts and starts nothing.
        assertEquals("朋友，给别人留个发财的机会吧!", toast());
        assertEquals(null, shadowOf(q.get()).getNextStartedActivity());
        q.pause().stop().destroy();
    }
}
