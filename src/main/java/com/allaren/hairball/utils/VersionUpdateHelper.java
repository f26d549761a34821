/*
 * Fetches version info through VersionUpdateApi and handles it in VersionCheckSubscriber. A usable
 * response is first cached in the VERSION_INFO preferences, keyed by an MD5 fingerprint, and then
 * handleUpdateResponse may show a dialog through VersionUpdateManager, which is set up lazily by
 * initUpdateManager. When the device is offline or a check is throttled, restoreCachedUpdate
 * replays the cached response instead. Two static timestamps keep checks apart: a 6 s window after
 * a silent check for checkUpdate, and 10 s between calls for checkUpdateIfDue.
 */
package com.allaren.hairball.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.SpUtils;
import com.allaren.base.util.Md5Utils;
import com.allaren.component.versionupdate.VersionUpdateManager;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.main.ui.HomeActivity;
import com.allaren.hairball.business.update.UpdateVersionActivity;
import com.allaren.hairball.model.response.VersionUpdateResponse;
import com.allaren.hairball.network.VersionUpdateApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.io.File;
import java.util.Locale;

public class VersionUpdateHelper {

    /**
     * Time of the last silent check that got a usable response; checkUpdate skips the network for
     * 6000 ms after it.
     */
    static long lastAutoCheckTime;

    /**
     * Throttle timestamp used only by checkUpdateIfDue.
     */
    private static long lastCheckTime;

    /**
     * Values below 100 are replaced by 100, e.g. a parsed 57 gives 100 while 205 stays 205.
     */
    public static int parseVersionCode(String versionName) {
        int parsedCode = CommonUtils.parseDigitsOrMinusOne(versionName);
        return parsedCode >= 100 ? parsedCode : 100;
    }

    public static int parseVersionCode(String versionName, int defaultCode) {
        int parsedCode = CommonUtils.parseDigitsOrMinusOne(versionName);
        return parsedCode >= 100 ? parsedCode : defaultCode;
    }

    public static rx.Subscription checkUpdate(@NonNull Context context, BaseActivity activity) {
        // A non-null activity marks a user-initiated check: it gets a loading dialog and result
        // toasts, and its cached dialogs hide the left button.
        boolean manual = activity != null;

        if (!NetworkMonitor.getInstance().isConnected()) {
            // When offline, the last cached response is replayed instead. This branch and the
            // throttled one return null because no request is made.
            restoreCachedUpdate(manual);
        } else if (manual || System.currentTimeMillis() - lastAutoCheckTime >= 6000L) {
            // only after 6s since the last automatic check
            return VersionUpdateApi.checkVersionUpdate(new VersionCheckSubscriber(context, false, activity));
        } else {
            restoreCachedUpdate(false);
        }
        return null;
    }

    public static rx.Subscription checkUpdate(@NonNull Context context) {
        // Uses the silent subscriber, which only caches the response and stamps lastAutoCheckTime;
        // it never shows a dialog.
        return VersionUpdateApi.checkVersionUpdate(new VersionCheckSubscriber(context));
    }

    /**
     * 10S间隔内允许检测一次更新
     */
    public static void checkUpdateIfDue() {
        // do only once per 10s
        if (System.currentTimeMillis() - lastCheckTime >= 10000L) {
            // The timestamp is taken before the request, so a failed request still blocks new
            // checks for 10 seconds.
            lastCheckTime = System.currentTimeMillis();
            VersionUpdateApi.checkVersionUpdate(new VersionCheckSubscriber(App.appContext, false, null));
        }
    }

    private static void showUpdateDialog(VersionUpdateResponse entity, boolean forceUpdate) {
        showUpdateDialog(entity, forceUpdate, false);
    }

    private static void showUpdateDialog(VersionUpdateResponse entity, boolean forceUpdate, boolean requestPermissionFailIgnore) {
        String url;
        int size;
        // The assignments inside the condition capture url and size only when entity is non-null;
        // an empty URL or a zero size aborts with a warning.
        if (entity == null ||
                TextUtils.isEmpty(url = entity.getUrl()) ||
                (size = entity.getSize()) == 0) {
            Log.w(VersionUpdateHelper.class.toString(), "显示更新弹窗失败: " + entity);
            return;
        }

        if (!VersionUpdateManager.isInitialized()) {
            initUpdateManager();
        }

        // A forced update shows nothing while HomeActivity is on top.
        if (forceUpdate && AppTaskManager.getInstance().getTopActivity() instanceof HomeActivity) {
            return;
        }

        VersionUpdateManager.Builder dialogBuilder = new VersionUpdateManager.Builder(url, size, parseVersionCode(entity.getVersion()));
        dialogBuilder.setTitle("发现新版本")
                .setDescription(entity.getText());

        // The ignore option is offered only when the left button is shown. Callers set leftBtnGone
        // to the manual flag, so only automatic checks offer it.
        dialogBuilder.putExtra("ignore", !entity.isLeftBtnGone());
        dialogBuilder.putExtra("versionName", entity.getVersion());
        if (forceUpdate) {
            dialogBuilder.enableForceUpdate();
        }
        if (requestPermissionFailIgnore) {
            dialogBuilder.putExtra("requestPermissionFailIgnore", true);
        }
        dialogBuilder.show();
    }

    private static void restoreCachedUpdate(boolean manual) {
        // The user flag defaults to true when it is absent, and a cached entry is replayed only
        // while the flag is true. Parse errors are swallowed.
        boolean updated = SpUtils.getBoolean("VERSION_INFO", "versionUserIsUpdate", true);
        String cachedVersion = SpUtils.getString("VERSION_INFO", "versionEntity", "");

        if (updated && !TextUtils.isEmpty(cachedVersion)) {
            try {
                VersionUpdateResponse entity = JSONObject.parseObject(cachedVersion, VersionUpdateResponse.class);
                entity.setLeftBtnGone(manual);
                handleUpdateResponse(entity);
            } catch (Exception ignored) {
            }
        }
    }

