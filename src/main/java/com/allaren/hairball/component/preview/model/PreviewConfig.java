/*
 * Bundles the ordered list of PreviewInfo items for a preview screen, together with the selected
 * index, into one Parcelable. The list can be supplied directly or built from media beans, with
 * optional parallel thumb lists and a start offset for the selected item only. writeToParcel and
 * the Parcel constructor use the same order: list, position, version.
 */
package com.allaren.hairball.component.preview.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.allaren.hairball.model.entity.MediaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>预览页的参数配置器</p>
 *
 */
public class PreviewConfig implements Parcelable
{
    /**
     * Null after the no-argument constructor. Parcel's writeTypedList writes null as a marker,
     * which createTypedArrayList reads back as null.
     */
    private List<PreviewInfo> previews;

    // index of the selected item
    private int position;

    /**
     * No constructor here assigns version, so it is 0 unless it was read from a parcel. It is
     * still written and read so the parcel layout stays aligned.
     */
    private int version;

    public PreviewConfig()
    {
    }

    protected PreviewConfig(Parcel in)
    {
        this.previews = in.createTypedArrayList(PreviewInfo.CREATOR);
        this.position = in.readInt();
        this.version = in.readInt();
    }

    public PreviewConfig(List<PreviewInfo> previews, int position)
    {
        this.previews = previews;
        this.position = position;
    }

    public static PreviewConfig create(List<PreviewInfo> previews, int position)
    {
        return new PreviewConfig(previews, position);
    }

    /**
     * A thumb list is used only when its size equals the media list's size. Otherwise every item
     * gets null for that list. Example: three beans, two thumbs, position 1 and startPlayPosition
     * 5000 give thumbs null for all three, and only item 1 gets 5000 while the others get 0.
     */
    public static PreviewConfig create(@NonNull List<? extends MediaBean> mediaBeans,
                                       @Nullable List<String> thumbs,
                                       @Nullable List<String> thumbKeys,
                                       int position,
                                       long startPlayPosition)
    {
        List<PreviewInfo> previews = new ArrayList<>();

        int size = mediaBeans.size();
        boolean skipThumbs = thumbs == null || thumbs.size() != size;
        boolean skipThumbKeys = thumbKeys == null || thumbKeys.size() != size;

        for (int i = 0; i < size; i++)
        {
            // Position is not range-checked. Outside 0..size-1, no item receives
            // startPlayPosition.
            previews.add(PreviewInfo.create(mediaBeans.get(i), skipThumbs ? null : thumbs.get(i), skipThumbKeys ? null : thumbKeys.get(i), i != position ? 0 : startPlayPosition));
        }
        return PreviewConfig.create(previews, position);
    }

    public List<PreviewInfo> getPreviews()
    {
        return previews;
    }

    public int getPosition()
    {
        return position;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(this.previews);
        dest.writeInt(this.position);
        dest.writeInt(this.version);
    }

    public static final Parcelable.Creator<PreviewConfig> CREATOR = new Parcelable.Creator<PreviewConfig>()
    {
        @Override
        public PreviewConfig createFromParcel(Parcel source)
        {
            return new PreviewConfig(source);
        }

        @Override
        public PreviewConfig[] newArray(int size)
        {
            return new PreviewConfig[size];
        }
    };
}
