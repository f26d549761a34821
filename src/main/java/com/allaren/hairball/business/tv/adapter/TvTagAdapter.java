/*
 * Binds a list of category tags to TvTagView items and tracks one selected position. setTags
 * copies the list and redraws everything. Each bind first resets the recycled view through
 * registerWithLoader, then sets selection, name, bottom color and image. A click on an unselected
 * item reports the tag id to the listener and rebinds both the old and the new selected item, so
 * only one is drawn as selected. The first and last items get an outer margin, which pads the two
 * ends of the list.
 */
package com.allaren.hairball.business.tv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.hairball.R;
import com.allaren.hairball.business.tv.ui.TvTagView;
import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.image.state.PlaceholderColor;

import java.util.ArrayList;
import java.util.List;

public class TvTagAdapter extends BaseRecyclerAdapter {

    private final List<HairBallTvModel.CategoryTag> tags = new ArrayList<>();

    /**
     * 10dp in pixels, used as the start margin of the first item and the end margin of the last.
     */
    private int margin = (int) AppUtils.dpToPx(10);

    /**
     * Starts at 0, so the first tag is drawn selected before any click, and setTags does not reset
     * it.
     */
    private int selectedIndex = 0;

    public TvTagAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not seen until
     * setTags is called again.
     */
    public void setTags(@NonNull List<HairBallTvModel.CategoryTag> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.tags.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root can have no layout params on its first bind;
        // onBindViewHolder creates wrap-content ones in that case.
        View view = inflater.inflate(R.layout.item_video_tv, null);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        if (viewHolder instanceof TagViewHolder) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            if (params == null) {
                params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            // Params are replaced only when the margins differ, which avoids a relayout on every
            // rebind. With a single tag, position 0 takes this branch and gets only the start
            // margin.
            if (position == 0) {
                if (params.getMarginStart() != margin || params.getMarginEnd() != 0) {
                    params.setMargins(margin, 0, 0, 0);
                    viewHolder.itemView.setLayoutParams(params);
                }
            } else if (position == tags.size() - 1) {
                if (params.getMarginEnd() != margin || params.getMarginStart() != 0) {
                    params.setMargins(0, 0, margin, 0);
                    viewHolder.itemView.setLayoutParams(params);
                }
            } else {
                if (params.getMarginEnd() != 0 || params.getMarginStart() != 0) {
                    params.setMargins(0, 0, 0, 0);
                    viewHolder.itemView.setLayoutParams(params);
                }
            }

            TagViewHolder holder = (TagViewHolder) viewHolder;

            final HairBallTvModel.CategoryTag tag = tags.get(position);

            MediaBean tagMediaBean = tag.getTagMediaBean();

            boolean isSelected = position == selectedIndex;
            // The reset must come first: it clears the colors, the load flags and the blurred
            // strip left by whatever tag this recycled view showed before.
            holder.tagView.registerWithLoader();
            holder.tagView.setSelectState(isSelected);
            holder.tagView.setTextStr(tag.getTagName());

            // With no media, the bottom color stays at the default restored by registerWithLoader
            // and no image is loaded.
            if (tagMediaBean != null) {
                holder.tagView.setBottomColor(tagMediaBean.getColor());
            }

            holder.tagView.postInvalidate();

            if (tagMediaBean != null) {
                String url = CommonUtils.getViewThumbnailUrl(tagMediaBean.getUrl(), holder.tagView);
                holder.tagView.displayImage(url);
            }

            viewHolder.itemView.setOnClickListener(v -> {
                // Clicks on the current selection, and clicks that UiUtils.isRapidClick flags with
                // 600, do nothing.
                if (position == selectedIndex || UiUtils.isRapidClick(v, 600)) {
                    return;
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(tag.getTagId(), viewHolder.itemView, position);
                }
                // notifyItemChanged only schedules a rebind, so selectedIndex already holds the
                // new position when both items are rebound. The new item then draws selected and
                // the old one unselected.
                notifyItemChanged(position);
                notifyItemChanged(selectedIndex);
                selectedIndex = position;
            });
        }
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {

        TvTagView tagView;

        TagViewHolder(View itemView) {
            super(itemView);
            tagView = itemView.findViewById(R.id.iv_video_tv_background);
            // The error placeholder uses the same color as TvTagView's default background.
            tagView.getOptions().setLoadingImage(R.drawable.layer_tv_tag).setErrorImage(new PlaceholderColor(0xFF99A6B1));
        }
    }

}
