package com.allaren.hairball.business.msg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.listtop.ui.PostCommentActivity;
import com.allaren.hairball.business.user.ui.OtherCenterActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageSizeParams;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.model.entity.DiscussCenterBean;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.TextSpanUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.ShapedLayout;
import com.allaren.hairball.widget.video.HairBallVideoImage;
import com.allaren.hairball.widget.video.ImageScaleType;
import com.allaren.skin.SkinManager;
import com.allaren.image.shape.RoundCornerTransform;

import java.util.List;

/**
 * Adapter for the comment/reply notice list. The list is kept as passed, not copied, so the
 * caller's changes to it show up here.
 */
public class DiscussAdapter extends LoadMoreAdapter {

    private static final int avatarSize;
    private static final int parentImageSize;

    static {

        // 70 dp. Used as the avatar request size and as the fallback size for a comment picture
        // without valid dimensions.
        avatarSize = (int) AppUtils.dpToPx(70);
        parentImageSize = App.appContext.getResources().getDimensionPixelSize(R.dimen.notice_comment_parent_img_size);
    }

    /**
     * The leading space separates the hint from the nickname it is appended to. Each string is 5
     * chars long, which the span end of 5 in the constructor must match.
     */
    private SpannableString commentHint = new SpannableString(" 评论了你");
    private SpannableString replyHint = new SpannableString(" 回复了你");

    private final List<DiscussCenterBean> items;
    private boolean replyMode;

    public DiscussAdapter(Context context, RecyclerView container, List<DiscussCenterBean> items) {
        this(context, container, items, false);
    }

    public DiscussAdapter(Context context, RecyclerView container, List<DiscussCenterBean> items, boolean replyMode) {
        super(context, container);
        this.items = items;
        // The span covers 0..5, the whole hint. Changing the hint text means changing this end
        // index too.
        commentHint.setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        replyHint.setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.replyMode = replyMode;
        setTriggerCount(3);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_comment_temp, parent, false);
        return new DiscussViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows that are not content rows (e.g. load-more rows from the base adapter) are left
        // alone.
        if (!(holder instanceof DiscussViewHolder)) {
            return;
        }

        // A new listener per bind. It holds the holder, not the position, and looks the position
        // up when clicked.
        ChildClickListener cl = new ChildClickListener(holder);

        DiscussCenterBean item = items.get(position);
        DiscussViewHolder discussHolder = (DiscussViewHolder) holder;
        if (item == null) {
            return;
        }

