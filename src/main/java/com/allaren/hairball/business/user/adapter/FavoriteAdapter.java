/*
 * Shows a user's favorite folders as cells sized for a three-column grid. The mode decides the
 * cell shape (square in mode 2, otherwise 8:7 tall), whether private folders get a blurred cover
 * (mode 0 only), and whether a trailing "+" cell is added (modes other than 0 and 2, and only when
 * the list is not empty). getContentViewType and getContentCount must agree that the "+" cell sits
 * at position favorites.size(), and bindContentViewHolder relies on that. Clicks go to the
 * inherited itemClickListener: a folder reports its bean, view and position, and the "+" cell
 * reports null, null and -1.
 */
package com.allaren.hairball.business.user.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.process.BlurImageProcessor;
import com.allaren.base.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心界面的"收藏夹"的adapter
 *
 */

public class FavoriteAdapter extends HeaderAndFooterAdapter {


    /**
     * The "+" cell needs no view references; only its size and click listener are set.
     */
    private static class AddViewHolder extends RecyclerView.ViewHolder {
        public AddViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private View background;
        //收藏夹的封面
        private AdoreImageView coverView;
        //收藏夹的名字
        private TextView nameView;
        //隐私标签
        private TextView privateLabel;

        public FavoriteViewHolder(View itemView,int itemWidth,int itemHeight) {
            super(itemView);
            this.background = itemView.findViewById(R.id.v_favorite_item_bg);
            this.coverView = itemView.findViewById(R.id.aiv_favorite_cover);
            // The cover takes the whole cell size passed in from the adapter.
            ViewGroup.LayoutParams layoutParams = coverView.getLayoutParams();
            layoutParams.width= itemWidth;
            layoutParams.height = itemHeight;
            coverView.setLayoutParams(layoutParams);
            coverView.setReuseEnabled(true);
            this.nameView = itemView.findViewById(R.id.tv_favorite_name);
            this.privateLabel = itemView.findViewById(R.id.tv_favorite_private_name);
        }
    }

    /**
     * The constructor and setFavorites replace this empty list with the caller's list.
     */
    private List<FavoriteBean> favorites = new ArrayList<>();//所有的收藏夹的bean类

    private int mode;//显示模式
    private int itemHeight;//收藏夹的高度
    private int itemWidth;//收藏夹的宽度

