/*
 * Shows a full-screen update prompt for a VersionUpdateManager.Builder that arrives as the
 * Parcelable extra "data". onCreate checks that the manager is initialized, restores the builder,
 * inflates the configured or built-in layout and validates its views. It then picks one of three
 * paths: install an already complete APK, download through the manager with ActivityUpdateListener
 * relaying progress, or open the URL in a browser when no save path exists. Subclasses customize
 * it through empty hooks such as onViewsReady and onUpdateDone, and onDestroy detaches this
 * activity from the manager.
 */
package com.allaren.component.versionupdate;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.allaren.component.versionupdate.notification.ApkIntents;
import com.allaren.hairball.R;
import com.allaren.download.task.DownloadTask;

import java.io.File;

/**
 * app版本更新提示
 */
public class BaseUpdateActivity extends Activity {

    /**
     * Full-screen backdrop; tapping it outside the prompt dismisses the activity unless the update
     * is forced.
     */
    protected ViewGroup containerLayout;

    protected TextView titleView;
    protected TextView titleSubView;
    protected TextView descriptionView;
    protected TextView updateButton;
    protected View closeButton;
    protected View rootView;
    protected View outLinkView;
    /**
     * Optional; when it is null, the update button itself reflects the download state instead.
     */
    protected IUpdateProgress progressView;

    /**
     * Path of the downloaded or cached APK; onActivityResult deletes this file when the installer
     * reports a parse failure.
     */
    protected String apkPath;

