package com.allaren.image.decode;

/**
 * Decides how much an image is sampled down when decoded, and which images count as long.
 */
public class SizeCalculator {

    /**
     * The largest power of two that keeps the decoded image at least as large as the target on
     * both sides (with smaller, at least as large on one side, so the whole image fits in the
     * target). A target side of 0 or less puts no limit on that side.
     */
    public int calculateInSampleSize(int outWidth, int outHeight, int targetWidth, int targetHeight, boolean smaller) {
        if (outWidth <= 0 || outHeight <= 0) {
            return 1;
        }
        if (targetWidth <= 0) {
            targetWidth = outWidth;
        }
        if (targetHeight <= 0) {
            targetHeight = outHeight;
        }
        int inSampleSize = 1;
        if (smaller) {
            // Keep halving while the image is still larger than the target on some side.
            while (outWidth / inSampleSize > targetWidth || outHeight / inSampleSize > targetHeight) {
                inSampleSize *= 2;
            }
        } else {
            // Keep halving while the next half still covers the target on both sides.
            while (outWidth / (inSampleSize * 2) >= targetWidth && outHeight / (inSampleSize * 2) >= targetHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * An image too long to be decoded whole at a useful size; such images are not sampled by the
     * target's short side.
     */
    public boolean isOverlongImage(int width, int height) {
        return false;
    }

    /**
     * Whether an image going from one size to the other needs the long-image scaling, which keeps
     * the short side readable instead of fitting the long side.
     */
    public boolean needsLongImageScale(int fromWidth, int fromHeight, int toWidth, int toHeight) {
        if (toWidth <= 0 || toHeight <= 0 || fromWidth <= 0 || fromHeight <= 0) {
            return false;
        }
        float from = (float) fromWidth / fromHeight;
        float to = (float) toWidth / toHeight;
        return Math.max(from, to) > Math.min(from, to) * 3f;
    }

    public boolean isTallImage(int width, int height) {
        return height > width * 3;
    }
}
