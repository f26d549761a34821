/*
 * Carries a single selected flag through parceling, as a base that subclasses extend through the
 * protected Parcel constructor.
 */
package com.allaren.hairball.model.base;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseSelectedBean implements Parcelable
{
    private boolean selected;

    public boolean getSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public BaseSelectedBean()
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Stored as one byte, 1 for true and 0 for false; the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected BaseSelectedBean(Parcel in)
    {
        this.selected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BaseSelectedBean> CREATOR = new Parcelable.Creator<BaseSelectedBean>()
    {
        @Override
        public BaseSelectedBean createFromParcel(Parcel source)
        {
            return new BaseSelectedBean(source);
        }

        @Override
        public BaseSelectedBean[] newArray(int size)
        {
            return new BaseSelectedBean[size];
        }
    };
}
