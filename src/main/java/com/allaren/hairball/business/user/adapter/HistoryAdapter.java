/*
 * Shows a list of history entries in a load-more list, using one of three row layouts picked from
 * each entry's first media item. getContentViewType chooses audio, HTML or default from that
 * media, and createContentViewHolder inflates the matching layout. bindContentViewHolder then
 * switches on the holder's view type to fill the row and attaches a click handler that reports the
 * bound position. Row ids and the row count come straight from the list the adapter was built
 * with. That list is kept by reference, not copied.
 */
package com.allaren.hairball.business.user.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.WrapperFlagLayout;

import java.util.List;

/**
 * Extends LoadMoreAdapter, which calls the getContent*, createContentViewHolder and
 * bindContentViewHolder hooks below for the content rows.
 */
public class HistoryAdapter extends LoadMoreAdapter {

    /**
     * These view-type values are shared by getContentViewType, createContentViewHolder and the
     * switch in bindContentViewHolder, so all three must stay in step.
     */
    private static final int CONTENT_TYPE_DEFAULT = 0;
    private static final int CONTENT_TYPE_AUDIO = 1;
    private static final int CONTENT_TYPE_HTML = 2;

    /**
     * The caller's list itself, not a copy, so its size and contents drive getContentCount and
     * every bind.
     */
    private final List<ListTopBean> items;

    public HistoryAdapter(Context context, RecyclerView recyclerView, List<ListTopBean> items) {
        super(context, recyclerView);
        this.items = items;
    }

    @Nullable
    private ListTopMediaBean firstMediaOf(ListTopBean item) {
        // A null entry gives null here, which callers treat the same as an entry without media.
        return item == null ? null : item.getFirstMedia();
    }

    private ListTopBean itemAt(int position) {
        // No bounds check: positions must lie in 0..items.size()-1.
        return items.get(position);
    }

