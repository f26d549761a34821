/*
 * Shows a bottom sheet for one media item that can save the file, share it through one of two
 * platforms, add it to favorites or close. Callers must assign activity and mediaBean before
 * show(), which otherwise logs and stays hidden. Save and share go through handleAction: MP4 items
 * are fetched by DownloadDispatcher and other items through ImageLoader's disk cache, both
 * yielding a local file path. Action 0 passes it to saveImage; actions 1 and 2 pass it to
 * prepareAndShare, which copies it into the app cache in the background and then calls
 * shareToPlatform and doShare. The activity's loading indicator is shown before each fetch and
 * hidden on success or error.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.login.ui.LoginActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.download.DownloadDispatcher;
import com.allaren.hairball.component.download.DownloadTask;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.share.ShareBuild;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.utils.FileTypeUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageListener;
import com.allaren.image.request.ImageResult;

import java.io.File;

/**
 * item弹框
 */

public class PreviewBottomDialog extends Dialog implements View.OnClickListener {
    /**
     * Host for the loading indicator, toasts, subscriptions and share screens; also used by
     * callbacks that run after the dialog has closed.
     */
    BaseActivity activity;
    MediaBean mediaBean;

    /**
     * Inflates the sheet, makes it cancelable by touching outside, sizes the window to full width
     * and wrapped height at the bottom, and routes all five buttons to onClick.
     */
    PreviewBottomDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.dialog_image_viewpager, null, false);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(contentView);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_anim);
        contentView.findViewById(R.id.ll_click_download).setOnClickListener(this);
        contentView.findViewById(R.id.ll_click_collection).setOnClickListener(this);
        contentView.findViewById(R.id.ll_click_qq).setOnClickListener(this);
        contentView.findViewById(R.id.ll_click_wechat_friend).setOnClickListener(this);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    private boolean pending = false;

    /**
     * action 0 saves the file, 1 shares with isQQ true, 2 shares with isQQ false. The loading
     * indicator stays up until a success or error callback hides it.
     */
    private void handleAction(final int action) {
        activity.showLoading();
        String oriUrl = mediaBean.getUrl();
        if (mediaBean.isMP4()) {
            // The original URL is kept to name the saved or cached copy, while result.getPath()
            // gives the downloaded local file.
            final String urlStore = oriUrl;
            DownloadDispatcher.getInstance().download(oriUrl, this, new DownloadTask.DownloadListener() {

                @Override
                public void onProgress(String url, int progress) {

                }

                @Override
                public void onSuccess(String url, LoadResult result) {
                    String visitUrl = result.getPath();
                    if (action == 0) {
                        //下载
                        saveImage(visitUrl, urlStore);
                        activity.hideLoading();
                    } else {
                        //分享到微信、qq
                        prepareAndShare(visitUrl, action == 1, urlStore, ".mp4");
                    }
                }

                @Override
                public void onError(String url, Throwable t) {
                    ToastUtils.showError(R.string.toast_load_fail);
                    activity.hideLoading();
                }
            });
            return;
        }

        // Without original images, a URL is built for the media's width and height; GIFs keep
        // their raw URL. The rewritten URL also names the saved file.
        if (!AppConfig.useOriginalImage) {
            //不用原图
            oriUrl = new ImageUrlBuilder(oriUrl).setRawUrl(mediaBean.isGif()).setTargetSize(mediaBean.getWidth(), mediaBean.getHeight()).setOriginal(false).toUrl();
        }

        final String url = oriUrl;
        ImageLoader.with(App.appContext)
                .load(
                        url,
                        new ImageListener() {

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onCompleted(ImageResult result) {
                                // Only a disk cache entry gives a local file; with no entry the
                                // indicator is hidden without any message.
                                DiskCache.Entry cacheEntry = result.getCacheEntry();
                                if (cacheEntry != null) {
                                    String visitUrl = cacheEntry.getFile().getAbsolutePath();
                                    if (action == 0) {
                                        //下载
                                        saveImage(visitUrl, url);
                                        activity.hideLoading();
                                    } else {
                                        //分享到微信、qq
                                        prepareAndShare(visitUrl, action == 1, url, ".jpg");
                                    }
                                } else {
                                    activity.hideLoading();
                                }
                            }

                            @Override
                            public void onError(ErrorCause e) {
                                ToastUtils.showError(R.string.toast_load_fail);
                                activity.hideLoading();
                            }

                            @Override
                            public void onCanceled(CancelCause cause) {

                            }
                        })
                .commit();
    }

    /**
     * 保存图片或者gif
     */
    private void saveImage(String visitUrl, String url) {
        // The save path is derived from the URL; after a successful copy the media scanner is told
        // about the file so it appears in the media library.
        String savePath = FileCacheHelper.buildImagePath(url);
        if (FileUtils.copyFileByPath(visitUrl, savePath)) {
            // 通知媒体库更新文件
            MediaScannerConnection.scanFile(App.appContext, new String[] {savePath}, null, null);
            ToastUtils.showToast(activity.getString(R.string.toast_load_success) + savePath);
        } else {
            ToastUtils.showError(R.string.toast_picture_save_fail);
        }
        // The download event is reported whether the copy succeeded or failed.
        EventReporter.report(App.appContext, AnalyticsEvent.DOWNLOAD_IMAGE);
    }

    /**
     * 分享到第三方平台
     */
    private void shareToPlatform(final String visitUrl, final boolean isQQ) {

        ShareClient.getInstance(App.appContext);
        int type = isQQ ? ShareClient.SHARE_QQ_FRIENDS : ShareClient.SHARE_WECHAT_FRIENDS;

        // Sharing stops when the install check fails; the string passed is the hint for the app
        // that is missing.
        if (!ShareClient.checkAppInstalled(App.appContext, type, activity.getString(isQQ ? R.string.toast_hint_share_no_qq : R.string.toast_hint_share_no_wechat))) {
            //未安装
            return;
        }

        boolean isMp4 = FileTypeUtils.isMp4File(visitUrl);

        // A 130-size thumbnail is loaded only for image shares with isQQ false; MP4 files and the
        // other platform get none.
        Bitmap thumb = isMp4 || isQQ ? null : BitmapUtils.loadThumbnail(visitUrl, 130);

        doShare(isQQ, visitUrl, thumb, isMp4);
    }

    /**
     * The copy runs through runNowIfBackground and is tied to the activity's subscriptions; its
     * result is handed to TaskScheduler.schedule, which shows the failure toast or starts the
     * share and hides the indicator. An empty copy counts as failure.
     */
    private void prepareAndShare(final String visitUrl, final boolean isQQ, final String url, final String ext) {
        activity.addSubscription(TaskScheduler.runNowIfBackground(() -> {
            File file = FileUtils.copyPathToAppCache(visitUrl, FileCacheHelper.generateFileName(url, ext));
            if (FileUtils.isEmptyFile(file)) {
                TaskScheduler.schedule(() -> {
                    ToastUtils.showError(R.string.toast_share_fail);
                    activity.hideLoading();
                });
            } else {
                //分享
                TaskScheduler.schedule(() -> {
                    shareToPlatform(file.getAbsolutePath(), isQQ);
                    activity.hideLoading();
                });
            }
        }));
    }

    /**
     * The isQQ path sends only the local file; the other path adds the thumbnail and the MP4 flag.
     * The share event is reported after the request is handed to ShareClient.
     */
    private void doShare(boolean isQQ, String visitUrl, Bitmap thumb, boolean isMp4) {
        ShareBuild shareBuild;
        if (isQQ) {
            shareBuild = new ShareBuild(ShareClient.SHARE_QQ_FRIENDS);
            //qq分享
            shareBuild.setTitle("").setImgUrls(new String[] {""}).setLocalFile(visitUrl).setActivity(activity).setCallback(null);
        } else {
            //wx分享
            shareBuild = new ShareBuild(ShareClient.SHARE_WECHAT_FRIENDS);
            shareBuild.setImgUrls(new String[] {""}).setBitmap(thumb).setCallback(null).setActivity(activity).setLocalFile(visitUrl).setMP4(isMp4);
        }

        ShareClient.getInstance(App.appContext).share(shareBuild);

        EventReporter.report(App.appContext, AnalyticsEvent.SHARE_IMAGE);
    }

    /**
     * Only the first button is handled: it opens the login screen and finishes the current
     * activity.
     */
    public void showLoginDialog() {
        Dialog dialog = DialogFactory.createDialog(DialogFactory.DIALOG_SHARE_GOPURE_NO_LOGIN, null, new DialogFactory.ClickListener() {

            @Override
            public void onFirstClick() {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        if (dialog != null) {
            dialog.show();
        }

    }

    /**
     * Each handled button ends by cancelling the sheet; actions started by handleAction keep
     * running afterwards because their callbacks use the activity. A logged-out favorite tap shows
     * the login dialog and cancels early. Unknown ids return without cancelling.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                cancel();
                break;
            case R.id.ll_click_download:
                handleAction(0);
                break;
            case R.id.ll_click_qq:
                handleAction(1);
                break;
            case R.id.ll_click_wechat_friend:
                handleAction(2);
                break;
            case R.id.ll_click_collection:
                if (!UserSession.isLoggedIn()) {
                    showLoginDialog();
                    cancel();
                    return;
                }
                SelectFavoritesActivity.startWithMedia(activity, mediaBean);
                break;
            default:
                return;
        }
        cancel();
    }

    /**
     * Guards against showing an incomplete sheet: without mediaBean or activity nothing is
     * displayed and the state is only logged.
     */
    @Override
    public void show() {
        if (mediaBean == null || activity == null) {
            Dispatcher.log("PreviewBottomDialog打开失败: 参数不完全 --> \rmActivity:" + activity + "\rmMediaBean: " + mediaBean);
        } else {
            super.show();
        }
    }
}
