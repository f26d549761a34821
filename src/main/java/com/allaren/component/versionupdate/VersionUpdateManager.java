/*
 * Holds the update feature's static state. init stores the config and context, and a Builder
 * describes one release by URL, APK size and version code. Builder.show throttles and validates
 * the request, then either opens BaseUpdateActivity or, for a loading builder, starts the download
 * directly. startUpdate tracks the latest download in currentBuilder and asks VersionUpdateService
 * to start it, load it in the background or queue it. reset detaches the activity and listener
 * when the prompt is destroyed. init must run before any Builder is constructed.
 */
package com.allaren.component.versionupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.allaren.component.versionupdate.notification.UpdateUtils;
import com.allaren.component.versionupdate.service.VersionUpdateService;

import java.util.HashMap;

public class VersionUpdateManager {

    static UpdateConfig config;

    /**
     * Time of the last accepted show call, shared by all builders.
     */
    static long lastShowTime;

    @SuppressLint("StaticFieldLeak")
    static Context appContext;

    @SuppressLint("StaticFieldLeak")
    public static Builder currentBuilder;

    private static final String TAG = VersionUpdateManager.class.getName();

    /**
     * 传入context, 写入最新版本的文件存储基础地址
     */
    public static UpdateConfig init(@NonNull Context context, @Nullable String savePath, int resId) {
        config = new UpdateConfig(context, savePath, resId);

        // An Activity is replaced by its application context so this static field does not keep
        // the Activity alive; other contexts are kept as passed.
        appContext = context instanceof Activity ? context.getApplicationContext() : context;
        return config;
    }

    /**
     * With no current builder, a download starts. Otherwise, a loading builder is dropped. A
     * builder for the same URL moves its listener and activity onto the current builder and
     * reports onStart at once. A builder for a different URL is queued and becomes current. For
     * example, with A downloading, reopening the prompt for A and tapping update binds the running
     * download to the new screen.
     */
    static void startUpdate(@NonNull Builder newBuilder) {
        //之前没有下载任务
        if (currentBuilder == null) {
            currentBuilder = newBuilder;
            VersionUpdateService.startDownload(appContext, newBuilder);

        } else { //之前已存在下载任务

            String newUrl = newBuilder.url;
            if (newBuilder.loading) {
                Log.w(TAG, "already task for load, The task was abandoned. ");
                return;
            }

            //下载地址相同, 重复.
            if (currentBuilder.url.equals(newUrl)) {
                currentBuilder.listener = newBuilder.listener;
                currentBuilder.activity = newBuilder.activity;

                VersionUpdateService.startBackgroundLoad(appContext, newBuilder);

                if (newBuilder.listener != null) {
                    newBuilder.listener.onStart(newBuilder.url);
                }

                return;
            }

            //地址不相同, 加到下载队列
            VersionUpdateService.queueDownload(appContext, newBuilder);
            currentBuilder = newBuilder;
        }
    }

    public static boolean isInitialized() {
        return config != null && appContext != null;
    }

    /**
     * Compares by timestamp rather than identity, so a parceled copy still matches the original
     * builder.
     */
    public static boolean isCurrent(long timestamp) {
        return currentBuilder != null && currentBuilder.timestamp == timestamp;
    }

    public static UpdateConfig getConfig() {
        return config;
    }

    public static void reset() {
        if (currentBuilder != null) {
            currentBuilder.activity = null;
            currentBuilder.listener = null;
        }
    }

    /**
     * Deletes every file in the save path except the cached file name for the current version
     * code. Does nothing before init.
     */
    public static void deleteStaleApks() {
        if (config != null) {
            String fileName = UpdateUtils.getCachedFileName(appContext, config.getCurrentVersionCode());
            UpdateUtils.deleteFilesExcept(config.getSavePath(), fileName);
        }
    }

    /**
     * Requires init, because config is dereferenced without a check.
     */
    public static String getDownloadDir() {
        return config.getSavePath();
    }

    /**
     * Parcelable so it can travel in the launch Intent; activity and listener are not written, so
     * a copy read back has them null until they are set again.
     */
    public static class Builder<T> implements Parcelable {

