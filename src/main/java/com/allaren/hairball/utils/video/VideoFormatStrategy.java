/*
 * Supplies the transcoder with AVC video and AAC audio output formats. The longer side is scaled
 * down to maxSize, and bitrate and frame rate never exceed the source values when those are known.
 * The audio format is returned only when audio settings were given.
 */
package com.allaren.hairball.utils.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.allaren.base.util.ErrorReporter;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class VideoFormatStrategy implements MediaFormatStrategy
{

    private final int videoBitrate;
    private final int audioBitrate;
    private final int audioChannels;
    /**
     * Longest allowed output side in pixels; 960 unless setMaxSize is called, as chooseStrategy
     * does.
     */
    private int maxSize = 960;

    public VideoFormatStrategy()
    {
        // Defaults to 4,500,000 bps video and, through the -1 values, no audio format.
        this(4500 * 1000);
    }

    public VideoFormatStrategy(int videoBitrate)
    {
        this(videoBitrate, -1, -1);
    }

    public VideoFormatStrategy(int videoBitrate, int audioBitrate, int audioChannel)
    {
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.audioChannels = audioChannel;
    }

    @Override
    public MediaFormat getVideoOutputFormat(MediaFormat inputFormat)
    {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        int originalFrameRate = 0;
        // A missing frame rate is reported and left at 0, which later selects the 30 fps default.
        try
        {
            originalFrameRate = inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        int originalBitrate = 0;
        try
        {
            originalBitrate = inputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        final int longer, outWidth, outHeight;
        if (width >= height)
        {
            longer = width;
        } else
        {
            longer = height;
        }
        // Scales the longer side to maxSize and the other in proportion, truncating. Example:
        // 1920×1080 with maxSize 960 gives 960×540, and 720×1280 gives 540×960. Videos within
        // maxSize keep their size.
        if (longer > maxSize)
        {
            if (width >= height)
            {
                outWidth = maxSize;
                outHeight = (int) ((float) outWidth / width * height);
            } else
            {
                outHeight = maxSize;
                outWidth = (int) ((float) outHeight / height * width);
            }
        } else
        {
            outWidth = width;
            outHeight = height;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        // Bitrate and frame rate are the lower of source and target, falling back to the target or
        // 30 fps when the source value is unknown.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (originalBitrate > 0 ? Math.min(originalBitrate, videoBitrate) : videoBitrate));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, originalFrameRate > 0 ? Math.min(originalFrameRate, 30) : 30);
        // A key frame every 3 seconds, with frames fed through an input Surface.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    public void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
    }

    @Override
    public MediaFormat getAudioOutputFormat(MediaFormat inputFormat)
    {
        // Either audio value left at -1 by the shorter constructors yields no audio format.
        if (audioBitrate == -1 || audioChannels == -1)
        {
            return null;
        }

        // This local holds the source bitrate and shadows the field; the target is read as
        // this.audioBitrate below.
        int audioBitrate = 0;
        try
        {
            audioBitrate = inputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        // The sample rate is kept from the input; only channels, profile and bitrate change.
        final int outSampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, outSampleRate, audioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate > 0 ? Math.min(audioBitrate, this.audioBitrate) : this.audioBitrate);
        return format;
    }

}
