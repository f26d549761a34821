/*
 * Binds feedback entries to rows in a load-more RecyclerView. Each row shows the user's
 * description, an optional image and the first reply, and rows with no reply are collapsed to zero
 * size. Numbers inside the reply become clickable spans. Tapping one opens a dialog that copies
 * the number or dials it. The entry list belongs to the owning activity, and the adapter only
 * reads it.
 */
package com.allaren.hairball.business.setting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageSizeParams;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.model.entity.FeedbackBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.old.LinearListDialog;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class FeedbackAdapter extends LoadMoreAdapter {
    /**
     * The activity's own list instance, so changes the activity makes are seen on the next bind.
     */
    private List<FeedbackBean> feedbacks;

    public FeedbackAdapter(Context context, RecyclerView recyclerView,
                           List<FeedbackBean> data) {
        super(context, recyclerView);
        feedbacks = data;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_feedback, parent, false);
        return new FeedbackViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FeedbackBean bean = feedbacks.get(position);
        final FeedbackViewHolder feedbackHolder = (FeedbackViewHolder) holder;

        final List<FeedbackBean.ReplyBean> replyList = bean.getReplyList();
        // A row without replies is shrunk to 0x0 instead of being removed, so positions still line
        // up with `feedbacks` indices and getContentCount.
        if (replyList == null || replyList.isEmpty()) {
            UiUtils.setLayoutSize(feedbackHolder.itemView, 0, 0);
            return;
        } else {
            // -1 and -2 equal MATCH_PARENT and WRAP_CONTENT; resetting the size is needed because
            // a recycled holder may have been collapsed for an earlier entry.
            UiUtils.setLayoutSize(feedbackHolder.itemView, -1, -2);
        }

        feedbackHolder.descriptionView.setText(bean.getDescription());

        bindMedia(feedbackHolder, bean.getFeedbackImg());

        // Only the first reply is shown, even when the entry has several.
        final FeedbackBean.ReplyBean reply = replyList.get(0);
        feedbackHolder.replyTimeView.setText(DateUtils.formatRelativeTime(reply.getCreateTime()));
        feedbackHolder.replyContentView.setText(reply.getDescription());
        // make every number found in the reply clickable
        Matcher matcher = CommonUtils.numberPattern.matcher(reply.getDescription());
        // Each match gets its own span over [start, end), and `num` is copied per iteration so
        // each lambda keeps its own number.
        while (matcher.find()) {
            final String num = matcher.group();
            feedbackHolder.replyContentView.setClickSpan(v -> {
                // Clears the pressed look before the dialog opens.
                UiUtils.cancelPressedState(v);
                showReplyActions(num);
            }, matcher.start(), matcher.end(), 0xFF6984B0);
        }
    }

    @Override
    public int getContentCount() {
        return feedbacks.size();
    }

    /**
     * The image view is shown only for a non-null media item with a URL that reports itself as an
     * image; any other case hides it with GONE. The view is sized to the destination rectangle
     * that ImageSizeParams derives from the real width and height.
     */
    private void bindMedia(FeedbackViewHolder holder, final MediaBean feedbackImg) {
        if (feedbackImg != null && feedbackImg.getUrl() != null && feedbackImg.isImage()) {
            holder.feedbackImageView.setVisibility(View.VISIBLE);

            int realWidth = feedbackImg.getWidth();
            int realHeight = feedbackImg.getHeight();
            ImageSizeParams sizeParams = new ImageSizeParams(realWidth, realHeight);
            Rect dstRect = sizeParams.getDstRect();
            UiUtils.setLayoutSize(holder.feedbackImageView, dstRect.width(), dstRect.height());

            // Tall still images are aligned to the top (FIT_START) so their start stays visible;
            // GIFs and other images are center-cropped.
            if (!feedbackImg.isGif() && ImageUrlBuilder.isTallImage(realWidth, realHeight)) {
                holder.feedbackImageView.setScaleType(ImageView.ScaleType.FIT_START);
            } else {
                holder.feedbackImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // GIFs load from their full URL; other images load a thumbnail sized to the
            // destination rect, and that thumbnail URL plus the tapped view go to the preview.
            if (feedbackImg.isGif()) {
                holder.feedbackImageView.displayImage(feedbackImg.getUrl());

                holder.feedbackImageView.setOnClickListener(v -> {
                    ImagePreview.showMedia((BaseActivity) context, feedbackImg, null);
                });
            } else {
                final String thumbUrl = CommonUtils.getThumbUrl(feedbackImg, dstRect.width(), dstRect.height(), false);
                holder.feedbackImageView.displayImage(thumbUrl);

                holder.feedbackImageView.setOnClickListener(v -> {
                    ImagePreview.showMediaFrom((BaseActivity) context, feedbackImg, thumbUrl, v);
                });
            }
        } else {
            holder.feedbackImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog option order must match the switch below: position 0 copies the number and
     * position 1 dials it, each reporting failure with a toast.
     */
    private void showReplyActions(final String number) {
        List<String> list = new ArrayList<>();
        list.add("复制");
        list.add("拨打号码");

        LinearListDialog.Builder builder = new LinearListDialog.Builder(list, (Activity) context)
                .setShowCancel(true)
                .setGravityMode(1);
        builder.setOnItemClickListener((position, item, dialog) -> {
            switch (position) {
                case 0:
                    if (CommonUtils.copyToClipboard(context, number)) {
                        ToastUtils.showToast(R.string.toast_comment_copy_success);
                    } else {
                        ToastUtils.showError(R.string.toast_comment_copy_err);
                    }
                    break;
                case 1:
                    if (!UiUtils.dial(context, number)) {
                        ToastUtils.showError("拨打失败");
                    }
                    break;
            }
        });
        builder.build().show();
    }

    /**
     * Sets up the image view's options once per holder (rect style, GIF mark, GIF decoding with a
     * transition displayer), so binds only change size, scale and URL.
     */
    private static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        private TextView replyTimeView;
        private TextView replyContentView;
        private TextView descriptionView;
        private AdoreImageView feedbackImageView;

        public FeedbackViewHolder(View itemView) {
            super(itemView);
            replyTimeView = itemView.findViewById(R.id.tv_reply_time);
            replyContentView = itemView.findViewById(R.id.tv_reply_content);
            descriptionView = itemView.findViewById(R.id.tv_feedback_description);
            feedbackImageView = itemView.findViewById(R.id.iv_feedback_image);

            feedbackImageView.setOptionsByName(ImageStyle.RECT);
            feedbackImageView.setShowGifMark(true);
            feedbackImageView.getOptions().setDecodeGifImage(true).setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }
    }
}
