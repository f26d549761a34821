package com.allaren.hairball.component.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.circle.ui.CircleInviteActivity;
import com.allaren.hairball.business.favorite.ui.FavoriteDetailActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.business.web.ui.CommentWebViewActivity;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.component.route.handler.SchemeIntentRouter;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** hairball:// links into the main screen, each route of SchemeIntentRouter, and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @BeforeClass
    public static void backend() {
        // Runs once before any test in the class; the tests sign in, call endpoints and load pages
        // through this backend.
        TestBackend.start();
    }

    private static String link(int type, String params) throws Exception {
        // The JSON is URL-encoded as UTF-8 so its braces, quotes and non-ASCII names survive Uri
        // parsing; for example type 100 with {"id":"4711"} becomes
        // ...?type=100&params=%7B%22id%22%3A%224711%22%7D.
        return "hairball://site.example/open?type=" + type + "&params=" + URLEncoder.encode(params, "utf-8");
    }

    private static Intent view(String uri) {
        // setPackage limits resolution to this app's own activities, so resolveActivity in the
        // first test can only answer with one of them.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static Intent next(Activity a) {
        // Polls until a start is recorded, so starts that happen after the triggering call has
        // returned are still seen; peek leaves the intent queued and the get below removes it, so
        // each started intent is returned once.
        TestBackend.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Depth-first search of the view tree in child order; returns the first WebView found, or null
     * when the tree has none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void linksOpenThePostThenTheCircleOnTheRunningMainScreen() throws Exception {
        Intent post = view(link(100, "{\"id\":\"4711\"}"));
        // the manifest sends the link to the main screen
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(post, 0).activityInfo.name);
        // setup() runs the lifecycle up to resume, and window focus is reported before the first
        // started activity is read.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, post).setup().windowFocusChanged(true);
        Intent detail = next(mc.get());
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The post id travels on as a String extra, unchanged from the link's JSON.
        assertEquals("4711", detail.getStringExtra("id"));

        // A second link reaches the same running MainActivity through newIntent; the objectId
        // string "42" must arrive as the int extra 42, together with the name.
        mc.newIntent(view(link(301, "{\"objectId\":\"42\",\"name\":\"猫圈\"}")));
        Intent circle = next(mc.get());
        assertEquals(CircleDetailActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals(42, circle.getIntExtra("id", 0));
        assertEquals("猫圈", circle.getStringExtra("name"));
        mc.pause().stop().destroy();
    }

    @Test
    public void eachRouteAndTheLinksThatAreRefused() throws Exception {
        // A real folder is created first because the type 200 link carries only its id; the name
        // later found in the parcelled FavoriteBean cannot come from the link.
        User me = TestBackend.signIn("13900300001", "pw123456");
        Map<String, Object> body = new HashMap<>();
        body.put("token", me.getToken());
        body.put("name", "分享夹");
        String folderId = ((JSONObject) TestBackend.call("favorite/add", body)).getString("id");

        // The WebActivity on about:blank only serves as a host whose started activities
        // Robolectric records.
        ActivityController<WebActivity> wc = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("extra_url", "about:blank")).setup();
        WebActivity host = wc.get();

        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(200, "{\"id\":\"" + folderId + "\"}"))));
        Intent folder = next(host);
        assertEquals(FavoriteDetailActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("分享夹", ((FavoriteBean) folder.getParcelableExtra("entity")).getName());

        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(302, "{\"id\":\"77\"}"))));
        Intent circlePost = next(host);
        assertEquals(DetailActivity.class.getName(), circlePost.getComponent().getClassName());
        assertEquals("77", circlePost.getStringExtra("id"));
        // A circle post opens the same DetailActivity as a plain post, told apart only by the
        // from_type extra of 2.
        assertEquals(2, circlePost.getIntExtra("from_type", 0));

        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(303, "{\"inviteCode\":\"AB12CD\",\"inviteName\":\"老王\"}"))));
        // A 6-character invite code is accepted and opens the invite screen.
        assertEquals(CircleInviteActivity.class.getName(), next(host).getComponent().getClassName());

        // taken but opening nothing: a circle id that is no positive number, an invite code not 6 long, an unknown type
        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(301, "{\"objectId\":\"0\"}"))));
        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(301, "{\"objectId\":\"abc\"}"))));
        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(303, "{\"inviteCode\":\"AB12\",\"inviteName\":\"老王\"}"))));
        assertTrue(SchemeIntentRouter.handleUri(host, Uri.parse(link(999, "{}"))));
        // refused: another host or scheme, no type
        assertFalse(SchemeIntentRouter.handleUri(host, Uri.parse("hairball://other.example/open?type=100&params={}")));
        assertFalse(SchemeIntentRouter.handleUri(host, Uri.parse("http://site.example/open?type=100&params={}")));
        assertFalse(SchemeIntentRouter.handleUri(host, Uri.parse("hairball://site.example/open?params={}")));
        // The main looper is idled so any start posted by the calls above is recorded before
        // checking that none happened.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(host).getNextStartedActivity());
        wc.pause().stop().destroy();
    }

    @Test
    public void webPagesLoadTheirLinkAndRouteAppLinksInside() throws Exception {
        // Builds a page URL on the backend by swapping the api-client/ part of the base URL for
        // share/invite?code=AB12CD.
        String page = TestBackend.start().getBaseUrl().replace("api-client/", "share/invite?code=AB12CD");
        ActivityController<WebActivity> wc = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("extra_url", page).putExtra("extra_title", "邀请")).setup().windowFocusChanged(true);
        WebActivity web = wc.get();
        WebView webView = findWebView(web.getWindow().getDecorView());
        // The page is loaded exactly as passed in the extra_url extra.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // a tap on an app link inside the page opens the circle instead of loading it
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(301, "{\"objectId\":\"5\"}")));
        assertEquals(CircleDetailActivity.class.getName(), next(web).getComponent().getClassName());
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/x"));

        // The bean's link and discuss count are what the comment screen is expected to show; its
        // start intent is replayed into a fresh controller after the web screen is torn down.
        ListTopBean bean = new ListTopBean();
        bean.setLink(page);
        bean.setDiscussCount(12);
        CommentWebViewActivity.start(web, bean);
        Intent comments = next(web);
        wc.pause().stop().destroy();
        ActivityController<CommentWebViewActivity> cc = Robolectric.buildActivity(CommentWebViewActivity.class, comments).setup().windowFocusChanged(true);
        // The discuss count 12 must appear among the screen's texts, and the same page must be
        // loaded in its WebView.
        assertTrue(TestBackend.texts(cc.get().getWindow().getDecorView()).contains("12"));
        assertEquals(page, shadowOf(findWebView(cc.get().getWindow().getDecorView())).getLastLoadedUrl());
        // A tap on the bottom layout finishes the comment screen.
        cc.get().findViewById(R.id.layout_bottom).performClick();
        assertTrue(cc.get().isFinishing());
        cc.pause().stop().destroy();
    }
}
