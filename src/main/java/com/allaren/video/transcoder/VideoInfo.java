/*
 * Carries one transcoding job's input and output paths, frame size and audio flag, filled through
 * setters that return this for chaining. It crosses Android component boundaries as a Parcelable,
 * with CREATOR rebuilding it from a Parcel.
 */
package com.allaren.video.transcoder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频信息
 */

public class VideoInfo implements Parcelable {

    private String mInputPath;

    private String mOutputPath;

    private int mWidth;

    private int mHeight;

    private boolean mHasAudio;

    public VideoInfo() {
    }

    public VideoInfo setWidth(int mWidth) {
        this.mWidth = mWidth;
        return this;
    }

    public VideoInfo setInputPath(String mInputPath) {
        this.mInputPath = mInputPath;
        return this;
    }

    public VideoInfo setHasAudio(boolean mHasAudio) {
        this.mHasAudio = mHasAudio;
        return this;
    }

    public String getInputPath() {
        return mInputPath;
    }

    public VideoInfo setHeight(int mHeight) {
        this.mHeight = mHeight;
        return this;
    }

    public VideoInfo setOutputPath(String mOutputPath) {
        this.mOutputPath = mOutputPath;
        return this;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public boolean isHasAudio() {
        return mHasAudio;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, two ints, one byte; changing
     * either side alone corrupts every later field.
     */
    protected VideoInfo(Parcel in) {
        mInputPath = in.readString();
        mOutputPath = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mHasAudio = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mInputPath);
        dest.writeString(mOutputPath);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        // The flag travels as byte 1 or 0; the constructor treats any nonzero byte as true.
        dest.writeByte((byte) (mHasAudio ? 1 : 0));
    }

    /**
     * Android finds this static field by name when unparcelling, so it is needed though nothing
     * here calls it.
     */
    @SuppressWarnings("unused")
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
