/*
 * Stand-in for android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets
 * (not served on Maven Central): the 720p preset, H.264 at the given bitrate, audio passed through.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class MediaFormatStrategyPresets {

    public static MediaFormatStrategy createAndroid720pStrategy(final int bitrate) {
        return new MediaFormatStrategy() {
            @Override
            public MediaFormat getVideoOutputFormat(MediaFormat inputFormat) {
                int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                int longer = Math.max(width, height);
                int shorter = Math.min(width, height);
                // Any aspect ratio is scaled to fit within 1280 by 720 in this stub, unlike
                // android-transcoder, whose 720p strategy throws for a video that is not 16:9.
                if (longer <= 1280 && shorter <= 720) {
                    return null;
                }
                float scale = Math.min(1280f / longer, 720f / shorter);
                int outWidth = Math.round(width * scale);
                int outHeight = Math.round(height * scale);
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                return format;
            }

            @Override
            public MediaFormat getAudioOutputFormat(MediaFormat inputFormat) {
                return null;
            }
        };
    }
}
