/*
 * Lists every video in MediaStore's external table, newest modified first, grouping each row by
 * parent directory name and putting a folder of all videos at index 0. Each row becomes a video
 * PublishMediaBean with path, duration in seconds, size, width and height. Unlike the image query
 * there is no selection, so no row is filtered by size, name or file existence. load goes through
 * loadVideoFolders with the app context.
 */
package com.allaren.hairball.component.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.allaren.async.loader.api.DataLoader;
import com.allaren.hairball.App;
import com.allaren.hairball.model.entity.ImageFolder;
import com.allaren.hairball.model.request.PublishMediaBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFolderLoader implements DataLoader {

    /**
     * Matches by directory name only, so same-named directories in different places share one
     * folder, keeping the first one's path and cover.
     */
    private static ImageFolder findOrCreateFolder(String imagePath, List<ImageFolder> dirs) {
        //获取文件上一级目录
        File imageFile = new File(imagePath);
        File parentFile = imageFile.getParentFile();

        for (ImageFolder dir : dirs) {
            if (dir.getName().equals(parentFile.getName())) {
                return dir;
            }
        }
        //没有创建一个文件夹信息
        ImageFolder imageFolder = new ImageFolder();
        imageFolder.setName(parentFile.getName());
        imageFolder.setPath(parentFile.getAbsolutePath());
        imageFolder.setFirstImagePath(imagePath);
        dirs.add(imageFolder);
        return imageFolder;
    }

    @NonNull
    @WorkerThread
    public static List<ImageFolder> queryVideoFolders(Context context) {
        List<ImageFolder> videoDirs = new ArrayList<>();

        String[] thumbColumns = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        String[] mediaColumns = new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.VideoColumns.WIDTH,
                MediaStore.Video.VideoColumns.HEIGHT, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED
        };


        // No selection or arguments, so every row of the external video table is returned.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null,
                null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        // A null or empty cursor gives an empty list, closing the cursor when there is one.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return videoDirs;
        }

        ArrayList<PublishMediaBean> allVideos = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    PublishMediaBean videoItem = new PublishMediaBean();
                    videoItem.setFileType("video");
                    // getColumnIndexOrThrow throws when a column is absent; the finally block
                    // still closes the cursor.
                    videoItem.setOriginFilePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                    // DURATION is in milliseconds; integer division keeps whole seconds, so 65432
                    // becomes 65.
                    videoItem.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)) / 1000);
                    videoItem.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                    videoItem.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)));
                    videoItem.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)));
                    allVideos.add(videoItem);

                    ImageFolder folder = findOrCreateFolder(videoItem.getOriginFilePath(), videoDirs);
                    folder.getImages().add(videoItem);
                    // The count is raised with each add so it matches the folder's list.
                    folder.setImageNum(folder.getImageNum() + 1);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }


        // 有视频时创建默认文件夹
        if (allVideos.size() > 0) {
            ImageFolder folder = new ImageFolder();
            folder.setImages(allVideos);
            folder.setImageNum(allVideos.size());
            folder.setFirstImagePath(allVideos.get(0).getOriginFilePath());
            folder.setName("所有视频");
            videoDirs.add(0, folder);
        }

        return videoDirs;
    }

    @Nullable
    public List<ImageFolder> loadVideoFolders() {
        return VideoFolderLoader.queryVideoFolders(App.appContext);
    }

    @Nullable
    @Override
    public Object load() {
        return loadVideoFolders();
    }
}