    public FavoriteAdapter(Context context, RecyclerView recyclerView, List<FavoriteBean> favorites, int mode) {
        super(context, recyclerView);

        this.mode = mode;
        this.favorites = favorites;

        int rowCount = 3;
        float margin = AppUtils.dpToPx(3.0f);
        // The screen width minus two 3 dp gaps is split into three cells. With a 1080 px screen
        // and a 9 px margin, each cell is (1080 - 18) / 3 = 354 px wide.
        itemWidth = (int) (((float) UiUtils.getScreenWidth() - margin * (rowCount - 1)) / (float) rowCount);
        if (mode == 2) {//模式2下为正方形
            itemHeight = itemWidth;
        } else {
            // The integer division runs before the multiplication, so 354 gives 354 / 7 = 50 and
            // then 400 px tall.
            itemHeight = itemWidth / 7 * 8;
        }
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int type) {
        // Type 1 is the "+" cell; any other type inflates a folder cell. Both get the same
        // computed size so the grid stays even.
        switch (type) {
            case 1://加号ViewHolder
                View add = LayoutInflater.from(context).inflate(R.layout.item_favorite_add, parent, false);
                ViewGroup.LayoutParams layoutParams = add.getLayoutParams();
                layoutParams.height = itemHeight;
                layoutParams.width = itemWidth;
                add.setLayoutParams(layoutParams);
                return new AddViewHolder(add);
            default://普通的收藏夹ViewHolder
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_favorite, parent, false);
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.height = itemHeight;
                params.width = itemWidth;
                itemView.setLayoutParams(params);
                return new FavoriteViewHolder(itemView,itemWidth,itemHeight);
        }
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reaching this position assumes getContentCount counted the "+" cell, which holds only in
        // modes other than 0 and 2.
        if (position == favorites.size()) {//最后一项是"+"(当前已有的收藏夹为加号的放下一个位置，i.e.:已经有6项，则加号位置为6)
            AddViewHolder h = (AddViewHolder) holder;
            h.itemView.setOnClickListener(v -> {
               if(itemClickListener != null){
                   itemClickListener.onItemClick(null,null,-1);
               }
            });
        } else {//普通的收藏夹
            FavoriteBean favorite = favorites.get(position);
            FavoriteViewHolder h = (FavoriteViewHolder) holder;

            //隐私收藏夹在模式0下显示模糊封面
            boolean usePrivateRes = favorite.isPrivate();
            // The private label shows in every mode, but the blurred cover is used only in mode 0.
            if (usePrivateRes) {//显示隐私标签
                usePrivateRes = mode == 0;
                h.privateLabel.setVisibility(View.VISIBLE);
            } else {//非隐私就隐藏隐私标签
                h.privateLabel.setVisibility(View.INVISIBLE);
            }

            //设置封面的加载选项
            if (usePrivateRes) {
                h.coverView.setOptionsByName(ImageStyle.RECT_BLUR);
                // The blurred cover loads at half the cell size in each dimension, for example 177
                // by 200 for a 354 by 400 cell.
                h.coverView.getOptions().setProcessor(BlurImageProcessor.create(10)).setMaxSize(itemWidth/2, itemHeight/2);
            } else {
                h.coverView.setOptionsByName(ImageStyle.RECT);
                h.coverView.getOptions().setMaxSize(itemWidth, itemHeight).setResize(itemWidth, itemHeight, ImageView.ScaleType.CENTER_CROP);
            }
            // Placeholder and error images are added only when the list is not scrolling. The
            // options are reset by setOptionsByName on each bind, so a bind during scrolling gets
            // none.
            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                h.coverView.getOptions().setLoadingImage(ImageLoaderConfig.placeholderDrawable).setErrorImage(ImageLoaderConfig.placeholderDrawable);
            }
            if (TextUtils.isEmpty(favorite.getCoverUrl())) {//没有封面就使用默认封面
                // Without a cover URL, a default background chosen from the folder id is shown.
                h.coverView.displayResource(ListUtils.getDefaultBgRes(favorite.getId(), -1));
            } else {//使用真实的剪裁图，
                // The request size is halved only for blurred covers, which matches the max size
                // set for them above.
                int targetWidth = itemWidth / (usePrivateRes ? 2 : 1);
                int targetHeight = itemHeight / (usePrivateRes ? 2 : 1);
                ImageUrlBuilder urlBuilder = new ImageUrlBuilder(favorite.getCoverUrl())
                        .setRequestSize(favorite.getWidth(), favorite.getHeight())
                        .setCropMode(true).setOriginal(true).setTargetSize(targetWidth, targetHeight);
                h.coverView.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer);
                h.coverView.displayUrl(urlBuilder.toUrl());

            }
            //设置名称和点击事件
            h.nameView.setText(favorite.getName());
            // The click passes this row's bean, view and bound position to the listener, which may
            // be null.
            h.background.setOnClickListener(v -> {
                if(itemClickListener != null){
                    itemClickListener.onItemClick(favorite,holder.itemView,position);
                }
            });
        }
    }

    /**
     * The adapter keeps the given list itself and refreshes every row.
     */
    public void setFavorites(@NonNull List<FavoriteBean> items) {
        this.favorites = items;
        notifyDataSetChanged();
    }

    @Override
    public int getContentViewType(int position) {
        if (position == favorites.size()) {//末位对应的是收藏夹的加号view
            return 1;
        }
        return super.getContentViewType(position);
    }

    @Override
    public long getContentItemId(int position) {
        // An empty list gives -1 for every position, including one that would be the "+" cell.
        if (favorites.size() == 0) {//列表项没东西就没Id
            return -1;
        }
        // The "+" cell always has the id 1.
        if (getContentViewType(position) == 1) {
            return 1;
        }
        try {
            FavoriteBean bean = favorites.get(position);
            String id = bean.getId();
            String createTime = bean.getCreateTime();
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(createTime)) {//没有id或者创建时间就返回-1
                return -1;
            }
            // The two hash codes are added in int arithmetic, so the sum wraps on overflow before
            // being widened to long. A folder missing its id or creation time gets -1.
            return id.hashCode() + createTime.hashCode();//根据id和创建时间组合出id
        } catch (Exception e) {
            // Any exception while building the id is reported, and -1 is returned.
            ErrorReporter.report(e);
        }
        return -1;
    }

    @Override
    public int getContentCount() {
        // Modes 0 and 2 show only the folders. Other modes add the "+" cell, so 6 folders give 7
        // cells with the "+" at position 6, and an empty list gives 0.
        return (mode == 0 || mode == 2) ?
                favorites.size() : (favorites.isEmpty() ? 0 : favorites.size() + 1);
    }
}
