/*
 * Shows a list of FavoriteBean rows, each with a name, a cover image and a badge for private
 * entries. The list is held by reference, and setFavorites swaps it and redraws every row. Each
 * row is bound in onBindViewHolder, and clicks go to the base class's itemClickListener with the
 * bound item and position.
 */
package com.allaren.hairball.business.favorite.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteCollectAdapter extends BaseRecyclerAdapter {

    private List<FavoriteBean> favorites;

    /**
     * Cover size in pixels, computed once when the class loads. The same size is used for the
     * image URL request and the holder's decode limits, so the two match.
     */
    private static final int coverHeight = (int) AppUtils.dpToPx(55f);
    private static final int coverWidth = (int) AppUtils.dpToPx(45f);

    public FavoriteCollectAdapter(Context context, RecyclerView recyclerView, ArrayList<FavoriteBean> favorites) {
        super(context, recyclerView);

        this.favorites = favorites;
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row with
     * notifyDataSetChanged.
     */
    public void setFavorites(@NonNull List<FavoriteBean> favorites) {
        this.favorites = favorites;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CollectViewHolder) {
            CollectViewHolder collectViewHolder = (CollectViewHolder) holder;

            final FavoriteBean model = this.favorites.get(position);

            collectViewHolder.title.setText(model.getName());

            // With no cover URL, a built-in background is picked from the item id through
            // ListUtils.getDefaultBgRes. Otherwise the URL is rewritten to request an image at the
            // cover size.
            if (TextUtils.isEmpty(model.getCoverUrl())) {
                int imageRes = ListUtils.getDefaultBgRes(model.getId(), -1);
                collectViewHolder.cover.displayResource(imageRes);
            } else {
                String imageUrl = new ImageUrlBuilder(model.getCoverUrl())
                        .setTargetSize(coverWidth, coverHeight)
                        .toUrl();

                collectViewHolder.cover.displayImage(imageUrl);
            }

            if (model.isPrivate()) {
                collectViewHolder.privateBadge.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift between private and public items.
                collectViewHolder.privateBadge.setVisibility(View.INVISIBLE);
            }

            // The click listener captures the item and the position as they were at bind time.
            holder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(model, holder.itemView, position);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_collect, parent, false);

        return new CollectViewHolder(itemView);
    }

    public static class CollectViewHolder extends RecyclerView.ViewHolder {

        private final View privateBadge;
        private final TextView title;
        private final AdoreImageView cover;

        public CollectViewHolder(View itemView) {
            super(itemView);

            privateBadge = itemView.findViewById(R.id.ll_private_display);
            title = itemView.findViewById(R.id.tv_title);

            cover = itemView.findViewById(R.id.aiv_collection_picture);
            // Cover options are set once per holder: rectangle style, a transition displayer,
            // thumbnail mode, and a max and resize size equal to the cover size.
            cover.setOptionsByName(ImageStyle.RECT);
            cover.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setThumbnailMode(true)
                    .setMaxSize(coverWidth, coverHeight)
                    .setResize(coverWidth, coverHeight);
        }
    }

}
