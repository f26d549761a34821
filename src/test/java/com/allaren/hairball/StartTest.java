/*
 * Runs the app's real start path against the test backend. That path covers the manifest's
 * application class, the launch intent, and the splash activity handing on to MainActivity. The
 * main screen's feed must then show a post this test stored through the backend first. A second
 * test sets a font path and checks that the channel is unchanged and a typeface loads. The backend
 * is started before either test runs.
 */
package com.allaren.hairball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.AppGlobal;
import com.allaren.base.util.DisplayUtils;
import com.allaren.hairball.business.main.ui.HomeActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * The app starts from the manifest, the splash hands on to the main screen, whose feed lists a
 * post stored in the stand-in. Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() {
        // Starting the backend puts its address in the hairball.baseUrl system property before any
        // activity is built.
        TestBackend.start();
    }

    @Test
    public void splashOpensTheMainScreen() {
        // Robolectric creates the application class named in the manifest, so this checks that
        // TinkerApp is the one in use.
        assertEquals(TinkerApp.class, RuntimeEnvironment.getApplication().getClass());
        // The post is stored before any screen opens, so the feed's first load can already contain
        // it.
        String title = postOnTheStandIn();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // setup runs the activity from create to resume. windowFocusChanged(true) then gives it
        // window focus as well.
        ActivityController<HomeActivity> splash = Robolectric.buildActivity(HomeActivity.class, launch).setup().windowFocusChanged(true);
        HomeActivity home = splash.get();
        // The splash starts the next screen later, so the main looper is run until an intent is
        // queued. Peek leaves that intent in place for the get below.
        TestBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the intent the splash sent, so any extras the splash set
        // reach it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true);
        Activity main = screen.get();
        // Waits until the stored post's title is among the visible texts, which needs the feed's
        // load to finish and its views to be shown.
        TestBackend.waitFor(() -> TestBackend.texts(main.getWindow().getDecorView()).contains(title));
        System.out.println("resumed: " + main.getClass().getName());
        System.out.println("texts on screen: " + TestBackend.texts(main.getWindow().getDecorView()));
        // Both activities are driven to destroy, the newer one first.
        screen.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    /** The start's font path loads the app font and leaves the channel as it was set. */
    @Test
    public void fontPathKeepsTheChannel() {
        AppGlobal.setChannel("official");
        AppGlobal.setFontPath("font/custom.ttf");
        assertEquals("official", AppGlobal.getChannel());
        assertNotNull(DisplayUtils.getTypeface(RuntimeEnvironment.getApplication()));
    }

    /** A user of the stand-in publishes a one-picture post in a new circle (the feed lists posts with media). */
    private static String postOnTheStandIn() {
        // signIn also makes this the session user. Its token then goes with each call below.
        User user = TestBackend.signIn("13900000001", "pw123456");
        Map<String, Object> circle = new HashMap<>();
        circle.put("token", user.getToken());
        circle.put("name", "开始圈");
        circle.put("intro", "圈子简介");
        circle.put("kind", "1");
        circle.put("isAudit", "0");
        Object groupId = ((JSONObject) TestBackend.call("group/add", circle)).get("id");
        JSONObject img = new JSONObject();
        img.put("fileUrl", "http://127.0.0.1:1/start.jpg");
        img.put("fileType", "jpg");
        img.put("width", 400);
        img.put("height", 300);
        JSONArray imgs = new JSONArray();
        imgs.add(img);
        // The post reuses the circle's map, keeping token, intro, kind and isAudit, and drops the
        // name. It then adds the new circle's id, the title and a one-image list.
        Map<String, Object> post = new HashMap<>(circle);
        post.remove("name");
        post.put("groupId", groupId);
        post.put("title", "毛球开始了");
        post.put("imgs", imgs);
        TestBackend.call("group/content/add", post);
        // The same title is returned so the test can look for it on screen.
        return "毛球开始了";
    }
}
