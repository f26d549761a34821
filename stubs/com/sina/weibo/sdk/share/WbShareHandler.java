/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.share.WbShareHandler (not served on Maven
 * Central). Sends nothing: no Weibo response ever comes back, so the share does nothing.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    public WbShareHandler(Activity activity) {
    }

    public boolean registerApp() {
        return false;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
    }
}
