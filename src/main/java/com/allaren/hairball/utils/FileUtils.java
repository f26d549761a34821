/*
 * Static helpers for app storage: finding the external cache and files directories, copying,
 * moving and deleting files, turning a Uri into a file path, writing a file into the image
 * loader's disk cache, and measuring free space. Most copy paths end in copyStream, which pumps
 * bytes through a 1 MB buffer and closes both streams itself, so callers hand over ownership of
 * the streams they pass in. getRealPathFromUri falls back to writeStreamToFile when the media
 * store gives no path, and copyFileToAppCache builds on copyFile.
 */
package com.allaren.hairball.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.base.util.AppUtils;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.App;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.DiskCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件工具类
 *
 * @see FileCacheHelper
 */
public class FileUtils
{

	/**
	 * 获取app 外部缓存目录，不要在主线程操作
	 *
	 * @param ctx Context
	 * @return 缓存目录
	 */
	@Nullable
	public static File getExternalCacheDir(Context ctx)
	{
		File appCacheDir = null;

		// getExternalStorageState returns an empty string if the platform call throws, so this
		// check then fails and the fallback below is used.
		if (Environment.MEDIA_MOUNTED.equals(getExternalStorageState()))
		{
			appCacheDir = ctx.getExternalCacheDir();
		}

		// When storage is not mounted or the platform returns null, the
		// Android/data/<package>/cache path is built by hand under the external storage root.
		if (appCacheDir == null)
		{
			try
			{
				// 需要 <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
				File androidDir = new File(Environment.getExternalStorageDirectory(), "Android");
				File dataDir = new File(androidDir, "data");
				File appDir = new File(dataDir, ctx.getPackageName());
				appCacheDir = new File(appDir, "cache");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Read as: null, or (missing and cannot be created); an existing directory is returned as
		// is, and null means no usable directory.
		if (null == appCacheDir || !appCacheDir.exists() && !appCacheDir.mkdirs())
		{
			Dispatcher.warn("Unable to create external cache directory");
			appCacheDir = null;
		}

		return appCacheDir;
	}

	/**
	 * 复制文件要APP内部缓存目录中，不要在主线程操作
	 *
	 * @param file
	 * @return 复制后的文件路径
	 */
	@Nullable
	@WorkerThread
	public static File copyFileToAppCache(File file, String fileName)
	{
		File copiedFile = null;
		// isEmptyFile rejects null, missing, non-regular and zero-length sources, so those return
		// null without touching the destination.
		if (!isEmptyFile(file))
		{
			// An empty name keeps the source's own name, e.g. /sdcard/a.jpg is copied as a.jpg
			// into the files directory.
			if (TextUtils.isEmpty(fileName))
			{
				fileName = file.getName();
			}

			File copyDir = FileCacheHelper.getFilesDirectory(App.appContext);

			copiedFile = new File(copyDir.getAbsolutePath() + File.separator + fileName);
			// On a failed copy null is returned; anything already written to the destination stays
			// on disk.
			if (!copyFile(file, copiedFile))
			{
				copiedFile = null;
			}
		}
		return copiedFile;
	}

	/**
	 * 复制文件要APP内部缓存目录中，不要在主线程操作
	 *
	 * @param filePath
	 * @return 复制后的文件路径
	 */
	@Nullable
	@WorkerThread
	public static File copyPathToAppCache(String filePath, String fileName)
	{
		// A null or empty path returns null before any File is built.
		return !TextUtils.isEmpty(filePath) ? copyFileToAppCache(new File(filePath), fileName) : null;
	}

	/**
	 * 获取 app 外部files 目录，不要在主线程操作
	 *
	 * @param ctx Context
	 * @return 缓存目录
	 */
	@Nullable
	public static File getExternalFilesDir(Context ctx)
	{
		File appFilesDir = null;

		// Same steps as getExternalCacheDir, but for the files directory: mounted check,
		// hand-built fallback, then create-or-null.
		if (Environment.MEDIA_MOUNTED.equals(getExternalStorageState()))
		{
			appFilesDir = ctx.getExternalFilesDir(null);
		}

		if (appFilesDir == null)
		{
			try
			{
				// 需要 <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
				File androidDir = new File(Environment.getExternalStorageDirectory(), "Android");
				File dataDir = new File(androidDir, "data");
				File appDir = new File(dataDir, ctx.getPackageName());
				appFilesDir = new File(appDir, "files");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (null == appFilesDir || !appFilesDir.exists() && !appFilesDir.mkdirs())
		{
			Dispatcher.warn("Unable to create external files directory");
			appFilesDir = null;
		}

		return appFilesDir;
	}

	/**
	 * A thrown exception becomes an empty string, which never equals MEDIA_MOUNTED.
	 */
	public static String getExternalStorageState()
	{
		String state = "";
		try
		{
			state = Environment.getExternalStorageState();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return state;
	}

	@Nullable
	public static File toFile(String filePath)
	{
		return null == filePath ? null : new File(filePath);
	}

	/**
	 * 根据Uri获取路径
	 *
	 * @param uri
	 * @return
	 */
	public static String getPath(Activity ac, Uri uri)
	{
		String path = null;
		if (uri != null)
		{
			path = Uri.decode(uri.toString());
			if (path.toLowerCase().startsWith("content:"))
			{
				// Content Uris are resolved from the Uri itself, not from the decoded string.
				path = getRealPathFromUri(ac, uri);
			}
			else if (path.toLowerCase().startsWith("file://"))
			{
				if (path.length() > 7)
				{
					path = path.substring(7, path.length());
				}
			}
		}
		return path;
	}

	/**
	 * 从content provider路径查找实际路径
	 *
	 * @param uri
	 * @return null表示不存在
	 */
	public static String getRealPathFromUri(Activity ac, Uri uri)
	{
		String realPath = null;
		try
		{
			String[] projection = {MediaStore.Images.Media.DATA};
			// managedQuery ties the cursor to the Activity's lifecycle, so it is not closed here;
			// any failure in the query, column lookup or copy ends in the catch and yields null.
			Cursor actualImageCursor = ac.managedQuery(uri, projection, null, null, null);
			int actualImageColumnIndex = actualImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualImageCursor.moveToFirst();
			realPath = actualImageCursor.getString(actualImageColumnIndex);
			// When the provider gives no file path, the content is copied to a random .cache file
			// in the app files directory and that copy's path is returned.
			if (TextUtils.isEmpty(realPath))
			{
				ContentResolver cr = ac.getContentResolver();
				// 复制该文件到缓存目录
				File copiedFile = new File(FileCacheHelper.getFilesDirectory(ac) + File.separator + UUID.randomUUID() + ".cache");
				if (writeStreamToFile(cr.openInputStream(uri), copiedFile) && copiedFile.exists())
				{
					realPath = copiedFile.getAbsolutePath();
				}
				else
				{
					// A failed copy is deleted so no partial file is left.
					copiedFile.delete();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			realPath = null;
		}
		return realPath;
	}

	/**
	 * 复制文件到图片缓存
	 *
	 * @param context 上下文
	 * @param cacheKey 缓存的key
	 * @param file 文件
	 * @param delete 拷贝完成后是否删除原始文件
	 */
	public static void saveToImageCache(Context context, String cacheKey, File file, boolean delete)
	{
		// 保存到图片库
		DiskCache diskCache = ImageLoader.with(context).getConfiguration().getDiskCache();
		// Nothing is written if the key is already cached or the source is empty; the delete flag
		// is then ignored and the source stays.
		if (!diskCache.contains(cacheKey) && !isEmptyFile(file))
		{
			// The per-key lock, when the cache supplies one, is held from edit until commit or
			// abort and released on every path, including when edit returns null.
			ReentrantLock lock = diskCache.getLock(cacheKey);
			if (null != lock)
			{
				lock.lock();
			}
			DiskCache.Editor editor = diskCache.edit(cacheKey);
			if (null != editor)
			{
				FileInputStream in = null;
				try
				{
					in = new FileInputStream(file);
					// copyStream closes both the file stream and the editor stream before commit
					// runs.
					boolean isSavedSuccess = copyStream(in, editor.newOutputStream());
					if (isSavedSuccess)
					{
						editor.commit();
						if (delete)
						{
							// The source is removed only after a successful commit.
							file.delete();
						}
					}
					else
					{
						editor.abort();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppUtils.closeQuietly(in);
					editor.abort();
				}
				finally
				{
					if (null != lock)
					{
						lock.unlock();
					}
				}
			}
			else
			{
				if (null != lock)
				{
					lock.unlock();
				}
			}
		}
	}

	public static boolean isEmptyFile(File file)
	{
		// Directories count as empty, so every helper that gates on this rejects them.
		return null == file || !file.exists() || !file.isFile() || file.length() <= 0;
	}

	/**
	 * 移动文件
	 *
	 * @param srcFile
	 * @param destFile
	 * @return
	 */
	@WorkerThread
	public static boolean moveFile(File srcFile, File destFile)
	{
		// renameTo can fail, for example across file systems; false is returned and the source
		// stays in place.
		return !isEmptyFile(srcFile) && null != destFile && srcFile.renameTo(destFile);
	}

	/**
	 * 删除File，包括子目录和文件
	 *
	 * @param file
	 * @param filter 文件過濾
	 * @return
	 */
	public static boolean deleteRecursively(File file, FilenameFilter filter)
	{
		boolean deleted = true;
		// Directories are emptied depth first and removed after their children.
		if (null != file && file.isDirectory())
		{
			// The filter is applied at every level, so only matching entries are recursed into and
			// deleted.
			String[] children = null != filter ? file.list(filter) : file.list();
			if (null == children)
			{
				// A null listing returns true without deleting this directory.
				return true;
			}
			for (String child : children)
			{
				File childFile = new File(file, child);
				deleted &= deleteRecursively(childFile, filter);
				// The first child that cannot be deleted stops the walk and is logged; the
				// remaining siblings are left.
				if (!deleted)
				{
					Dispatcher.error("删除失败:" + childFile);
					return false;
				}
			}
		}
		// Plain files and emptied directories are deleted here; a null file gives false.
		deleted &= null != file && file.delete();
		return deleted;
	}

	public static void deleteFileByPath(String filePath)
	{
		File file = toFile(filePath);
		if (null != file && file.exists())
		{
			file.delete();
		}
	}

	public static void deleteFile(File file)
	{
		if (null != file && file.exists())
		{
			file.delete();
		}
	}

	public static boolean isInvalidFilePath(String filePath)
	{
		return null == filePath || isEmptyFile(new File(filePath));
	}

	public static long getFileSize(String filePath)
	{
		// -1 means a null path or no such file; an existing zero-byte file returns 0.
		long fileSize = -1;
		File file = toFile(filePath);
		if (null != file && file.exists())
		{
			fileSize = file.length();
		}
		return fileSize;
	}

	/**
	 * 获取文件可用容量
	 *
	 * @return MB
	 */
	public static long getAvailableSpace(File path)
	{
		long availableSpaceMB = 0;
		// Returns 0 for a null or missing path, or when StatFs cannot be built.
		if (null != path && path.exists())
		{
			StatFs stat;
			try
			{
				stat = new StatFs(path.getPath());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return availableSpaceMB;
			}

			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();

			Dispatcher.info(path + " block大小:" + blockSize + ",block数目:" + totalBlocks + ",总大小:" + totalBlocks * blockSize / 1024 / 1024 + "MB");
			Dispatcher.info(path + " 可用的block数目：:" + availableBlocks + ",可用大小:" + availableBlocks * blockSize / 1024 / 1024 + "MB");

			// Integer division rounds down: 4096-byte blocks times 262144 free blocks is
			// 1073741824 bytes, or 1024 MB.
			availableSpaceMB = blockSize * availableBlocks / 1024 / 1024;
		}
		return availableSpaceMB;
	}


	//================== copy stream ==================//


	/**
	 * 从src中写到dst文件中
	 *
	 * @param src
	 * @param dst
	 * @return
	 */
	@WorkerThread
	public static boolean writeStreamToFile(InputStream src, File dst)
	{
		FileOutputStream fos = null;
		boolean result = true;
		try
		{
			fos = new FileOutputStream(dst);
			// Reads in 1 MB chunks until end of stream; the source is closed too, so the caller
			// must not reuse it.
			byte[] buffer = new byte[1024 * 1024];
			int readSize;
			while (-1 != (readSize = src.read(buffer)))
			{
				fos.write(buffer, 0, readSize);
			}
			fos.flush();
		}
		catch (IOException e)
		{
			// Only IOException is caught; on failure dst may hold partial data and is not removed
			// here.
			result = false;
			e.printStackTrace();
		}
		finally
		{
			AppUtils.closeQuietly(src);
			AppUtils.closeQuietly(fos);
		}
		return result;
	}

	@WorkerThread
	public static boolean copyStream(InputStream src, OutputStream dst)
	{
		boolean result = true;
		// A null stream on either side returns false without closing the other one.
		if (null != src && null != dst)
		{
			try
			{
				byte[] buffer = new byte[1024 * 1024];
				int len;
				while (-1 != (len = src.read(buffer)))
				{
					dst.write(buffer, 0, len);
				}
				dst.flush();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				ErrorReporter.report(e);
				result = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ErrorReporter.report(e);
				result = false;
			}
			finally
			{
				// Both streams are closed whether the copy succeeded or not.
				AppUtils.closeQuietly(src);
				AppUtils.closeQuietly(dst);
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	@WorkerThread
	public static boolean copyFile(File srcFile, File destFile)
	{
		boolean copied = false;
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(srcFile);
			// If opening the destination throws, the source is closed in the catch; otherwise
			// copyStream closes both.
			copied = copyStream(in, new FileOutputStream(destFile));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			AppUtils.closeQuietly(in);
		}
		return copied;
	}

	@WorkerThread
	public static boolean copyFileByPath(String srcPath, String destPath)
	{
		// A null path makes the File constructor throw NullPointerException.
		return copyFile(new File(srcPath), new File(destPath));
	}

	/**
	 * 检查是否有写权限
	 *
	 * @return
	 */
	public static boolean isDirWritable(File directory) throws Exception
	{
		boolean writable = false;

		// Climbs from the given directory to the nearest existing ancestor and probes only that
		// one, e.g. for /sdcard/a/b where only /sdcard exists the test file goes into /sdcard.
		for (File currentDirectory = directory; null != currentDirectory; )
		{
			if (!currentDirectory.exists())
			{
				currentDirectory = currentDirectory.getParentFile();
				continue;
			}

			File testFile = new File(currentDirectory, "create_test.temp");
			// A leftover probe is removed first so creation can be checked afresh; failing to
			// remove it throws.
			if (testFile.exists() && !testFile.delete())
			{
				throw new Exception("Delete old test file failed: " + testFile.getPath());
			}

			testFile.createNewFile();

			// Writable means the probe was created and removed again; createNewFile may itself
			// throw, and that propagates to the caller.
			if (testFile.exists())
			{
				if (!testFile.delete())
				{
					throw new Exception("Delete test file failed: " + testFile.getPath());
				}
				writable = true;
			}

			break;
		}

		// A null argument or a path with no existing ancestor returns false.
		return writable;
	}

}
