/*
 * Lists the circles a post can be forwarded to. Each row shows the circle avatar, name, member
 * count and post count. Every bind sets a click listener that hands the row's bean and position to
 * the base item click listener, and it does so before the bean is checked for null. Avatars are
 * requested as 55dp thumbnails, with a fixed fallback address when no thumbnail URL comes back.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.shape.RoundCornerTransform;

import java.util.List;

/**
 * 动态转发的圈子列表
 */
public class CircleTransmitAdapter extends LoadMoreAdapter {

    private List<CircleBasicInformationBean> circles;

    public CircleTransmitAdapter(Context context, RecyclerView recyclerView, List<CircleBasicInformationBean> list) {
        super(context, recyclerView);
        this.circles = list;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return new TransmitViewHolder(inflater.inflate(R.layout.item_circle_transmit_dialog, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final CircleBasicInformationBean bean = circles.get(position);
        TransmitViewHolder transmitViewHolder = (TransmitViewHolder) holder;
        // Set before the null check, so a null entry still gets a click handler and passes null to
        // the listener.
        transmitViewHolder.itemView.setOnClickListener(view -> itemClickListener.onItemClick(bean, transmitViewHolder.itemView, position));

        // With a null bean, the texts and image of a recycled holder are left as they were.
        if (bean != null) {
            transmitViewHolder.nameText.setText(bean.getName());
            // Both counts use %d, so each is written as a plain integer next to its label; for
            // example, a member count of 12 yields "12人".
            transmitViewHolder.memberCountText.setText(String.format("%d人", bean.getUserNum()));
            transmitViewHolder.dynamicCountText.setText(String.format("动态%d", bean.getContentNum()));

            // The thumbnail is requested at the same pixel size that caps decoding.
            String url = CommonUtils.getThumbUrl(bean.getImgMediaBean(), transmitViewHolder.avatarSizePx, transmitViewHolder.avatarSizePx, true);
            // An empty result, null included, switches to the fixed fallback address.
            if (TextUtils.isEmpty(url)) {
                transmitViewHolder.avatar.displayImage("http://img5");
            } else {
                transmitViewHolder.avatar.displayImage(url);
            }
        }
    }

    @Override
    public int getContentCount() {
        return circles.size();
    }

    private class TransmitViewHolder extends RecyclerView.ViewHolder {

        private AdoreImageView avatar;

        private TextView nameText;
        private TextView memberCountText;
        private TextView dynamicCountText;

        /**
         * 55dp in pixels, computed per holder in the constructor.
         */
        private int avatarSizePx;

        public TransmitViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            nameText = itemView.findViewById(R.id.tv_name);
            memberCountText = itemView.findViewById(R.id.tv_member_count);
            dynamicCountText = itemView.findViewById(R.id.tv_notice_count);
            avatarSizePx = (int) AppUtils.dpToPx(55);
            avatar.setOptionsByName(ImageStyle.ROUND_RECT);

            // The round-rect style is set by name. The returned options then get a 2dp corner
            // transform, thumbnail mode, disk caching of the processed image and a size cap of
            // avatarSizePx in both dimensions.
            avatar.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setShaper(new RoundCornerTransform(AppUtils.dpToPx(2)))
                    .setThumbnailMode(true)
                    .setCacheProcessedImageInDisk(true)
                    .setMaxSize(avatarSizePx, avatarSizePx)
                    .setMaxSize(avatarSizePx, avatarSizePx)
                    .setThumbnailMode(true);
        }
    }

}
