/*
 * Adapter for the list of favorited content, built on LoadMoreAdapter so the content rows sit
 * alongside load-more state. getContentViewType gives each row one of three view types based on
 * the item's media: 2 for HTML links, 1 for audio, and 0 for everything else, rendered as image or
 * video. All three holders extend BaseViewHolder, so after the type-specific bind, bindBaseHolder
 * also wires every row's swipe menu, body click and remove button. Removing a favorite updates the
 * shared list and the RecyclerView first, then calls the server. On success it may ask for more
 * items and broadcasts a ListTopChangeEvent over RxBus.
 */
package com.allaren.hairball.business.favorite.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.RxBus;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.FavoriteContentBean;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.SwipeMenuLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.video.HairBallVideoImage;
import com.allaren.skin.SkinManager;

import java.util.List;

/**
 * 收藏内容列表
 */
public class FavoriteContentAdapter extends LoadMoreAdapter {

    /**
     * Optional callback, told about a removal before the row is taken out of the list.
     */
    private OnFavoriteRemovedListener removeListener;
    /**
     * Held by reference, so removals made here also change the caller's list.
     */
    private List<FavoriteContentBean> favorites;
    /**
     * Passed to each video cover's displayMedia; when true, it also turns off the swipe-to-remove
     * menu.
     */
    private final boolean autoPlay;
    private final boolean swipeAllowed;

    public FavoriteContentAdapter(Context context,
                                  RecyclerView recyclerView,
                                  List<FavoriteContentBean> contents,
                                  boolean autoPlay, boolean swipeAllowed) {
        super(context, recyclerView);
        this.favorites = contents;
        this.autoPlay = autoPlay;
        this.swipeAllowed = swipeAllowed;
    }

    /**
     * Picks which media represents an item. Type 0 prefers its own media and type 1 its content's
     * first media; other types take their own media first, then the content's first media. A
     * type-1 item with content but no first media gets null even if getMedia is set, because that
     * branch has no fallback.
     */
    private ListTopMediaBean getMediaBean(FavoriteContentBean bean) {
        ListTopMediaBean media = null;

        if (bean != null) {
            ListTopMediaBean mediaBean = bean.getMedia();

            if (bean.getContentType() == 0 && mediaBean != null) {
                media = mediaBean;
            } else if (bean.getContentType() == 1 && bean.getContent() != null) {
                media = getFirstMedia(bean.getContent());
            } else if (mediaBean != null) {
                media = mediaBean;
            } else if (bean.getContent() != null) {
                media = getFirstMedia(bean.getContent());
            }
        }

        return media;
    }

    @Nullable
    private ListTopMediaBean getFirstMedia(ListTopBean topBean) {
        // Returns null for null content instead of throwing.
        return topBean == null ? null : topBean.getFirstMedia();
    }

