/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (the SDK is not served on Maven
 * Central). Only the members the app calls, under the names it calls them (a = shareToQQ,
 * b = shareToQzone). Nothing is sent: every share reports onCancel to its listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** shareToQQ */
    public void a(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    /** shareToQzone */
    public void b(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        listener.onCancel();
        return true;
    }
}