        public Activity activity;
        public UpdateListener listener;
        public String url;
        public int apkSize;
        public long timestamp;
        public boolean forceUpdate;
        public String extra;
        public boolean loading;
        public String title;
        public String description;
        public int versionCode;
        /**
         * Parceled with writeSerializable, so every value stored through putExtra must be
         * Serializable for parceling to succeed.
         */
        private HashMap extras;

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so changing one side
         * requires changing the other.
         */
        protected Builder(Parcel in) {
            url = in.readString();
            apkSize = in.readInt();
            timestamp = in.readLong();
            forceUpdate = in.readByte() != 0;
            extra = in.readString();
            loading = in.readByte() != 0;
            title = in.readString();
            description = in.readString();
            versionCode = in.readInt();
            extras = (HashMap) in.readSerializable();
        }

        /**
         * apkSize must be at least 1. The creation time becomes the timestamp. Throws when init
         * has not set the application context.
         */
        public Builder(@NonNull String url, @IntRange(from = 1) int apkSize, int versionCode) {
            this.url = url;
            this.apkSize = apkSize;
            this.versionCode = versionCode;
            timestamp = System.currentTimeMillis();

            if (appContext == null) {
                throw new IllegalStateException("note: 你应该在Application中调用VersionUpdateManager#init()");
            }
        }

        public Builder setTitle(String title) {
            this.title = title;
            return Builder.this;
        }

        public Builder putExtra(String key, Object value) {
            if (extras == null) {
                extras = new HashMap();
            }

            extras.put(key, value);

            return Builder.this;
        }

        public Builder setLoading(boolean loading) {
            this.loading = loading;
            return Builder.this;
        }

        public String getTitle() {
            return title;
        }

        public void setListener(UpdateListener listener) {
            this.listener = listener;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return Builder.this;
        }

        public String getDescription() {
            return description;
        }

        public Builder enableForceUpdate() {
            forceUpdate = true;
            return Builder.this;
        }

        @Nullable
        public Object getExtra(@NonNull String key) {
            return extras != null ? extras.get(key) : null;
        }

        public void show() {
            long nowTime = System.currentTimeMillis();
            // Drops calls that arrive within the config interval after the last accepted one. With
            // an interval of 1000 ms and a show at 5000, a call at 5600 is dropped and one at 6000
            // proceeds. The time is recorded before the checks below, so an invalid builder still
            // starts a new interval.
            if (nowTime < lastShowTime + config.getProgressInterval()) {
                Log.w(TAG, "--> 触发过快, 这次更新弹窗被抛弃");
                return;
            }
            lastShowTime = nowTime;

            if (TextUtils.isEmpty(url)) {
                Log.w(TAG, "--> 版本更新地址为空, 停止更新, url:" + url);
                return;
            }

            if (apkSize <= 0) {
                Log.w(TAG, "--> 版本apk大小未知, 停止更新, apkSize:" + apkSize);
                return;
            }

            if (versionCode <= 0) {
                Log.w(TAG, "--> 版本号未知, 停止更新, apkSize:" + apkSize);
                return;
            }

            // A loading builder skips the prompt and downloads right away through startUpdate.
            if (loading) {
                startUpdate(Builder.this);
            } else {
                BaseUpdateActivity.launch(appContext, Builder.this);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(apkSize);
            dest.writeLong(timestamp);
            dest.writeByte((byte) (forceUpdate ? 1 : 0));
            dest.writeString(extra);
            dest.writeByte((byte) (loading ? 1 : 0));
            dest.writeString(title);
            dest.writeString(description);
            dest.writeInt(versionCode);
            dest.writeSerializable(extras);
        }

        /**
         * getParcelableExtra uses this to rebuild the builder from the Intent.
         */
        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };

        /**
         * Every callback is a no-op by default, so a subclass overrides only the ones it needs.
         */
        public static class UpdateListener {

            public void onProgress(int progress) {
            }

            public void onStart(String url) {
            }

            public void onFail(String url, Exception e) {
            }

            public void onComplete(String url, String apkPath) {
            }
        }

    }

}