    @Override
    public int getContentViewType(int position) {
        // Audio is checked before HTML, so media that reports both gets the audio layout. A null
        // entry or missing media falls through to the default layout.
        ListTopMediaBean m = firstMediaOf(itemAt(position));
        if (m != null) {
            if (m.isAudio()) {
                return CONTENT_TYPE_AUDIO;
            }
            if (m.isHtml()) {
                return CONTENT_TYPE_HTML;
            }
        }
        return CONTENT_TYPE_DEFAULT;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CONTENT_TYPE_AUDIO) {
            return new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.item_histroy_audio, parent, false));
        }
        if (viewType == CONTENT_TYPE_HTML) {
            return new HtmlViewHolder(LayoutInflater.from(context).inflate(R.layout.item_histroy_html, parent, false));
        }
        return new DefaultViewHolder(LayoutInflater.from(context).inflate(R.layout.item_histroy_default, parent, false));
    }

    @Override
    protected void onItemVisible(RecyclerView.ViewHolder holder) {
        super.onItemVisible(holder);
        // Only default rows are affected: their cover image is cleared whenever the row becomes
        // visible.
        if (holder instanceof DefaultViewHolder) {
            DefaultViewHolder d = (DefaultViewHolder) holder;
            d.cover.clearImage();
        }
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListTopBean item = itemAt(position);

        // Uses the holder's own view type rather than recomputing it from the item, so the cast in
        // each case matches the holder class made for that type.
        switch (holder.getItemViewType()) {
            case CONTENT_TYPE_AUDIO:
                bindAudio((AudioViewHolder) holder, item);
                break;
            case CONTENT_TYPE_HTML:
                bindHtml((HtmlViewHolder) holder, item);
                break;
            case CONTENT_TYPE_DEFAULT:
                bindDefault((DefaultViewHolder) holder, item);
                break;
        }

        // Every row type gets the click handler after its content is bound.
        bindClick(holder, position);
    }

    private void bindAudio(AudioViewHolder holder, ListTopBean item) {
        ListTopMediaBean m = firstMediaOf(item);

        // With no media the row shrinks to 0x0 and is effectively hidden. Holders are reused, so
        // the next line restores full width and wrapped height for rows that do have media.
        if (m == null) {
            UiUtils.setLayoutSize(holder.itemView, 0, 0);
            return;
        }
        UiUtils.setLayoutSize(holder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        String cover = m.getCover();
        if (!TextUtils.isEmpty(cover)) {
            holder.cover.displayImage(cover);
        } else {
            holder.cover.setImageResource(R.drawable.ic_audio_default);
        }

        // A null description becomes "" so that the length used for the span start below is 0
        // instead of throwing.
        String audioName = m.getDescription() == null ? "" : m.getDescription();
        String audioAuthor = m.getAuthor();
        if (TextUtils.isEmpty(audioAuthor)) {
            holder.audioName.setText(audioName);
        } else {
            // The text reads "name - author" and only the author part is styled. For example, name
            // "Song" (length 4) and author "A" give "Song - A" (length 8), so the grey colour and
            // the 0.95 size cover indexes 4 to 8, which is " - A".
            SpannableString s = new SpannableString(audioName + " - " + audioAuthor);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xff999999);
            s.setSpan(foregroundColorSpan, audioName.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.95f);
            s.setSpan(relativeSizeSpan, audioName.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.audioName.setText(s);
        }

        // The entry title line is hidden when empty and made visible again otherwise, because a
        // reused holder may carry an earlier GONE state.
        if (TextUtils.isEmpty(item.getTitle())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
        }
    }

    private void bindHtml(HtmlViewHolder holder, ListTopBean item) {
        ListTopMediaBean m = firstMediaOf(item);

        // Same collapse and restore as in bindAudio, since a reused HTML row may have been shrunk
        // for an entry without media.
        if (m == null) {
            UiUtils.setLayoutSize(holder.itemView, 0, 0);
            return;
        }
        UiUtils.setLayoutSize(holder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        String cover = m.getCover();
        if (TextUtils.isEmpty(cover)) {
            holder.cover.setImageResource(R.drawable.ic_html_default);
        } else {
            holder.cover.displayImage(cover);
        }

        // Falls back to the media URL as the label when there is no description.
        if (TextUtils.isEmpty(m.getDescription())) {
            holder.htmlName.setText(m.getUrl());
        } else {
            holder.htmlName.setText(m.getDescription());
        }

        if (TextUtils.isEmpty(item.getTitle())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
        }
    }

    private void bindDefault(DefaultViewHolder holder, ListTopBean item) {
        holder.title.setText(item.getTitle());
        // All flags are cleared first because the holder may still show a flag from its previous
        // item. Media that is not MP4, video or GIF keeps no flag.
        holder.flagLayout.hideFlags();

        ListTopMediaBean m = item.getFirstMedia();
        if (m != null) {
            // MP4 media is marked with the GIF flag, not the video flag. MP4 is tested before the
            // generic video check, so that case never reaches showVideoFlag.
            if (m.isMP4()) {
                holder.flagLayout.showGifFlag();
                holder.flagLayout.setVisibility(View.VISIBLE);
            } else if (m.isVideo()) {
                holder.flagLayout.showVideoFlag();
                holder.flagLayout.setVisibility(View.VISIBLE);
            } else if (m.isGif()) {
                holder.flagLayout.showGifFlag();
                holder.flagLayout.setVisibility(View.VISIBLE);
            }

            // GIF media asks for the original image, and everything else a cropped image. The size
            // comes from the media's width and height and from the cover's layout params.
            holder.cover.displayImage(new ImageUrlBuilder(m.getCover())
                    .setOriginal(m.isGif())
                    .setCropMode(true)
                    .setRequestSize(m.getWidth(), m.getHeight())
                    .setSizeFromLayout(holder.cover.getLayoutParams())
                    .toUrl());
        } else {
            // Without media, the flag area keeps its space but is not drawn, and the cover is
            // emptied so a reused holder shows no previous image.
            holder.flagLayout.setVisibility(View.INVISIBLE);
            holder.cover.setImageDrawable(null);
        }
    }

    private void bindClick(RecyclerView.ViewHolder holder, int position) {
        // The position is captured when the row is bound, so the listener reports that value even
        // if the list shifts before the row is bound again. The listener receives null as its
        // first argument.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, holder.itemView, position);
            }
        });
    }

    @Override
    public long getContentItemId(int position) {
        // Returns -1 when the list is empty, and otherwise the entry's object id.
        return items.size() == 0 ? -1 : itemAt(position).getObjectId();
    }

    @Override
    public int getContentCount() {
        return items.size();
    }

    /**
     * Holder for the default row type. Its cover shows the placeholder colour while loading and on
     * error, and GIF decoding and thumbnail mode are on.
     */
    private static class DefaultViewHolder extends RecyclerView.ViewHolder {

        private AdoreImageView cover;
        private TextView title;
        private WrapperFlagLayout flagLayout;

        public DefaultViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_cover);
            cover.setOptionsByName(ImageStyle.RECT);
            cover.getOptions()
                    .setLoadingImage(ImageLoaderConfig.placeholderColor)
                    .setErrorImage(ImageLoaderConfig.placeholderColor)
                    .setLowQualityImage(true)
                    .setDecodeGifImage(true)
                    .setThumbnailMode(true)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            cover.setReuseEnabled(true);
            title = itemView.findViewById(R.id.tv_title);
            flagLayout = itemView.findViewById(R.id.fl_flag);
        }
    }

    /**
     * Holder for audio rows. The cover loads over a transparent placeholder and shows the default
     * audio icon on error, matching the icon bindAudio sets when there is no cover URL.
     */
    private static class AudioViewHolder extends RecyclerView.ViewHolder {

        private AdoreImageView cover;
        private TextView title;
        private TextView audioName;

        public AudioViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_cover);
            cover.setOptionsByName(ImageStyle.RECT);
            cover.getOptions()
                    .setLowQualityImage(true)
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

    /**
     * Holder for HTML rows. The cover shows the default HTML icon on error, matching bindHtml's
     * fallback, and processed images are cached on disk.
     */
    private static class HtmlViewHolder extends RecyclerView.ViewHolder {

        private AdoreImageView cover;
        private TextView htmlName;
        private TextView title;

        public HtmlViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_cover);
            cover.setOptionsByName(ImageStyle.RECT);
            cover.getOptions()
                    .setLoadingImage(R.color.transparent)
                    .setErrorImage(R.drawable.ic_html_default)
                    .setThumbnailMode(true)
                    .setCacheProcessedImageInDisk(true)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            cover.setReuseEnabled(true);
            htmlName = itemView.findViewById(R.id.tv_html_name);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}
