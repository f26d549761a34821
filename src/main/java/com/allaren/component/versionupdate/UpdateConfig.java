/*
 * Holds the settings for one in-app APK update: notification and launcher icons, the title,
 * whether the update is forced, the FileProvider authority, the download folder, and the layout
 * and activity class for the update screen. The constructor records the context and layout,
 * prepares the save folder through setSavePath, and then reads the installed version. Setters
 * return the same instance so calls can be chained. ApkIntents reads the authority from the config
 * held by VersionUpdateManager, and UpdateActionReceiver checks install paths against getSavePath.
 */
package com.allaren.component.versionupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allaren.component.versionupdate.notification.UpdateUtils;
import com.allaren.hairball.R;

import java.io.File;

public class UpdateConfig {

    private String title = "免流量更新";
    private boolean forceUpdate = false;
    @DrawableRes
    private int notifyIcon = R.drawable.ic_notifycation_push;
    @DrawableRes
    private int launcherIcon = R.drawable.ic_launcher;
    private String fileProviderAuthority = "";
    private long progressInterval = 500;
    private Context appContext;
    private int currentVersionCode = 100;
    private int layoutId;
    private Class activityClass;
    private String savePath;
    private boolean savePathEmpty;

    /**
     * The version code comes from stripping the dots out of versionName, so "1.2.3" becomes 123.
     * Any failure, such as a name containing letters or a null name, is swallowed and leaves the
     * default of 100.
     */
    public UpdateConfig(Context context, String apkDir, int layoutId) {
        this.appContext = context;
        this.layoutId = layoutId;
        setSavePath(apkDir);

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = Integer.valueOf(pInfo.versionName.replace(".", ""));
        } catch (Exception ignored) {
        }
    }

    public UpdateConfig setNotifyIcon(int notifyIcon) {
        this.notifyIcon = notifyIcon;
        return this;
    }

    public UpdateConfig setActivityClass(Class clazz) {
        this.activityClass = clazz;
        return this;
    }

    /**
     * A non-empty apkDir is created if it is missing. savePath then becomes its "apk" subfolder as
     * an absolute path via UpdateUtils.ensureApkDir, so "/data/x" gives "/data/x/apk". An empty or
     * null apkDir only sets savePathEmpty, and any savePath from an earlier call is kept.
     */
    public UpdateConfig setSavePath(String apkDir) {
        if (!TextUtils.isEmpty(apkDir)) {
            savePathEmpty = false;
            File file = new File(apkDir);
            if (!file.exists() || !file.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdir();
            }
            this.savePath = UpdateUtils.ensureApkDir(apkDir);
        } else {
            savePathEmpty = true;
        }
        return this;
    }

    public UpdateConfig setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    @Nullable
    public String getSavePath() {
        if (savePath != null) {
            File file = new File(savePath);
            if (!file.exists() || !file.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdir();
            }
        }
        return savePath;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public UpdateConfig setLauncherIcon(int launcherIcon) {
        this.launcherIcon = launcherIcon;
        return this;
    }

    public UpdateConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public UpdateConfig setFileProviderAuthority(String fileProviderAuthority) {
        // A null authority is stored as "", so getFileProviderAuthority never returns null.
        this.fileProviderAuthority = fileProviderAuthority == null ? "" : fileProviderAuthority;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public int getNotifyIcon() {
        return notifyIcon;
    }

    public int getLauncherIcon() {
        return launcherIcon;
    }

    public Class getActivityClass() {
        // Falls back to BaseUpdateActivity when setActivityClass was never called or was given
        // null.
        return activityClass == null ? BaseUpdateActivity.class : activityClass;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }

    public long getProgressInterval() {
        return progressInterval;
    }

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

    /**
     * Reflects only the most recent setSavePath call, so it can be true while getSavePath still
     * returns an earlier folder.
     */
    public boolean isSavePathEmpty() {
        return savePathEmpty;
    }
}
