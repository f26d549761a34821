/*
 * Holds the values that ImageUrlParser reads out of a URL: pixel size, a packed color, file size,
 * duration, the raw URL and the extension text. Numbers stay 0 and strings stay empty when the URL
 * carries no matching token.
 */
package com.allaren.component.media;

public class MediaInfo {

    int width;
    int height;
    /**
     * Packed 32-bit color, with the alpha in the top byte forced opaque when it was parsed from
     * six hex digits.
     */
    int avColor;
    int fileSize;
    int duration;

    String rawUrl = "";
    String fileTypeStr = "";

    /**
     * Package-private, so instances are created within this package, as ImageUrlParser does.
     */
    MediaInfo() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFileTypeStr(String fileTypeStr) {
        this.fileTypeStr = fileTypeStr;
    }

    public int getAvColor() {
        return avColor;
    }

    public void setAvColor(int avColor) {
        this.avColor = avColor;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public String getFileTypeStr() {
        return fileTypeStr;
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "width=" + width +
                ", height=" + height +
                ", avColor=" + avColor +
                ", fileSize=" + fileSize +
                ", duration=" + duration +
                ", rawUrl='" + rawUrl + '\'' +
                ", fileTypeStr='" + fileTypeStr + '\'' +
                '}';
    }
}
