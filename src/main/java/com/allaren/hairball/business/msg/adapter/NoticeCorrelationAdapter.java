/*
 * Binds notices about the user's content. Type 1 rows show a single comment: a
 * nickname-commented-title line plus the comment body. Type 2 rows aggregate likes: a
 * count-prefixed line with a like icon and the body hidden. Because holders are recycled, each
 * bind resets the body color and link views and rewrites the time view's ALIGN_BOTTOM rule for its
 * type. The thumbnail appears only for noticeType 2. Row taps go to the base class's
 * itemClickListener, and onTagClick opens content detail from a view's String tag.
 */
package com.allaren.hairball.business.msg.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.model.response.NoticeCorrelationResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.TextSpanUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.shape.RoundCornerTransform;
import com.allaren.skin.SkinManager;

import java.util.List;

public class NoticeCorrelationAdapter extends LoadMoreAdapter
{
    /**
     * Side of the thumbnail in pixels, read from a dimension resource when the adapter is created.
     */
    private final int imageSize = App.appContext.getResources().getDimensionPixelSize(R.dimen.notice_correlation_img_size);

    /**
     * Width used for the body when it has not been laid out yet (getWidth() is 0): the screen
     * width minus 100dp.
     */
    private final int maxTextWidth = (int) (UiUtils.getScreenWidth() - AppUtils.dpToPx(100));

    final private List<NoticeCorrelationResponse> items;

    /**
     * Width of a six-character sample string, measured once with the first body view's paint and
     * reused for every later row.
     */
    private float sampleTextWidth;

