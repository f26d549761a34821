/*
 * Drives Robolectric activities through their lifecycles to check two singletons. AppTaskManager
 * tracks live activities and tells listeners when the app goes to the back or returns to the
 * front. ActivityLifecycleManager forwards one activity's callbacks to a listener bound to that
 * activity. Each test first passes the application to AppGlobal.init.
 */
package com.allaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.allaren.base.lifecycle.ActivityLifecycleManager;
import com.allaren.base.lifecycle.LifecycleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTaskManagerTest {

    @Test
    public void tracksActivitiesAndTellsListenersWhenTheAppLeavesAndReturnsToFront() {
        AppGlobal.init(RuntimeEnvironment.getApplication(), false);
        AppTaskManager manager = AppTaskManager.getInstance();
        List<Boolean> changes = new ArrayList<>();
        // The method reference appends each reported state, so the list records every change in
        // order: true for front, false for back.
        manager.addForegroundListener(changes::add);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // With two activities started and resumed, the app is in front and both are tracked. The
        // previous activity is the first one, the one below the newest.
        assertTrue(manager.isForeground());
        assertEquals(2, manager.getActivities().size());
        assertEquals(first.get(), manager.getPreviousActivity());

        // Stopping both leaves no started activity, which counts as background. Restarting only
        // one of them is enough to bring the app back to front.
        second.pause().stop();
        first.pause().stop();
        assertTrue(manager.isBackground());
        first.start().resume();
        assertTrue(manager.isAppInForeground());

        // Destroying an activity removes it from the tracked list, taking the count from 2 to 1.
        second.destroy();
        assertEquals(1, manager.getActivities().size());
        // The changes must begin with true, hold a false from the double stop, and end with true
        // from the restart.
        assertEquals(Boolean.TRUE, changes.get(0));
        assertTrue(changes.contains(Boolean.FALSE));
        assertEquals(Boolean.TRUE, changes.get(changes.size() - 1));
        assertFalse(changes.isEmpty());
    }

    /** A listener added for one activity hears that activity's lifecycle, up to its release. */
    @Test
    public void lifecycleListenerHearsItsActivity() {
        AppGlobal.init(RuntimeEnvironment.getApplication(), false);
        // The activity is only created here, so the listener is registered before start and hears
        // every later callback.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        List<String> heard = new ArrayList<>();
        ActivityLifecycleManager.getInstance().addListener(screen.get(), new LifecycleListener() {
            @Override public void onStart() { heard.add("start"); }
            @Override public void onResume() { heard.add("resume"); }
            @Override public void onPause() { heard.add("pause"); }
            @Override public void onStop() { heard.add("stop"); }
            @Override public void onDestroy() { heard.add("destroy"); }
            @Override public void onRelease() { heard.add("release"); }
        });
        // Release is expected right after destroy, as the last call the listener hears.
        screen.start().resume().pause().stop().destroy();
        assertEquals(java.util.Arrays.asList("start", "resume", "pause", "stop", "destroy", "release"), heard);
    }
}
