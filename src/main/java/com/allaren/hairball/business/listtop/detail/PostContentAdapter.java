/*
 * Drives a post-editing list in which row 0 is always a header holding the title field, tag row
 * and private switch, and each later row maps to one entry of mediaList, shown as a photo, video
 * or audio/link card. The host fills the list with appendMedia, insertMedia, setSingleMedia or
 * resetMedia, and reads the edited state back through getMediaList, getTitle, getLabels and
 * isPrivateMode. Typing and switch changes write straight into the shared PublishMediaBean objects
 * and the adapter's fields, so no save step is needed. Button taps go through a
 * ContentClickListener made on each bind, which changes mediaList, notifies the RecyclerView and
 * then reports to the PostContentListener. Audio/link cards start a link-parse request when bound,
 * and its Subscription is kept in the close button's tag so that closing, rebinding or detaching
 * the card can cancel it.
 */
package com.allaren.hairball.business.listtop.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.business.tag.ui.SelectTagActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageSizeCalculate;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.video.VideoImageUtil;
import com.allaren.hairball.component.preview.model.ImageViewInfo;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.component.preview.video.SimpleVideoPreviewActivity;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.model.response.ParseLinkResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.utils.skin.widget.SkinCompatAdoreImageView;
import com.allaren.hairball.widget.SampleSwitchView;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.AutoLineFeedLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.state.PlaceholderColor;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * 图集编辑Adapter
 */
public class PostContentAdapter extends BaseRecyclerAdapter {

    /**
     * Events reported to the host screen. Where the adapter changes its own state first, the host
     * sees the result: mediaList is already updated when onMediaDeleted or onAudioClosed is
     * called.
     */
    public interface PostContentListener {

        /**
         * 插入图片
         *
         * @param to 从哪个位置插入
         */
        void onInsertPhoto(int to);

        /**
         * 编辑封面
         */
        void onEditCover();

        /**
         * 编辑音乐/外链描述
         *
         * @param des  当前描述
         * @param link 原始链接
         */
        void onEditDescription(String des, String link);

        /**
         * 关闭了音频/外链或视频
         */
        void onAudioClosed();

        /**
         * 有item被删除
         *
         * @param index 媒体文件位置
         */
        void onMediaDeleted(int index);

        /**
         * 标题改变
         *
         * @param length 标题长度
         */
        void onTitleLengthChanged(int length);

        /**
         * 解析链接中
         *
         * @param shown true：显示，false：隐藏
         */
        void onParseStateChanged(boolean shown);
    }

    /**
     * View types returned by getItemViewType. TYPE_RECT is used only for position 0, the header
     * row.
     */
    private static final int TYPE_RECT = 10000;
    private static final int TYPE_VIDEO = 10002;
    private static final int TYPE_MUSIC = 10003;
    private static final int TYPE_PHOTO = 10001;

    /**
     * Backing list for every row after the header, so row p shows entry p - 1. getMediaList hands
     * out this same list, so changes made through it bypass the adapter's notify calls.
     */
    private final List<PublishMediaBean> mediaList;

    // 标题
    private String title;
    // 是否私密
    private boolean isPrivate = false;
    // 标签列表
    private List<LabelBean> labels;

    /**
     * May be null. Every call on it is guarded by a null check.
     */
    private PostContentListener listener;

    /**
     * The most recently bound audio/link holder. updateDescription and updateCover write into its
     * views directly instead of notifying a rebind, and only when mediaList has exactly one entry.
     */
    private MusicViewHolder musicHolder;

    /**
     * The labels list is stored as given. Tag removal in the header removes items from this same
     * list, so the caller's list changes too.
     */
    public PostContentAdapter(List<LabelBean> labels, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        this.labels = labels;
        this.mediaList = new ArrayList<>();
    }

    /**
     * Built for each bind and holds the holder rather than a position. Each click therefore reads
     * the holder's current adapter position, which stays correct after earlier rows have been
     * inserted or removed.
     */
    private class ContentClickListener implements View.OnClickListener {

        private RecyclerView.ViewHolder holder;

        public ContentClickListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            UiUtils.preventRapidClick(v);

