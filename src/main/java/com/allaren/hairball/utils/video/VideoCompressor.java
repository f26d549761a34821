/*
 * Decides whether and how to shrink a video before upload, and reads size, rotation, bitrate and
 * duration metadata through MediaMetadataRetriever. chooseStrategy compares the file's bitrate and
 * longer side against a normal or a high-quality target. It returns a VideoFormatStrategy, or null
 * when compression is impossible or not needed. compress runs that strategy through the inherited
 * transcode, or reports completion at once. The public readers report exceptions to ErrorReporter
 * and release their retriever.
 */
package com.allaren.hairball.utils.video;

import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.media.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class VideoCompressor extends VideoUtils
{

    /**
     * 选择合适的帧质量压缩策略
     *
     * @param path   视频路径
     * @param toHigh 是否是高质量(高清)
     */
    public static MediaFormatStrategy chooseStrategy(String path, boolean toHigh)
    {
        MediaFormatStrategy strategy;
        // Below API 18 no strategy is built, so compress skips transcoding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            Dispatcher.log("系统版本低，无法压缩视频");
            strategy = null;
        } else
        {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try
            {
                // A failed setDataSource is only reported; the reads below then fall back, for
                // instance bitrate 0, which sends the code straight to building a strategy.
                mediaMetadataRetriever.setDataSource(path);
            } catch (Exception e)
            {
                ErrorReporter.report(e);
            }
            int width = getVideoWidth(mediaMetadataRetriever);
            int height = getVideoHeight(mediaMetadataRetriever);
            int bitrate = (int) getBitrate(mediaMetadataRetriever);
            try
            {
                mediaMetadataRetriever.release();
            } catch (Exception e)
            {
                ErrorReporter.report(e);
            }

            // Targets are 2,048,000 bps for normal and 4,500,000 bps for high, each lowered to the
            // source bitrate when that is known, so the output never asks for more than the
            // source; an unknown bitrate uses the target.
            int compressBitrate = bitrate > 0 ? Math.min(2000 * 1024, bitrate) : (2000 * 1024);
            int compressHDBitrate = bitrate > 0 ? Math.min(4500 * 1000, bitrate) : (4500 * 1000);
            int maxSize = toHigh ? 1280 : 960;

            // The skip check needs bitrate, width and height all known; if any is missing a
            // strategy is always returned.
            if (bitrate > 0 && width > 0 && height > 0)
            {
                if (toHigh)
                {
                    // Example: a 4,600,000 bps source gives target 4,500,000 and a 100,000 gap; at
                    // 1920×1080 the longer side exceeds 1280, so it is compressed, but at 1280×720
                    // null is returned. A source at or below the target has a gap of 0 and is
                    // skipped whenever its longer side fits.
                    if (bitrate - compressHDBitrate < 200 * 1000 && Math.max(width, height) <= 1280)
                    {
                        Dispatcher.log("不需要压缩（目标：高清） %s width:%s,height:%s bitrate:%s  size:%s", path, width, height, bitrate, new File(path).length());
                        return null;
                    }
                } else
                {
                    if (bitrate - compressBitrate < 200 * 1000 && Math.max(width, height) <= 960)
                    {
                        Dispatcher.log("不需要压缩（目标：普通）%s width:%s,height:%s bitrate:%s  size:%s", path, width, height, bitrate, new File(path).length());
                        return null;
                    }
                }
            }

            // Audio is capped at 128,000 bps with two channels; the longer side is limited to 1280
            // for high quality or 960 otherwise.
            strategy = new VideoFormatStrategy(toHigh ? compressHDBitrate : compressBitrate, 128 * 1000, 2);
            ((VideoFormatStrategy) strategy).setMaxSize(maxSize);
        }

        return strategy;
    }


    /**
     * Returns the stored width and height with rotation ignored; any failure leaves an empty rect
     * of zeros rather than null.
     */
    public static Rect getVideoSize(String path)
    {
        Rect rect = new Rect();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
            rect.set(0, 0, getVideoWidth(retriever), getVideoHeight(retriever));
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        } finally
        {
            try
            {
                retriever.release();
            } catch (Exception e)
            {
                ErrorReporter.report(e);
            }
        }
        return rect;
    }

    /**
     * 按普通质量压缩视频，无需压缩时直接回调完成
     */
    @Nullable
    public static Future compress(String path, final String format, VideoUtils.TranscodeListener listener)
    {
        Future future = null;
        MediaFormatStrategy strategy = chooseStrategy(path, false);
        // A null strategy covers both an old system and a video that needs no compression; either
        // way the listener sees full progress and finish with false, and null is returned because
        // nothing was started.
        if (strategy == null)
        {
            if (listener != null)
            {
                listener.onProgress(1f);
                listener.onFinish(false);
            }
        } else
        {
            future = transcode(path, format, strategy, false, listener);
        }

        return future;
    }

    /**
     * 获取带旋转的视频宽度大小
     *
     * @param videoPath 视频绝对路径
     * @param withRotation 是否考虑获得旋转
     * @return 视频宽高（right 为宽，bottom 为高），失败时为 null
     */
    @WorkerThread
    public static Rect getVideoSizeWithRotation(String videoPath, boolean withRotation)
    {
        // A null path goes straight to the null result.
        if (videoPath != null)
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try
            {
                mmr.setDataSource(videoPath);
                String widthText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                int degree = 0;
                if (withRotation)
                {
                    // Missing rotation metadata makes parseInt throw, which ends in a null result
                    // like any other read failure.
                    degree = Integer.parseInt(rotationText);
                }

                Rect rect = new Rect();

                // Example: stored 1920×1080 with rotation 90 gives right 1080 and bottom 1920.
                // When withRotation is false, degree stays 0 and nothing is swapped.
                if (degree == 90 || degree == 270)
                {
                    rect.bottom = Integer.parseInt(widthText);
                    rect.right = Integer.parseInt(heightText);
                } else
                {
                    rect.bottom = Integer.parseInt(heightText);
                    rect.right = Integer.parseInt(widthText);
                }
                return rect;
            } catch (Exception e)
            {
                ErrorReporter.report(e);
            } finally
            {
                // Runs after the return above as well, so the retriever is released on every path.
                try { mmr.release(); } catch (IOException e) { ErrorReporter.report(e); }
            }
        }
        return null;
    }

    /**
     * 码率是否异常
     *
     * @param filePath 文件路径
     */
    public static boolean isBitrateExcessive(String filePath)
    {
        if (filePath != null)
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try
            {
                mmr.setDataSource(filePath);
                long duration = getDuration(mmr);
                long fileSize = FileUtils.getFileSize(filePath);

                // Zero or unknown size or duration counts as excessive; getDuration yields -1 when
                // the duration key is missing.
                if (fileSize <= 0 || duration <= 0)
                {
                    return true;
                }

                // Megabytes of 1024×1024 bytes per second of playback. Example: 31,457,280 bytes
                // over 10,000 ms gives 3.0, above the 1.5 limit.
                float size = fileSize / (duration / 1000.0f) / 1024 / 1024;

                boolean excessive = size > 1.5f;
                if (excessive)
                {
                    Dispatcher.log("size:::%s,%s,%s", duration, fileSize, size);
                }
                return excessive;
            } catch (Exception e)
            {
                ErrorReporter.report(e);
            } finally
            {
                try { mmr.release(); } catch (IOException e) { ErrorReporter.report(e); }
            }
        }
        // Reached on a null path or after any exception, both treated as not excessive.
        return false;
    }

    private static long getBitrate(MediaMetadataRetriever mediaMetadataRetriever)
    {
        // Returns 0 when the bitrate key is absent or unparseable, which chooseStrategy reads as
        // unknown.
        long bitrate = 0;
        try
        {
            String rate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (!TextUtils.isEmpty(rate))
            {
                bitrate = Long.parseLong(rate);
            }
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        return bitrate;
    }

    private static long getDuration(MediaMetadataRetriever mediaMetadataRetriever)
    {
        // Returns -1 when the duration is absent or unparseable.
        long duration = -1;
        try
        {
            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(durationText))
            {
                duration = Long.valueOf(durationText);
            }
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        return duration;
    }

}
