package com.allaren.hairball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.allaren.hairball.business.main.ui.HomeActivity;
import com.allaren.hairball.business.main.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts from the manifest, the splash hands on to the main screen. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void splashOpensTheMainScreen() {
        assertEquals(TinkerApp.class, RuntimeEnvironment.getApplication().getClass());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().windowFocusChanged(true).get();
        TestBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true).get();
        TestBackend.waitFor(() -> !TestBackend.texts(main.getWindow().getDecorView()).isEmpty());
        System.out.println("resumed: " + main.getClass().getName());
        System.out.println("texts on screen: " + TestBackend.texts(main.getWindow().getDecorView()));
    }
}
