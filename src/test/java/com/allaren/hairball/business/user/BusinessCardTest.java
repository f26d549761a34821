/*
 * Drives BusinessCardActivity under Robolectric against the shared TestBackend, passing the
 * signed-in User to the card as the "data" extra. First a circle with one post is created for that
 * account, so the card can show non-zero counts. The test waits for the QR code to be drawn, then
 * checks the rendered texts for nickname, invite code and the day, post and circle counts. Finally
 * it clicks save and waits for a toast whose text begins with the load-success string.
 */
package com.allaren.hairball.business.user;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The own business card shows the user's values and an invite QR code, and saves to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {

    /** The app's toasts (ToastManager) carry their text in a custom view. */
    static String toast() {
        // ShadowToast returns null until some toast has been shown, so this returns null too, and
        // callers must null-check before comparing. The cast assumes the toast's custom view is
        // itself a TextView.
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((android.widget.TextView) t.getView()).getText().toString();
    }

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void ownCardShowsValuesAndQrCodeAndSaves() {
        // newPost signs in as the same account and creates one circle holding one picture post. It
        // runs before the card opens, so the "1次" and "1个" asserted below include them.
        com.allaren.hairball.business.user.ui.OtherCenterTest.newPost(TestBackend.signIn("13900370001", "pw123456"), "名片圈37", "名片帖37");
        User me = TestBackend.signIn("13900370001", "pw123456");
        me.setNickName("名片37");
        // Storage permissions are granted before launch because the save at the end of the test
        // writes to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), BusinessCardActivity.class).putExtra("data", me);
        ActivityController<BusinessCardActivity> c = Robolectric.buildActivity(BusinessCardActivity.class, in).setup().visible();
        BusinessCardActivity a = c.get();
        // The QR image fills in after setup returns, so the text check waits until the drawable
        // exists instead of reading a page that is still loading.
        TestBackend.waitFor(() -> ((ImageView) a.findViewById(R.id.iv_qr_code)).getDrawable() != null);
        List<String> texts = TestBackend.texts(a.getWindow().getDecorView());
        assertNotNull(me.getInviteCode());
        assertTrue(texts.toString(), texts.contains("名片37") && texts.contains("邀请码: " + me.getInviteCode()) && texts.contains("1天")
                && texts.contains("1次") && texts.contains("1个")); // one post, one circle

        a.findViewById(R.id.btn_load).performClick();
        // toast() is called twice and may be null on the first poll. Only the prefix is compared,
        // so any text after the success string is allowed.
        TestBackend.waitFor(() -> toast() != null && toast().startsWith(a.getString(R.string.toast_load_success)));
        c.pause().stop().destroy();
    }
}
