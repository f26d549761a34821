/*
 * Video helpers that transcode through the android-transcoder library with progress sent to a
 * TranscodeListener, and read width and height from a MediaMetadataRetriever. Below API 18, or
 * when the transcoder throws IOException, transcode reports progress 1 then onFinish(false) and
 * returns null. Otherwise it returns the transcoder's Future.
 */
package com.allaren.media;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;


import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import java.io.IOException;
import java.util.concurrent.Future;

public class VideoUtils
{

	@Nullable
	public static Future transcode(String srcPath, String destPath, MediaFormatStrategy formatStrategy, boolean withSound, final TranscodeListener listener)
	{
		Future future = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (listener != null)
			{
				listener.onProgress(1);
				listener.onFinish(false);
			}
		}
		else
		{
			try
			{
				if (listener != null)
				{
					listener.onStart();
				}
				// With no strategy given, a 720p preset is used at 9,000,000 bits per second when
				// withSound is true, or 4,500,000 when it is false.
				future = MediaTranscoder.getInstance().transcodeVideo(srcPath, destPath, formatStrategy == null ? withSound ? MediaFormatStrategyPresets.createAndroid720pStrategy(9 * 1000 * 1000) :
						          MediaFormatStrategyPresets.createAndroid720pStrategy(9 * 1000 * 1000 / 2) : formatStrategy, new MediaTranscoder.Listener()
				{
					// Starts below any real value, so a first report of 0 still passes; kept per
					// transcode because each call makes its own listener.
					float lastProgress = -1;

					@Override
					public void onTranscodeProgress(double progress)
					{
						float p = (float) progress;
						// only report progress that moved forward
						if (p > lastProgress)
						{
							if (listener != null)
							{
								listener.onProgress(p);
							}
							lastProgress = p;
						}
					}

					@Override
					public void onTranscodeCompleted()
					{
						if (listener != null)
						{
							listener.onFinish(true);
						}
					}

					@Override
					public void onTranscodeCanceled()
					{
						if (listener != null)
						{
							listener.onFinish(false);
						}
					}

					@Override
					public void onTranscodeFailed(Exception e)
					{
						e.printStackTrace();
						if (listener != null)
						{
							listener.onFinish(false);
						}
					}
				});
			}
			catch (IOException e)
			{
				if (listener != null)
				{
					listener.onProgress(1);
					listener.onFinish(false);
				}
			}
		}
		return future;
	}

	/**
	 * Returns the width from the metadata, or -1 when the value is empty or extraction throws.
	 */
	public static int getVideoWidth(MediaMetadataRetriever mediaMetadataRetriever)
	{
		String value = null;
		try
		{
			value = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return !TextUtils.isEmpty(value) ? Integer.valueOf(value) : -1;
	}

	/**
	 * Returns the height from the metadata, or -1 when the value is empty or extraction throws.
	 */
	public static int getVideoHeight(MediaMetadataRetriever mediaMetadataRetriever)
	{
		String value = null;
		try
		{
			value = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return !TextUtils.isEmpty(value) ? Integer.valueOf(value) : -1;
	}

	/**
	 * onStart runs only when a transcode is attempted. onFinish reports true on completion and
	 * false on an old platform, IOException, cancellation or failure.
	 */
	public interface TranscodeListener
	{

		void onStart();

		void onProgress(float progress);

		void onFinish(boolean isSuccess);
	}

}
