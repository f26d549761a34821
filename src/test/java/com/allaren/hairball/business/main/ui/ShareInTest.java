/*
 * Robolectric tests of content shared in from other apps. ShareMediaReceiverActivity turns an
 * image or video share into an intent for MainActivity, and MainActivity starts
 * SelectCircleActivity. Picking a circle then starts PostContentActivity with the circle id, and
 * PublishTask stores a draft holding the media. The helpers build media files in the app cache
 * directory, create a circle through the backend, drive each hop of that chain, and click the
 * first clickable row of the circle list. Other tests cover a second share sent to an already open
 * receiver, the confirm dialog before a video share overwrites a draft, and the toast for plain
 * text.
 */
package com.allaren.hairball.business.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.circle.ui.SelectCircleActivity;
import com.allaren.hairball.business.listtop.ui.PostContentActivity;
import com.allaren.hairball.component.share.ShareTest;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.utils.status.PublishTask;
import com.allaren.hairball.widget.dialog.ConfirmDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Pictures and videos shared from another app go to a chosen circle's compose screen; shared text. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The image is 40x30 pixels, and the width of 40 is what the first test checks in the saved
     * draft.
     */
    private static Uri png(String name) throws IOException {
        File f = new File(app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return Uri.fromFile(f);
    }

    /**
     * Writes a short fixed byte sequence; the video test checks only that the path ending in this
     * name reaches the draft.
     */
    private static Uri mp4(String name) throws IOException {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        }
        return Uri.fromFile(f);
    }

    private static int circle(User user, String name) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("name", name);
        // Creates the circle through group/add with the user's token and returns the id from the
        // response, which is later compared with the compose screen's "id" extra.
        return ((JSONObject) TestBackend.call("group/add", body)).getIntValue("id");
    }

    /** Runs the receiver with the other app's intent; returns the intent it hands to the main screen. */
    private static Intent receive(Intent share) {
        // The receiver does its work during setup and finishes itself; waiting for isFinishing
        // ensures its next intent has been started. getNextStartedActivity returns null when
        // nothing was started, which the video test guards against.
        ActivityController<ShareMediaReceiverActivity> c = Robolectric.buildActivity(ShareMediaReceiverActivity.class, share).setup();
        TestBackend.waitFor(() -> c.get().isFinishing());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop().destroy();
        return next;
    }

    /** The main screen takes the shared media and opens the circle choice; returns it. */
    private static ActivityController<SelectCircleActivity> choose(ActivityController<MainActivity> main) {
        // Peeking waits without consuming the intent; the following getNextStartedActivity then
        // takes it. The chooser is built from that same intent so its extras reach
        // SelectCircleActivity.
        TestBackend.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SelectCircleActivity.class.getName(), pick.getComponent().getClassName());
        return Robolectric.buildActivity(SelectCircleActivity.class, pick).setup().windowFocusChanged(true);
    }

    private static void pickFirst(Activity screen) {
        // Measures and lays out the list at an exact 1080x1920 size so it creates view holders.
        // Without a layout, findViewHolderForAdapterPosition returns null for every position.
        RecyclerView list = find(screen.getWindow().getDecorView());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Skips positions with no bound holder or no click listener and clicks the first row
            // that has one. The main looper is then idled so the click's posted work runs before
            // the caller asserts.
            if (h != null && h.itemView.hasOnClickListeners()) {
                h.itemView.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached when no position had a clickable holder, for example when the adapter is empty.
        throw new AssertionError("no circle listed");
    }

    /**
     * Depth-first, in child order; returns the first RecyclerView found, or null when the tree has
     * none.
     */
    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void clickText(android.app.Dialog d, String text) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText also matches text that only contains the given text, ignoring case, so
        // the loop below keeps exact matches only. It assumes every match is a TextView.
        d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) {
            if (text.equals(((android.widget.TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sharedPicturesGoToTheChosenCirclesComposeScreen() throws IOException {
        User me = TestBackend.signIn("13900330001", "pw123456");
        int groupId = circle(me, "分享进来的圈33");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(png("a33.png"));
        uris.add(png("b33.png"));
        // Two images are sent in one ACTION_SEND_MULTIPLE intent as a list under EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        Intent toMain = receive(share);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup().windowFocusChanged(true);
        ActivityController<SelectCircleActivity> select = choose(main);
        // The circle list's first clickable row is assumed to be the circle just created, which
        // the id assertion below relies on.
        pickFirst(select.get());

        Intent compose = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PostContentActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(groupId, compose.getIntExtra("id", 0));
        // The draft is keyed by the circle id and holds both images; 40 is the width written by
        // png.
        PostContentEntity draft = PublishTask.loadDraft(groupId);
        assertEquals(2, draft.getImgs().size());
        assertEquals(40, draft.getImgs().get(0).getWidth());
        select.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** A second share delivered to the open receiver hands on that share's picture, not the first one's. */
    @Test
    public void secondShareDeliveredToTheOpenReceiverIsHandedOn() throws IOException {
        ActivityController<ShareMediaReceiverActivity> c = Robolectric.buildActivity(ShareMediaReceiverActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, png("first33.png"))).setup();
        TestBackend.waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        // Consumes the intent for the first share so the next peek waits for the one caused by the
        // second share.
        shadowOf(c.get()).getNextStartedActivity();
        // newIntent delivers the second share to the same, still open receiver instead of creating
        // a new one.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, png("second33.png")));
        TestBackend.waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        ArrayList<PublishMediaBean> media = shadowOf(c.get()).getNextStartedActivity().getParcelableArrayListExtra("imageUrls");
        assertTrue(media.get(0).getOriginFilePath().endsWith("second33.png"));
        c.pause().stop().destroy();
    }

    @Test
    public void sharedVideoReplacesADraftOnlyWhenTheUserGoesOn() throws IOException {
        User me = TestBackend.signIn("13900330002", "pw123456");
        int groupId = circle(me, "视频圈33");
        // A draft already saved for the circle is what makes the confirm dialog appear after the
        // pick.
        PostContentEntity old = new PostContentEntity();
        old.setGroupId(groupId);
        old.setTitle("旧草稿");
        PublishTask.saveDraft(old);

        Intent toMain = receive(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, mp4("c33.mp4")));
        assertNotNull("a video is handed on", toMain);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup().windowFocusChanged(true);
        ActivityController<SelectCircleActivity> select = choose(main);
        pickFirst(select.get());
        ConfirmDialog ask = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestBackend.texts(ask.getWindow().getDecorView()).contains("你有未发布的草稿，继续分享将清空草稿箱"));
        // Clicking the dialog's confirm text replaces the old draft; the asserts below find one
        // item, the video.
        clickText(ask, "继续");

        Intent compose = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PostContentActivity.class.getName(), compose.getComponent().getClassName());
        List<PublishMediaBean> imgs = PublishTask.loadDraft(groupId).getImgs();
        assertEquals(1, imgs.size());
        assertTrue(imgs.get(0).getOriginFilePath().endsWith("c33.mp4"));
        select.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void sharedTextIsAcknowledged() {
        ActivityController<ShareUrlReceiverActivity> c = Robolectric.buildActivity(ShareUrlReceiverActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/a")).setup();
        // The toast and finishing are checked right after setup, with no waiting.
        assertEquals("接收Url", ShareTest.toast());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
