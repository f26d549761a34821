/*
 * Stand-in for GSYVideoPlayer's OrientationUtils under the obfuscated name this tree also uses
 * (com.c.a.c.g); same class as com.c.a.c.OrientationUtils.
 */
package com.c.a.c;

import android.app.Activity;

import com.c.a.d.a.d;

public class g extends OrientationUtils {

    public g(Activity activity, d player) {
        super(activity, player);
    }
}
