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
import org.robolectric.android.controller.ActivityController;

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
        ActivityController<HomeActivity> splash = Robolectric.buildActivity(HomeActivity.class, launch).setup().windowFocusChanged(true);
        HomeActivity home = splash.get();
        TestBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true);
        Activity main = screen.get();
        TestBackend.waitFor(() -> !TestBackend.texts(main.getWindow().getDecorView()).isEmpty());
        System.out.println("resumed: " + main.getClass().getName());
        System.out.println("texts on screen: " + TestBackend.texts(main.getWindow().getDecorView()));
        screen.pause().stop().destroy();
        splash.pause().stop().destroy();
    }
}