    private static void initUpdateManager() {

        File availablePath = FileUtils.getExternalFilesDir(App.appContext);
        // Starts as true, so an exception in the writability check leaves the directory treated as
        // unusable.
        boolean notWritable = true;
        try {
            notWritable = availablePath == null || !FileUtils.isDirWritable(availablePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // download to this directory only if it is writable and has enough space
        String path = null;
        if (FileUtils.getAvailableSpace(availablePath) >= 10L && !notWritable) {
            path = availablePath.getAbsolutePath();
        }

        VersionUpdateManager.init(App.appContext, path, R.layout.layout_version_update)
                .setFileProviderAuthority("com.allaren.hairball.provider")
                .setTitle("免流量更新")
                .setNotifyIcon(R.drawable.ic_notifycation_push)
                .setLauncherIcon(R.drawable.ic_launcher)
                .setActivityClass(UpdateVersionActivity.class);
    }

    private static class VersionCheckSubscriber extends ErrorHandlingSubscriber<VersionUpdateResponse> {

        /**
         * Non-null for a user-initiated check. Its loading dialog is opened in the constructor,
         * and each path below that has an activity hides it again.
         */
        private final BaseActivity activity;
        /**
         * A silent subscriber caches the result and stops before any dialog.
         */
        private final boolean silent;

        VersionCheckSubscriber(Context context) {
            this(context, true, null);
        }

        VersionCheckSubscriber(Context context, boolean silent, BaseActivity activity) {
            super(context.getApplicationContext());
            this.activity = activity;
            this.silent = silent;
            if (activity != null) {
                activity.showDialog(false);
            }
        }

        public void handleResponse(VersionUpdateResponse response) {
            super.onNext(response);
            if (response == null) {
                Dispatcher.log(" 版本更新返回数据对象为NULL");
                if (activity != null) {
                    activity.hideLoading();
                }
                return;
            }

            // A response whose version code is below 100, or whose URL is empty, counts as up to
            // date, and nothing is cached.
            if (response.getVersionCode() < 100 || TextUtils.isEmpty(response.getUrl())) {
                Dispatcher.log(String.format(Locale.getDefault(), " 版本更新code小于%d, 或者更新地址为空. 停止后续sp操作", 100));
                if (activity != null) {
                    activity.hideLoading();
                    ToastUtils.showToast(R.string.toast_version_newest);
                }
                return;
            }

            cacheVersionInfo(response);

            if (silent) {
                // Only a usable response records the automatic-check time, so failed checks leave
                // the 6 s window open.
                lastAutoCheckTime = System.currentTimeMillis();
                return;
            }

            boolean updated = SpUtils.getBoolean("VERSION_INFO", "versionUserIsUpdate", true);

            // Automatic checks skip the dialog when the stored flag is false, unless the update is
            // forced.
            if (activity == null && !updated && !response.isForceUpdate()) {
                return;
            }

            boolean manual = activity != null;
            response.setLeftBtnGone(manual);

            // hasUpdate reflects the response flags, not whether a dialog actually appeared.
            boolean hasUpdate = handleUpdateResponse(response);

            if (manual) {
                activity.hideLoading();
                if (!hasUpdate) {
                    ToastUtils.showToast(R.string.toast_version_newest);
                }
            }


        }

        @Override
        public void onError(Throwable t) {
            super.onError(t);
            // Only a user-initiated check shows an error toast; automatic checks fail quietly
            // here.
            if (activity != null) {
                activity.hideLoading();
                ToastUtils.showError(R.string.toast_version_get_newest_err);
            }
        }

        @Override
        public void onNext(VersionUpdateResponse response) {
            handleResponse(response);
        }
    }

    private static boolean handleUpdateResponse(VersionUpdateResponse response) {
        if (response != null) {
            boolean force = response.isForceUpdate();
            boolean update = response.isNeedUpdate();
            // A forced update takes precedence. The result is true when either flag is set, even
            // if showUpdateDialog returns without showing anything.
            if (force) {
                showUpdateDialog(response, true);
            } else if (update) {
                showUpdateDialog(response, false);
            }
            return force || update;
        }
        return false;
    }

    private static void cacheVersionInfo(VersionUpdateResponse response) {
        if (response == null) return;
        String version = response.getVersion();
        String hint = response.getText();
        // The lowest version goes through parseVersionCode, so any value below 100 adds "100" to
        // the fingerprint.
        String versionCode = "" + parseVersionCode(response.getLowest());
        String url = response.getUrl();

        // A missing text or URL is hashed as an empty string.
        String versionInfoMD5 = Md5Utils.md5OfString(version +
                (TextUtils.isEmpty(hint) ? "" : hint) + versionCode + (TextUtils.isEmpty(url) ? "" : url));
        // 与以前的MD5不相等时 更新缓存的版本信息
        if (!SpUtils.getString("VERSION_INFO", "versionInfoMD5", "").equals(versionInfoMD5)) {
            // Writing only when the fingerprint changes means that fetching identical info again
            // leaves the user flag as it was. New info resets the flag to true and replaces the
            // cached JSON.
            SpUtils.putBoolean("VERSION_INFO", "versionUserIsUpdate", true);
            SpUtils.putString("VERSION_INFO", "versionInfoMD5", versionInfoMD5);
            SpUtils.putString("VERSION_INFO", "versionEntity", JSONObject.toJSONString(response));
        }
    }
}
