/*
 * Carries the on-screen geometry of a source image (its window rect, content size, scale type and
 * circle-clip flag) as a Parcelable, so another screen can animate from where the image was drawn.
 * The constructor fills the rect and size, and the chainable setters then add scale type and
 * clipping. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.allaren.hairball.component.preview.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

/**
 * <p>图片显示参数配置基类</p>
 *
 */
public class BaseImageInfo implements Parcelable
{

    private ImageView.ScaleType scaleType;

    private RectF rect;

    private boolean circleClip;

    private int width;

    private int height;

    /**
     * A width or height of -1 means "not given". If either one is -1 and a rect exists, both are
     * replaced from the rect and truncated to int. Example: width 200, height -1 and a rect of
     * 100.7 by 50.2 give width 100 and height 50. The passed 200 is discarded too.
     */
    public BaseImageInfo(RectF rectF, int width, int height)
    {
        this.rect = rectF;
        this.width = width;
        this.height = height;

        //宽度 / 高度未传入时尝试从 rect 中获取
        if (rect != null && (width == -1 || height == -1))
        {
            this.width = (int) this.rect.width();
            this.height = (int) this.rect.height();
        }
    }

    /**
     * Read order must match writeToParcel exactly: scale type, rect, width, height, circle-clip
     * byte.
     */
    protected BaseImageInfo(Parcel in)
    {
        int scaleTypeOrdinal = in.readInt();
        // Ordinal -1 is the marker that writeToParcel uses for a null scale type. Any other value
        // indexes ScaleType.values(), so the enum order must be the same on both sides.
        this.scaleType = scaleTypeOrdinal == -1 ? null : ImageView.ScaleType.values()[scaleTypeOrdinal];
        this.rect = in.readParcelable(RectF.class.getClassLoader());
        this.width = in.readInt();
        this.height = in.readInt();
        this.circleClip = in.readByte() != 0;
    }

    @Nullable
    public ImageView.ScaleType getScaleType()
    {
        return scaleType;
    }

    public BaseImageInfo setScaleType(ImageView.ScaleType scaleType)
    {
        this.scaleType = scaleType;
        return this;
    }

    public BaseImageInfo setCircleClip(boolean circleClip)
    {
        this.circleClip = circleClip;
        return this;
    }

    public RectF getRect()
    {
        return rect;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public boolean isCircleClip()
    {
        return circleClip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null scale type is written as -1 so that the Parcel constructor can restore null.
        dest.writeInt(this.scaleType == null ? -1 : this.scaleType.ordinal());
        dest.writeParcelable(this.rect, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte(this.circleClip ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<BaseImageInfo> CREATOR = new Parcelable.Creator<BaseImageInfo>()
    {
        @Override
        public BaseImageInfo createFromParcel(Parcel source)
        {
            return new BaseImageInfo(source);
        }

        @Override
        public BaseImageInfo[] newArray(int size)
        {
            return new BaseImageInfo[size];
        }
    };
}
