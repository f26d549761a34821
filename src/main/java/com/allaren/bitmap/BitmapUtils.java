/*
 * Decodes image files into bitmaps whose shorter side is bounded, rotates them by their EXIF
 * orientation, recompresses them to a file, and sniffs a file's type from its first bytes. Both
 * decoders make a bounds-only pass first, pick a power-of-two sample size plus a matrix scale when
 * the image exceeds the bound, and then decode for real. When the static pool is set, allocation,
 * inBitmap reuse and freeing go through its BitmapPool; otherwise plain allocation and recycle()
 * are used. Caught failures are reported through ErrorReporter and become null, false, UNKNOWN or
 * 0.
 */
package com.allaren.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.allaren.base.util.ErrorReporter;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.BitmapPool;
import com.allaren.image.cache.BitmapPoolUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

  public static enum ImageType {
    JPG, PNG, GIF, UNKNOWN
  }

  /**
   * May be null; the pool-aware methods check it and fall back to direct allocation or recycle().
   */
  private static ImageLoader pool;

  /**
   * Calculate inSampleSize
   *
   * @param reqLen    参考边长
   * @param realWidth 原图片宽度
   * @param realHeight 原图片高度度
   */
  private static int calculateInSampleSize(int reqLen, int realWidth, int realHeight) {
    // Works from the shorter side: the sample doubles while half that side divided by it exceeds
    // reqLen, then backs off one step, so the decode stays larger than reqLen and the caller's
    // matrix scale finishes the job. Example: 4000x3000 with reqLen 500 uses the height, whose
    // half is 1500; 1500 and 750 exceed 500, giving 4; 375 stops the loop; halving gives 2.
    int inSampleSize = 1;
    if (realWidth < realHeight) {
      int halfWidth = realWidth / 2;
      while ((halfWidth / inSampleSize) > reqLen) {
        inSampleSize *= 2;
      }
    } else {
      int halfHeight = realHeight / 2;
      while ((halfHeight / inSampleSize) > reqLen) {
        inSampleSize *= 2;
      }
    }

    if (inSampleSize > 1) {
      inSampleSize /= 2;
    }

    return inSampleSize;
  }

  @NonNull
  public static Bitmap getOrMakeBitmap(int width, int height, @NonNull Bitmap.Config config) {
    // Without a pool every call allocates a new bitmap; with one, the pool's getOrMake supplies
    // it.
    Bitmap result = null;
    if (pool == null) {
      result = Bitmap.createBitmap(width, height, config);
    } else {
      result = pool.getConfiguration().getBitmapPool().getOrMake(width, height, config);
      Log.i("BitmapUtils", "getOrMake. options=" + width + "  " + height + " " + config);
    }

    return result;
  }

  /**
   * 缩放为合适大小的bitmap
   */
  @Nullable
  public static Bitmap decodeSampledBitmap(@NonNull String pathname,
      @IntRange(from = 0) int maxLen) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    try {
      BitmapFactory.decodeFile(pathname, options);
    } catch (Exception e) {
      ErrorReporter.report(e);
      return null;
    }

    options.inJustDecodeBounds = false;

    int width = options.outWidth;
    int height = options.outHeight;

    if (height == -1 || width == -1) {
      return null;
    }

    // Must follow the bounds pass, because the pool lookup reads the out* fields that pass filled.
    setInBitmapFromPool(options);

    float scaleFactor = 0;
    Bitmap result = null;

    // scaleFactor brings the sampled shorter side to exactly maxLen: 4000x3000 with maxLen 500 and
    // sample 2 gives 500/3000*2 = 0.333, turning the 2000x1500 decode into about 667x500. Images
    // already within maxLen are decoded whole and only rotated.
    if (Math.min(width, height) > maxLen) {
      options.inSampleSize = calculateInSampleSize(maxLen, width, height);
      try {
        result = BitmapFactory.decodeFile(pathname, options);
        if (width < height) {
          scaleFactor = ((float) maxLen / width) * options.inSampleSize;
        } else {
          scaleFactor = ((float) maxLen / height) * options.inSampleSize;
        }
      } catch (Exception e) {
        ErrorReporter.report(e);
      }
    } else {
      try {
        result = BitmapFactory.decodeFile(pathname, options);
      } catch (Exception e) {
        ErrorReporter.report(e);
      }
    }

    if (result == null || result.getWidth() <= 1 || result.getHeight() <= 1) {
      return result;
    }

    Matrix matrix = new Matrix();

    if (scaleFactor > 0) {
      matrix.postScale(scaleFactor, scaleFactor);
    }

    int rotate = getExifRotation(pathname);

    if (rotate != 0) {
      matrix.postRotate(rotate);
    }

    // createBitmap can return the source itself when the matrix changes nothing, so the source is
    // recycled only when a new bitmap was made.
    Bitmap bitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix,
        true);
    if (bitmap != result) {
      result.recycle();
    }

    return bitmap;
  }

  /**
   * 判断图片类型
   */
  @WorkerThread
  public static ImageType getImageType(File file) {
    // Compares up to eight header bytes with three fixed signatures of three, two and eight bytes.
    // A shorter read leaves trailing zeros, which cannot satisfy the eight-byte check. Exceptions
    // are reported and leave the result UNKNOWN.
    ImageType result = ImageType.UNKNOWN;
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(file));
      bis.mark(6);
      byte[] bytes = new byte[8];
      if (bis.read(bytes) != -1) {
        if (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46) {
          result = ImageType.GIF;
        } else if (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8) {
          result = ImageType.JPG;
        } else if (bytes[0] == (byte) 0x89
            && bytes[1] == 0x50
            && bytes[2] == 0x4e
            && bytes[3] == 0x47
            && bytes[4] == 0x0d
            && bytes[5] == 0x0a
            && bytes[6] == 0x1a
            && bytes[7] == 0x0a) {
          result = ImageType.PNG;
        }
      }

      bis.close();
    } catch (Exception e) {
      ErrorReporter.report(e);
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException ignored) {
        }
      }
    }

    return result;
  }

  public static boolean setInBitmapFromPool(BitmapFactory.Options options) {
    boolean result = false;
    // Returns false without acting below Honeycomb, for null options or when there is no pool;
    // otherwise it returns BitmapPoolUtils' answer for the sizes and MIME type that a bounds-only
    // decode stored in options.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options != null && pool != null) {
      BitmapPool pool = BitmapUtils.pool.getConfiguration().getBitmapPool();
      result = BitmapPoolUtils.setInBitmapFromPool(options, options.outWidth, options.outHeight,
          options.outMimeType, pool);
      if (result) {
        Log.i("BitmapUtils",
            "setInBitmapFromPool. options=" + options.outWidth + " " + options.outHeight + " "
                + options.inPreferredConfig);
      }
    }

    return result;
  }

  /**
   * 压缩图片
   */
  public static boolean compressImage(File srcFile, String descPath, float maxLen, int quality) {
    // The negated comparison also rejects a NaN maxLen.
    if (srcFile == null || !srcFile.exists() || !(maxLen > 0)) {
      return false;
    }

    File descFile = new File(descPath);

    try {
      ImageType type = getImageType(srcFile);
      float scaleValue = 0;
      Bitmap bitmap = null;
      BitmapFactory.Options option = new BitmapFactory.Options();
      option.inJustDecodeBounds = true;
      bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), option);
      int width = option.outWidth;
      int height = option.outHeight;

      if (Math.min(width, height) > maxLen) {
        option.inSampleSize = calculateInSampleSize((int) maxLen, width, height);
        if (width < height) {
          scaleValue = (maxLen / width) * option.inSampleSize;
        } else {
          scaleValue = (maxLen / height) * option.inSampleSize;
        }
      }

      option.inJustDecodeBounds = false;
      setInBitmapFromPool(option);
      bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), option);
      int angle = getExifRotation(srcFile.getAbsolutePath());

      if (scaleValue > 0 || angle != 0) {
        // 有需要旋转的角度或者缩放比例, 就对位图进行后续处理
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        if (scaleValue > 0) {
          // 对比例进行赋值
          matrix.postScale(scaleValue, scaleValue);
        }
        Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
            false);
        bitmap.recycle();
        bitmap = tmp;
      }

      FileOutputStream os = new FileOutputStream(descFile);

      // Scaled large outputs lose 20 quality points when quality is above 50; scaleValue is 0
      // without scaling, so unscaled images never qualify. Example: 10000x9000 with maxLen 5000
      // gives sample 1 and scaleValue 0.556, so width*scaleValue is about 5556, which is over
      // 4000, and quality 90 becomes 70.
      if (quality > 50 && ((width * scaleValue) > 4000 || (height * scaleValue) > 4000)) {
        quality -= 20;
      }

      boolean compressed = false;
      try {
        // Only PNG sources stay PNG; every other type, GIF and UNKNOWN included, is written as
        // JPEG.
        compressed = bitmap.compress(type == ImageType.PNG ? Bitmap.CompressFormat.PNG
            : Bitmap.CompressFormat.JPEG, quality, os);
        if (compressed) {
          os.flush();
        }
      } finally {
        os.close();
      }

      bitmap.recycle();
      return compressed;
    } catch (Throwable t) {
      ErrorReporter.report(t);
    }

    return false;
  }

  /**
   * 获取Exif信息中的旋转角度
   */
  public static int getExifRotation(String filePath) {
    // Only the three pure-rotation orientations map to 90, 180 or 270; a missing tag, a mirrored
    // orientation or an unreadable file gives 0.
    int degree = 0;

    try {
      ExifInterface exif = new ExifInterface(filePath);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      ErrorReporter.report(e);
    }

    return degree;
  }

  public static boolean freeBitmapToPool(Bitmap bitmap) {
    boolean result = false;

    // With no live bitmap or no pool, a live bitmap is recycled directly and false is returned;
    // otherwise BitmapPoolUtils decides and its result is returned.
    if (bitmap == null || bitmap.isRecycled() || pool == null) {

      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    } else {
      result = BitmapPoolUtils.freeBitmapToPool(bitmap, pool.getConfiguration().getBitmapPool());
      if (result) {
        Log.i("BitmapUtils", "freeBitmapToPoll. success");
      }
    }

    return result;
  }

}
