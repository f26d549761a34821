/*
 * Accepts media shared from other apps: a single image or video, or up to nine images. Each file
 * is checked by its detected format, and its size and dimensions are recorded, before the list is
 * handed to MainActivity in the "imageUrls" extra. Collection runs on a background task and
 * publishing is scheduled afterward on the main thread, both on first launch and on each new
 * intent. When nothing usable is found, the activity shows a failure toast and closes.
 */
package com.allaren.hairball.business.main.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.allaren.base.util.TaskScheduler;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.base.HairballBaseActivity;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.utils.video.VideoCompressor;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.FileTypeUtils;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.imageformat.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareMediaReceiverActivity extends HairballBaseActivity {

    /**
     * Shared between the background collector and the main-thread publisher. It is cleared at the
     * start of each collection.
     */
    private final ArrayList<PublishMediaBean> mediaList = new ArrayList<>();

    @WorkerThread
    private boolean collectSharedMedia() {
        boolean success = false;

        mediaList.clear();

        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();

        int intentFlag = intent.getFlags();

        // Returns early without a MIME type, or when launched from recent tasks, so a share from
        // history is not replayed.
        if (type == null || (intentFlag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return false;
        }

        if (Intent.ACTION_SEND.equals(action)) {

            if (type.startsWith("image/") || type.startsWith("video/")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    // Falls back to the intent's data URI when EXTRA_STREAM is absent.
                    uri = intent.getData();
                }
                String filePath = FileUtils.getPath(this, uri);
                if (!FileUtils.isInvalidFilePath(filePath)) {
                    // 加入队列
                    success = addMediaFile(filePath);
                }
            } else {
                return false;
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

            // Multiple shares accept only image types. The size check skips any URI once nine
            // files are in the list, so twelve valid images yield nine.
            if (type.startsWith("image/")) {

                // 保存所有的图片路径
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (uris != null && uris.size() != 0) {

                    // 多个文件的for循环
                    for (Uri uri : uris) {
                        // 分享的图片最多九张
                        if (mediaList.size() < 9) {
                            String filePath = FileUtils.getPath(this, uri);
                            if (!FileUtils.isInvalidFilePath(filePath)) {
                                // 加入队列
                                addMediaFile(filePath);
                            }
                        }
                    }

                    // Reports success whenever URIs were present, even if none were added;
                    // publishSharedMedia decides by mediaList size instead.
                    success = true;
                }

            } else if (type.startsWith("*/*")) {
                // all files type is not supported
            }
        }

        return success;
    }

    /**
     * Adds a file only when its format is detected as GIF, JPG, PNG or MP4. An IOException while
     * detecting leaves the type null and rejects the file. Images are added only if fillBitmapInfo
     * succeeds, and MP4 takes its width and height from VideoCompressor.
     */
    private boolean addMediaFile(String filePath) {

        boolean success = false;

        ImageFormat fileType = null;
        File file = new File(filePath);
        try {
            fileType = FileTypeUtils.getFileType(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileType != null) {
            PublishMediaBean fileItem = new PublishMediaBean();
            fileItem.setSize(file.length());
            fileItem.setOriginFilePath(filePath);
            if (fileType == ImageFormat.GIF || fileType == ImageFormat.JPG || fileType == ImageFormat.PNG) {
                if (BitmapUtils.fillBitmapInfo(this, fileItem)) {
                    mediaList.add(fileItem);
                    success = true;
                }
            } else if (fileType == ImageFormat.MP4) {
                Rect videoSize = VideoCompressor.getVideoSize(filePath);
                fileItem.setWidth(videoSize.width());
                fileItem.setHeight(videoSize.height());
                mediaList.add(fileItem);
                success = true;
            }
        }

        return success;
    }

    @MainThread
    private boolean publishSharedMedia() {
        hideLoading();

        if (mediaList.size() == 0) {
            ToastUtils.showToast("分享失败");
            finish();
            animateFadeLeftIn();
            return false;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putParcelableArrayListExtra("imageUrls",
                mediaList);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        animateFadeRightIn();

        finish();
        return true;
    }

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        StatusBarUtils.setTransparentStatusBar(this);

        showLoading();
        TaskScheduler.runNowIfBackground(() -> {
            collectSharedMedia();
            TaskScheduler.schedule(this::publishSharedMedia);
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        showLoading();
        TaskScheduler.runNowIfBackground(() -> {
            collectSharedMedia();
            TaskScheduler.schedule(this::publishSharedMedia);
        });
    }

    @Override
    protected Class getPresenterClass() {
        return null;
    }
}