    private void bindHtmlHolder(HtmlViewHolder holder, final FavoriteContentBean model) {
        ListTopBean listTopBean = model.getContent();

        ListTopMediaBean mediaBean = getFirstMedia(listTopBean);

        // Rows without a first media collapse to 0x0 so they take no space. The other branch
        // restores -1, -2 (match parent, wrap content), because a recycled holder may still carry
        // the collapsed size.
        if (mediaBean == null) {
            UiUtils.setLayoutSize(holder.itemView, 0, 0);
        } else {
            UiUtils.setLayoutSize(holder.itemView, -1, -2);

            String imageUrlString = mediaBean.getCover();

            if (TextUtils.isEmpty(imageUrlString)) {
                holder.cover.setImageResource(R.drawable.ic_html_default);
            } else {
                holder.cover.displayImage(imageUrlString);
            }

            // Falls back to the link URL when the description is empty.
            if (TextUtils.isEmpty(mediaBean.getDescription())) {
                holder.urlText.setText(mediaBean.getUrl());
            } else {
                holder.urlText.setText(mediaBean.getDescription());
            }

            // Safe to read here, since a non-null first media means listTopBean was not null.
            if (TextUtils.isEmpty(listTopBean.getTitle())) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(listTopBean.getTitle());
            }
        }
    }

    private void bindAudioHolder(AudioViewHolder holder, final FavoriteContentBean model) {
        ListTopBean listTopBean = model.getContent();

        ListTopMediaBean mediaBean = getFirstMedia(listTopBean);

        if (mediaBean == null) {
            UiUtils.setLayoutSize(holder.itemView, 0, 0);
        } else {
            UiUtils.setLayoutSize(holder.itemView, -1, -2);

            String imageUrlString = mediaBean.getCover();

            if (!TextUtils.isEmpty(imageUrlString)) {
                holder.cover.displayImage(imageUrlString);
            } else {
                holder.cover.setImageResource(R.drawable.ic_audio_default);
            }

            // A null description becomes empty and is trimmed, so the author suffix starts right
            // after the text.
            String description = mediaBean.getDescription() == null ? "" : mediaBean.getDescription();
            description = description.trim();

            String author = mediaBean.getAuthor();

            if (TextUtils.isEmpty(author)) {
                holder.audioName.setText(description);
            } else {
                // The gray and 0.95-size spans cover only the suffix, from the end of the
                // description to the end of the string. For description Song and author Band, the
                // text is Song - Band and both spans cover indices 4 to 11, the part " - Band".
                String descriptionAll = description + " - " + author;

                SpannableString spannableString = new SpannableString(descriptionAll);
                spannableString.setSpan(
                        new ForegroundColorSpan(0xFF999999),
                        description.length(),
                        spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                spannableString.setSpan(
                        new RelativeSizeSpan(0.95f),
                        description.length(),
                        spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                holder.audioName.setText(spannableString);
            }

            String title = listTopBean.getTitle();

            if (TextUtils.isEmpty(title)) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(listTopBean.getTitle());
            }
        }
    }

    private void bindVideoHolder(VideoViewHolder holder, final FavoriteContentBean model) {
        // Uses the full getMediaBean precedence, whereas the HTML and audio binders read only the
        // content's first media.
        ListTopMediaBean mediaBean = getMediaBean(model);

        if (mediaBean == null) {
            UiUtils.setLayoutSize(holder.itemView, 0, 0);
        } else {
            UiUtils.setLayoutSize(holder.itemView, -1, -2);

            holder.cover.setOnlyPlayGifOnLocal(false);
            holder.cover.displayMedia(mediaBean, autoPlay);

            // Both branches set color and size, since a recycled holder may carry the other
            // branch's style. Type 0 shows a small gray image label; other types show the content
            // title, or a fixed fallback text when the title is empty or the content is null.
            if (model.getContentType() == 0) {
                holder.title.setTextColor(context.getResources().getColor(R.color.global_text_gray_light));
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_11));
                holder.title.setText("(图片)");
            } else {
                holder.title.setTextColor(SkinManager.getInstance().getColor(R.color.white));
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_13));

                ListTopBean content = model.getContent();
                String imageFirstMediaTitle = content != null ? content.getTitle() : "";

                holder.title.setText(TextUtils.isEmpty(imageFirstMediaTitle) ? "棒棒的哒~" : imageFirstMediaTitle);
            }
        }
    }

    private void bindBaseHolder(BaseViewHolder baseHolder, final FavoriteContentBean model) {
        // Closes any swipe menu left open on a recycled row.
        baseHolder.swipeLayout.scrollTo(0, 0);
        baseHolder.swipeLayout.setSwipeEnable(!autoPlay && swipeAllowed);

        // The position is read at click time with getAdapterPosition, so it stays correct after
        // earlier rows are removed.
        baseHolder.body.setOnClickListener(view ->
                itemClickListener.onItemClick(model, baseHolder.body, baseHolder.getAdapterPosition()));

        baseHolder.cancelButton.setOnClickListener(view -> {
            // Offline taps show a toast and leave both the list and the server untouched.
            if (!NetworkMonitor.getInstance().isConnected()) {
                ToastUtils.showError(R.string.toast_hint_non_network);
                return;
            }

            // The index is looked up at click time instead of using the bound position, because
            // earlier removals shift positions. A second tap after the item is gone finds -1 and
            // does nothing.
            final int index = favorites.indexOf(model);

            if (index >= 0) {
                if (removeListener != null) {
                    removeListener.onFavoriteRemoved(model);
                }

                // The row is removed locally and animated out before the server request is sent.
                favorites.remove(model);
                notifyItemRemoved(index);

                HairballApi.updateFavoriteStatus(model.getId(), new LoadingSubscriber(App.appContext, true) {
                    public void handleResult(String response) {
                        super.onNext(response);

                        // After a successful removal, an empty list hides the footer and redraws.
                        // With 1 to 9 items left, a load-more is attempted, and if
                        // tryTriggerLoadMore returns false the loading footer is shown instead.
                        if (favorites.size() == 0) {
                            FavoriteContentAdapter.this.hideLoadMore();
                            FavoriteContentAdapter.this.notifyDataSetChanged();
                        } else {
                            if (favorites.size() < 10) {
                                if (!FavoriteContentAdapter.this.tryTriggerLoadMore()) {
                                    FavoriteContentAdapter.this.showLoading();
                                }
                            }
                        }

                        // Clears the favorite id and collect flag on the content and broadcasts
                        // the change. The source tag comes from getClass() inside the subscriber,
                        // so it names the anonymous subscriber class, not the adapter.
                        ListTopBean listTopBean = model.getContent();

                        if (listTopBean != null) {
                            listTopBean.setFavoriteContentId("");
                            listTopBean.setCollect(false);

                            RxBus.getInstance().post(new ListTopChangeEvent(listTopBean, getClass().getName(), 1));
                        }
                    }

                    // hands each emitted item to the typed handler
                    @Override
                    public void onNext(Object o) {
                        // Casts each emitted item to String before handling it.
                        handleResult((String) o);
                    }
                });
            }
        });
    }

    private FavoriteContentBean getFavoriteAt(int position) {
        return favorites.get(position);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup viewGroup, int itemViewType) {
        // Type 1 gets the audio layout, 2 the HTML layout, and any other value the default
        // image/video layout.
        return itemViewType == 1
                ? new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.item_favorites_detail_audio, viewGroup, false))
                : itemViewType == 2
                ? new HtmlViewHolder(LayoutInflater.from(context).inflate(R.layout.item_favorites_detail_html, viewGroup, false))
                : new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_favorites_detail_default, viewGroup, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final FavoriteContentBean model = getFavoriteAt(position);

        switch (viewHolder.getItemViewType()) {
            case 0:
                bindVideoHolder((VideoViewHolder) viewHolder, model);
                break;
            case 1:
                bindAudioHolder((AudioViewHolder) viewHolder, model);
                break;
            case 2:
                bindHtmlHolder((HtmlViewHolder) viewHolder, model);
                break;
        }

        // Runs for every type, because each holder class extends BaseViewHolder.
        bindBaseHolder((BaseViewHolder) viewHolder, model);
    }

    public void setOnRemoveListener(OnFavoriteRemovedListener l) {
        this.removeListener = l;
    }

    @Override
    public int getContentViewType(int position) {
        // Null media gives type 0. An item reporting both HTML and audio is treated as HTML, since
        // that check comes first.
        FavoriteContentBean model = getFavoriteAt(position);

        ListTopMediaBean bean = getMediaBean(model);

        if (bean != null) {
            if (bean.isHtml()) {
                return 2;
            } else if (bean.isAudio()) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public int getContentCount() {
        return favorites.size();
    }

    /**
     * Receives the removed favorite before it leaves the list and before the server request.
     */
    public interface OnFavoriteRemovedListener {

        void onFavoriteRemoved(FavoriteContentBean favorite);

    }

    private static class BaseViewHolder extends RecyclerView.ViewHolder {

        SwipeMenuLayout swipeLayout;
        View body;
        View cancelButton;

        BaseViewHolder(View itemView) {
            super(itemView);

            // The item layout's root view must be a SwipeMenuLayout, or this cast throws
            // ClassCastException.
            swipeLayout = (SwipeMenuLayout) itemView;
            body = itemView.findViewById(R.id.layout_body);
            cancelButton = itemView.findViewById(R.id.btn_cancel_favorite);
        }
    }

    private static class HtmlViewHolder extends BaseViewHolder {

        private AdoreImageView cover;
        private TextView title;
        private TextView urlText;

        public HtmlViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_favorites_cover);
            // Cover options are set once per holder: a transparent loading image, the HTML
            // placeholder as the error image, thumbnail mode and GIF decoding.
            cover.setOptionsByName(ImageStyle.RECT);
            cover.getOptions().setLoadingImage(R.color.transparent)
                    .setErrorImage(R.drawable.ic_html_default)
                    .setThumbnailMode(true)
                    .setDecodeGifImage(true)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            cover.setReuseEnabled(true);

            urlText = itemView.findViewById(R.id.tv_html_name);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    private static class AudioViewHolder extends BaseViewHolder {

        private AdoreImageView cover;
        private TextView title;
        private TextView audioName;

        public AudioViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_favorites_cover);
            cover.setOptionsByName(ImageStyle.RECT);
            // Audio covers also request low-quality images and fall back to the audio placeholder
            // on error.
            cover.getOptions().setLowQualityImage(true)
                    .setDecodeGifImage(true)
                    .setThumbnailMode(true)
                    .setLoadingImage(R.color.transparent)
                    .setErrorImage(R.drawable.ic_audio_default)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            cover.setReuseEnabled(true);

            title = itemView.findViewById(R.id.tv_title);
            audioName = itemView.findViewById(R.id.tv_audio_name);
        }
    }

    private static class VideoViewHolder extends BaseViewHolder {

        private HairBallVideoImage cover;
        private TextView title;

        VideoViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_favorites_cover);
            // Turns off the video cover's loading indicator.
            cover.setLoadingEnabled(false);

            title = itemView.findViewById(R.id.tv_title);
        }
    }

}
