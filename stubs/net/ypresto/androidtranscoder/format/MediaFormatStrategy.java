/*
 * Stand-in for android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategy
 * (not served on Maven Central): the output formats a transcode asks for.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat getVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat getAudioOutputFormat(MediaFormat inputFormat);
}
