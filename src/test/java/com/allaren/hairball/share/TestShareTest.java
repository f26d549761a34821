/*
 * Drives TestShareActivity: a QQ share before a picture is picked only shows a toast, the
 * add-image button starts an ACTION_OPEN_DOCUMENT pick, and the test answers it with the file URI
 * of an empty file in the cache directory, after which the screen shows that file's path.
 */
package com.allaren.hairball.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.allaren.hairball.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The share test screen asks for a picture first, then shows the picked picture's path. */
@RunWith(RobolectricTestRunner.class)
public class TestShareTest {

    @Test
    public void sharingNeedsAPickedPicture() throws Exception {
        ActivityController<TestShareActivity> c = Robolectric.buildActivity(TestShareActivity.class).setup();
        TestShareActivity a = c.get();
        a.findViewById(R.id.btn_qq).performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_add_img).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The file only has to exist; it stays empty.
        File img = new File(a.getCacheDir(), "share37.jpg");
        img.createNewFile();
        // receiveResult hands RESULT_OK and the file URI back to the activity for the recorded
        // pick intent.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals(img.getPath(), ((TextView) a.findViewById(R.id.tv_img)).getText().toString());
        c.pause().stop().destroy();
    }
}
