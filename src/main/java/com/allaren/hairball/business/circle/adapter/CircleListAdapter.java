/*
 * Binds a caller-owned list of circle summaries into rows of a single content view type. A compact
 * or a full layout is chosen once, at construction. Each row shows the circle image and name, an
 * intro that falls back to a default description, formatted content and member counts, and a stack
 * of member avatars when any exist. Tapping a row opens the circle detail screen, but only when
 * the adapter's context is a BaseActivity. The list is held by reference, so callers change it and
 * then notify the adapter.
 */
package com.allaren.hairball.business.circle.adapter;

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
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.circle.view.MoreAvatarView;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.image.shape.RoundCornerTransform;

import java.util.ArrayList;

public class CircleListAdapter extends LoadMoreAdapter {

    private ArrayList<CircleBasicInformationBean> circles;

    /**
     * Returned for every content position, so all rows share one holder pool.
     */
    private static final int CIRCLE_VIEW_TYPE = 2;

    private String defaultDesc;
    /**
     * Fixed at construction: true inflates item_circle_list and false inflates
     * item_circle_all_list.
     */
    private boolean showCompact;

    public CircleListAdapter(Context context, @NonNull ArrayList<CircleBasicInformationBean> circles, RecyclerView recyclerView, boolean showCompact) {
        super(context, recyclerView);

        // Resolved once from resources and reused for every row whose intro is empty.
        defaultDesc = this.context.getResources().getString(R.string.circle_normal_des);
        this.circles = new ArrayList<>();
        this.showCompact = showCompact;

        // The empty list created above is replaced here, so the adapter ends up sharing the
        // caller's list object.
        this.circles = circles;
    }


    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return new CircleViewHolder(showCompact?
                inflater.inflate(R.layout.item_circle_list, null, false):
                inflater.inflate(R.layout.item_circle_all_list, null, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CircleViewHolder) {
            CircleBasicInformationBean bean = circles.get(position);
            CircleViewHolder circleHolder = (CircleViewHolder) holder;
            // A null entry returns before any view is touched, so a recycled holder keeps the
            // content of its previous row.
            if (bean == null) {
                return;
            }
            circleHolder.avatarImage.displayImage(bean.getImgMediaBean(), true);

            // TextUtils.isEmpty treats both null and a zero-length intro as empty, so either one
            // shows defaultDesc.
            if (TextUtils.isEmpty(bean.getIntro())) {
                circleHolder.descText.setText(defaultDesc);
            } else {
                circleHolder.descText.setText(bean.getIntro());
            }

            circleHolder.nameText.setText(bean.getName());
            // The content count gets a fixed text label; both counts pass through
            // NumFormatUtils.formatCount.
            circleHolder.noticeCountText.setText(String.format("动态 %s", NumFormatUtils.formatCount(bean.getContentNum())));
            circleHolder.memberCountText.setText(NumFormatUtils.formatCount(bean.getUserNum()));
            ArrayList<MediaBean> headMediaList = bean.getUserHeadListMediaBean();
            // The stack is hidden for a null or empty list and set visible otherwise, so recycled
            // holders never keep the wrong visibility. The member count is passed alongside the
            // avatars as the total.
            if (headMediaList != null && headMediaList.size() > 0) {
                circleHolder.avatarStack.setVisibility(View.VISIBLE);
                circleHolder.avatarStack.setMediaList(headMediaList, bean.getUserNum(), true);
            } else {
                circleHolder.avatarStack.setVisibility(View.GONE);
            }
            // The listener captures this row's bean; a rebind replaces it with the new row's bean.
            circleHolder.itemView.setOnClickListener(view -> {
                // For any other context type the click does nothing.
                if (context instanceof BaseActivity) {
                    CircleDetailActivity.startWithFirstCreate(((BaseActivity) context), bean, false);
                }
            });
        }
    }

    @Override
    public int getContentViewType(int position) {
        return CIRCLE_VIEW_TYPE;
    }

    @Override
    public int getContentCount() {
        return circles.size();
    }

    class CircleViewHolder extends RecyclerView.ViewHolder {
        private TextView    nameText;
        private AdoreImageView avatarImage;
        private MoreAvatarView            avatarStack;
        private TextView    memberCountText;
        private TextView    noticeCountText;
        private TextView    descText;

        public CircleViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            avatarImage = itemView.findViewById(R.id.iv_circle_pre);
            avatarStack = itemView.findViewById(R.id.more_avatar_view);
            memberCountText = itemView.findViewById(R.id.tv_member_count);
            noticeCountText = itemView.findViewById(R.id.tv_notice_count);
            descText = itemView.findViewById(R.id.tv_des);
            // The placeholder color is read through the application context and serves as both the
            // loading image and the error image.
            PlaceholderColor placeholderColor = new PlaceholderColor(App.appContext.getResources().getColor(R.color.normal_bg_for_second_color));
            // The round-rect style is applied by name first. The chained setters then add a 2dp
            // corner transform, disk caching of the processed image and thumbnail mode to the
            // options that getOptions returns.
            avatarImage.setOptionsByName(ImageStyle.ROUND_RECT);

            avatarImage.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setShaper(new RoundCornerTransform(AppUtils.dpToPx(2)))
                    .setCacheProcessedImageInDisk(true)
                    .setThumbnailMode(true)
                    .setLoadingImage(placeholderColor)
                    .setErrorImage(placeholderColor);
        }
    }
}
