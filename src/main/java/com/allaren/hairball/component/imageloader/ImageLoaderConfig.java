/*
 * Sets up the app's shared image loader and registers the display options used for each
 * ImageStyle. initLoader changes the configuration that ImageLoader.with(context) returns. It sets
 * the disk cache, the retry policy, the retry URL format, the executor and a video URI model. It
 * also adds a handler that downloads some HTTP images into a temp file, plus the rules for
 * sampling and for long or tall images. initDisplayStyles then registers one DisplayOptions for
 * every ImageStyle value, built from the shared placeholder and displayer instances in the static
 * fields.
 */
package com.allaren.hairball.component.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.allaren.component.media.ImageUrlParser;
import com.allaren.component.media.MediaInfo;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.video.VideoImageUtil;
import com.allaren.hairball.config.BuildConfig;
import com.allaren.hairball.data.MediaCache;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.image.ImageConfiguration;
import com.allaren.image.ImageLoader;
import com.allaren.image.decode.SizeCalculator;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.display.ImageDisplayer;
import com.allaren.image.display.TransitionImageDisplayer;
import com.allaren.image.display.ZoomInImageDisplayer;
import com.allaren.image.download.DownloadFileHandler;
import com.allaren.image.download.RetryPolicy;
import com.allaren.image.process.BlurImageProcessor;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.RequestExecutor;
import com.allaren.image.shape.CircleCrop;
import com.allaren.image.shape.RoundCornerTransform;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.image.state.PlaceholderImage;
import com.allaren.image.util.ImageLoadException;

import java.io.File;

public class ImageLoaderConfig
{
    /**
     * Read from App.appContext when the class is first loaded, so App.appContext must already be
     * set before any member of this class is used. This one instance is the loading, error and
     * pause image for most of the registered styles.
     */
    public static final PlaceholderColor placeholderColor = new PlaceholderColor(App.appContext.getResources().getColor
            (R.color.theme_second_color));

    /**
     * Wraps the shared placeholderColor instance.
     */
    public static final PlaceholderImage placeholderDrawable = new PlaceholderImage(placeholderColor);

    /**
     * Used as the displayer by TOP_ROUND_RECT_BLUR, TOP_ROUND_RECT, ROUND_RECT and CIRCLE.
     */
    public static final ImageDisplayer defaultTransformation = new DefaultImageDisplayer();

    /**
     * Built with 350 and false; RECT_BLUR does not reuse it and creates its own with 300 and true.
     */
    public static final ImageDisplayer transitionDisplayer = new TransitionImageDisplayer(350, false);

    public static final ImageDisplayer zoomInDisplayer = new ZoomInImageDisplayer(350);

    public static void initialize()
    {
    }

