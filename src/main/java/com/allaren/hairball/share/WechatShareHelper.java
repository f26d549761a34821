/*
 * Builds WeChat SDK SendMessageToWX requests and passes them to the static api, either for the
 * chat session or for the timeline scene. Each sender ends in api.sendReq, so api must hold an
 * instance first. The senders come in pairs by content (image, emoji or video; webpage; music),
 * and the two in a pair differ only in scene. Each one shrinks the thumbnail in the same way and
 * tags the request with a transaction string from generateTransaction. The webpage and music
 * senders also cut the title and description to 30 and 60 characters.
 */
package com.allaren.hairball.share;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.allaren.hairball.utils.BitmapUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WechatShareHelper {

    private static final String TAG = WechatShareHelper.class.getName();

    /**
     * Not assigned in this class; every sender dereferences it.
     */
    static IWXAPI api;

    private static String generateTransaction(String type) {
        // Appends the current epoch milliseconds to the prefix. For example, "img" at
        // 1700000000123 gives "img1700000000123". A null prefix gives only the digits, and two
        // calls with the same prefix in one millisecond give the same string.
        return type == null ? String.valueOf(System.currentTimeMillis())
                : (type + System.currentTimeMillis());
    }

    /**
     * 分享图片给微信好友
     *
     * @参数说明 filePath 图片路径
     */
    static void shareImageToSession(Bitmap bmp, String filePath, String videoUrl, int type) {


        // A null bitmap ends the share with only a log warning: no request is sent and no error is
        // raised.
        if (bmp == null) {
            Log.w(TAG, "好友会话发送的图片为null, 停止操作");
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();

        //缩略图限制在130x130以内, 超过32KB时再缩小到65x65
        if (bmp.getWidth() > 130 || bmp.getHeight() > 130) {
            // Scales to exactly 130x130 whatever the aspect ratio, so a 400x200 bitmap becomes a
            // stretched square.
            bmp = Bitmap.createScaledBitmap(bmp, 130, 130, true);
        }
        // Byte count depends on the pixel config. At 4 bytes per pixel, a 130x130 thumbnail is
        // 67600 bytes, which is over 32768, so it drops to 65x65 (16900 bytes). A 90x90 source at
        // 32400 bytes is kept unchanged.
        bmp = (bmp.getByteCount() > 32 * 1024) ? Bitmap.createScaledBitmap(bmp, 65, 65, true) : bmp;
        // Thumbnail bytes are attached for every type, video included.
        msg.thumbData = BitmapUtils.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Only 7, 8 and 9 set a media object. Any other value sends the message with no
        // mediaObject and no transaction.
        switch (type) {
            case 7:

                WXImageObject imgObj = new WXImageObject();
                // An empty path is only logged; the image object is still sent without an
                // imagePath.
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    imgObj.imagePath = filePath;
                } else {
                    Log.e(TAG, "微信好友分享jpg图片, 获取的地址为空. OpeWechat-->");
                }

                req.transaction = generateTransaction("img");
                msg.mediaObject = imgObj;
                break;
            case 8:

                WXEmojiObject emojiObj = new WXEmojiObject();
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    // As in the image case, an empty path leaves emojiPath unset and the request
                    // still goes out.
                    emojiObj.emojiPath = filePath;
                } else {
                    Log.e(TAG, "微信好友分享GIF图片, 获取的地址为空. OpeWechat-->行");
                }

                // Emoji requests reuse the img transaction prefix.
                req.transaction = generateTransaction("img");
                msg.mediaObject = emojiObj;
                break;
            case 9:

                WXVideoObject videoObj = new WXVideoObject();
                // Video messages carry a blank title and description, and the one URL fills both
                // the normal and the low-bandwidth slot.
                msg.title = "";
                msg.description = "";
                req.transaction = generateTransaction("video");

                videoObj.videoUrl = videoUrl;
                videoObj.videoLowBandUrl = videoUrl;

                msg.mediaObject = videoObj;
                break;
        }

        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;   //聊天界面
        api.sendReq(req);
    }

    /**
     * 分享webpage给微信好友
     *
     * @参数说明 targetUrl 网页webpage URL
     */
    static void shareWebpageToSession(String title, String targetUrl, String description, Bitmap bmp) {

        // Keeps the first 30 UTF-16 chars, so a 45-character title keeps characters 0 to 29. A
        // null or empty title passes through unchanged.
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;

        // Same rule with a 60-character limit.
        description = !TextUtils.isEmpty(description) && description.length() > 60 ? description.substring(0, 60) : description;

        WXWebpageObject webPage = new WXWebpageObject();

        webPage.webpageUrl = targetUrl;

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;


        // bmp is dereferenced here with no null test, so callers must pass a thumbnail.
        if (bmp.getWidth() > 130 || bmp.getHeight() > 130) {
            bmp = Bitmap.createScaledBitmap(bmp, 130, 130, true);
        }
        bmp = (bmp.getByteCount() > 32 * 1024) ? Bitmap.createScaledBitmap(bmp, 65, 65, true) : bmp;
        msg.thumbData = BitmapUtils.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // Webpage requests get the webpage prefix.
        req.transaction = generateTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;   //聊天界面
        api.sendReq(req);
    }

    /**
     * 分享music给微信好友
     *
     * @参数说明 musicUrl 音乐url
     *          musicDataUrl 音乐数据url
     */
    static void shareMusicToSession(String title, String description, String musicUrl, String musicDataUrl, Bitmap bmp) {
        // Same 30 and 60 character limits as the webpage sender.
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;

        description = !TextUtils.isEmpty(description) && description.length() > 60 ? description.substring(0, 60) : description;

        WXMusicObject musicObj = new WXMusicObject();

        musicObj.musicUrl = musicUrl;
        // Both URLs are passed through as given, with no null or empty test.
        musicObj.musicDataUrl = musicDataUrl;

        WXMediaMessage msg = new WXMediaMessage(musicObj);
        msg.title = title;
        msg.description = description;


        // The thumbnail is required and shrunk in the same way as in shareWebpageToSession.
        if (bmp.getWidth() > 130 || bmp.getHeight() > 130) {
            bmp = Bitmap.createScaledBitmap(bmp, 130, 130, true);
        }
        bmp = (bmp.getByteCount() > 32 * 1024) ? Bitmap.createScaledBitmap(bmp, 65, 65, true) : bmp;
        msg.thumbData = BitmapUtils.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = generateTransaction("music");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;   //聊天界面
        api.sendReq(req);
    }

    /**
     * 分享图片给微信朋友圈
     *
     * @参数说明 filePath 图片路径
     */
    static void shareImageToTimeline(Bitmap bmp, String filePath, String videoUrl, int type) {
        // Follows shareImageToSession step by step, with the same 7, 8 and 9 cases; only the scene
        // set at the end differs.
        if (bmp == null) {
            Log.w(TAG, "好友会话发送的图片为null, 停止操作");
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();

        //缩略图限制在130x130以内, 超过32KB时再缩小到65x65
        if (bmp.getWidth() > 130 || bmp.getHeight() > 130) {
            bmp = Bitmap.createScaledBitmap(bmp, 130, 130, true);
        }
        bmp = (bmp.getByteCount() > 32 * 1024) ? Bitmap.createScaledBitmap(bmp, 65, 65, true) : bmp;
        msg.thumbData = BitmapUtils.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        switch (type) {
            case 7:

                WXImageObject imgObj = new WXImageObject();
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    imgObj.imagePath = filePath;
                } else {
                    Log.e(TAG, "微信好友分享jpg图片, 获取的地址为空. OpeWechat-->");
                }
                req.transaction = generateTransaction("img");
                msg.mediaObject = imgObj;
                break;
            case 8:

                WXEmojiObject emojiObj = new WXEmojiObject();
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    emojiObj.emojiPath = filePath;
                } else {
                    Log.e(TAG, "微信好友分享GIF图片, 获取的地址为空. OpeWechat-->行");
                }
                req.transaction = generateTransaction("img");
                msg.mediaObject = emojiObj;
                break;
            case 9:
                WXVideoObject videoObj = new WXVideoObject();
                msg.title = "";
                msg.description = "";
                req.transaction = generateTransaction("video");
                // The video URL fills both slots, as in the session sender.
                videoObj.videoUrl = videoUrl;
                videoObj.videoLowBandUrl = videoUrl;
                msg.mediaObject = videoObj;
                break;
        }

        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;   //朋友圈
        api.sendReq(req);
    }

    /**
     * 分享webpage给微信朋友圈
     *
     * @参数说明 targetUrl 网页URL
     */
    static void shareWebpageToTimeline(String title, String targetUrl, String description, Bitmap bmp) {
        // Matches shareWebpageToSession except for the timeline scene set below.
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;

        description = !TextUtils.isEmpty(description) && description.length() > 60 ? description.substring(0, 60) : description;

        WXWebpageObject webPage = new WXWebpageObject();

        webPage.webpageUrl = targetUrl;

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;

        // Needs a non-null bmp, since it is read here directly.
        if (bmp.getWidth() > 130 || bmp.getHeight() > 130) {
            bmp = Bitmap.createScaledBitmap(bmp, 130, 130, true);
        }
        bmp = (bmp.getByteCount() > 32 * 1024) ? Bitmap.createScaledBitmap(bmp, 65, 65, true) : bmp;
        msg.thumbData = BitmapUtils.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = generateTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;   //朋友圈
        api.sendReq(req);
    }

    /**
     * 分享music给微信朋友圈
     *
     * @参数说明 musicUrl 音乐url
     *          musicDataUrl 音乐数据url
     */
    static void shareMusicToTimeline(String title, String description, String musicUrl, String musicDataUrl, Bitmap bmp) {
        // Matches shareMusicToSession except for the scene; the thumbnail is again required.
        title = !TextUtils.isEmpty(title) && title.length() > 30 ? title.substring(0, 30) : title;

        description = !TextUtils.isEmpty(description) && description.length() > 60 ? description.substring(0, 60) : description;

        WXMusicObject musicObj = new WXMusicObject();

        musicObj.musicUrl = musicUrl;
        musicObj.musicDataUrl = musicDataUrl;

        WXMediaMessage msg = new WXMediaMessage(musicObj);
        msg.title = title;
        msg.description = description;


        if (bmp.getWidth() > 130 || bmp.getHeight() > 130) {
            bmp = Bitmap.createScaledBitmap(bmp, 130, 130, true);
        }
        bmp = (bmp.getByteCount() > 32 * 1024) ? Bitmap.createScaledBitmap(bmp, 65, 65, true) : bmp;
        msg.thumbData = BitmapUtils.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // Music requests get the music prefix and a fresh timestamp, as in every other sender.
        req.transaction = generateTransaction("music");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;   //朋友圈
        api.sendReq(req);
    }
}
