/*
 * Writes a 400 by 200 PNG into the cache dir and starts StandbyCropActivity with the source path,
 * a result path and a target size of 100. It presses the confirm button and waits for the activity
 * to finish. It then requires RESULT_OK and a non-empty file at the result path.
 */
package com.allaren.hairball.component.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** A picked picture is cropped and written to the result path, handed back with RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class StandbyCropTest {

    @Test
    public void cropWritesTheResultAndReturnsIt() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File src = new File(dir, "pick37.png"), out = new File(dir, "crop37.jpg");
        try (FileOutputStream o = new FileOutputStream(src)) {
            // The bitmap's pixels don't matter; only a decodable image file at src is needed.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Intent in = new Intent(RuntimeEnvironment.getApplication(), StandbyCropActivity.class)
                .putExtra(StandbyCropActivity.EXTRA_PATH, src.getPath())
                .putExtra(StandbyCropActivity.EXTRA_RESULT_PATH, out.getPath())
                .putExtra(StandbyCropActivity.EXTRA_TARGET_SIZE, 100);
        ActivityController<StandbyCropActivity> c = Robolectric.buildActivity(StandbyCropActivity.class, in).setup().visible();
        StandbyCropActivity a = c.get();
        a.findViewById(R.id.btn_sure).performClick();
        // Polls until finish() has been called, since the crop and write may complete after the
        // click returns.
        TestBackend.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // length() is 0 when the file doesn't exist, so this checks both that the file was written
        // and that it has content.
        assertTrue(out.length() > 0);
        c.pause().stop().destroy();
    }
}