    /**
     * Changes the loader's configuration object in place, so later requests through that loader
     * use the settings made here.
     */
    public void initLoader(final Context context)
    {
        initialize();

        ImageConfiguration configuration = ImageLoader.with(context).getConfiguration();

        configuration.setDiskCache(MediaCache.getDiskCache(context));

        configuration.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public boolean shouldRetry(Throwable e)
            {
                // Retries whenever the parent policy would, and also for any ImageLoadException.
                return super.shouldRetry(e) || e instanceof ImageLoadException;
            }
        });

        // One retry. The URL builder set next marks the retry in the query: "a.jpg" becomes
        // "a.jpg?retryCount=1", and "a.jpg?w=1" becomes "a.jpg?w=1&retryCount=1".
        configuration.getDownloader().setRetryCount(1);

        // 重试时在 url 上带上重试次数
        configuration.getDownloader().setRetryUrlBuilder((url, retryCount) ->
                url.contains("?") ? url + "&retryCount=" + retryCount : url + "?retryCount=" + retryCount);

        // Half the processor count, but never below 3: 8 cores give 4 and an executor built with
        // (4, 6); 4 cores give 3 and (3, 5).
        int cpuNum = Math.max(3, Runtime.getRuntime().availableProcessors() / 2);
        configuration.setExecutor(new RequestExecutor(cpuNum, cpuNum + 2));

        configuration.getUriModels().add(new VideoImageUtil());

        // getDownloadFile picks a temp file for some first HTTP attempts, and onDownloadComplete
        // removes that file once the parent handler has dealt with it.
        configuration.setDownloadFileHandler(new DownloadFileHandler()
        {
            @Override
            protected File getDownloadFile(String url, int retryCount)
            {
                // Only the first attempt at an HTTP URL can get a temp file; retries and non-HTTP
                // URLs fall through to null.
                if (retryCount == 0 && CommonUtils.isHttpUrl(url))
                {
                    // Parses the URL for file size and type; the file size is then divided by 1024
                    // before the thresholds below are applied.
                    MediaInfo mediaInfo = ImageUrlParser.parse(url, ImageUrlParser.F_FILE_SIZE);

                    float fileSize = mediaInfo.getFileSize() / 1024f;
                    // The inner test picks out small jpgs. A jpg of size 150 returns null. A jpg
                    // of size 300 gets a temp file unless "=C" appears after index 5 of the URL. A
                    // non-jpg, or a size of 0 or less, always gets a temp file.
                    if (!(fileSize > 0 && TextUtils.equals("jpg", mediaInfo.getFileTypeStr()) && (fileSize < 200 ||
                            (fileSize < 500 && url.lastIndexOf("=C") > 5))))
                    {
                        // The name is the md5 of "bridgeFile:" plus the URL, so the same URL
                        // always maps to the same file in the temp directory.
                        return new File(FileCacheHelper.getTempDir(App.appContext), FileCacheHelper.md5Hex
                                ("bridgeFile:" + url) + ".imageDownload");
                    }
                }
                return null;
            }

            @Override
            protected void onDownloadComplete(File file, String cacheKey)
            {
                // The parent runs first; the file is deleted afterwards, and any exception from
                // the delete is printed, not rethrown.
                super.onDownloadComplete(file, cacheKey);

                try
                {
                    file.delete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // 图片长短处理
        configuration.setSizeCalculator(new SizeCalculator()
        {
            @Override
            public int calculateInSampleSize(int outWidth, int outHeight, int targetWidth, int targetHeight, boolean smaller)
            {
                // Returns the parent's sample size unchanged.
                return super.calculateInSampleSize(outWidth, outHeight, targetWidth, targetHeight, smaller);
            }

            /**
             * 超宽图
             */
            @Override
            public boolean isOverlongImage(int width, int height)
            {
                // Debug builds always get false. Otherwise 3200x700 is true (more than 4 times as
                // wide and over 3000), 2000x200 is true (more than 8 times as wide), and 2000x300
                // is false.
                return !BuildConfig.DEBUG && ((width > height * 4 && width > 3000) || (width > height * 8));
            }

            /**
             * 目标尺寸有一边缩小，且宽高比相差超过2.5倍
             */
            @Override
            public boolean needsLongImageScale(int fromWidth, int fromHeight, int toWidth, int toHeight)
            {
                // False when the target is larger on both sides. Otherwise the two aspect ratios
                // are compared: a 1000x4000 source (0.25) for a 500x500 target (1.0) is true,
                // because 1.0 > 0.25 × 2.5 = 0.625.
                return (toWidth > fromWidth && toHeight > fromHeight) ? false : Math.max((float) toWidth / toHeight, (float)
                        fromWidth / fromHeight) > Math.min((float) toWidth / toHeight, (float) fromWidth / fromHeight) * 2.5f;
            }

            @Override
            public boolean isTallImage(int width, int height)
            {
                // 400x1001 is tall; 400x1000 is not, since the test is strict.
                return height > width * 2.5;
            }
        });
    }

    /**
     * Registers options for all eight ImageStyle values; the styles differ only in processor,
     * placeholders, shaper, displayer, caching and size limits.
     */
    public void initDisplayStyles()
    {
        // 模糊
        ImageLoader.registerOptions(ImageStyle.TOP_ROUND_RECT_BLUR, new DisplayOptions()

                .setProcessor(BlurImageProcessor.create())

                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setPauseDownloadImage(placeholderColor)

                .setShaper(new RoundCornerTransform(AppUtils.dpToPx(6), AppUtils.dpToPx(6), 0, 0))

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setDisplayer(defaultTransformation)

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setPreferQualityOverSpeed(true)
                .setThumbnailMode(true)
        );

        // Same as TOP_ROUND_RECT_BLUR but without the blur processor.
        ImageLoader.registerOptions(ImageStyle.TOP_ROUND_RECT, new DisplayOptions()

                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setPauseDownloadImage(placeholderColor)

                .setShaper(new RoundCornerTransform(AppUtils.dpToPx(6), AppUtils.dpToPx(6), 0, 0))

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setDisplayer(defaultTransformation)

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setPreferQualityOverSpeed(true)
                .setThumbnailMode(true)
        );

        // Passes a single 6dp radius to RoundCornerTransform instead of the four values used by
        // the TOP_ROUND_RECT styles.
        ImageLoader.registerOptions(ImageStyle.ROUND_RECT, new DisplayOptions()

                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setPauseDownloadImage(placeholderColor)

                .setShaper(new RoundCornerTransform(AppUtils.dpToPx(6)))

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setDisplayer(defaultTransformation)

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setPreferQualityOverSpeed(true)
                .setThumbnailMode(true)
        );

        // A 3dp radius, and unlike ROUND_RECT no displayer is set.
        ImageLoader.registerOptions(ImageStyle.ROUND_MINI_RECT, new DisplayOptions()

                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setPauseDownloadImage(placeholderColor)

                .setShaper(new RoundCornerTransform(AppUtils.dpToPx(3)))

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setPreferQualityOverSpeed(true)
                .setThumbnailMode(true)
        );

        // Uses a drawable resource for the loading, error and pause images instead of the shared
        // placeholder color.
        ImageLoader.registerOptions(ImageStyle.CIRCLE, new DisplayOptions()

                .setLoadingImage(R.drawable.shape_circle_loading)
                .setErrorImage(R.drawable.shape_circle_loading)
                .setPauseDownloadImage(R.drawable.shape_circle_loading)

                .setShaper(new CircleCrop())

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setDisplayer(defaultTransformation)

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setPreferQualityOverSpeed(true)
                .setThumbnailMode(true)
        );

        // No shaper, no processor, no displayer and no disk caching of processed images; it only
        // corrects orientation and sets decode preferences.
        ImageLoader.registerOptions(ImageStyle.RECT, new DisplayOptions()

                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setPauseDownloadImage(placeholderColor)

                .setCorrectImageOrientation(true)

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setPreferQualityOverSpeed(true)
                .setThumbnailMode(true)
        );

        // Creates its own transition displayer (300, true) and does not set
        // preferQualityOverSpeed.
        ImageLoader.registerOptions(ImageStyle.RECT_BLUR, new DisplayOptions()

                .setProcessor(BlurImageProcessor.create())

                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setPauseDownloadImage(placeholderColor)

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setDisplayer(new TransitionImageDisplayer(300, true))

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setThumbnailMode(true)
        );

        // Decodes at no more than a quarter of the screen: a 1080x1920 screen gives 270x480. It
        // sets only a loading image, with no error or pause image, and does not use thumbnail
        // mode.
        ImageLoader.registerOptions(ImageStyle.WINDOW_BACKGROUND, new DisplayOptions()

                .setLoadingImage(new PlaceholderImage(new PlaceholderColor(0xff0e0e0e)))

                .setProcessor(BlurImageProcessor.createWithLayerColor(0xe00e0e0e))

                .setCorrectImageOrientation(true)
                .setCacheProcessedImageInDisk(true)

                .setMaxSize(UiUtils.getScreenWidth() / 4, UiUtils.getScreenHeight() / 4)

                .setDisplayer(new TransitionImageDisplayer(true))

                .setBitmapConfig(Bitmap.Config.ARGB_8888)
        );
    }
}
