package com.allaren.hairball.business.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.setting.ui.SettingActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.stub.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A lowest version above the installed one (the envelope's androidLowest) forces the update. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {

    private static BackendServer server;

    @BeforeClass
    public static void backend() {
        server = TestBackend.start();
    }

    /** Back to "1.0.0 is current": no update offered and no lowest version sent any more. */
    @AfterClass
    public static void withdraw() {
        server.publishVersion("1.0.0", 1000, null, null, null, false);
    }

    /** The update screen among the screens started (the failed call's own fallback may start one too). */
    private static Intent nextUpdateScreen() {
        Intent[] found = new Intent[1];
        TestBackend.waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (UpdateVersionActivity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aRaisedLowestVersionForcesTheUpdateThatCannotBeDismissed() throws Exception {
        User me = TestBackend.signIn("13900290002", "pw123456");
        server.publishVersion("1.0.2", 102, "1.0.2", "必须更新", AppUpdateTest.upload(server, me, "hairball-1.0.2.apk", new byte[2048]), true);
        // any call now fails; the app then asks for the update and shows it as forced
        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true);
        sc.get().findViewById(R.id.rl_feedback).performClick();
        ActivityController<UpdateVersionActivity> uc = Robolectric.buildActivity(UpdateVersionActivity.class, nextUpdateScreen()).setup();
        UpdateVersionActivity dialog = uc.get();
        assertTrue(TestBackend.texts(dialog.getWindow().getDecorView()).toString().contains("必须更新"));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_close).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_left).getVisibility());
        assertFalse(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        uc.pause().stop().destroy();
        sc.pause().stop().destroy();
    }
}
