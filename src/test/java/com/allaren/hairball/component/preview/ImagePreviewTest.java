/*
 * Opens ImagePreviewActivity with PreviewInfo items built from PNGs uploaded through
 * ImageLibraryTest.uploadPng, passed in a PreviewConfig under key_config and starting at index 0.
 * The first test waits for the first picture, pages to the second, checks the 2/2 counter, then
 * holds a finger down past the long-press timeout and expects a dialog. The second test sends a
 * double tap and expects a zoom ratio of 4. shownImage() picks out the page that is on screen and
 * has a loaded bitmap, and both tests poll it.
 */
package com.allaren.hairball.component.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.component.preview.image.ImagePreviewActivity;
import com.allaren.hairball.component.preview.model.PreviewConfig;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.ImageLibraryTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The image preview pages through pictures from the stand-in; a long press opens the bottom dialog. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * The declared width and height match the uploaded PNG, so the bitmap width checked later
     * equals the size passed here.
     */
    private static MediaBean picture(int w, int h) throws IOException {
        MediaBean media = new MediaBean();
        media.setFileType(MediaBean.JPG);
        media.setUrl(ImageLibraryTest.uploadPng(w, h));
        media.setWidth(w);
        media.setHeight(h);
        return media;
    }

    private static ImageView shownImage(ViewPager pager) {
        // ViewPager keeps neighbouring pages as children too. A page counts as shown only when its
        // left edge is within 2 px of the pager's scrollX; for example, a page at left 480 is
        // shown when scrollX is 480.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView image = page.findViewById(R.id.image_view);
            // Requiring a BitmapDrawable skips pages whose image hasn't loaded, so the method
            // returns null until the picture arrives.
            if (image != null && image.getDrawable() instanceof BitmapDrawable
                    && Math.abs(page.getLeft() - pager.getScrollX()) < 2) {
                return image;
            }
        }
        return null;
    }

    private static ActivityController<ImagePreviewActivity> open(MediaBean... pictures) {
        List<PreviewInfo> previews = new ArrayList<>();
        for (MediaBean picture : pictures) {
            previews.add(PreviewInfo.create(picture, null));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
                .putExtra("key_config", PreviewConfig.create(previews, 0));
        return Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().windowFocusChanged(true);
    }

    @Test
    public void swipeThroughPicturesAndLongPressForActions() throws IOException {
        ActivityController<ImagePreviewActivity> c = open(picture(120, 90), picture(60, 90));
        ImagePreviewActivity preview = c.get();
        ViewPager pager = preview.findViewById(R.id.vp_main);
        TestBackend.waitFor(() -> shownImage(pager) != null);
        // 120 is the first picture's width, so this proves page 0 is the one displayed.
        assertEquals(120, ((BitmapDrawable) shownImage(pager).getDrawable()).getBitmap().getWidth());

        // Passing false skips the smooth scroll, so scrollX moves straight to the second page.
        pager.setCurrentItem(1, false);
        // An intrinsic width of 60 tells the second picture from the first, which is 120 wide.
        TestBackend.waitFor(() -> shownImage(pager) != null && shownImage(pager).getDrawable().getIntrinsicWidth() == 60);
        assertTrue(TestBackend.texts(preview.getWindow().getDecorView()).toString(),
                TestBackend.texts(preview.getWindow().getDecorView()).contains("2/2"));

        // A finger held on the picture (the zoomer's gesture detector takes long presses).
        ImageView image = shownImage(pager);
        long now = android.os.SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. With no UP following, idling the looper 100 ms past
        // getLongPressTimeout lets the pending long press fire.
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is dismissed before teardown so it doesn't outlive its activity.
        ShadowDialog.getLatestDialog().dismiss();
        c.pause().stop().destroy();
    }

    @Test
    public void doubleTapZoomsToFourTimesTheFittedScale() throws IOException {
        ActivityController<ImagePreviewActivity> c = open(picture(120, 90));
        ViewPager pager = c.get().findViewById(R.id.vp_main);
        TestBackend.waitFor(() -> shownImage(pager) != null);
        AdoreImageView image = (AdoreImageView) shownImage(pager);

        long now = android.os.SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, 60 ms apart, give a second DOWN 120 ms after the
        // first. That is inside the platform's double-tap timeout.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Every event keeps now as its down time and differs only in event time.
            image.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 60, actions[i], 40, 40, 0));
        }
        // A second of looper time lets the zoom animation run to its end before the ratio is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Per the test's name, the expected 4 is four times the fitted scale, checked within 0.01.
        assertEquals(4f, image.getImageZoomer().getZoomRatio(), 0.01f);
        c.pause().stop().destroy();
    }
}
