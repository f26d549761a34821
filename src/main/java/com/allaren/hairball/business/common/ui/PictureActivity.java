/*
 * Lets the user pick media from the device albums and returns it to the calling activity. The pick
 * can be one image, several images, one image cropped to a square, or one video. A static entry
 * method registers a folder loader in LoaderCache and launches the activity; initData then fetches
 * the folders, and bindFolders fills the grid and builds the folder popup. Grid clicks are routed
 * by pickType. Images are processed in the background and returned under "imageUrl" or
 * "imageUrls". Videos are compressed, checked against a 20 MB limit and returned under
 * "imageUrls". Camera and crop output locations live in cameraUri and cameraFile, which CopyData
 * carries across activity recreation.
 */
package com.allaren.hairball.business.common.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.utils.GridSpacingDecoration;
import com.allaren.async.loader.api.DataLoader;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.common.imagepicker.FolderAdapter;
import com.allaren.hairball.business.common.imagepicker.PhotoChooseAdapter;
import com.allaren.hairball.component.loader.ImageFolderLoader;
import com.allaren.hairball.component.loader.LoaderCache;
import com.allaren.hairball.component.loader.VideoFolderLoader;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.entity.ImageFolder;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.video.VideoCompressor;
import com.allaren.hairball.widget.dialog.ProgressDialog;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.media.VideoUtils.TranscodeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class PictureActivity extends BaseActivity
        implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener<ImageFolder>
{
    /**
     * Request codes used by onActivityResult to tell a crop result from a camera result.
     */
    private static final int REQUEST_CODE_CROP = 249;
    private static final int REQUEST_CAMERA = 250;

    /**
     * Pick modes, sent as the "type" extra. TYPE_LOCK picks one image and then crops it to a 1:1
     * square. TYPE_VIDEO picks one video and hides the camera entry.
     */
    private static final int TYPE_SINGLE = 1;
    private static final int TYPE_MULTI = 2;
    private static final int TYPE_LOCK = 3;
    private static final int TYPE_VIDEO = 4;

    /**
     * cameraFile is where the crop app writes its output. cameraUri is the photo being captured or
     * cropped. Both must survive recreation while another app is in front, so CopyData saves them.
     */
    private File cameraFile;
    private Uri cameraUri;

    private int pickType;
    /**
     * Number of images the caller already holds, counted against the 9-image limit in multi mode.
     */
    private int alreadyNum;

    private PhotoChooseAdapter imageAdapter;
    private RecyclerView recyclerView;

    private View bottomBar;
    private TextView numberText;
    private View arrowView;
    private View titleBar;
    /**
     * Cached popup height; 0 means not yet computed. Also carried by CopyData.
     */
    private int contentHeight;

    private PopupWindow folderPopup;

    private final List<ImageFolder> folders = new ArrayList<>();

    private ProgressDialog compressDialog;
    /**
     * The running compression, if any. compressFile is its output file; it is set to null when the
     * user cancels, which tells the late callbacks to stop.
     */
    private Future compressTask;
    private File compressFile;

    /**
     * Computes the height once and reuses it. Example: screen 1920, status bar 72 and title bar
     * 144 give 1920 - 72 - 144 = 1704 pixels.
     */
    private int computeContentHeight()
    {
        if (contentHeight == 0)
            contentHeight = UiUtils.getScreenHeight()
                    - StatusBarUtils.getStatusBarHeight(this)
                    - (int) (getResources().getDimensionPixelSize(R.dimen.title_bar_height) + 0.5f);
        return contentHeight;
    }

    /**
     * Shows the progress dialog only while compressTask is still running. This stops late progress
     * callbacks from reopening it after the task has ended.
     */
    private void showCompressingDialog()
    {
        if (compressTask == null || compressTask.isCancelled() || compressTask.isDone())
            return;

        // The dialog is created lazily and dropped by dismissProgressDialog, so each compression
        // gets a fresh one.
        if (compressDialog == null)
            compressDialog = new ProgressDialog(this)
            {
                // Cancelling the dialog deletes the partial output and clears compressFile before
                // stopping the task. onFinish and handleCompressResult both return early when
                // compressFile is null, so a cancelled run never delivers a result.
                @Override
                public void cancel()
                {
                    deleteCompressFile();
                    compressFile = null;

                    if (compressTask != null && !compressTask.isCancelled() && !compressTask.isDone())
                        compressTask.cancel(true);

                    super.cancel();
                }
            };
        if (!compressDialog.isShowing())
            compressDialog.show();
    }