    /**
     * Starts the activity class named in the config, so a subclass can stand in for this one.
     * FLAG_ACTIVITY_NEW_TASK is needed because the caller may pass an application context rather
     * than an Activity.
     */
    public static void launch(Context context, @NonNull VersionUpdateManager.Builder builder) {
        Class<? extends Activity> activityClass = VersionUpdateManager.config.getActivityClass();

        Intent intent = new Intent(context, activityClass);
        intent.putExtra("data", builder);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    protected VersionUpdateManager.Builder builder;

    /**
     * The title must be a TextView and the update button must exist. The subtitle, description and
     * progress views are optional but must have the right type when present, and the browser link
     * is required when the config forces updates. Every failed check shows a toast. The fields are
     * assigned only when all checks pass, so onCreate can finish on false without half-set views.
     */
    private boolean inflateViews(ViewGroup container,
                                 @LayoutRes int layoutId) {
        boolean result;

        if (layoutId <= 0) {
            rootView = getLayoutInflater().inflate(R.layout.layout_normal_update, container, true);
        } else {
            rootView = getLayoutInflater().inflate(layoutId, container, true);
        }

        View titleView = rootView.findViewById(R.id.tv_title);
        View titleSubView = rootView.findViewById(R.id.tv_title_sub);
        View desView = rootView.findViewById(R.id.tv_description);
        View updateBtn = rootView.findViewById(R.id.btn_update);
        View closeBtn = rootView.findViewById(R.id.btn_close);
        View progress = rootView.findViewById(R.id.pg_plan);
        TextView outLinkView = rootView.findViewById(R.id.v_out_link);

        result = true;

        if (titleView == null || !(titleView instanceof TextView)) {
            result = false;
            Toast.makeText(this, "没有显示标题的View", Toast.LENGTH_SHORT).show();
        }

        if (updateBtn == null) {
            result = false;
            Toast.makeText(this, "没有更新按钮", Toast.LENGTH_SHORT).show();
        }

        if (titleSubView != null && !(titleSubView instanceof TextView)) {
            result = false;
            Toast.makeText(this, "副标题不是文本控件", Toast.LENGTH_SHORT).show();
        }

        if (desView != null && !(desView instanceof TextView)) {
            result = false;
            Toast.makeText(this, "更新内容控件不是TextView", Toast.LENGTH_SHORT).show();
        }

        if (progress != null && !(progress instanceof IUpdateProgress)) {
            result = false;
            Toast.makeText(this, "更新进度控件没有实现IUpdateProgress接口", Toast.LENGTH_SHORT).show();
        }

        if (VersionUpdateManager.config.isForceUpdate() && outLinkView == null) {
            result = false;
            Toast.makeText(this, "使用浏览器控件为null", Toast.LENGTH_SHORT).show();
        }

        if (result) {
            this.titleView = (TextView) titleView;
            this.titleSubView = (TextView) titleSubView;
            this.descriptionView = (TextView) desView;
            this.closeButton = closeBtn;
            this.updateButton = (TextView) updateBtn;
            this.updateButton.setSelected(true);
            this.progressView = (IUpdateProgress) progress;
            this.outLinkView = outLinkView;

            // A forced builder hides the close button so the prompt cannot be dismissed through
            // it.
            if (closeButton != null) {
                if (builder.forceUpdate) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            }

            if (outLinkView != null) {
                // Visibility follows the config's force flag, which is separate from the builder's
                // forceUpdate used for the close button.
                outLinkView.setVisibility(VersionUpdateManager.config.isForceUpdate() ? View.VISIBLE : View.GONE);
                outLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                outLinkView.getPaint().setAntiAlias(true);//抗锯齿
            }
        }

        return result;
    }

    /**
     * Runs after the views are bound and the title and description are set, but before any click
     * handlers are attached.
     */
    protected void onViewsReady() {
    }

    protected void onProgressChanged(int progress) {
    }

    protected void onUpdateStart(String url) {
    }

    /**
     * onCreate calls this with fromCache true when a complete APK already exists;
     * ActivityUpdateListener.onComplete calls it with false.
     */
    protected void onUpdateDone(boolean completed, String url, String path, boolean fromCache) {
    }

    protected void onUpdateFailed() {
    }

    /**
     * Removes the exit animation; the early exits in onCreate call super.finish() and therefore
     * skip this.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 500: 安装apk的请求码, 1: 解析apk失败
        if (requestCode == 500) {
            // Clears all of this app's notifications once the installer returns.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
            }

            // Result code 1 with data means the APK could not be parsed. The file is deleted, and
            // the button becomes a retry that attaches a fresh listener and starts the download
            // again.
            if (data != null && resultCode == 1) {
                Toast.makeText(this, R.string.toast_parse_apk_err, Toast.LENGTH_SHORT).show();
                if (!TextUtils.isEmpty(apkPath)) {
                    File apkFile = new File(apkPath);
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                }

                if (progressView != null && progressView instanceof View) {
                    ((View) progressView).setVisibility(View.GONE);
                }
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setText("重新下载");
                updateButton.setClickable(true);
                updateButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With a progress view, the button hides and the view shows
                                // progress; without one, the button stays visible as a disabled
                                // status label.
                                if (progressView != null) {
                                    progressView.start();
                                    updateButton.setVisibility(View.GONE);
                                } else {
                                    updateButton.setText("更新中");
                                    updateButton.setClickable(false);
                                }
                                builder.setListener(new ActivityUpdateListener());
                                VersionUpdateManager.startUpdate(builder);
                            }
                        }
                );

            } else {
                // Any other installer result hides the progress and shows the button again with a
                // new label; the button keeps whichever click handler it already had.
                if (progressView != null && progressView instanceof View) {
                    ((View) progressView).setVisibility(View.GONE);
                }
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setText("继续");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without init, the config and context are missing, so the activity closes at once.
        if (!VersionUpdateManager.isInitialized()) {
            super.finish();
            return;
        }

        Intent intent = getIntent();
        if (intent == null || intent.getParcelableExtra("data") == null) {
            super.finish();
            return;
        }
        // This is a parceled copy whose activity and listener were not written to the Parcel, so
        // the activity is attached here and the listener further down.
        builder = intent.getParcelableExtra("data");
        builder.activity = this;

        setContentView(R.layout.activity_fullscreen);
        // layout_replace receives the prompt layout, and layout_root is the full-screen backdrop.
        ViewGroup resourceParent = findViewById(R.id.layout_replace);
        containerLayout = findViewById(R.id.layout_root);

        // A layout id of zero or below selects the built-in layout.
        boolean result = inflateViews(resourceParent, VersionUpdateManager.config.getLayoutId());
        // inflateViews has already shown a toast explaining the failure.
        if (!result) {
            super.finish();
            return;
        }

        titleView.setText(builder.getTitle());
        if (descriptionView != null) {
            descriptionView.setText(builder.getDescription());
        }

        {
            onViewsReady(); //子类hook点
        }

        //防止点击穿透
        resourceParent.setClickable(true);

        // Taps in the first 1000 ms are ignored. If the window opens at t=0, a tap at 800 ms does
        // nothing, while one at 1200 ms disables the backdrop and closes a prompt that is not
        // forced.
        final long startTime = System.currentTimeMillis();
        containerLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //防止用户快速点击误触
                        if (System.currentTimeMillis() - startTime >= 1000) {
                            // The backdrop stays unclickable afterwards, and onKeyDown reads that
                            // state as a dismissal in progress and ignores back.
                            view.setClickable(false);
                            if (!builder.forceUpdate) {
                                finish();
                            }
                        }
                    }
                }
        );

        // With a save path, the app downloads the APK itself; without one, the update button opens
        // the URL in a browser.
        if (!VersionUpdateManager.getConfig().isSavePathEmpty()) {
            // The task is built only to learn which file path the download would use for this URL.
            final DownloadTask downloadTask = new DownloadTask(builder.url, 0, VersionUpdateManager.config.getSavePath());
            File apkFile = downloadTask.getTargetFile();
            // A file counts as cached only when its length equals builder.apkSize exactly; a
            // partial or different file leads to a fresh download.
            if (apkFile.exists() && apkFile.isFile() && apkFile.length() == builder.apkSize) {
                onUpdateDone(true, downloadTask.getUrl(), apkFile.getAbsolutePath(), true);

                // Relabels the button with the config title and makes it launch the installer,
                // whose result comes back to onActivityResult.
                updateButton.setText(VersionUpdateManager.config.getTitle());
                apkPath = apkFile.getAbsolutePath();
                updateButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ApkIntents.installForResult(BaseUpdateActivity.this, downloadTask.getTargetFile().getAbsolutePath());
                            }
                        }
                );

            } else {
                // The listener is set before any click, so progress, failure and completion reach
                // this activity through the builder.
                builder.setListener(new ActivityUpdateListener());
                updateButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VersionUpdateManager.startUpdate(builder);
                            }
                        }
                );
            }

            //是强制更新, 支持浏览器下载
            if (VersionUpdateManager.config.isForceUpdate() && outLinkView != null) {
                outLinkView.setVisibility(View.VISIBLE);
                outLinkView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Any exception from starting the browser, such as no app that
                                    // can open the URL, is swallowed and the tap does nothing.
                                    startActivity(ApkIntents.createBrowserIntent(builder.url));
                                } catch (Exception e) {
                                }
                            }
                        }
                );
            }


        } else { //用户未提供文件存储位置, 打开浏览器下载
            if (outLinkView != null) {
                outLinkView.setVisibility(View.GONE);
            }
            updateButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(ApkIntents.createBrowserIntent(builder.url));
                        }
                    }
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the manager's currentBuilder references to this activity and its listener, so
        // that builder no longer points at a destroyed activity.
        VersionUpdateManager.reset();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed for a forced update or after the backdrop was tapped; returning false
        // without calling super keeps the default back handling from starting.
        if (keyCode == KeyEvent.KEYCODE_BACK && builder != null && (builder.forceUpdate || !containerLayout.isClickable())) {
            return false;
        }

        // Any other key press also disables the backdrop before normal handling, such as back
        // closing the activity.
        containerLayout.setClickable(false);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Relays download callbacks to this activity; each callback updates the progress view or the
     * update button and calls the matching hook.
     */
    public class ActivityUpdateListener extends VersionUpdateManager.Builder.UpdateListener {

        @Override
        public void onProgress(int progress) {
            Log.w("回调测试", "onUpdateProgress: " + progress);
            onProgressChanged(progress);
            if (BaseUpdateActivity.this.progressView != null) {
                BaseUpdateActivity.this.progressView.setProgress(progress);
            }
        }

        @Override
        public void onStart(String url) {
            Log.w("回调测试", "onUpdateStart: ");
            BaseUpdateActivity.this.onUpdateStart(url);

            // The button hides during the download; without a progress view, nothing on screen
            // shows progress.
            updateButton.setVisibility(View.GONE);
            if (BaseUpdateActivity.this.progressView != null) {
                BaseUpdateActivity.this.progressView.start();
            }
        }

        @Override
        public void onFail(String url, Exception e) {
            Log.w("回调测试", "onUpdateFail: " + e.toString());
            // With a progress view, retry goes through its listener, which disables the tapped
            // view against double starts and restarts with the same builder. Otherwise, the update
            // button reappears with its earlier handler.
            if (BaseUpdateActivity.this.progressView != null) {
                BaseUpdateActivity.this.progressView.setRetryListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.setClickable(false);
                                view.setEnabled(false);
                                VersionUpdateManager.startUpdate(builder);
                            }
                        }
                );
            } else {
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setClickable(true);
            }
            BaseUpdateActivity.this.onUpdateFailed();
        }

        @Override
        public void onComplete(String url, String apkPath) {
            // Stored for onActivityResult, which deletes this file when the installer cannot parse
            // it.
            BaseUpdateActivity.this.apkPath = apkPath;
            Log.w("回调测试", "onUpdateCompleted: ");
            if (BaseUpdateActivity.this.progressView != null) {
                // Sets the bar to full even if the last progress event was below 100.
                BaseUpdateActivity.this.progressView.setProgress(100);
            }
            onUpdateDone(true, url, apkPath, false);
        }

    }

}
