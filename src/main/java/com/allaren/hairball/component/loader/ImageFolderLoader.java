/*
 * Reads images from MediaStore's external table, newest modified first, filters out unusable rows
 * and groups the rest into ImageFolder entries by parent directory name. queryImageFolders does
 * the work off the main thread, using findOrCreateFolder to reuse or append a folder in the list
 * being built. After the scan a folder holding every accepted image is put at index 0. load, from
 * DataLoader, goes through loadImageFolders with the app context and the includeGif flag given at
 * construction.
 */
package com.allaren.hairball.component.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.async.loader.api.DataLoader;
import com.allaren.async.loader.api.LoadCallback;
import com.allaren.hairball.App;
import com.allaren.hairball.model.entity.ImageFolder;
import com.allaren.hairball.model.request.PublishMediaBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFolderLoader implements DataLoader {

    public interface ImageFolderCallback extends LoadCallback<List<ImageFolder>> {
    }

    /**
     * Queries refer to columns by index here: 0 is DATA, 1 DISPLAY_NAME, 3 MIME_TYPE, 4 SIZE and 6
     * DATE_MODIFIED.
     */
    private static final String[] projection = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    private boolean includeGif;

    public ImageFolderLoader(boolean includeGif) {
        this.includeGif = includeGif;
    }

    /**
     * Folders are matched by directory name only, so /a/Camera and /b/Camera share the folder
     * created first, which keeps that first path. A new folder's first image is the one that
     * created it, the newest under the descending sort.
     */
    private static ImageFolder findOrCreateFolder(String imagePath, List<ImageFolder> folders) {
        //获取文件上一级目录
        File imageFile = new File(imagePath);
        File folderFile = imageFile.getParentFile();

        for (ImageFolder folder : folders) {
            if (folder.getName().equals(folderFile.getName())) {
                return folder;
            }
        }

        //没有创建一个文件夹信息
        ImageFolder newFolder = new ImageFolder();
        newFolder.setName(folderFile.getName());
        newFolder.setPath(folderFile.getAbsolutePath());
        newFolder.setFirstImagePath(imagePath);
        folders.add(newFolder);
        return newFolder;
    }

    @NonNull
    @WorkerThread
    public static List<ImageFolder> queryImageFolders(Context context, boolean needGif) {
        List<ImageFolder> imageFolders = new ArrayList<>();

        Cursor cursor;
        ContentResolver contentResolver = context.getContentResolver();
        if (!needGif) {
            // SQL AND binds before OR, so the MIME alternatives are grouped in parentheses for the
            // SIZE > 0 test to apply to all of them.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    projection[4] + "> 0 AND (" + projection[3] + "=? OR " + projection[3] + "=? OR " +
                            projection[3] + "=?)",
                    new String[]{"image/jpeg", "image/png", "image/*"},
                    projection[6] + " DESC");
        } else {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    projection[4] + ">0 AND (" + projection[3] + "=? OR " + projection[3] + "=? OR " +
                            projection[3] + "=? OR " +
                            projection[3] + "=?)",
                    new String[]{"image/gif", "image/jpeg", "image/png", "image/*"},
                    projection[6] + " DESC");
        }

        // A null cursor gives an empty list, not null.
        if (cursor == null) {
            return imageFolders;
        }
        try {

            if (cursor.getCount() == 0) {
                return imageFolders;
            }

            ArrayList<PublishMediaBean> allImages = new ArrayList<>();
            cursor.moveToFirst();
            do {

                String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                String mime = cursor.getString(cursor.getColumnIndex(projection[3]));
                // Rows with an empty path, a name starting with a dot, or no file on disk are
                // skipped; continue in a do-while still runs moveToNext.
                if (TextUtils.isEmpty(path) ||
                        (name != null && name.startsWith(".")) ||
                        !new File(path).exists()) {
                    continue;
                }
                boolean gif = mime != null && mime.endsWith("gif");

                //不需要gif时跳过gif
                if (!needGif && gif) {
                    continue;
                }

                // 加入所有路径
                PublishMediaBean imageItem = new PublishMediaBean(path);
                // Only two file types are set, so a png row is labelled jpg.
                if (gif) {
                    imageItem.setFileType("gif");
                } else {
                    imageItem.setFileType("jpg");
                }

                ImageFolder imageFolder = findOrCreateFolder(path, imageFolders);
                imageFolder.getImages().add(imageItem);
                // The count is raised with each add so it matches the folder's image list.
                imageFolder.setImageNum(imageFolder.getImageNum() + 1);
                allImages.add(imageItem);
            } while (cursor.moveToNext());

            // 有所有图片时创建默认文件夹
            if (allImages.size() > 0) {
                ImageFolder folder = new ImageFolder();
                folder.setImages(allImages);
                folder.setImageNum(allImages.size());
                folder.setFirstImagePath(allImages.get(0).getOriginFilePath());
                folder.setName("所有照片");
                imageFolders.add(0, folder);
            }
        } finally {
            // Reached on every path once the cursor is non-null, including the early return for
            // zero rows.
            cursor.close();
        }

        return imageFolders;
    }

    @Nullable
    public List<ImageFolder> loadImageFolders() {
        return ImageFolderLoader.queryImageFolders(App.appContext, includeGif);
    }

    @Nullable
    @Override
    public Object load() {
        return loadImageFolders();
    }
}