    private void deleteCompressFile()
    {
        if (compressFile != null && compressFile.exists())
            compressFile.delete();
    }

    /**
     * Builds a name of the form IMG_ followed by yyyyMMdd_HHmmss and ".jpg". Two calls within the
     * same second give the same name.
     */
    private String generateImageFileName()
    {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Launches the system crop action with a 1:1 aspect ratio, writing a JPEG to a fresh cache
     * file instead of returning the bitmap. cameraFile must be set before the launch, because the
     * REQUEST_CODE_CROP branch of onActivityResult reads it.
     */
    private void startCrop(Uri uri, int size)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        String fileName = generateImageFileName();
        String photoPath = FileCacheHelper.getJpgPath(self, fileName);
        cameraFile = new File(photoPath);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);//去除面部识别
        startActivityForResult(intent, REQUEST_CODE_CROP);
        animateFadeRightIn();
    }

    /**
     * 图片选择器
     *
     * @param activity 页面
     */
    public static void startPicker(com.allaren.base.ui.BaseActivity activity, int requestCode)
    {
        startPickerWithType(activity, requestCode, TYPE_LOCK, 0);
    }

    /**
     * 图片选择器，多选图片
     *
     * @param activity   页面
     * @param alreadyNum 选择图片数量
     */
    public static void startPicker(com.allaren.base.ui.BaseActivity activity, int requestCode, int alreadyNum)
    {
        startPickerWithType(activity, requestCode, TYPE_MULTI, alreadyNum);
    }

    /**
     * Registers the loader before starting the activity, so folder loading can begin before
     * initData runs; initData unregisters it once results arrive. A null activity makes this a
     * no-op.
     */
    private static void startPickerWithType(com.allaren.base.ui.BaseActivity activity, int requestCode, int type, int alreadyNum)
    {
        if (activity != null)
        {
            LoaderCache.register(PictureActivity.class, createFolderLoader(type));

            Intent intent = new Intent(activity, PictureActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("alreadyNum", alreadyNum);
            activity.startActivityForResult(intent, requestCode);
            activity.animateFadeRightIn();
        }
    }

    /**
     * Routes a grid tap by pick mode. Position -1 is the camera cell. The camera is refused once
     * selected plus already-held images reach 9; for example, alreadyNum 6 and 3 selected gives 9,
     * so a toast is shown. Single mode processes the item at once, lock mode sends it to crop, and
     * video mode starts compression. Multi mode only refreshes the counter, since the adapter
     * tracks the selection.
     */
    private void onMediaItemClick(PublishMediaBean item, int position)
    {
        // position -1 is the camera entry
        if (position == -1)
        {
            if (imageAdapter.getSelectedCount() + alreadyNum >= 9)
                ToastUtils.showError(R.string.toast_post_content_select_photo);
            else
                takePhoto();
        } else if (pickType == TYPE_SINGLE)
            processMediaFile(item);
        else if (pickType == TYPE_LOCK)
        {
            if (FileUtils.isInvalidFilePath(item.getOriginFilePath()))
                ToastUtils.showError(R.string.toast_picture_handle_err);
            else
            {
                cameraUri = Uri.fromFile(new File(item.getOriginFilePath()));
                startCrop(cameraUri, 0);
            }
        } else if (pickType == TYPE_VIDEO)
        {
            if (FileUtils.isInvalidFilePath(item.getOriginFilePath()))
                ToastUtils.showError(R.string.toast_video_handle_err);
            else
                startVideoCompress(item);
        } else
        {
            int selectedCount = imageAdapter.getSelectedCount() + alreadyNum;
            numberText.setText(String.format(Locale.getDefault(), "%d张图片", selectedCount));
        }
    }

    /**
     * Runs off the main thread, so every UI step is handed to TaskScheduler.schedule. Failed or
     * empty compression falls back to copying the original video into the output path. The
     * original is refused when it is over the size limit, when VideoCompressor reports its bitrate
     * as excessive, or when the copy fails. A compressed file over the limit is deleted and
     * refused. In each refusal the item is shaken in the grid and the activity stays open.
     */
    @WorkerThread
    private void handleCompressResult(boolean success, @NonNull PublishMediaBean item)
    {
        // Null here means the user cancelled through the dialog, so no result is delivered.
        if (compressFile == null)
            return;

        String filePath = compressFile.getAbsolutePath();
        if (!success || FileUtils.isEmptyFile(compressFile))
        {
            deleteCompressFile();
            // 压缩失败时尝试使用原文件上传，上传前仍要检测文件大小
            Dispatcher.warn("压缩失败，使用尝试使用原始视频作为压缩视频");
            if (isFileOversize(FileUtils.toFile(item.getOriginFilePath())))
            {
                TaskScheduler.schedule(() -> {
                    ToastUtils.showError(R.string.toast_post_comment_video_oversize);
                    imageAdapter.shakeItem(item);
                });
                return;
            } else if (VideoCompressor.isBitrateExcessive(item.getOriginFilePath()) ||
                    !FileUtils.copyFileByPath(item.getOriginFilePath(), filePath))
            {
                TaskScheduler.schedule(() -> {
                    ToastUtils.showError(R.string.toast_video_handle_err);
                    imageAdapter.shakeItem(item);
                });
                return;
            }
        } else if (isFileOversize(compressFile))
        {
            TaskScheduler.schedule(() -> {
                ToastUtils.showError(R.string.toast_post_comment_video_oversize);
                imageAdapter.shakeItem(item);
            });
            deleteCompressFile();
            return;
        }

        // A fresh compression writes to a ".mp4_compress" path. Stripping the suffix turns, for
        // example, ".../x.mp4_compress" into ".../x.mp4", the extension startVideoCompress looks
        // for when reusing an earlier result.
        if (filePath.endsWith("_compress"))
        {
            filePath = filePath.substring(0, filePath.lastIndexOf("_compress"));
            if (!FileUtils.moveFile(compressFile, new File(filePath)))
            {
                TaskScheduler.schedule(() -> {
                    ToastUtils.showError(R.string.toast_video_handle_err);
                    imageAdapter.shakeItem(item);
                });
                return;
            }
        }

        // Width and height come from VideoCompressor with rotation taken into account. When it
        // returns null, the item keeps its previous dimensions.
        Rect videoSize = VideoCompressor.getVideoSizeWithRotation(filePath, true);
        if (videoSize != null)
        {
            item.setWidth(videoSize.width());
            item.setHeight(videoSize.height());
        }
        item.setCacheFilePath(filePath);
        item.setSize(FileUtils.getFileSize(filePath));

        // The item goes back as a single-element list under "imageUrls", the same key multi-image
        // picks use.
        TaskScheduler.schedule(() -> {
            dismissProgressDialog();
            Intent intent = getIntent();
            intent.putParcelableArrayListExtra("imageUrls", AppUtils.toSingleList(item));
            setResult(RESULT_OK, intent);
            finish();
            animateFadeLeftIn();
            onBackPressed();
        });
    }

    /**
     * A missing file or a directory also counts as oversize. The limit is 20 × 1024 × 1024 =
     * 20971520 bytes, so a file of exactly that length is rejected.
     */
    @WorkerThread
    public static boolean isFileOversize(File file)
    {
        // 20 MB
        return !file.exists() || !file.isFile() || file.length() >= 20971520L;
    }

    /**
     * Video mode gets a VideoFolderLoader. Every image mode gets an ImageFolderLoader whose flag
     * is true except in lock mode.
     */
    private static DataLoader<List<ImageFolder>> createFolderLoader(int type)
    {
        return type == TYPE_VIDEO ? new VideoFolderLoader()
                : new ImageFolderLoader(type != TYPE_LOCK);
    }

    /**
     * 单选图片
     *
     * @param activity 页面
     */
    public static void startSingleChoice(com.allaren.base.ui.BaseActivity activity, int requestCode)
    {
        startPickerWithType(activity, requestCode, TYPE_SINGLE, 0);
    }

    public static void startVideoChoice(com.allaren.base.ui.BaseActivity activity, int requestCode)
    {
        startPickerWithType(activity, requestCode, TYPE_VIDEO, 0);
    }

    /**
     * The first folder's media is prepended to the grid. The popup is built from the full list
     * even when it is empty, so toggleFolderPopup can report an empty album. The item listener is
     * attached only after the data has been bound.
     */
    private void bindFolders(List<ImageFolder> folders)
    {
        if (folders.size() > 0)
        {
            List<PublishMediaBean> images = folders.get(0).getImages();
            if (images != null)
                imageAdapter.prependMedia(images);
        }

        showFolderPopup(folders);

        imageAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<PublishMediaBean>()
        {
            @Override
            public void onItemClick(PublishMediaBean item, View v, int position)
            {
                onMediaItemClick(item, position);
            }
        });
    }

    /**
     * Builds a new popup on each call, sized to the screen width and the height from
     * computeContentHeight. When the popup is dismissed, its listener turns the title arrow back.
     */
    private void showFolderPopup(@NonNull List<ImageFolder> folders)
    {
        View popRoot = getLayoutInflater().inflate(R.layout.popwindow_chose_photo, null);
        folderPopup = new PopupWindow();
        folderPopup.setContentView(popRoot);
        folderPopup.setWidth(UiUtils.getScreenWidth());
        folderPopup.setHeight(computeContentHeight());
        folderPopup.setBackgroundDrawable(new BitmapDrawable());
        folderPopup.setOutsideTouchable(false);
        // The folder count is stored as the tag. toggleFolderPopup reads it to show the empty-album
        // toast instead of an empty popup.
        popRoot.setTag(folders.size());

        RecyclerView folderRecycler = popRoot.findViewById(R.id.recycler_pop_chose_photo);
        FolderAdapter folderAdapter = new FolderAdapter(this, folderRecycler, folders);
        folderRecycler.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        folderRecycler.setAdapter(folderAdapter);
        folderPopup.setOnDismissListener(() -> UiUtils.rotateRemaining(arrowView));
        folderAdapter.setOnItemClickListener(this);
    }

    /**
     * Shows the loading dialog, then processes each image through BitmapUtils.processImage and
     * drops any that fail. If every image fails, an error is shown and the activity stays open.
     */
    @WorkerThread
    private void processSelectedMedia(List<PublishMediaBean> data)
    {
        TaskScheduler.schedule(() -> showDialog(false));
        addSubscription(TaskScheduler.runNowIfBackground(() -> {
            // Walks backwards so that remove(i) never shifts an index still to be visited.
            // Processing stops early if the activity is destroyed part way through.
            for (int i = data.size() - 1; i >= 0; i--)
            {
                if (isDestroyed())
                    return;

                if (!BitmapUtils.processImage(this, data.get(i)))
                    data.remove(i);
            }

            if (data.isEmpty())
                TaskScheduler.schedule(() -> {
                    hideLoading();
                    ToastUtils.showError(R.string.toast_picture_handle_err);
                });
            else
                TaskScheduler.schedule(() -> {
                    if (isDestroyed())
                        return;
                    hideLoading();
                    Intent intent = getIntent();
                    // Single and lock modes return only the first image under "imageUrl"; other
                    // modes return the list under "imageUrls". The cast needs the list to be an
                    // ArrayList at run time.
                    if (pickType == TYPE_SINGLE)
                    {
                        intent.putExtra("imageUrl", data.get(0));
                        setResult(RESULT_OK, intent);
                    } else if (pickType == TYPE_LOCK)
                    {
                        intent.putExtra("imageUrl", data.get(0));
                        setResult(RESULT_OK, intent);
                    } else
                    {
                        intent.putParcelableArrayListExtra("imageUrls", (ArrayList<? extends Parcelable>) data);
                        setResult(RESULT_OK, intent);
                    }
                    onBackPressed();
                });
        }));
    }

    /**
     * Does nothing while another compression is still running, so repeated taps cannot start a
     * second one.
     */
    @MainThread
    private void startVideoCompress(@NonNull PublishMediaBean item)
    {
        if (compressTask != null && !compressTask.isCancelled() && !compressTask.isDone())
            return;

        // 检查是否已经有压缩好的视频文件可以复用，且压缩视频的大小要小于原始文件的大小（否则压缩无意义）
        compressFile = FileCacheHelper.getHashedFile(this, item.getOriginFilePath() + "compress", ".mp4");
        // Reuse example: a 30 MB original with a 12 MB cached result is reused at once, while a
        // cached result of 35 MB, or an empty one, causes a new compression.
        if (!FileUtils.isEmptyFile(compressFile) && compressFile.length() < FileUtils.getFileSize(item.getOriginFilePath()))
        {
            Dispatcher.info("视频压缩文件已经存在，直接使用");
            addSubscription(TaskScheduler.runNowIfBackground(() -> handleCompressResult(true, item)));
            return;
        }

        // A new compression writes to a separate ".mp4_compress" file. That way an unfinished run
        // never looks like a finished ".mp4" that could be reused.
        compressFile = FileCacheHelper.getHashedFile(this, item.getOriginFilePath() + "compress", ".mp4_compress");
        compressTask = VideoCompressor.compress(item.getOriginFilePath(), compressFile.getAbsolutePath(), new TranscodeListener()
        {
            @Override
            public void onStart()
            {
                showCompressingDialog();
            }

            // While progress is below 1 the dialog is reopened if needed, so it reappears after
            // being dismissed during a run.
            @Override
            public void onProgress(float percent)
            {
                if (percent < 1)
                    showCompressingDialog();
                if (compressDialog != null)
                    compressDialog.setProgress(percent);
            }

            // The result is ignored if the activity is gone or the run was cancelled. Otherwise
            // handleCompressResult runs in the background and the dialog is closed.
            @Override
            public void onFinish(boolean success)
            {
                if (destroyed || compressFile == null)
                    return;

                addSubscription(TaskScheduler.runNowIfBackground(() -> handleCompressResult(success, item)));
                dismissProgressDialog();
            }
        });

    }

    /**
     * Checks the path on the main thread, then processes the one image as a single-element list.
     */
    @MainThread
    private void processMediaFile(PublishMediaBean item)
    {
        if (FileUtils.isInvalidFilePath(item.getOriginFilePath()))
            ToastUtils.showError(R.string.toast_picture_handle_err);
        else
        {
            TaskScheduler.runNowIfBackground(() -> processSelectedMedia(AppUtils.toSingleList(item)));
        }
    }

    /**
     * pickType defaults to -1 when the extra is missing; that value matches no branch below and
     * leaves the bottom bar shown. Only multi mode reads alreadyNum. It also adds a 40dp bottom
     * padding with clipping off, so grid items still draw inside the padded strip while scrolling.
     */
    @Override
    protected void initView(Bundle savedInstanceState)
    {
        pickType = getIntent().getIntExtra("type", -1);

        recyclerView = findViewCached(R.id.recycler_view);
        bottomBar = findViewCached(R.id.layout_bottom_bar);
        numberText = findViewCached(R.id.tv_number);
        arrowView = findViewCached(R.id.iv_arrow);
        titleBar = findViewCached(R.id.layout_title_bar);

        TextView title = findViewCached(R.id.tv_title);

        boolean showCamera = true;

        if (pickType == TYPE_SINGLE)
            bottomBar.setVisibility(View.GONE);
        else if (pickType == TYPE_MULTI)
        {
            alreadyNum = getIntent().getIntExtra("alreadyNum", 0);
            numberText.setText(String.format("%d张图片", alreadyNum));
            recyclerView.setPadding(0, 0, 0, (int) AppUtils.dpToPx(40));
            recyclerView.setClipToPadding(false);
        } else if (pickType == TYPE_LOCK)
            bottomBar.setVisibility(View.GONE);
        else if (pickType == TYPE_VIDEO)
        {
            showCamera = false;
            title.setText(getString(R.string.video_roll));
            bottomBar.setVisibility(View.GONE);
        }

        // Three-column grid with 3dp spacing. The adapter receives pickType and alreadyNum so it
        // can apply the same mode and limit.
        recyclerView.setLayoutManager(new FixGridLayoutManager(self, 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(3,
                (int) AppUtils.dpToPx(3), true, false));
        imageAdapter = new PhotoChooseAdapter(this, recyclerView, pickType, new ArrayList<>(), alreadyNum);
        imageAdapter.setShowCamera(showCamera);
        recyclerView.setAdapter(imageAdapter);

        setClickListeners(this, new int[]{R.id.tv_title, R.id.tv_chose_photo_continue});
    }

    /**
     * Picking a folder swaps the grid contents. Folder 0 gets the generic video-roll or
     * camera-roll title, and the other folders show their own name. The closing toggle then
     * dismisses the popup, because it is showing when an item is tapped.
     */
    @Override
    public void onItemClick(ImageFolder model, View view, int position)
    {
        if (position == 0)
        {
            imageAdapter.setMediaList(model.getImages());
            setTitle(pickType == TYPE_VIDEO ? R.string.video_roll
                    : R.string.camera_roll);
        } else
        {
            imageAdapter.setMediaList(model.getImages());
            setTitle(model.getName());
        }

        toggleFolderPopup();
    }

    /**
     * Fetches folders through the loader registered by startPickerWithType, passing a fresh loader
     * of the same kind as well. The callback ignores results once the activity is destroyed,
     * treats a null result as no folders, and unregisters the cache entry after binding.
     */
    @Override
    protected void initData(Bundle savedInstanceState)
    {
        showDialog(true);
        LoaderCache.fetch(PictureActivity.class, (ImageFolderLoader.ImageFolderCallback) result -> {
            if (isDestroyed())
                return;

            folders.clear();
            if (result != null)
                folders.addAll(result);
            hideLoading();
            bindFolders(folders);
            LoaderCache.unregister(PictureActivity.class);
        }, createFolderLoader(pickType));
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_chose_photo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled camera or crop results are ignored with no message.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode)
        {
            case REQUEST_CAMERA:
                // cameraUri is null when no photo was started, for example if it was not restored
                // after recreation.
                if (cameraUri == null)
                {
                    ToastUtils.showError(R.string.toast_take_picture_err);
                    return;
                }

                File file = new File(cameraUri.getPath());
                // Only a file that exists and is non-empty counts as a successful capture. Lock
                // mode sends it to crop, multi mode adds it to the selection and refreshes the
                // counter, and other modes process it at once.
                if (file.exists() && file.length() != 0)
                {
                    if (pickType == TYPE_LOCK)
                        startCrop(cameraUri, 0);
                    else
                    {
                        if (pickType == TYPE_MULTI)
                        {
                            imageAdapter.addFile(file);
                            int selectedCount = imageAdapter.getSelectedCount() + alreadyNum;
                            numberText.setText(String.format(Locale.getDefault(), "%d张图片", selectedCount));
                        } else
                            processMediaFile(new PublishMediaBean(file.getAbsolutePath()));
                    }
                } else
                    ToastUtils.showError(R.string.toast_picture_handle_err);

                break;
            // The crop output is read from cameraFile, which startCrop set before launching. An
            // empty or missing output is dropped silently.
            case REQUEST_CODE_CROP:
                if (!FileUtils.isEmptyFile(cameraFile))
                    processMediaFile(new PublishMediaBean(cameraFile.getAbsolutePath()));

                break;
        }
    }

    /**
     * Back closes the folder popup first; only a second press leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (folderPopup != null && folderPopup.isShowing())
        {
            folderPopup.dismiss();
        } else
        {
            super.onBackPressed();
            animateFadeLeftIn();
        }
    }

    /**
     * debounceClick guards against repeated taps. The continue button needs at least one selected
     * image before processing starts.
     */
    @Override
    public void onClick(View v)
    {
        UiUtils.debounceClick(v);

        switch (v.getId())
        {
            case R.id.tv_title:

                toggleFolderPopup();

                break;
            case R.id.tv_chose_photo_continue:

                List<PublishMediaBean> data = imageAdapter.getSelectedMedia();
                if (data == null || data.size() == 0)
                {
                    ToastUtils.showError("请选择一张图片");
                    return;
                }

                TaskScheduler.runNowIfBackground(() -> processSelectedMedia(data));

                break;
        }
    }

    /**
     * Stops any running compression so it does not outlive the activity. onFinish also checks
     * destroyed for callbacks that still arrive.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (compressTask != null && !compressTask.isCancelled() && !compressTask.isDone())
            compressTask.cancel(true);
    }

    /**
     * Restores the camera and crop paths, the pick mode, the count and the cached height saved by
     * onSaveInstanceState. A missing "entity" entry leaves the fields unchanged.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
            CopyData.restoreToActivity((CopyData) savedInstanceState.getParcelable("entity"), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("entity", CopyData.fromActivity(this));
    }

    /**
     * Shows a loading toast while the popup is not yet built, and an empty-album message when the
     * tag set by showFolderPopup is 0. Otherwise it toggles the popup below the title bar. The
     * arrow turns half-way only when the popup ends up showing; turning it back is left to the
     * dismiss listener.
     */
    public void toggleFolderPopup()
    {
        if (folderPopup == null)
            ToastUtils.showToast("加载图片中");
        else
        {
            View content = folderPopup.getContentView();
            if (content != null && content.getTag() instanceof Integer && (int) content.getTag() == 0)
                ToastUtils.showError("相册空空如也");
            else
            {
                if (folderPopup.isShowing())// 切换选择图片
                    folderPopup.dismiss();
                else
                    folderPopup.showAsDropDown(titleBar);

                if (folderPopup.isShowing())
                    UiUtils.rotateHalf(arrowView);
            }
        }
    }

    /**
     * Needs mounted external storage. The output file name includes the current time so captures
     * do not collide. cameraUri is stored before the camera starts, because onActivityResult needs
     * it to find the photo.
     */
    protected void takePhoto()
    {
        if (FileCacheHelper.isExternalStorageMounted())
        {
            try
            {
                File file = FileCacheHelper.getHashedFile(this, "hairball" + System.currentTimeMillis(), ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                cameraUri = Uri.fromFile(file);
                intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (Exception e)
            {
                ToastUtils.showError("拍照失败");
            }
        } else
            ToastUtils.showError("没有存储卡");
    }

    /**
     * Leaves the dialog alone if it is hidden or reports itself stopped. compressDialog is always
     * cleared, so showCompressingDialog builds a new one next time.
     */
    protected void dismissProgressDialog()
    {
        if (compressDialog != null && compressDialog.isShowing()
                && !compressDialog.isStopped())
            compressDialog.dismiss();
        compressDialog = null;
    }

    /**
     * Parcelable snapshot of the activity fields that must survive recreation. writeToParcel and
     * the Parcel constructor must read and write the same fields in the same order: file, uri,
     * pickType, alreadyNum, contentHeight.
     */
    public static class CopyData implements Parcelable
    {

        private File file;

        private Uri uri;

        private int pickType;

        private int alreadyNum;

        private int contentHeight;

        public CopyData()
        {
        }

        protected CopyData(Parcel in)
        {
            file = (File) in.readSerializable();
            uri = in.readParcelable(Uri.class.getClassLoader());
            pickType = in.readInt();
            alreadyNum = in.readInt();
            contentHeight = in.readInt();
        }

        public static final Creator<CopyData> CREATOR = new Creator<CopyData>()
        {
            @Override
            public CopyData createFromParcel(Parcel in)
            {
                return new CopyData(in);
            }

            @Override
            public CopyData[] newArray(int size)
            {
                return new CopyData[size];
            }
        };

        /**
         * Copies the fields by reference into a new snapshot; the activity is not changed.
         */
        public static CopyData fromActivity(@NonNull PictureActivity activity)
        {
            CopyData data = new CopyData();

            data.file = activity.cameraFile;
            data.uri = activity.cameraUri;
            data.pickType = activity.pickType;
            data.alreadyNum = activity.alreadyNum;
            data.contentHeight = activity.contentHeight;

            return data;
        }

        /**
         * A null snapshot leaves the activity untouched; otherwise all five fields are
         * overwritten.
         */
        public static void restoreToActivity(@Nullable CopyData data, @NonNull PictureActivity activity)
        {
            if (data == null)
                return;
            activity.cameraFile = data.file;
            activity.cameraUri = data.uri;
            activity.pickType = data.pickType;
            activity.alreadyNum = data.alreadyNum;
            activity.contentHeight = data.contentHeight;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeSerializable(file);
            dest.writeParcelable(uri, flags);
            dest.writeInt(pickType);
            dest.writeInt(alreadyNum);
            dest.writeInt(contentHeight);
        }
    }

}
