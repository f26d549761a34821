/*
 * Builds a Weibo multi-part message from a title, link, description and bitmap, and sends it
 * through a WbShareHandler that ShareClient has already registered. shareWebpage trims the text
 * and shrinks a large bitmap, then fills the text, image and webpage parts before making a single
 * shareMessage call.
 */
package com.allaren.hairball.share;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.allaren.hairball.utils.BitmapUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboShareHelper
{
    /**
     * Nothing here changes this flag, so every share is sent with silent set to false.
     */
    private static boolean silent = false;

    /**
     * 创建图片消息对象
     *
     * @return 图片消息对象。
     */
    private static ImageObject createImageObject(Bitmap bitmap)
    {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private static TextObject createTextObject(String text, String url, String title)
    {
        TextObject textObject = new TextObject();
        textObject.text = text;
        textObject.title = "";
        textObject.actionUrl = url;
        return textObject;
    }

    /**
     * 创建多媒体（网页）消息对象。
     *
     * @return 多媒体（网页）消息对象。
     */
    private static WebpageObject createWebpageObject(String title, String summary, String targetUrl, Bitmap bitmap)
    {
        WebpageObject mediaObject = new WebpageObject();
        // Each call generates a fresh GUID, so every webpage object gets its own identify value.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = summary;
        mediaObject.description = "";

        // 设置 Bitmap 类型的图片到网页对象里
        mediaObject.setThumbImage(bitmap);

        mediaObject.actionUrl = targetUrl;
        mediaObject.defaultText = "Webpage 默认文案";
        return mediaObject;
    }

    static void shareWebpage(String title, String targetUrl, String description, Bitmap bitmap, WbShareHandler
            handler)
    {
        // The title keeps at most 60 characters and the description at most 120, so a
        // 150-character description is sent as its first 120; null or empty values pass through
        // unchanged.
        title = !TextUtils.isEmpty(title) && title.length() > 60 ? title.substring(0, 60) : title;
        description = !TextUtils.isEmpty(description) && description.length() > 120 ? description.substring(0, 120) :
                description;
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = createTextObject(title, "", description);
        // 如果图片过大, 需压缩
        if (bitmap.getHeight() > 200 || bitmap.getWidth() > 200)
        {
            // Reached when either side exceeds 200 pixels, for example 300 by 150, while a 200 by
            // 200 bitmap is used as it is. The same bitmap then backs both the image part and the
            // webpage thumbnail, and a null bitmap throws a NullPointerException at the size
            // check.
            bitmap = BitmapUtils.compressBitmap(bitmap);
        }
        weiboMessage.imageObject = createImageObject(bitmap);
        weiboMessage.mediaObject = createWebpageObject(title, description, targetUrl, bitmap);
        // 2. 发送从第三方到微博的消息请求
        handler.shareMessage(weiboMessage, silent);
    }
}