            int position = holder.getAdapterPosition();
            // NO_POSITION means the row is being removed or its layout is pending. Acting on it
            // would index mediaList with -2, so the click is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            int viewId = v.getId();
            // Closing the video clears the whole list and removes only row 1, so the notification
            // matches the list only when the video is the sole entry, as setSingleMedia leaves it.
            if (viewId == R.id.btn_close_video) {// 删除视频
                mediaList.clear();
                notifyItemRemoved(1);

                if (listener != null) {
                    listener.onAudioClosed();
                }
            } else if (viewId == R.id.btn_close_audio) {// 删除音乐或外链
                // A tag here is the in-flight parse request from parseLink. Unsubscribing it keeps
                // a late response from writing into a card that is being removed.
                Object tag = v.getTag();
                if (tag != null) {
                    if (tag instanceof Subscription) {
                        ((Subscription) tag).unsubscribe();
                        v.setTag(null);
                    }
                }

                mediaList.clear();
                notifyItemRemoved(1);

                if (listener != null) {
                    listener.onAudioClosed();
                }
            } else if (viewId == R.id.btn_insert_photo) {// 插入图片
                // Caps the media count at nine. The count includes every entry, not only photos.
                if (getMediaList().size() >= 9) {
                    ToastUtils.showError(R.string.toast_post_content_max_picture);
                } else {
                    PictureActivity.startPicker((BaseActivity) context, 2, mediaList.size());

                    if (listener != null) {
                        // The row position is passed on. If the host hands it back as
                        // insertMedia's to, new photos land right after the tapped photo: a tap on
                        // row 2 (media index 1) inserts at index 2, which is rows 3 and later.
                        listener.onInsertPhoto(position);
                    }
                }
            } else if (viewId == R.id.btn_delete_content) {// 删除内容
                // The index is read from the holder's current position, so it is right even after
                // earlier deletions.
                final int index = toMediaIndex(position);
                mediaList.remove(index);

                notifyItemRemovedSafely(position);

                if (listener != null) {
                    listener.onMediaDeleted(index);
                }

                // If the last row was deleted, the new last row must rebind so that
                // bindPhotoHolder hides its insert layout. For example, with three photos in rows
                // 1 to 3, deleting row 3 leaves a count of 3, which equals the position, so row 2
                // is refreshed.
                if (position == getItemCount() && !mediaList.isEmpty()) {
                    notifyItemChangedSafely(position - 1);
                }
            } else if (viewId == R.id.auto_line_post_content_tag) {// 选择标签
                Intent intent = new Intent(context, SelectTagActivity.class);
                // Passes the current labels to the tag picker under the key "data" and starts it
                // with request code 3.
                intent.putParcelableArrayListExtra("data", (ArrayList) labels);
                BaseActivity activity = (BaseActivity) context;
                activity.startActivityForResult(intent, 3);
                activity.animateFadeRightIn();
            } else if (viewId == R.id.btn_edit_cover) {// 编辑封面
                if (listener != null) {
                    listener.onEditCover();
                }
            } else if (viewId == R.id.btn_edit_des) {// 编辑音乐/外链描述
                if (listener != null) {
                    Object tag = v.getTag();
                    // bindMusicHolder stores the bound bean in this button's tag, so the current
                    // description and original link come from the shown entry.
                    if (tag instanceof PublishMediaBean) {
                        listener.onEditDescription(((PublishMediaBean) tag).getDescription(), ((PublishMediaBean) tag).getLink());
                    }
                }
            } else if (viewId == R.id.btn_play || viewId == R.id.iv_print_screen) {// 点击视频封面预览视频
                // Guards against a stale position whose media index is no longer in the list. It
                // shows an error toast instead of throwing.
                if (mediaList.size() < toMediaIndex(position) + 1) {
                    ToastUtils.showError("打开异常");
                    return;
                }
                PublishMediaBean media = mediaList.get(toMediaIndex(position));

                // Preview bounds: full screen width, from below the title bar and status bar down
                // to the screen height minus 41dp.
                RectF rect = new RectF(0, context.getResources().getDimensionPixelSize(R.dimen.title_bar_height)
                        + StatusBarUtils.getStatusBarHeight(context),
                        UiUtils.getScreenWidth(),
                        UiUtils.getScreenHeight() - AppUtils.dpToPx(41));

                SimpleVideoPreviewActivity.start((BaseActivity) context, PreviewInfo.create(media,
                        VideoImageUtil.resolvePath(media.getCacheFilePath())),
                        ImageViewInfo.fromView(v),
                        rect);
            }
        }
    }

    /**
     * Converts an adapter row to a mediaList index by skipping the header row.
     */
    private int toMediaIndex(int position) {
        return position - 1;
    }

    private int firstMediaPosition() {
        return 1;
    }

    public void setListener(PostContentListener listener) {
        this.listener = listener;
    }

    /**
     * 添加单个媒体文件
     */
    public void setSingleMedia(@NonNull PublishMediaBean media) {
        // Removes every media row from the bottom up, so each notifyItemRemoved index is still
        // valid when it is sent. With three entries the count is 4, so rows 3, 2 and 1 go, that is
        // indices 2, 1 and 0. With an empty list the loop does nothing.
        int firstMediaPosition = firstMediaPosition();
        for (int i = getItemCount() - 1; i >= firstMediaPosition; i--) {
            mediaList.remove(toMediaIndex(i));
            notifyItemRemoved(i);
        }

        mediaList.add(media);
        notifyItemInserted(firstMediaPosition);
    }

    /**
     * 更新外链描述
     */
    public void updateDescription(String description) {
        // Applies only when there is exactly one entry, a holder has been bound and the entry is
        // an HTML link. It updates the bean and the shown title in place, and only when the text
        // really differs.
        if (mediaList.size() != 1) {
            return;
        }

        if (musicHolder == null) {
            return;
        }

        if (description == null) {
            return;
        }

        PublishMediaBean publishMediaBean = mediaList.get(0);
        if (publishMediaBean.isHtml()) {
            if (!TextUtils.equals(description, publishMediaBean.getDescription())) {
                publishMediaBean.setDescription(description);
                musicHolder.titleView.setText(description);
            }
        }
    }

    /**
     * 更新标签
     */
    public void setLabels(ArrayList<LabelBean> labels) {
        // Null becomes an empty list, so bindTitleHolder and tag removal always have a list to
        // work on. Only the header row is rebound.
        if (labels == null) {
            this.labels = new ArrayList<>();
        } else {
            this.labels = labels;
        }

        notifyItemChanged(0);
    }

    /**
     * 添加媒体文件
     */
    public void appendMedia(List<PublishMediaBean> medias) {
        if (medias == null || medias.isEmpty()) {
            return;
        }

        // The old size is also the row of the old last entry, since rows are offset by one from
        // indices.
        int firstChangedPosition = mediaList.size();
        int changedCount = medias.size();

        mediaList.addAll(medias);

        // The old last row is rebound because it is no longer last and must now show its insert
        // layout. When the list was empty, row 0 is the header and is skipped.
        if (firstChangedPosition > 0) {
            notifyItemChangedSafely(firstChangedPosition);
        }
        firstChangedPosition++;

        // New entries take rows from oldSize + 1. For example, with 2 photos in rows 1 and 2,
        // appending 3 refreshes row 2 and inserts rows 3 to 5.
        notifyItemRangeInsertedSafely(firstChangedPosition, changedCount);
    }

    /**
     * 插入媒体文件
     */
    public void insertMedia(List<PublishMediaBean> medias, int to) {
        if (medias == null || medias.isEmpty()) {
            return;
        }

        int changedCount = medias.size();
        // to is a mediaList index from 0 to size. A larger value makes addAll throw. The first new
        // row is to + 1 because of the header.
        mediaList.addAll(to, medias);

        notifyItemRangeInsertedSafely(to + 1, changedCount);
    }

    public List<PublishMediaBean> getMediaList() {
        return mediaList;
    }

    /**
     * 重置内容
     */
    public void resetMedia(PublishMediaBean media) {
        // Does the same as setSingleMedia: it removes all media rows from the bottom up, then
        // inserts the given entry at row 1.
        int firstMediaPosition = firstMediaPosition();
        for (int i = getItemCount() - 1; i >= firstMediaPosition; i--) {
            mediaList.remove(toMediaIndex(i));
            notifyItemRemoved(i);
        }

        mediaList.add(media);
        notifyItemInserted(firstMediaPosition);
    }

    public void setTitle(String title) {
        // The header rebind sets this text while the previous title watcher is still attached, so
        // that watcher fires and reports the length once more.
        this.title = title;
        notifyItemChangedSafely(0);
    }

    @Nullable
    public PublishMediaBean getFirstMedia() {
        // Returns the entry shown at row 1, or null when only the header is shown.
        if (mediaList == null || mediaList.isEmpty()) {
            return null;
        }
        return mediaList.get(0);
    }

    /**
     * Same preconditions as updateDescription: exactly one HTML entry and a bound music holder. An
     * empty cover in the argument is ignored.
     */
    public void updateCover(PublishMediaBean media) {
        if (media == null) {
            return;
        }

        if (mediaList.size() != 1) {
            return;
        }

        if (musicHolder == null) {
            return;
        }

        if (TextUtils.isEmpty(media.getCover())) {
            return;
        }

        PublishMediaBean publishMediaBean = mediaList.get(0);
        if (publishMediaBean.isHtml()) {
            // 不一样
            if (!TextUtils.equals(media.getCover(), publishMediaBean.getCover())) {
                publishMediaBean.setCover(media.getCover());
                // If the new cover has a local cache file, that file is shown. Otherwise the image
                // is loaded from the updated bean.
                if (!TextUtils.isEmpty(media.getCacheFilePath())) {
                    musicHolder.coverImage.displayPath(media.getCacheFilePath());
                } else {
                    musicHolder.coverImage.displayImage(publishMediaBean, true);
                }
            }
        }
    }

    public List<LabelBean> getLabels() {
        return labels;
    }

    public String getTitle() {
        // The stored title keeps whatever was typed. Whitespace is trimmed only when it is read
        // here.
        return CommonUtils.trimWhitespace(title);
    }

    public boolean isPrivateMode() {
        return isPrivate;
    }

    @Override
    public int getItemCount() {
        // One header row plus one row per entry. With an empty list only the header remains.
        return mediaList.size() == 0 ? 1 : mediaList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_RECT;
        } else {
            // Video is checked first. Audio and HTML links share the music card, and every other
            // entry is shown as a photo.
            PublishMediaBean media = mediaList.get(position - 1);
            if (media.isVideo()) {
                return TYPE_VIDEO;
            } else if (media.isAudio() || media.isHtml()) {
                return TYPE_MUSIC;
            } else {
                return TYPE_PHOTO;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own type and casts to the matching holder class that
        // onCreateViewHolder built for that type.
        int viewType = holder.getItemViewType();

        ContentClickListener contentClickListener = new ContentClickListener(holder);

        switch (viewType) {
            case TYPE_RECT:
                bindTitleHolder((TitleViewHolder) holder, contentClickListener);
                break;
            case TYPE_PHOTO:
                bindPhotoHolder((PhotoViewHolder) holder, position, contentClickListener);
                break;
            case TYPE_VIDEO:
                bindVideoHolder((VideoViewHolder) holder, position, contentClickListener);
                break;
            case TYPE_MUSIC:
                bindMusicHolder((MusicViewHolder) holder, position, contentClickListener);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_RECT) {// 头部
            View view = inflater.inflate(R.layout.post_content_item_title, parent, false);
            holder = new TitleViewHolder(view);
        } else if (viewType == TYPE_PHOTO) {
            View view = inflater.inflate(R.layout.item_post_content_photo, parent, false);
            holder = new PhotoViewHolder(view);
        } else if (viewType == TYPE_VIDEO) {
            View view = inflater.inflate(R.layout.item_post_content_video, parent, false);
            holder = new VideoViewHolder(view);
        } else if (viewType == TYPE_MUSIC) {
            View view = inflater.inflate(R.layout.item_post_content_music, parent, false);
            holder = new MusicViewHolder(view);
        } else {
            // Empty placeholder for any other view type. getItemViewType returns only the four
            // known types, and onBindViewHolder binds nothing for others.
            holder = new RecyclerView.ViewHolder(new View(parent.getContext())) {

            };
        }

        return holder;
    }

    private void bindMusicHolder(MusicViewHolder holder, final int position, ContentClickListener listener) {
        // Recorded so that updateDescription and updateCover can reach the visible card without a
        // rebind.
        this.musicHolder = holder;

        PublishMediaBean media = mediaList.get(toMediaIndex(position));

        holder.closeButton.setOnClickListener(listener);

        // Each bind of an unparsed entry starts a parse. parseLink cancels any request still held
        // by this holder first, so rebinding never leaves two running.
        if (!media.isParseSuccess()) {
            parseLink(holder, media);
        }

        updateMusicInfo(holder, media);

        // The edit-description click handler reads the bean from this tag.
        holder.editDesButton.setTag(media);

        holder.editCoverButton.setTag(media);

        holder.editCoverButton.setOnClickListener(listener);
        holder.editDesButton.setOnClickListener(listener);
    }

    private void parseLink(final MusicViewHolder holder, final PublishMediaBean bean) {
        holder.shimmerLayout.startShimmer();

        // A recycled holder may still carry a request for an earlier entry, so that request is
        // cancelled before the new one is stored.
        cancelRequest(holder);
        // While parsing is set, updateMusicInfo shows the "parsing" text in place of the URL or
        // description.
        bean.setParsing(true);

        Subscription sub = HairballApi.parseLink(bean.getLink(), new ErrorHandlingSubscriber<ParseLinkResponse>(context) {

            // Fallback when nothing usable comes back: the entry becomes a plain link whose URL is
            // the original link.
            private void handleFailed() {// 当普通链接处理
                bean.setFileType("link");
                bean.setUrl(bean.getLink());
            }

            @Override
            public void onNext(ParseLinkResponse response) {
                super.onNext(response);

                if (response != null) {
                    ParseLinkResponse.AudioParseBean audioParseResult = response.getAudioParseResult();
                    ParseLinkResponse.LinkParseBean linkParseResult = response.getLinkParseResult();
                    // An audio result wins over a link result. It fills the play URL, cover,
                    // artist, song name and source, and sets the file type to "alink".
                    if (audioParseResult != null) {
                        bean.setFileType("alink");
                        bean.setUrl(audioParseResult.getPlayUrl());
                        bean.setCover(audioParseResult.getArtPicUrl());
                        bean.setAuthor(audioParseResult.getArtName());
                        bean.setDescription(audioParseResult.getSongName());
                        bean.setStemFrom(audioParseResult.getStemFrom());
                    } else if (linkParseResult != null) {
                        bean.setFileType("link");
                        bean.setUrl(bean.getLink());
                        bean.setCover(linkParseResult.getImgUrl());
                        bean.setStemFrom(linkParseResult.getStemFrom());
                        // A link without a title shows the link itself as its description.
                        if (TextUtils.isEmpty(linkParseResult.getTitle())) {
                            bean.setDescription(bean.getLink());
                        } else {
                            bean.setDescription(linkParseResult.getTitle());
                        }
                    } else {
                        handleFailed();
                    }

                    holder.shimmerLayout.stopShimmer();
                    // The request has finished, so the tag is cleared. A later close or detach
                    // then finds nothing to unsubscribe.
                    holder.closeButton.setTag(null);
                    bean.setParsing(false);

                    updateMusicInfo(holder, bean);

                    if (listener != null) {
                        listener.onParseStateChanged(false);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                handleFailed();

                holder.shimmerLayout.stopShimmer();
                holder.closeButton.setTag(null);
                bean.setParsing(false);

                updateMusicInfo(holder, bean);

                // Both edit buttons are hidden after updateMusicInfo, whatever parse state the
                // failed entry reports.
                holder.editDesButton.setVisibility(View.GONE);
                holder.editCoverButton.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onParseStateChanged(false);
                }
            }

        });

        // Stored on the close button so that the close click and cancelRequest can unsubscribe it.
        holder.closeButton.setTag(sub);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops a pending parse when the card scrolls away. The entry is still not parsed, so the
        // next bind starts a new parse.
        cancelRequest(holder);
    }

    private void cancelRequest(RecyclerView.ViewHolder holder) {
        if (holder instanceof MusicViewHolder) {
            Object tag = ((MusicViewHolder) holder).closeButton.getTag();
            if (tag != null) {
                if (tag instanceof Subscription) {
                    ((Subscription) tag).unsubscribe();
                    ((MusicViewHolder) holder).closeButton.setTag(null);
                }
            }
        }
    }

    /**
     * 绑定音频/外链
     */
    private void updateMusicInfo(MusicViewHolder holder, PublishMediaBean media) {
        int textColor;

        // Parsed entries use white text and unparsed ones use the normal gray.
        if (media.isParseSuccess()) {
            textColor = context.getResources().getColor(R.color.white);
        } else {
            textColor = context.getResources().getColor(R.color.global_text_gray_normal);
        }

        holder.titleView.setTextColor(textColor);
        holder.subTitleView.setTextColor(textColor);

        // Editing the cover is offered once an entry is parsed. Editing the description is offered
        // only for HTML links.
        if (media.isParseSuccess()) {
            holder.editCoverButton.setVisibility(View.VISIBLE);
            if (media.isHtml()) {
                holder.editDesButton.setVisibility(View.VISIBLE);
            } else {
                holder.editDesButton.setVisibility(View.GONE);
            }
        } else {
            holder.editCoverButton.setVisibility(View.GONE);
            holder.editDesButton.setVisibility(View.GONE);
        }

        // 音乐
        if (media.isAudio()) {
            holder.subTitleView.setText(media.getAuthor());
            holder.subTitleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(media.getDescription());
            holder.sourceView.setText(media.getStemFrom());
            holder.sourceView.setVisibility(View.VISIBLE);
            holder.titleView.setGravity(Gravity.BOTTOM);
            holder.subTitleView.setGravity(Gravity.TOP);
            holder.titleView.setMaxLines(1);

            holder.titleView.setPaddingFloat(0f, 0f, 0f, AppUtils.dpToPx(4.0f));
            holder.subTitleView.setPaddingFloat(0f, AppUtils.dpToPx(4.0f), 0f, 0f);

            holder.coverImage.getOptions().setLoadingImage(R.drawable.ic_audio_default);

            if (!TextUtils.isEmpty(media.getCover())) {
                holder.coverImage.displayPath(media.getCover());
            } else {
                holder.coverImage.setImageResource(R.drawable.ic_audio_default);
            }
            // 链接
        } else {
            // Link layout: a single title of up to two lines. While parsing it shows a
            // placeholder, then the description, or the URL if there is no description.
            holder.subTitleView.setVisibility(View.GONE);
            holder.sourceView.setVisibility(View.GONE);
            holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
            holder.titleView.setPadding(0, 0, 0, 0);
            holder.titleView.setMaxLines(2);
            if (!media.isParsing()) {
                if (TextUtils.isEmpty(media.getDescription())) {
                    holder.titleView.setText(media.getUrl());
                } else {
                    holder.titleView.setText(media.getDescription());
                }
            } else {
                holder.titleView.setText("链接解析中..");
            }

            holder.coverImage.getOptions().setLoadingImage(R.drawable.ic_html_default);

            if (!TextUtils.isEmpty(media.getCover())) {
                holder.coverImage.displayPath(media.getCover());
            } else {
                holder.coverImage.setImageResource(R.drawable.ic_html_default);
            }
        }
    }

    /**
     * 绑定图片
     */
    private void bindPhotoHolder(PhotoViewHolder holder, final int position, ContentClickListener listener) {
        // Final so that this row's text watcher always writes into this entry, even after the
        // holder is recycled.
        final PublishMediaBean bean = mediaList.get(toMediaIndex(position));

        holder.deleteButton.setOnClickListener(listener);
        holder.photoImage.setOnClickListener(listener);

        // The watcher from the previous bind must come off before setText. Otherwise the recycled
        // holder would copy this entry's text into the entry it showed before.
        if (holder.descriptionEdit.getTag() instanceof TextWatcher) {
            holder.descriptionEdit.removeTextChangedListener((TextWatcher) holder.descriptionEdit.getTag());
        }

        if (!TextUtils.isEmpty(bean.getDescription())) {
            holder.descriptionEdit.setText(bean.getDescription());
        } else {
            holder.descriptionEdit.setText("");
        }

        TextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                bean.setDescription(s.toString());
            }
        };

        holder.descriptionEdit.addTextChangedListener(watcher);
        holder.descriptionEdit.setTag(watcher);

        loadImage(bean, holder.photoImage);

        // The last row has nowhere to insert after it, so the insert layout is hidden. appendMedia
        // and deletion rebind rows so this stays correct when the last row changes.
        if (position == getItemCount() - 1) {
            holder.insertLayout.setVisibility(View.GONE);
        } else {
            holder.insertLayout.setVisibility(View.VISIBLE);
            // A first tap on the insert area only reveals the insert button. A tap on that button
            // then goes through ContentClickListener to open the picker.
            holder.insertLayout.setOnClickListener(v -> holder.insertButton.setVisibility(View.VISIBLE));
            holder.insertButton.setOnClickListener(listener);
        }
    }

    /**
     * 加载图片
     */
    private void loadImage(PublishMediaBean bean, AdoreImageView photoImage) {
        // The view is sized to the calculated display size, and decoding is capped at 800px per
        // side. Memory and disk caches are turned on.
        ImageSizeCalculate imageSizeCalculate = new ImageSizeCalculate(bean.getWidth(),
                bean.getHeight(), 1);

        photoImage.getLayoutParams();
        UiUtils.setLayoutSize(photoImage, imageSizeCalculate.getDisplayWidth(), imageSizeCalculate.getDisplayHeight());

        photoImage.getOptions().setDiskCache(true)
                .setMemoryCache(true)
                .setMaxSize(Math.min(imageSizeCalculate.getDisplayWidth(), 800),
                        Math.min(imageSizeCalculate.getDisplayHeight(), 800));

        photoImage.displayPath(bean.getCacheFilePath());
    }

    /**
     * 绑定标题
     */
    private void bindTitleHolder(TitleViewHolder holder, ContentClickListener listener) {
        // Removes the previous tag views before the current labels are laid out again.
        holder.tagLayout.removeAllViews();

        holder.titleEdit.setText(title);
        if (holder.titleEdit.getTag() instanceof TextWatcher) {
            holder.titleEdit.removeTextChangedListener((TextWatcher) holder.titleEdit.getTag());
        }

        // Replaces the previous watcher so that only one watcher writes title and reports the
        // title length.
        TextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                title = s.toString();
                if (PostContentAdapter.this.listener != null) {
                    PostContentAdapter.this.listener.onTitleLengthChanged(title.length());
                }
            }
        };
        holder.titleEdit.addTextChangedListener(watcher);
        holder.titleEdit.setTag(watcher);

        holder.tagLayout.setLabels(labels);
        holder.tagLayout.setCreateListener(listener);
        // Removes the tapped tag view and its label from the shared labels list, so getLabels
        // reflects the removal without a rebind.
        holder.tagLayout.setTagClickListener((view, data) -> {
            holder.tagLayout.removeView(view);
            if (data != null) {
                labels.remove(data);
            }
        });

        holder.privateSwitch.setChecked(isPrivate);
        // The switch writes isPrivate directly. isPrivateMode reads that field.
        holder.privateSwitch.setStateChangeListener(new SampleSwitchView.StateChangeListener() {
            @Override
            public void onStateChanged(boolean state) {
                isPrivate = state;
            }
        });
    }

    private void bindVideoHolder(VideoViewHolder holder, final int position, ContentClickListener listener) {
        PublishMediaBean media = mediaList.get(toMediaIndex(position));

        holder.closeButton.setOnClickListener(listener);
        holder.coverImage.setOnClickListener(listener);

        holder.durationView.setText(DateUtils.formatVoiceDuration(media.getDuration()));

        ImageSizeCalculate imageSizeCalculate = new ImageSizeCalculate(media.getWidth(), media.getHeight(), 2);
        // The width is the screen width minus 10dp, and the height keeps the calculated display
        // aspect. For example, a display size of 300x400 with a width of 1050px gives 1050 / 300 *
        // 400 = 1400px.
        float width = UiUtils.getScreenWidth() - AppUtils.dpToPx(10f);
        float height = width / imageSizeCalculate.getDisplayWidth() * imageSizeCalculate.getDisplayHeight();
        UiUtils.setLayoutSizeF(holder.coverImage, width, height);
        // Long images are pinned to the top. Other images are cropped to fill the view.
        if (imageSizeCalculate.isLongImage()) {
            holder.coverImage.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Loads the cover decoded at exactly the laid-out size.
        holder.coverImage.getOptions()
                .setResize((int) width, (int) height)
                .setMaxSize((int) width, (int) height);

        holder.coverImage.displayPath(VideoImageUtil.resolvePath(media.getCacheFilePath()));
    }

    /**
     * Holds one photo row. The description field's tag stores the current text watcher so the next
     * bind can remove it.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private EditText descriptionEdit;
        private View addDescribeButton;
        private View deleteButton;

        private View insertButton;
        private View insertLayout;

        private AdoreImageView photoImage;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            insertButton = itemView.findViewById(R.id.btn_insert_photo);
            insertLayout = itemView.findViewById(R.id.layout_insert_photo);

            photoImage = itemView.findViewById(R.id.iv_post_content_photo);

            deleteButton = itemView.findViewById(R.id.btn_delete_content);
            addDescribeButton = itemView.findViewById(R.id.btn_add_descible);

            descriptionEdit = itemView.findViewById(R.id.et_photo_describle);

            descriptionEdit.addFilter(new StringCleanInputFilter());
        }

    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        private View closeButton;

        private AdoreImageView coverImage;
        private ImageView playButton;

        private TextView durationView;

        public VideoViewHolder(View itemView) {
            super(itemView);

            durationView = itemView.findViewById(R.id.tv_time);
            closeButton = itemView.findViewById(R.id.btn_close_video);
            playButton = itemView.findViewById(R.id.btn_play);

            coverImage = itemView.findViewById(R.id.iv_print_screen);
            // Covers the frame with translucent black (alpha 0x55).
            coverImage.setColorFilter(0x55000000);

            PlaceholderColor placeholderColor = new PlaceholderColor(Color.TRANSPARENT);

            // The video cover is never cached. A transparent placeholder is used for both the
            // loading and the error state.
            coverImage.getOptions()
                    .setLoadingImage(placeholderColor)
                    .setErrorImage(placeholderColor)
                    .setMemoryCache(false)
                    .setDiskCache(false)
                    .setDisplayer(ImageLoaderConfig.defaultTransformation);
        }
    }

    /**
     * Holds one audio/link card. The close button's tag doubles as the slot for the pending parse
     * Subscription.
     */
    public static class MusicViewHolder extends RecyclerView.ViewHolder {

        private final View closeButton;

        private final SkinCompatAdoreImageView coverImage;

        private final TextView titleView;
        private final TextView subTitleView;
        private final TextView sourceView;

        private final ShimmerFrameLayout shimmerLayout;

        private final TextView editDesButton;
        private final TextView editCoverButton;

        public MusicViewHolder(View itemView) {
            super(itemView);

            this.closeButton = itemView.findViewById(R.id.btn_close_audio);

            shimmerLayout = itemView.findViewById(R.id.layout_shimmer);

            titleView = itemView.findViewById(R.id.tv_title);
            subTitleView = itemView.findViewById(R.id.tv_sub_title);
            sourceView = itemView.findViewById(R.id.tv_music_source);


            coverImage = itemView.findViewById(R.id.iv_print_screen);
            // The cover fades in through transitionDisplayer and is kept in the memory cache.
            coverImage.setReuseEnabled(true);

            coverImage.setOptionsByName(ImageStyle.RECT);
            coverImage.getOptions().setLoadingImage(R.color.transparent)
                    .setMemoryCache(true)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);

            // Shimmer runs while a link is being parsed. parseLink starts it and stops it on
            // either result.
            shimmerLayout.setShimmer(new Shimmer.AlphaHighlightBuilder().setDuration(1500).setBaseAlpha(0.7f).build());

            editDesButton = itemView.findViewById(R.id.btn_edit_des);
            editCoverButton = itemView.findViewById(R.id.btn_edit_cover);
        }

    }

    /**
     * Holds the header row. The title field's tag stores the current text watcher, which is
     * replaced on every bind.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private EditText titleEdit;
        private AutoLineFeedLayout tagLayout;
        private final SampleSwitchView privateSwitch;

        public TitleViewHolder(View itemView) {
            super(itemView);

            titleEdit = itemView.findViewById(R.id.et_post_content_title);
            titleEdit.addFilter(new StringCleanInputFilter());

            tagLayout = itemView.findViewById(R.id.auto_line_post_content_tag);

            privateSwitch = itemView.findViewById(R.id.swib_private);
        }

    }

}
