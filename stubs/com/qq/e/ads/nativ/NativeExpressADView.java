package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Tencent GDT ads SDK's native express ad view (com.qq.e.ads.nativ.NativeExpressADView),
 * which is not served on Maven Central. A plain empty view: it loads and shows no ad.
 */
public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    /**
     * Releases the ad; the stand-in holds nothing.
     */
    public void destroy() {
    }
}
