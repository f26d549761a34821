package com.allaren.hairball.component.imageloader.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.allaren.image.uri.UriModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A URI kind for video thumbnails: "video.thumbnail://" + the video's path gives a frame of the
 * video as an image. Registered in ImageLoaderConfig.
 */
public class VideoImageUtil extends UriModel
{
    public static final String SCHEME = "video.thumbnail://";

    /**
     * Suffixes are matched against a lowercased path, so case does not matter.
     */
    private static final String[] VIDEO_SUFFIXES = {".mp4", ".3gp", ".mkv", ".mov", ".webm", ".avi", ".ts", ".m4v"};

    public static String getVideoThumbnailUri(String videoPath)
    {
        // A null path gives null rather than the bare scheme.
        return videoPath == null ? null : SCHEME + videoPath;
    }

    /**
     * The thumbnail URI for a video file, the path itself for anything else.
     */
    public static String resolvePath(String path)
    {
        if (path == null)
        {
            return null;
        }
        String lower = path.toLowerCase();
        for (String suffix : VIDEO_SUFFIXES)
        {
            if (lower.endsWith(suffix))
            {
                return getVideoThumbnailUri(path);
            }
        }
        return path;
    }

    @Override
    public boolean match(String uri)
    {
        // Only the prefix is checked; the path after it is not validated here.
        return uri.startsWith(SCHEME);
    }

    /**
     * A frame near the start of the video, as JPEG data.
     */
    @Override
    public InputStream openStream(Context context, String uri) throws IOException
    {
        // What follows the scheme is passed as a plain file path.
        String path = uri.substring(SCHEME.length());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try
        {
            retriever.setDataSource(path);
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame closest to the start.
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
        catch (RuntimeException e)
        {
            // Runtime errors from the retriever are turned into an IOException subtype, the type
            // openStream declares.
            throw new FileNotFoundException("no video frame in " + path + ": " + e);
        }
        finally
        {
            // Release errors are ignored, so they cannot replace the frame result or the exception
            // already thrown.
            try
            {
                retriever.release();
            }
            catch (Exception ignored)
            {
            }
        }
        // The retriever can return no frame; that case is reported the same way as an error.
        if (frame == null)
        {
            throw new FileNotFoundException("no video frame in " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed at quality 90 into memory.
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The bitmap is recycled once its bytes are copied, since only the JPEG data is returned.
        frame.recycle();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
