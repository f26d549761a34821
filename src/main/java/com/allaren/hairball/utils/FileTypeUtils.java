/*
 * Reports a file's format as detected by ImageFormatDetector, and the MP4 checks reduce that
 * result to a boolean; detection works on the file itself, hence the worker-thread annotations.
 */
package com.allaren.hairball.utils;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.allaren.imageformat.ImageFormat;
import com.allaren.imageformat.ImageFormatDetector;

import java.io.File;
import java.io.IOException;

public class FileTypeUtils {

    /**
     * 判断是否是MP4文件
     */
    @WorkerThread
    public static boolean isMp4File(String filePath) {
        return isMp4File(FileUtils.toFile(filePath));
    }

    /**
     * 判断是否是MP4文件
     */
    @WorkerThread
    public static boolean isMp4File(File file) {
        // An IOException during detection is printed and yields false.
        boolean result = false;
        try {
            ImageFormat type = getFileType(file);
            result = type == ImageFormat.MP4;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据文件获取文件类型
     */
    @NonNull
    public static ImageFormat getFileType(File file) throws IOException {
        ImageFormat type = ImageFormatDetector.detectImageFormat(file);
        return type;
    }
}
