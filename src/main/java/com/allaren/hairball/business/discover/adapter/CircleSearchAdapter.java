/*
 * Binds circle search results into rows showing a cover, name, intro, content and member counts
 * and a strip of member avatars, with load-more rows handled by LoadMoreAdapter. The constructor
 * reads a fallback description once, and each CircleSearchViewHolder sets up its rounded-corner
 * image options once when created. bindContentViewHolder then fills a row from the list passed in.
 * That list is shared with the caller, who adds pages to it and must notify the adapter
 * afterwards.
 */
package com.allaren.hairball.business.discover.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.circle.view.MoreAvatarView;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.shape.RoundCornerTransform;
import com.allaren.image.state.PlaceholderColor;

import java.util.ArrayList;

/**
 * 功能：圈子搜索结果适配器
 */
public class CircleSearchAdapter extends LoadMoreAdapter {

    /**
     * Indexed by the content position from LoadMoreAdapter, and getContentCount returns its size;
     * a null entry is allowed and leaves its row unbound.
     */
    private ArrayList<CircleBasicInformationBean> circles;

    /**
     * Shown in place of a circle's intro whenever the intro is null or empty.
     */
    private String defaultDesc;

    public CircleSearchAdapter(Context context,
                               @NonNull ArrayList<CircleBasicInformationBean> circles,
                               RecyclerView rv) {
        super(context, rv);
        // Reads this.context, which the super constructor sets, so this line must stay after
        // super.
        defaultDesc = this.context.getResources().getString(R.string.circle_normal_des);
        this.circles = circles;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_circle_list_search, parent, false);
        return new CircleSearchViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any other holder type is ignored and left as it was.
        if (holder instanceof CircleSearchViewHolder) {
            final CircleBasicInformationBean circle = circles.get(position);
            CircleSearchViewHolder realHolder = (CircleSearchViewHolder) holder;
            // A null circle skips every setter, so a recycled row keeps the previous circle's
            // text, images and click listener.
            if (circle != null) {
                realHolder.cover.displayImage(circle.getImgMediaBean(), true);
                if (TextUtils.isEmpty(circle.getIntro())) {
                    realHolder.description.setText(defaultDesc);
                } else {
                    realHolder.description.setText(circle.getIntro());
                }
                realHolder.name.setText(circle.getName());
                // 这里显示的是圈子内容的数量
                realHolder.noticeCount.setText(
                        String.format("动态 %s", NumFormatUtils.formatCount(circle.getContentNum())));
                // The member count is shown bare, formatted through NumFormatUtils.formatCount
                // like the content count above it.
                realHolder.memberCount.setText(NumFormatUtils.formatCount(circle.getUserNum()));
                ArrayList<MediaBean> avatars = circle.getUserHeadListMediaBean();
                // A null avatar list and an empty one both hide the avatar strip. Otherwise the
                // strip is shown and gets the member total along with the avatar list.
                if (avatars != null && avatars.size() > 0) {
                    realHolder.avatars.setVisibility(View.VISIBLE);
                    realHolder.avatars.setMediaList(avatars, circle.getUserNum(), true);
                } else {
                    realHolder.avatars.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(view -> {
                    // With a context that is not a BaseActivity, the tap does nothing instead of
                    // failing a cast.
                    if (context instanceof BaseActivity) {
                        CircleDetailActivity.startWithFirstCreate((BaseActivity) context, circle, false);
                    }
                });
            }
        }
    }

    @Override
    public int getContentCount() {
        return circles.size();
    }

    class CircleSearchViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private AdoreImageView cover;
        private MoreAvatarView avatars;
        private TextView memberCount;
        private TextView noticeCount;
        private TextView description;

        public CircleSearchViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            cover = itemView.findViewById(R.id.iv_circle_pre);
            avatars = itemView.findViewById(R.id.more_avatar_view);
            memberCount = itemView.findViewById(R.id.tv_member_count);
            noticeCount = itemView.findViewById(R.id.tv_notice_count);
            description = itemView.findViewById(R.id.tv_des);
            // One color serves as both the loading and the error placeholder. It is read through
            // the application context, not the row's context.
            PlaceholderColor placeholderColor = new PlaceholderColor(
                    App.appContext.getResources().getColor(R.color.normal_bg_for_second_color));
            // The named ROUND_RECT style is applied first, and its options are then changed in
            // place: a 2dp corner shaper, the transition displayer, thumbnail mode, disk caching
            // of the processed image and the color placeholders.
            cover.setOptionsByName(ImageStyle.ROUND_RECT);
            cover.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setShaper(new RoundCornerTransform(AppUtils.dpToPx(2.0F)))
                    .setThumbnailMode(true)
                    .setCacheProcessedImageInDisk(true)
                    .setLoadingImage(placeholderColor)
                    .setErrorImage(placeholderColor);
        }
    }
}
