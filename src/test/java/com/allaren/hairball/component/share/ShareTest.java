/*
 * Tests the share panel on a post's DetailActivity and ShareClient's input checks. post() creates
 * a circle and one post through two backend calls, toast() reads the newest toast, and click()
 * taps a view and then idles the main looper so dialogs and toasts posted by the tap exist before
 * the asserts. The panel test reopens the panel before each choice and takes the newest dialog
 * each time. The second test calls ShareClient.share with ShareBuild objects built for different
 * platform numbers.
 */
package com.allaren.hairball.component.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.share.ShareBuild;
import com.allaren.hairball.share.ShareClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The share panel of a post (copy link, WeChat and QQ not installed, Weibo) and the share build rules. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** A circle of the user's with one post holding the given media; returns the post id. */
    public static String post(User user, String circle, String title, String fileType) {
        // One map is reused for both requests; clear() drops name and intro so the second request
        // carries only token, groupId, title and imgs.
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("name", circle);
        body.put("intro", "简介");
        Object groupId = ((JSONObject) TestBackend.call("group/add", body)).get("id");
        JSONObject media = new JSONObject();
        media.put("fileType", fileType);
        // fileUrl and url share one path built from title and fileType, and printScreen swaps in a
        // .jpg extension; a "jpg" post therefore points all three at the same .jpg file.
        media.put("fileUrl", "http://127.0.0.1/m/" + title + "." + fileType);
        media.put("url", "http://127.0.0.1/m/" + title + "." + fileType);
        media.put("printScreen", "http://127.0.0.1/m/" + title + ".jpg");
        media.put("width", 640);
        media.put("height", 360);
        body.clear();
        body.put("token", user.getToken());
        body.put("groupId", groupId);
        body.put("title", title);
        JSONArray imgs = new JSONArray();
        imgs.add(media);
        body.put("imgs", imgs);
        // The id is taken from the response as returned and turned into a String, which the detail
        // screen expects as its id extra.
        return String.valueOf(TestBackend.call("group/content/add", body));
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    public static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // A null toast, or one without a custom view, falls back to the plain toast text;
        // otherwise the view's texts are joined with spaces.
        return t == null || t.getView() == null ? ShadowToast.getTextOfLatestToast() : String.join(" ", TestBackend.texts(t.getView()));
    }

    private static void click(View v) {
        v.performClick();
        // Idling runs work posted by the click, such as showing a dialog or a toast, before the
        // caller asserts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static View button(Dialog d, int id) {
        return d.findViewById(id);
    }

    @Test
    public void sharePanelOfAPostCopiesTheLinkAndTellsWhichAppIsMissing() {
        User me = TestBackend.signIn("13900310001", "pw123456");
        String id = post(me, "分享圈31", "分享的帖子", "jpg");

        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", id)).setup().windowFocusChanged(true);
        Activity screen = c.get();
        // Waits until the post title is shown, so the post has loaded before the share button is
        // used.
        TestBackend.waitFor(() -> TestBackend.texts(screen.getWindow().getDecorView()).contains("分享的帖子"));

        click(screen.findViewById(R.id.btn_share));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        click(button(panel, R.id.btn_share_copy));
        // Copying closes the panel.
        assertFalse(panel.isShowing());
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must end with the post's share path, share/content?id= followed by the
        // id created above.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("share/content?id=" + id));
        assertEquals("已复制到剪贴板", toast());

        // The panel is opened again and the newest dialog used for each choice.
        click(screen.findViewById(R.id.btn_share));
        click(button(ShadowDialog.getLatestDialog(), R.id.btn_share_wx_friend));
        assertEquals("未安装微信, 无法分享", toast());

        click(screen.findViewById(R.id.btn_share));
        click(button(ShadowDialog.getLatestDialog(), R.id.btn_share_qq));
        assertEquals("未安装QQ, 无法分享", toast());

        click(screen.findViewById(R.id.btn_share));
        panel = ShadowDialog.getLatestDialog();
        click(button(panel, R.id.btn_share_sina));
        // Choosing Sina closes the panel; no toast text is checked for it.
        assertFalse(panel.isShowing());
        c.pause().stop().destroy();
    }

    @Test
    public void shareBuildChecksWhatEachPlatformNeeds() {
        ShareClient client = ShareClient.getInstance(RuntimeEnvironment.getApplication());
        // A 10x10 bitmap is enough to count as the picture a platform needs.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888);
        // Weibo needs title, link and picture
        assertTrue(client.share(new ShareBuild(5).setTitle("t").setTargetUrl("http://x").setBitmap(bmp)));
        assertFalse(client.share(new ShareBuild(5).setTitle("t").setTargetUrl("http://x")));
        // QQ needs an image url; a web share on WeChat needs a picture
        assertFalse(client.share(new ShareBuild(1).setTitle("t").setTargetUrl("http://x")));
        assertFalse(client.share(new ShareBuild(3).setTitle("t").setTargetUrl("http://x")));
        assertTrue(client.share(new ShareBuild(3).setTitle("t").setTargetUrl("http://x").setBitmap(bmp)));
        // title only passes on its title alone; an unknown platform never
        assertTrue(client.share(new ShareBuild(3).setTitle("t").setTitleOnly(true)));
        // Platform number 9 is refused even for a title-only share.
        assertFalse(client.share(new ShareBuild(9).setTitle("t").setTitleOnly(true)));
    }
}
