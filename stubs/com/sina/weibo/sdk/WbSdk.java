/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.WbSdk (not served on Maven Central): SDK set-up,
 * which here only remembers the app key.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
