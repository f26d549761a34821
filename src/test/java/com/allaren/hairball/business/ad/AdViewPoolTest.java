package com.allaren.hairball.business.ad;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** An ad view taken off screen goes to a waiting wrap view, else to the pool; its second showing is its last. */
@RunWith(RobolectricTestRunner.class)
public class AdViewPoolTest {

    @Test
    public void adViewIsReusedOnceThenDestroyed() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout root = new FrameLayout(c.get());
        c.get().setContentView(root);
        AdViewPool pool = AdViewPool.getInstance(c.get());
        ReflectionHelpers.<List<?>>getField(pool, "listeners").clear();
        while (pool.obtainAdView(null) != null) { }

        ADWrapView first = new ADWrapView(c.get());
        root.addView(first);
        root.removeView(first);                 // left without an ad: waits for one
        NativeExpressADView ad = new NativeExpressADView(c.get());
        pool.recycleAdView(ad);
        assertSame(ad, first.getChildAt(0));    // handed to the waiting view, not pooled

        root.addView(first);
        root.removeView(first);                 // shown once: back to the pool
        ADWrapView second = new ADWrapView(c.get());
        root.addView(second);
        assertSame(ad, second.getChildAt(0));

        root.removeView(second);                // shown twice: destroyed
        assertNull(ad.getParent());
        assertNull(pool.obtainAdView(null));
        c.pause().stop().destroy();
    }
}
