/*
 * Carries the outcome of a load: a success flag, a path and an optional message. It can be passed
 * between Android components as a Parcel, and fastjson reads and writes it as JSON with the path
 * under the key "url". The Parcel constructor and writeToParcel must read and write the fields in
 * the same order: byte, then path, then message.
 */
package com.allaren.hairball.network.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class LoadResult implements Parcelable
{

    /**
     * Rebuilds instances through the protected Parcel constructor; Android looks up a Parcelable's
     * creator by this field name.
     */
    public static final Creator<LoadResult> CREATOR = new Creator<LoadResult>()
    {
        @Override
        public LoadResult createFromParcel(Parcel in)
        {
            return new LoadResult(in);
        }

        @Override
        public LoadResult[] newArray(int size)
        {
            return new LoadResult[size];
        }
    };
    private boolean isSuccess;
    private String path;
    private String message;

    public LoadResult()
    {
    }

    protected LoadResult(Parcel in)
    {
        // Reads back the single byte that writeToParcel wrote, and any nonzero value counts as
        // true.
        isSuccess = in.readByte() != 0;
        path = in.readString();
        message = in.readString();
    }

    public LoadResult(boolean isSuccess)
    {
        this.isSuccess = isSuccess;
        // The path starts as an empty string here, while message stays null.
        this.path = "";
    }

    public LoadResult(boolean isSuccess, String path)
    {
        this.isSuccess = isSuccess;
        this.path = path;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @JSONField(name = "url")
    public String getPath()
    {
        return path;
    }

    public boolean isSuccess()
    {
        return isSuccess;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @JSONField(name = "url")
    public void setPath(String path)
    {
        this.path = path;
    }

    public void setSuccess(boolean success)
    {
        isSuccess = success;
    }

    @Override
    public String toString()
    {
        // The message field is left out of this text, so two results that differ only in message
        // print the same.
        return "LoadResult{" +
                "isSuccess=" + isSuccess +
                ", path='" + path + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(isSuccess ? (byte) 1 : (byte) 0);
        dest.writeString(path);
        dest.writeString(message);
    }
}
