/*
 * Dispatches share requests described by a ShareBuild to QQ, WeChat or Sina Weibo helpers, or to a
 * system ACTION_SEND intent, and routes results back to the caller's ShareCallback. One
 * process-wide instance from getInstance keeps a context, a main-thread Handler and the Weibo
 * share handlers per Activity, while the SDK objects live in static fields. initSdks must run
 * first: it creates the Tencent and WeChat API objects, copies them into QqShareHelper and
 * WechatShareHelper, and installs the Weibo SDK. share then stores the callback weakly, and
 * onQqActivityResult or onWeiboResponse, given the returned result, report to it.
 */
package com.allaren.hairball.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.allaren.hairball.R;
import com.allaren.hairball.share.callback.ShareCallback;
import com.allaren.imageformat.ImageFormat;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ShareClient
{
    /**
     * These values are what share switches on and what ShareType limits at compile time. A new
     * target needs a constant here, an entry in ShareType and cases in share and checkSdkInit.
     */
    public static final int SHARE_QQ_FRIENDS = 1, SHARE_QQ_CIRCLE = 2, SHARE_WECHAT_FRIENDS = 3, SHARE_WECHAT_CIRCLE = 4,
            SHARE_SINA_WEIBO = 5; // 支持的分享列表, 可拓展
    private static final String TAG = ShareClient.class.getName();
    /**
     * An Activity passed to getInstance is swapped for its application context before it is
     * stored. The volatile field lets the double-checked locking in getInstance publish a fully
     * built object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ShareClient instance;
    /**
     * These SDK objects are static and shared by every share call; null or false means initSdks
     * has not set up that platform.
     */
    private static Tencent tencent = null; // QQ Tencent
    private static IWXAPI wxApi = null; // 微信
    private static boolean sinaInited = false; // 新浪微博是否已初始化
    private Context context;
    private Handler handler;
    /**
     * A weak reference, so a finished caller can be collected; once it is cleared, the result
     * methods log or skip and notify nobody.
     */
    private WeakReference<ShareCallback> callbackRef;
    /**
     * Holds one registered WbShareHandler per Activity, reused across shares. An entry leaves when
     * its Activity is destroyed, and all entries leave after any handled Weibo response.
     */
    private HashMap<Activity, WbShareHandler> weiboHandlers = new HashMap<>(); // 新浪微博Handler

    private ShareClient(Context context)
    {
        // An Activity is replaced by its application context so the singleton does not pin it.
        this.context = (context instanceof Activity) ? context.getApplicationContext() : context;
        // Bound to the main looper; share posts its QQ helper calls through it.
        this.handler = new Handler(this.context.getMainLooper());
        ((Application) this.context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                // Drops the destroyed Activity's Weibo handler so the map does not keep that
                // Activity reachable.
                weiboHandlers.remove(activity);
            }
        });
    }

    public static ShareClient getInstance(Context context)
    {
        // The unsynchronized first check keeps later calls lock-free, and the second check inside
        // the lock stops two threads from each building an instance. The context argument has no
        // effect after the first call.
        if (instance == null)
        {
            synchronized (ShareClient.class)
            {
                if (instance == null)
                {
                    context = context instanceof Activity ? context.getApplicationContext() : context;
                    instance = new ShareClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends a local video to the first installed activity whose class name contains shareKey,
     * through an explicit ACTION_SEND intent with a file Uri. If no activity matches, nothing is
     * sent and no callback fires.
     */
    private void shareVideo(Activity activity, String shareKey, String localPath)
    {
        //分享流程,搜索可以分享的activity
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");

        if (activity == null)
        {
            Log.w(TAG, "传入的activity对象为null无法使用原生分享");
            return;
        }
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resInfo.isEmpty())
        {
            boolean isShared = false;
            for (ResolveInfo info : resInfo)
            {
                if (info.activityInfo.name.contains(shareKey))
                {
                    File videoFile = new File(localPath);
                    // 文件名不以.MP4结尾时, 重命名后再分享
                    if (!videoFile.getName().toUpperCase().endsWith(".MP4"))
                    {
                        // The new name appends share.MP4 to the whole path, so /sdcard/a.mov
                        // becomes /sdcard/a.movshare.MP4. The original file itself is moved, and
                        // if renameTo fails the old path is shared unchanged.
                        File newFile = new File(videoFile.getAbsolutePath() + "share.MP4");
                        if (videoFile.renameTo(newFile))
                        {
                            localPath = newFile.getAbsolutePath();
                        }
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localPath)));
                    shareIntent.setPackage(info.activityInfo.packageName);
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    isShared = true;
                    break;
                }
            }
            if (isShared)
            {
                // shareText uses the same request code 20, and onQqActivityResult does not claim
                // it.
                activity.startActivityForResult(shareIntent, 20);
            }
        }
    }

    /**
     * Works like shareVideo but for plain text with no file. Only the first activity whose class
     * name contains shareKey is targeted, a null activity is logged, and no match does nothing.
     */
    public static void shareText(String text, Activity activity, String shareKey)
    {
        //分享流程,搜索可以分享的activity
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (activity == null)
        {
            Log.w(TAG, "传入的activity对象为null无法使用原生分享");
            return;
        }
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resInfo.isEmpty())
        {
            boolean isShared = false;
            for (ResolveInfo info : resInfo)
            {
                if (info.activityInfo.name.contains(shareKey))
                {
                    shareIntent.setPackage(info.activityInfo.packageName);
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    isShared = true;
                    break;
                }
            }
            if (isShared)
            {
                activity.startActivityForResult(shareIntent, 20);
            }
        }
    }

    /**
     * Reports whether initSdks set up the SDK for shareTo, logging which one is missing, and
     * returns false for unknown types. For example, with only a WeChat id configured,
     * SHARE_QQ_FRIENDS gives false and SHARE_WECHAT_CIRCLE gives true.
     */
    static boolean checkSdkInit(@ShareType int shareTo)
    {
        boolean ok = false;
        switch (shareTo)
        {
            case SHARE_QQ_FRIENDS:
            case SHARE_QQ_CIRCLE:
                ok = tencent != null;
                if (!ok)
                {
                    Log.i(TAG, "**~ qq分享未进行初始化, 停止后续操作.");
                    return ok;
                }
                break;
            case SHARE_WECHAT_CIRCLE:
            case SHARE_WECHAT_FRIENDS:
                ok = wxApi != null;
                if (!ok)
                {
                    Log.i(TAG, "**~ 微信分享未进行初始化, 停止后续操作.");
                    return ok;
                }
                break;
            case SHARE_SINA_WEIBO:
                ok = sinaInited;
                if (!ok)
                {
                    Log.i(TAG, "**~ 新浪分享未进行初始化, 停止后续操作.");
                    return ok;
                }
                break;
            default:
                Log.i(TAG, "**~ 未知操作...");
                return ok;
        }
        return ok;
    }

    /**
     * Checks only the QQ and WeChat types, and shows a short toast when the app is missing. The
     * toast uses hint when it is non-empty and a string resource otherwise. Any other type, Sina
     * Weibo included, returns true without a check.
     */
    public static boolean checkAppInstalled(Context context, int shareType, @Nullable String hint)
    {
        boolean isInstalled = true;
        switch (shareType)
        {
            case ShareClient.SHARE_QQ_CIRCLE:
            case ShareClient.SHARE_QQ_FRIENDS:
                isInstalled = isPackageInstalled(context, "com.tencent.mobileqq");
                if (!isInstalled)
                {
                    Toast.makeText(context, TextUtils.isEmpty(hint) ? context.getString(R.string.hint_not_install_qq) : hint, Toast
                            .LENGTH_SHORT)
                            .show();
                }
                break;
            case ShareClient.SHARE_WECHAT_CIRCLE:
            case ShareClient.SHARE_WECHAT_FRIENDS:
                // Once initSdks has created the WeChat API, that API answers; before that, the
                // installed package list is scanned instead.
                if (wxApi != null)
                {
                    isInstalled = wxApi.isWXAppInstalled();
                } else
                {
                    isInstalled = isPackageInstalled(context, "com.tencent.mm");
                }
                if (!isInstalled)
                {
                    Toast.makeText(context, TextUtils.isEmpty(hint) ? context.getString
                                    (R.string.hint_not_install_wx) :
                            hint, Toast
                            .LENGTH_SHORT)
                            .show();
                }
                break;
        }
        return isInstalled;
    }

    /**
     * Scans the name of every installed package in turn, so the cost grows with the number of
     * installed apps; a null list counts as not installed.
     */
    private static boolean isPackageInstalled(Context context, @NonNull String packageName)
    {
        final List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo == null)
        {
            return false;
        }
        for (int i = 0; i < pinfo.size(); i++)
        {
            if (pinfo.get(i).packageName.equals(packageName))
            {
                return true;
            }
        }
        return false;
    }

    public ShareCallback getCallback()
    {
        // Returns null before the first successful share and after the callback has been garbage
        // collected.
        return callbackRef != null ? callbackRef.get() : null;
    }

    /**
     * Each platform is set up only when its key (share_qq, share_wechat or share_sina) is present.
     * Missing keys leave that platform's earlier state as it was, and a repeated call replaces the
     * objects for the keys it contains. The logged count is the number of keys found, so a map
     * with share_qq and share_sina logs 2.
     */
    public void initSdks(HashMap<String, String> configs)
    {
        if (configs == null || configs.isEmpty())
        {
            Log.i(TAG, "分享类库初始化失败");
            return;
        }

        int countSuccess = 0;
        if (configs.containsKey("share_qq"))
        {
            tencent = Tencent.createInstance(configs.get("share_qq"), context);
            // The helper classes read these static fields directly, so the fields must be set here
            // before any share that uses them.
            QqShareHelper.tencent = tencent;
            countSuccess++;
        }
        if (configs.containsKey("share_wechat"))
        {
            String weChatId = configs.get("share_wechat");
            ShareConfig.wechatAppId = weChatId;
            wxApi = WXAPIFactory.createWXAPI(context, weChatId, false);
            // The app is registered with the same id the API was created with.
            wxApi.registerApp(weChatId);
            WechatShareHelper.api = wxApi;
            countSuccess++;
        }
        if (configs.containsKey("share_sina"))
        {
            String sinaId = configs.get("share_sina");
            WbSdk.install(context, new AuthInfo(context, sinaId, "http://www.sina.com", "email,direct_messages_read," +
                    "direct_messages_write," +
                    "friendships_groups_read," +
                    "friendships_groups_write," +
                    "statuses_to_me_read," +
                    "follow_app_official_microblog," +
                    "invitation_write"));
            countSuccess++;
            // Weibo keeps no SDK object here; this flag is the only state checkSdkInit reads for
            // it.
            sinaInited = true;
        }
        Log.d(TAG, "**~ 初始化了 " + countSuccess + " 个三方分享!");
    }

    /**
     * QQ分享结果回调
     */
    public boolean onQqActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the two request codes handled here are claimed, and returning false lets the caller
        // pass other results on. The method still returns true when no callback was run.
        if (requestCode == 10103 || requestCode == 10104)
        {
            // QQ分享结果回调
            final ShareCallback callback = getCallback();
            if (tencent == null)
            {
                Log.i(TAG, "** no setup id for tencent, cancel callback");
            } else if (callback == null)
            {
                Log.i(TAG, "** no need callback...");
            } else
            {
                // Tencent parses the returned data and calls one of the three methods, and each of
                // them forwards to the stored callback.
                Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener()
                {
                    @Override
                    public void onError(UiError uiError)
                    {
                        Log.d(TAG, "***************qq分享失败");
                        callback.onShareFailed();
                    }

                    @Override
                    public void onComplete(Object o)
                    {
                        Log.d(TAG, "***************qq分享成功");
                        callback.onShareSuccess();
                    }

                    @Override
                    public void onCancel()
                    {
                        Log.d(TAG, "***************qq分享已取消");
                        callback.onShareCancelled();
                    }
                });
            }
            return true;
        }
        return false;
    }

    public boolean onWeiboResponse(Intent intent)
    {
        boolean handleOk = false;
        // Without a live callback the intent is not examined and false is returned, so the
        // handlers map is left untouched.
        ShareCallback callback = getCallback();
        if (callback != null)
        {
            Bundle extra = intent.getExtras();
            if (extra != null)
            {
                // Bundle.getInt gives 0 when the key is absent, so extras without it are reported
                // as success. Codes other than 0, 1 and 2 leave handleOk false.
                int errorCode = extra.getInt("_weibo_resp_errcode");
                switch (errorCode)
                {
                    case 0: // 成功
                        callback.onShareSuccess();
                        handleOk = true;
                        break;
                    case 1: // 取消
                        callback.onShareCancelled();
                        handleOk = true;
                        break;
                    case 2: // 失败
                        callback.onShareFailed();
                        handleOk = true;
                        break;
                }
                if (handleOk)
                {
                    if (weiboHandlers != null)
                    {
                        // Clears the handlers for every Activity, not only the one that shared, so
                        // the next Weibo share creates and registers a fresh handler.
                        weiboHandlers.clear();
                    }
                }
            }
        }
        return handleOk;
    }

    /**
     * 根据总体配置和ShareBuild对象进行分享
     */
    public boolean share(final ShareBuild build)
    {
        // Returns false when build.check fails; any exception below is logged and the method
        // returns false.
        try
        {
            // When build.check fails nothing is sent, and the callback from an earlier share stays
            // stored.
            if (!build.check())
            {
                Log.w(TAG, "分享失败 ---> build构建结果为不能发送分享. build对象:" + build.toString());
                return false;
            }
            switch (build.shareType)
            {
                case SHARE_QQ_FRIENDS: // QQ好友
                    // For QQ friends the first matching case wins, in this order: title-only text,
                    // music, image or video, then webpage.
                    if (build.titleOnly)
                    {
                        shareText(build.title, build.activity, "com.tencent.mobileqq.activity.JumpActivity");
                    } else if (!TextUtils.isEmpty(build.musicUrl))
                    { // 音乐分享
                        // QQ helper calls are posted to the main looper and run after share has
                        // already returned true, so anything they throw is not caught by this try
                        // block.
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Music Share needs more than one data...
                                QqShareHelper.shareMusic(build.targetUrl, build.musicUrl, build.title,
                                        build.imgUrls[0], build.description, build.activity);
                            }
                        });
                    } else if (build.onlyImageShare)
                    { // 图片分享
                        // Video takes the system intent path. A still image goes to the QQ SDK
                        // with no listener, so the stored callback hears of it only through
                        // onQqActivityResult.
                        if (build.isMP4)
                        {
                            shareVideo(build.activity, "com.tencent.mobileqq.activity.JumpActivity", build.localFile);
                        } else
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {

                                    QqShareHelper.shareImage(build.title, build.localFile, build.activity, null);
                                }
                            });
                        }
                    } else
                    { // 网页分享
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A webpage reuses shareMusic with an empty audio URL, which makes
                                // that method send request type 1.
                                QqShareHelper.shareMusic(build.targetUrl, build.title, build.imgUrls[0], "",
                                        build.description, build.activity, "", null);
                            }
                        });
                    }
                    break;
                case SHARE_QQ_CIRCLE: // QQ空间
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // QQ circle always shares as a webpage, whatever the titleOnly, music
                            // and image flags say.
                            QqShareHelper.shareWebpage(build.targetUrl, build.title, build.imgUrls[0], "",
                                    build.activity, null);
                        }
                    });
                    break;
                case SHARE_WECHAT_FRIENDS: // 微信好友
                    if (build.titleOnly)
                    {
                        shareText(build.title, build.activity, "com.tencent.mm.ui.tools.ShareImgUI");
                    } else if (!TextUtils.isEmpty(build.musicUrl))
                    {
                        WechatShareHelper.shareMusicToSession(build.title, build.description, build.targetUrl, build
                                .musicUrl, build.bitmap);
                    } else if (build.onlyImageShare)
                    {
                        // The case is chosen by fileType: GIF and other images differ only in the
                        // final number passed, while MP4 goes through the system intent.
                        if (build.fileType == ImageFormat.GIF)
                        {
                            WechatShareHelper.shareImageToSession(build.bitmap, build.getLocalFile(), "", 8);
                        } else if (build.fileType == ImageFormat.MP4)
                        {
                            shareVideo(build.activity, "com.tencent.mm.ui.tools.ShareImgUI", build.getLocalFile());
                        } else
                        {
                            WechatShareHelper.shareImageToSession(build.bitmap, build.getLocalFile(), "", 7);
                        }
                    } else
                    {
                        WechatShareHelper.shareWebpageToSession(build.title, build.targetUrl, build.description,
                                build.bitmap);
                    }
                    break;
                case SHARE_WECHAT_CIRCLE: // 微信朋友圈
                    // WeChat circle has no title-only case: it tries music, then image or video,
                    // then webpage.
                    if (!TextUtils.isEmpty(build.musicUrl))
                    {
                        WechatShareHelper.shareMusicToTimeline(build.title, build.description, build.targetUrl, build
                                .musicUrl, build.bitmap);
                    } else if (build.onlyImageShare)
                    {
                        // This case tests isMP4 rather than fileType. For video it passes the
                        // first image URL and 9, where a still image gets an empty string and 7.
                        if (build.isMP4)
                        {
                            WechatShareHelper.shareImageToTimeline(build.bitmap, build.getLocalFile(), build.imgUrls[0], 9);
                        } else
                        {
                            WechatShareHelper.shareImageToTimeline(build.bitmap, build.getLocalFile(), "", 7);
                        }
                    } else
                    {
                        WechatShareHelper.shareWebpageToTimeline(build.title, build.targetUrl, build.description, build
                                .bitmap);
                    }
                    break;
                case SHARE_SINA_WEIBO: // 新浪微博
                    Activity activity = build.activity;
                    WbShareHandler weiboHandler = null;
                    // Handlers are cached per Activity, so registerApp runs once per Activity
                    // until that Activity is destroyed or a handled response clears the map.
                    if (weiboHandlers.containsKey(activity))
                    {
                        weiboHandler = weiboHandlers.get(activity);
                    } else
                    {
                        weiboHandler = new WbShareHandler(build.activity);
                        weiboHandler.registerApp();
                        weiboHandlers.put(activity, weiboHandler);
                    }
                    // Weibo always shares a webpage from the title, link, description and bitmap,
                    // whatever the other flags are.
                    WeiboShareHelper.shareWebpage(build.title, build.targetUrl, build.description, build.bitmap,
                            weiboHandler);
                    break;
            }
            // The callback is stored only after dispatch finishes without an exception, and it
            // replaces any earlier one, so a late result from an older share reports to the newest
            // callback.
            callbackRef = new WeakReference<ShareCallback>(build.callback);
        } catch (Exception e)
        {
            Log.w(TAG, "分享出现了异常: " + e);
            return false;
        }
        return true;
    }

    // 支持的分享列表, 可拓展
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SHARE_QQ_FRIENDS, SHARE_WECHAT_FRIENDS, SHARE_WECHAT_CIRCLE, SHARE_SINA_WEIBO, SHARE_QQ_CIRCLE})
    @interface ShareType
    {
    }

}