    public NoticeCorrelationAdapter(Context context, RecyclerView parentView, @NonNull List<NoticeCorrelationResponse> items)
    {
        super(context, parentView);
        this.items = items;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        return new CorrelationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notice_correlation, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final NoticeCorrelationResponse item = items.get(position);
        final CorrelationViewHolder viewHolder = (CorrelationViewHolder) holder;
        // Reset on every bind because a recycled holder may carry another row's color and link
        // visibility.
        viewHolder.bodyView.setTextColor(SkinManager.getInstance().getColor(R.color.white));
        viewHolder.bodyLinkView.setVisibility(View.GONE);
        viewHolder.titleLinkView.setVisibility(View.GONE);
        if (item.getType() == 1)
        {
            // Removes the ALIGN_BOTTOM rule that a type 2 bind may have left on this recycled time
            // view.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.timeView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
            viewHolder.timeView.setLayoutParams(layoutParams);
            viewHolder.bodyView.setVisibility(View.VISIBLE);

            StringBuilder stringBuilder = new StringBuilder();
            boolean emptyUserNick = TextUtils.isEmpty(item.getNickName());
            // Nickname "Ann" and title "T" give "Ann  评论了 T" with 3 as the span length. An empty
            // nickname becomes "xxx", also length 3.
            stringBuilder.append((emptyUserNick ? "xxx" : item.getNickName()) + "  评论了 " + item.getContentTitle());
            CharSequence charSequence = TextSpanUtils.buildSpannedText(stringBuilder.toString(), emptyUserNick ? 3 : item.getNickName().length(), 0, false);
            viewHolder.nameView.setText(charSequence);
            // Clears the like icon that type 2 rows put on this view.
            viewHolder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

            if (null != item.getHbDiscuss())
            {
                //评论媒体类型，0、1 以外的类型提示升级
                int discussType = item.getHbDiscuss().getDiscussType();
                //评论文字
                String discussText = item.getHbDiscuss().getText();
                float descTextWidth = viewHolder.bodyView.getPaint().measureText(discussText);
                if (sampleTextWidth <= 0)
                {
                    //一二三四五六 6字
                    sampleTextWidth = viewHolder.bodyView.getPaint().measureText("一二三四五六");
                }
                int tvBodyWidth = viewHolder.bodyView.getWidth();
                int bodyWidth = tvBodyWidth == 0 ? maxTextWidth : tvBodyWidth;
                // True when the comment text plus the sample leaves no room. For example, a body
                // width of 600 with text 450 and sample 180 gives 600 < 630, so the picture label
                // is dropped.
                boolean noMoreWidthExceptSample = bodyWidth < descTextWidth + sampleTextWidth;
                if (discussType == 0 || discussType == 1)
                {
                    if (discussType == 0)
                    {
                        boolean hasPic = !TextUtils.isEmpty(item.getHbDiscuss().getPicture());
                        //文字评论
                        String tButtonText = " {L} 图片评论 ";
                        if (!TextUtils.isEmpty(discussText))
                            discussText += " ";
                        // Text "nice" with a picture and enough room becomes "nice  {L} 图片评论 ".
                        // Without a picture, only the text with its trailing space remains.
                        String text = discussText + (hasPic ? (noMoreWidthExceptSample ? "" : tButtonText) : "");
                        // The drawable and the final flag are passed only when a picture exists.
                        CharSequence spanned = TextSpanUtils.buildSpannedText(text, 0, hasPic ? R.drawable.ic_comment_no_click_picture : 0, hasPic);
                        viewHolder.bodyView.setText(spanned);
                    }
                    else
                    {
                        String text = "{L} 图片链接 ";
                        if (!TextUtils.isEmpty(discussText))
                            discussText += " ";
                        // Picture-link comments always carry the link label unless the width test
                        // removes it.
                        String replaceText = discussText + (noMoreWidthExceptSample ? "" : text);
                        CharSequence linkText = TextSpanUtils.buildSpannedText(replaceText, 0, R.drawable.ic_comment_no_click_picture_link, true);
                        viewHolder.bodyView.setText(linkText);
                    }
                }
                else
                {
                    // Any discuss type other than 0 or 1 shows the upgrade tip and fixed text.
                    TextSpanUtils.showUpgradeTip(viewHolder.bodyView);
                    String unsupport = "wow~, 升级到最新版本才能查看此内容哦";
                    viewHolder.bodyView.setText(unsupport);
                }
            }
            else
            {
                // A type 1 notice with no comment object gets fixed placeholder text.
                viewHolder.bodyView.setText("神秘回复");
            }

        }
        else if (item.getType() == 2)
        {
            viewHolder.bodyView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.timeView.getLayoutParams();
            // Type 2 hangs the time view off the thumbnail's bottom edge.
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_detail_body);
            viewHolder.timeView.setLayoutParams(layoutParams);
            StringBuilder stringBuilder = new StringBuilder();
            int drawableRes = 0;
            // Starts with the count, for example 12 gives "12个人".
            stringBuilder.append(item.getTotal()).append("个人");
            if (item.getNoticeType() == 1)
            {
                stringBuilder.append(" 赞了你的评论 ");
                if (item.getHbDiscuss() != null)
                {
                    int discussType = item.getHbDiscuss().getDiscussType();
                    // Non-empty comment text is appended as is and no drawable is used. The labels
                    // apply only to empty text of type 0 or 1.
                    if (!TextUtils.isEmpty(item.getHbDiscuss().getText()))
                    {
                        stringBuilder.append(item.getHbDiscuss().getText());
                    }
                    else if (discussType == 0)
                    {
                        //文字评论
                        String tButtonText = " {L} 图片评论 ";
                        drawableRes = R.drawable.ic_comment_no_click_picture;
                        stringBuilder.append(tButtonText);
                    }
                    else if (discussType == 1)
                    {
                        String tButtonText = " {L} 图片链接 ";
                        drawableRes = R.drawable.ic_comment_no_click_picture_link;
                        stringBuilder.append(tButtonText);
                    }
                }
            }
            else
            {
                // Likes on content name the content title instead of a comment.
                stringBuilder.append(" 赞了 ").append(item.getContentTitle());
            }
            // The span length is the count's digits plus 2, so total 12 gives 4, covering "12个人".
            CharSequence charSequence = TextSpanUtils.buildSpannedText(stringBuilder.toString(), String.valueOf(item.getTotal()).length() + 2, drawableRes, true);
            viewHolder.nameView.setText(charSequence);
            viewHolder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_notice_correlation_like, 0, 0, 0);
        }

        //头像
        if (item.getNoticeType() == 2)
        {
            // Thumbnail only for noticeType 2. INVISIBLE rather than GONE keeps its space, which
            // the type 2 time alignment depends on.
            viewHolder.imageView.setVisibility(TextUtils.isEmpty(item.getHeadUrl()) ? View.INVISIBLE : View.VISIBLE);
            if (!TextUtils.isEmpty(item.getHeadUrl()))
            {
                ImageUrlBuilder imageUrlBuilder = new ImageUrlBuilder(item.getHeadUrl());
                // Asks for an imageSize square, cropped, using the item's own image width and
                // height as the request size.
                String avatarUrl = imageUrlBuilder
                        .setTargetSize(imageSize, imageSize)
                        .setOriginal(true)
                        .setRequestSize(item.getHeadUrlWidth(), item.getHeadUrlHeight())
                        .setCropMode(true)
                        .toUrl();
                viewHolder.imageView.displayUrl(avatarUrl);
            }
        }
        else
        {
            viewHolder.imageView.setVisibility(View.INVISIBLE);
        }

        viewHolder.timeView.setText(DateUtils.formatRelativeTime(item.getUpdateTimeUnix()));
        // Forwards the item, the row view and the bind-time position to the base class's
        // itemClickListener, and does nothing if none is set.
        viewHolder.itemView.setOnClickListener(v ->
        {
            if (itemClickListener != null)
                itemClickListener.onItemClick(item, viewHolder.itemView, position);
        });
    }

    /**
     * Ignores a null view or a tag that is not a String. An empty tag shows a link-invalid toast,
     * and any other value opens that content's detail.
     */
    public void onTagClick(View view)
    {
        if (null == view || !(view.getTag() instanceof String))
        {
            return;
        }
        String contentId = (String) view.getTag();
        if (!TextUtils.isEmpty(contentId))
        {
            DetailActivity.startById(context, contentId);
        }
        else
        {
            ToastUtils.showError("链接失效");
        }
    }

    @Override
    public int getContentCount()
    {
        return items.size();
    }

    /**
     * Caches the row's views. Both link views are only ever hidden in this adapter.
     */
    static class CorrelationViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView nameView;
        private final TextView bodyView;
        private final TextView timeView;
        private final View bodyLinkView;
        private final View titleLinkView;
        private final AdoreImageView imageView;

        public CorrelationViewHolder(View itemView)
        {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.tv_name);
            this.bodyView = itemView.findViewById(R.id.tv_body);
            this.timeView = itemView.findViewById(R.id.tv_time);
            this.bodyLinkView = itemView.findViewById(R.id.btn_body_link);
            this.titleLinkView = itemView.findViewById(R.id.btn_title_link);
            this.imageView = itemView.findViewById(R.id.iv_detail_body);

            // Rounded-rectangle thumbnail with 2dp corners and the shared fade-in displayer.
            this.imageView.setOptionsByName(ImageStyle.ROUND_RECT);
            this.imageView.getOptions().setShaper(new RoundCornerTransform(AppUtils.dpToPx(2)))
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }
    }
}
