/*
 * Holds what is known about a source image, all fixed at construction: its URI, its MIME type, its
 * width and height before any sampling, and its EXIF orientation value. ImageBitmapDrawable and
 * AnimatedDrawable report their origin sizes from it when one is present.
 */
package com.allaren.image.drawable;

/**
 * Facts about the source image: its size before sampling, its type and its EXIF orientation.
 */
public class ImageAttrs {

    private final String uri;
    private final String mimeType;
    private final int originWidth;
    private final int originHeight;
    private final int exifOrientation;

    public ImageAttrs(String uri, String mimeType, int originWidth, int originHeight, int exifOrientation) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.originWidth = originWidth;
        this.originHeight = originHeight;
        this.exifOrientation = exifOrientation;
    }

    public String getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getOriginWidth() {
        return originWidth;
    }

    public int getOriginHeight() {
        return originHeight;
    }

    public int getExifOrientation() {
        return exifOrientation;
    }

    @Override
    public String toString() {
        // The string omits the URI and gives the size, type and orientation, e.g.
        // "ImageAttrs(4000x3000,image/jpeg,1)".
        return "ImageAttrs(" + originWidth + "x" + originHeight + "," + mimeType + "," + exifOrientation + ")";
    }
}
