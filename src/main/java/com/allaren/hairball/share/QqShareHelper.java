/*
 * Builds parameter Bundles for QQ share requests and passes them, with a callback, to the static
 * tencent instance. ShareClient.initSdks assigns that instance, so these methods must not run
 * before it has, or the call on tencent throws a NullPointerException. Each method shortens the
 * title to at most 30 characters. A null listener is replaced by one whose methods do nothing, so
 * the request always gets a callback. The short shareMusic overload forwards to the full one with
 * no local image and no listener.
 */
package com.allaren.hairball.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QqShareHelper
{
    /**
     * Package-visible so that ShareClient can set it; it stays null until initSdks finds a
     * share_qq key.
     */
    static Tencent tencent = null;

    /**
     * 分享图片
     *
     * @param path     图片路径
     * @param listener 回调函数
     */
    public static void shareImage(String title, String path, Activity activity, IUiListener listener)
    {
        final Bundle params = new Bundle();
        // A title longer than 30 characters keeps its first 30, so a 45-character title is sent 30
        // long; null and empty titles pass through unchanged.
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;
        params.putString("title", title);
        params.putString("imageLocalUrl", path);
        params.putString("appName", "毛球");
        params.putInt("req_type", 5);
        params.putInt("cflag", 0);
        // The substitute listener ignores every result, so a caller passing null gets no notice of
        // success, failure or cancel from this call.
        IUiListener callback = listener == null ? new IUiListener()
        {
            @Override
            public void onError(UiError uiError)
            {
            }

            @Override
            public void onComplete(Object o)
            {
            }

            @Override
            public void onCancel()
            {
            }
        } : listener;
        // The Bundle goes to tencent.a here, and the same goes for shareMusic, while shareWebpage
        // hands its Bundle to tencent.b.
        tencent.a(activity, params, callback);
    }

    /**
     * 分享网页
     *
     * @param targetUrl     网页地址
     * @param imageUrl      网络的图片地址
     * @param imageLocalUrl 图片的本地地址
     * @param listener      回调函数
     */
    public static void shareWebpage(String targetUrl, String title, String imageUrl, String imageLocalUrl,
                                    Activity activity, IUiListener listener)
    {
        final Bundle params = new Bundle();
        params.putString("targetUrl", targetUrl);
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;
        params.putString("title", title);
        ArrayList<String> imgUrls = new ArrayList<String>();
        // imageUrl goes out as the only network image; imageLocalUrl only decides whether the fixed
        // address below is sent, and its own value is never put in params.
        if (imageUrl != null && !imageUrl.isEmpty())
        {
            imgUrls.add(imageUrl);
            params.putStringArrayList("imageUrl", imgUrls);
        } else if (imageLocalUrl != null && !imageLocalUrl.isEmpty())
        {
            imgUrls.add("http://b1.rimg.tw/mr86/8c651525.jpg");
            params.putStringArrayList("imageUrl", imgUrls);
        }
        // Unlike shareImage, this method sends the app name as an empty string.
        params.putString("appName", "");
        params.putInt("req_type", 1);
        params.putInt("cflag", 0);
        IUiListener callback = listener == null ? new IUiListener()
        {
            @Override
            public void onError(UiError uiError)
            {
            }

            @Override
            public void onComplete(Object o)
            {
            }

            @Override
            public void onCancel()
            {
            }
        } : listener;
        tencent.b(activity, params, callback);
    }

    /**
     * 分享音乐
     *
     * @param targetUrl   音乐的h5网页地址
     * @param audioUrl    音乐的音频链接
     */
    public static void shareMusic(String targetUrl, String audioUrl, String title, String imgUrl, String summary,
                                  Activity activity)
    {
        // The arguments are reordered for the full overload: the image goes in as a network URL
        // with an empty local path, audioUrl moves to the seventh slot, and no listener is passed.
        shareMusic(targetUrl, title, imgUrl, "", summary, activity, audioUrl, null);
    }

    /**
     * 分享音乐
     *
     * @param targetUrl     音乐的h5网页地址
     * @param imageUrl      网络的图片地址
     * @param imageLocalUrl 本地的图片地址
     * @param summary       分享的摘要
     * @param audioUrl      音乐的音频地址
     * @param listener      回调函数
     */
    public static void shareMusic(String targetUrl, String title, String imageUrl, String imageLocalUrl, String summary,
                                  Activity activity, String audioUrl, IUiListener listener)
    {
        final Bundle params = new Bundle();
        params.putString("targetUrl", targetUrl);
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;
        params.putString("title", title);
        // A network image URL wins over a local path, and when both are null or empty no image key
        // is set at all.
        if (imageUrl != null && !imageUrl.isEmpty())
        {
            params.putString("imageUrl", imageUrl);
        } else if (imageLocalUrl != null && !imageLocalUrl.isEmpty())
        {
            params.putString("imageLocalUrl", imageLocalUrl);
        }
        params.putString("appName", "");
        // A non-empty audio URL selects request type 2 and adds audio_url; otherwise type 1 is
        // sent, which is how ShareClient reuses this method for plain webpages.
        if (!TextUtils.isEmpty(audioUrl))
        {
            params.putInt("req_type", 2);
            params.putString("audio_url", audioUrl);
        } else
        {
            params.putInt("req_type", 1);
        }
        params.putInt("cflag", 0);
        if (!TextUtils.isEmpty(summary))
        {
            // A summary of 40 or more characters is cut to 39, so 40 becomes 39 and 39 stays 39; a
            // null or empty summary is not sent.
            summary = summary.length() >= 40 ? summary.substring(0, 39) : summary;
            params.putString("summary", summary);
        }
        IUiListener callback = listener == null ? new IUiListener()
        {
            @Override
            public void onError(UiError uiError)
            {
            }

            @Override
            public void onComplete(Object o)
            {
            }

            @Override
            public void onCancel()
            {
            }
        } : listener;
        tencent.a(activity, params, callback);
    }
}