        //根评论,显示被回复评论的发布内容
        if (item.getLevel() == 0) {
            discussHolder.parentText.setVisibility(View.INVISIBLE);
            // No content or no medias hides the picture. getMedias() must not return null here.
            if (item.getContent() != null && item.getContent().getMedias().size() > 0) {
                discussHolder.parentPicture.setVisibility(View.VISIBLE);
                //展示发布的第一个媒体信息,作为图片展示
                MediaBean mediaBean = item.getContent().getMedias().get(0);
                // Audio and html media get their own default drawables. Other types use the loader
                // placeholder color.
                if (mediaBean.isAudio()) {
                    discussHolder.parentPicture.getOptions()
                            .setLoadingImage(R.color.transparent)
                            .setErrorImage(R.drawable.ic_audio_default);
                } else if (mediaBean.isHtml()) {
                    discussHolder.parentPicture.getOptions()
                            .setLoadingImage(R.color.transparent)
                            .setErrorImage(R.drawable.ic_html_default);
                } else {
                    discussHolder.parentPicture.getOptions()
                            .setLoadingImage(ImageLoaderConfig.placeholderColor)
                            .setErrorImage(ImageLoaderConfig.placeholderColor);
                }
                // Square thumbnail at the fixed parent image size.
                String url = CommonUtils.getThumbUrl(mediaBean, parentImageSize, parentImageSize, true);
                discussHolder.parentPicture.displayUrl(url);
            } else {
                discussHolder.parentPicture.setVisibility(View.INVISIBLE);
            }
        } else {//非根评论
            // Both parent views are reset first because the holder may be recycled. Each branch
            // below re-shows only what it needs.
            discussHolder.parentPicture.setVisibility(View.INVISIBLE);
            discussHolder.parentText.setVisibility(View.INVISIBLE);
            //直接显示某一条评论内容
            if (item.getParentDiscussType() == 0) {//显示普通评论
                if (!TextUtils.isEmpty(item.getParentText())) {
                    discussHolder.parentText.setVisibility(View.VISIBLE);
                    discussHolder.parentText.setText(item.getParentText());
                } else if (!TextUtils.isEmpty(item.getParentPicture())) {
                    discussHolder.parentPicture.setVisibility(View.VISIBLE);
                    discussHolder.parentText.setText(item.getParentText());
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setUrl(item.getParentPicture());
                    mediaBean.setFileType(item.getParentPictureType());
                    mediaBean.setCover(item.getParentPicturePrintScreen());
                    // The thumbnail size is taken from the view's layout params, not from the
                    // parent image size used for root comments.
                    String url = CommonUtils.getThumbUrl(mediaBean, discussHolder.parentPicture.getLayoutParams().width, discussHolder.parentPicture.getLayoutParams().height, true);
                    discussHolder.parentPicture.displayUrl(url);
                }
            } else if (item.getParentDiscussType() == 1) {//显示被下次评论的文章
                discussHolder.parentText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(item.getParentText())) {
                    discussHolder.parentText.setText(item.getParentText());
                } else {
                    discussHolder.parentText.setText(context.getResources().getString(R.string.comment_detail_link));
                }

            }
        }
        //展示发布人头像
        if (!TextUtils.isEmpty(item.getHeadUrl())) {
            // The circle style is re-applied on every bind. An empty head URL shows the built-in
            // avatar drawable instead.
            discussHolder.avatar.setOptionsByName(ImageStyle.CIRCLE);
            ImageUrlBuilder builder = new ImageUrlBuilder(item.getHeadUrl()).setTargetSize(avatarSize, avatarSize);
            discussHolder.avatar.displayUrl(builder.toUrl());
        } else {
            discussHolder.avatar.displayResource(R.drawable.ic_avatar_comment_big);
        }
        String commentText = item.getText();

        //展示评论内容
        discussHolder.bodyText.setText("");
        // The text is cleared first so an empty comment leaves no text from a recycled row.
        // appendImageLink below adds to whatever text is here.
        if (TextUtils.isEmpty(commentText)) {
            discussHolder.bodyText.setVisibility(View.GONE);
        } else {
            discussHolder.bodyText.setVisibility(View.VISIBLE);
            discussHolder.bodyText.setTextColor(SkinManager.getInstance().getColor(R.color.white));
            discussHolder.bodyText.setText(commentText);
        }

        // Hidden by default. Only discussType 0 with a non-empty picture shows them again.
        discussHolder.picture.setVisibility(View.GONE);
        discussHolder.imageWrapper.setVisibility(View.GONE);
        //非0 显示文章
        if (item.getDiscussType() == 0) {
            if (!TextUtils.isEmpty(item.getPicture())) {
                discussHolder.imageWrapper.setVisibility(View.VISIBLE);
                discussHolder.picture.setVisibility(View.VISIBLE);
                int width = item.getPictureWidth();
                int height = item.getPictureHeight();
                // A zero or negative dimension falls back to a square of avatarSize, e.g. 0x300
                // becomes 70dp x 70dp. The view is then sized to the rect ImageSizeParams derives.
                if (height <= 0 || width <= 0) {
                    width = height = avatarSize;
                }
                ImageSizeParams params = new ImageSizeParams(width, height);
                Rect rect = params.getDstRect();
                UiUtils.setLayoutSize(discussHolder.picture, rect.width(), rect.height());
                MediaBean mediaBean = new MediaBean();
                mediaBean.setFileType(item.getPictureType());
                // The media bean gets the raw dimensions, not the fallback, so the tall-image
                // check below sees the raw values.
                mediaBean.setWidth(item.getPictureWidth());
                mediaBean.setHeight(item.getPictureHeight());
                mediaBean.setUrl(item.getPicture());
                mediaBean.setCover(item.getPicturePrintScreen());
                // Tall images, except gifs, are anchored at the top. Everything else is
                // center-cropped.
                if (ImageUrlBuilder.isTallImage(mediaBean.getWidth(), mediaBean.getHeight())
                        && !mediaBean.isGif()) {
                    discussHolder.picture.setScale(ImageView.ScaleType.FIT_START, ImageScaleType.FIT_START);
                } else {
                    discussHolder.picture.setScale(ImageView.ScaleType.CENTER_CROP, ImageScaleType.CENTER_CROP);
                }
                // Passes true while the connection is mobile.
                discussHolder.picture.setOnlyPlayGifOnLocal(NetworkMonitor.getInstance().isMobile());
                discussHolder.picture.displayMedia(mediaBean, true);
            }
        } else if (item.getDiscussType() == 1) {//文章跳转蓝色链接
            // Appends a link for the clicked content id after the comment text.
            TextSpanUtils.appendImageLink(context, discussHolder.bodyText, item.getClickContentId());
        } else {
            // Unknown discussType: besides the tip, the item's text in the list is overwritten.
            // Later binds and the reply bean built on click carry this text.
            TextSpanUtils.showUpgradeTip(discussHolder.bodyText);
            item.setText("wow~, 升级到最新版本才能查看此内容哦");
        }
        // The outsider label goes between the nickname and the hint. The hint is the "commented"
        // one for level 0 and the "replied" one otherwise.
        discussHolder.nickname.setText(item.getNickName() + (item.isOutsider() ? (" " + context.getResources().getString(R.string.circle_outside_person)) : ""));
        discussHolder.nickname.append(item.getLevel() == 0 ? commentHint : replyHint);//评论了你   回复了你

        discussHolder.time.setText(DateUtils.formatRelativeTime(item.getCreateTimeUnix()));//时间

        // These views share one ChildClickListener. rootView's id has no case there, so its clicks
        // are consumed without action.
        discussHolder.nickname.setOnClickListener(cl);
        discussHolder.replyButton.setOnClickListener(cl);
        discussHolder.avatar.setOnClickListener(cl);
        discussHolder.picture.setOnClickListener(cl);
        discussHolder.rootView.setOnClickListener(cl);
        // This lambda captures the item and position of this bind, unlike the child listener,
        // which reads the position at click time.
        discussHolder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item, v, position);
            }
        });
    }

    @Override
    public int getContentCount() {
        return items.size();
    }

    /**
     * Handles clicks on a row's child views by view id.
     */
    private class ChildClickListener implements View.OnClickListener {

        private RecyclerView.ViewHolder holder;

        public ChildClickListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Debounces the clicked view before acting.
            UiUtils.debounceClick(v);

            // The position is read at click time, so it follows moves made after binding.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            DiscussCenterBean item = items.get(position);
            Intent intent;
            switch (v.getId()) {
                case R.id.aiv_avatar: {//跳转人员中心
                    // In reply mode, avatar and nickname clicks do nothing. Otherwise context must
                    // be a BaseActivity for the cast below.
                    if (!replyMode) {
                        intent = new Intent(context, OtherCenterActivity.class);
                        intent.putExtra("userId", item.getUserId());
                        context.startActivity(intent);
                        ((BaseActivity) context).animateFadeRightIn();
                    }
                    break;
                }
                case R.id.fl_click_reply: {//回复评论
                    // Builds the reply target from the clicked item. The picture is copied only
                    // when its URL is non-empty.
                    DiscussLinkedList.DiscussBean bean = new DiscussLinkedList.DiscussBean();
                    bean.setParentId(item.getId());
                    bean.setOriginalId(item.getOriginalId());
                    bean.setLevel(item.getLevel());
                    bean.setNickName(item.getNickName());
                    bean.setHeadUrl(item.getHeadUrl());
                    bean.setText(item.getText());
                    bean.setOutsider(item.isOutsider());
                    if (!TextUtils.isEmpty(item.getPicture())) {
                        MediaBean mediaBean = new MediaBean();
                        mediaBean.setUrl(item.getPicture());
                        mediaBean.setWidth(item.getPictureWidth());
                        mediaBean.setHeight(item.getPictureHeight());
                        mediaBean.setFileType(item.getPictureType());
                        bean.setMediaBean(mediaBean);
                    }
                    bean.setCreateTimeUnix(item.getCreateTimeUnix());
                    // Reply mode opens the circle reply screen instead of the ordinary one.
                    if (replyMode) {
                        PostCommentActivity.startCircleReplyCallback(((BaseActivity) context), bean, true);
                    } else {
                        PostCommentActivity.startReplyCallback(((BaseActivity) context), bean, true);
                    }
                    break;
                }
                case R.id.tv_comment_picture: {
                    HairBallVideoImage videoImage = (HairBallVideoImage) v;
                    MediaBean mediaBean = videoImage.getMediaBean();
                    // No media bound to the picture view means no preview.
                    if (mediaBean == null) {
                        return;
                    }
                    ImagePreview.showMediaFrom(((BaseActivity) context), videoImage.getMediaBean(), videoImage.getThumbUrl(), v);
                    break;
                }
                case R.id.tv_nike: {
                    if (!replyMode) {
                        intent = new Intent(context, OtherCenterActivity.class);
                        intent.putExtra("userId", item.getUserId());
                        context.startActivity(intent);
                        ((BaseActivity) context).animateFadeRightIn();
                    }
                    break;
                }

                default:
                    break;

            }
        }
    }

    /**
     * Holds one notice row. Image options for avatar and parentPicture are set once here, not on
     * each bind.
     */
    public static class DiscussViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private AdoreImageView avatar;
        private TextView nickname;
        private TextView time;
        private TextView bodyText;
        private AdoreImageView parentPicture;
        private View replyButton;
        private HairBallVideoImage picture;
        private final ShapedLayout imageWrapper;
        private TextView parentText;

        public DiscussViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.aiv_avatar);//头像
            avatar.setOptionsByName(ImageStyle.CIRCLE);
            avatar.getOptions()
                    .setErrorImage(R.drawable.ic_avatar_comment_big)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            nickname = itemView.findViewById(R.id.tv_nike);//昵称
            time = itemView.findViewById(R.id.tv_time);
            replyButton = itemView.findViewById(R.id.fl_click_reply);//回复评论按钮
            bodyText = itemView.findViewById(R.id.tv_comment_body);//评论文本
            parentText = itemView.findViewById(R.id.tv_raw_comment_body);//被回复的评论
            parentPicture = itemView.findViewById(R.id.aiv_raw_comment_picture);//被回复的评论对应的发布
            parentPicture.setOptionsByName(ImageStyle.RECT);
            parentPicture.getOptions()
                    .setThumbnailMode(true)
                    .setDecodeGifImage(true)
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            picture = itemView.findViewById(R.id.tv_comment_picture);//评论图片
            imageWrapper = itemView.findViewById(R.id.wrap_layout_img);
            rootView = itemView.findViewById(R.id.layout_item_root);
        }
    }
}
