/*
 * Binds a paged list of circle interaction notices (forward of a post, like of a post, like of a
 * comment) into rows. Each row shows the actor's avatar, the actor's nickname followed by a gray
 * action phrase, a relative time and an optional right-hand thumbnail. The LoadMoreAdapter base
 * calls createContentViewHolder and bindContentViewHolder for content rows and takes their count
 * from getContentCount. Each bind attaches a new ItemClickListener that reads the holder's adapter
 * position at click time and opens a circle page or a content detail page according to the row's
 * kind.
 */
package com.allaren.hairball.business.msg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.model.entity.DiscussCenterBean;
import com.allaren.hairball.model.response.MsgCircleInteractionResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.image.shape.RoundCornerTransform;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.TextSpanUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.skin.SkinManager;

import java.util.List;

public class MsgCircleInteractionAdapter extends LoadMoreAdapter
{
    /**
     * Pixel size for 33dp, computed once when the class loads and used to request a matching
     * avatar URL.
     */
    private static final int avatarSize = (int) AppUtils.dpToPx(33);

    /**
     * Side of the square right-hand thumbnail, read from a dimension resource through
     * App.appContext at class load, so that context must exist before this class is first touched.
     */
    private static final int rightImageSide = App.appContext.getResources().getDimensionPixelSize(R.dimen.msg_circle_interaction_right_img_side);

    /**
     * Kept by reference from the constructor, so the owner changes this same list and then
     * notifies the adapter.
     */
    private final List<MsgCircleInteractionResponse> responses;

    public MsgCircleInteractionAdapter(Context context, RecyclerView parentView, List<MsgCircleInteractionResponse> responses)
    {
        super(context, parentView);
        this.responses = responses;
        setTriggerCount(3);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating with attachToRoot false gives the item layout params from the parent while
        // leaving the attach step to RecyclerView.
        return new CircleInteractionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_msg_circle_interaction, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Holders of any other type are left untouched.
        if (holder instanceof CircleInteractionViewHolder)
        {
            // The listener keeps the holder rather than the bind-time position, so a click after
            // inserts or removals still resolves to the item now in that row.
            ItemClickListener itemClickListener = new ItemClickListener(holder);
            MsgCircleInteractionResponse msgBaseNoticeResponse = responses.get(position);
            CircleInteractionViewHolder interactionViewHolder = (CircleInteractionViewHolder) holder;
            // A null entry becomes a placeholder row with hidden picture, fallback text and
            // default avatar. Its click listener is cleared so a recycled row cannot still open
            // the item it showed before.
            if (null == msgBaseNoticeResponse)
            {
                interactionViewHolder.pictureView.setVisibility(View.GONE);
                interactionViewHolder.nicknameView.setText("外星人不知道干了些什么");
                interactionViewHolder.timeView.setText("未知时间");
                interactionViewHolder.rootView.setOnClickListener(null);
                interactionViewHolder.avatarView.displayResource(R.drawable.ic_avatar_comment_big);
            }
            else
            {
                //bodyMediaBean用于显示右侧图片
                boolean isHasImageContent = msgBaseNoticeResponse.getBodyMediaBean() != null;
                // The first three branches show the picture and allow two lines with 85dp right
                // padding so the text clears it. The last branch hides the picture and allows one
                // line with 30dp padding. Every branch sets visibility, max lines and padding
                // because recycled holders would otherwise keep the previous row's values.
                if (isHasImageContent)
                {
                    interactionViewHolder.pictureView.setVisibility(View.VISIBLE);
                    // Media thumbnails are requested at rightImageSide in both dimensions.
                    String thumbUrl = CommonUtils.getThumbUrl(msgBaseNoticeResponse.getBodyMediaBean(), rightImageSide, rightImageSide, true);
                    interactionViewHolder.pictureView.displayUrl(thumbUrl);
                    interactionViewHolder.nicknameView.setMaxLines(2);
                    interactionViewHolder.nicknameView.setPaddingFloat(0, 0, AppUtils.dpToPx(85), 0);
                }
                else if ("link".equals(msgBaseNoticeResponse.getFileType()))
                {
                    // A link without media gets a fixed placeholder drawable instead of a loaded
                    // URL.
                    interactionViewHolder.pictureView.setVisibility(View.VISIBLE);
                    interactionViewHolder.pictureView.displayResource(R.drawable.ic_html_default);
                    interactionViewHolder.nicknameView.setMaxLines(2);
                    interactionViewHolder.nicknameView.setPaddingFloat(0, 0, AppUtils.dpToPx(85), 0);
                }
                else if ("alink".equals(msgBaseNoticeResponse.getFileType()))
                {
                    // Same layout as the link case, with the other placeholder drawable.
                    interactionViewHolder.pictureView.setVisibility(View.VISIBLE);
                    interactionViewHolder.pictureView.displayResource(R.drawable.ic_audio_default);
                    interactionViewHolder.nicknameView.setMaxLines(2);
                    interactionViewHolder.nicknameView.setPaddingFloat(0, 0, AppUtils.dpToPx(85), 0);
                }
                else
                {
                    interactionViewHolder.pictureView.setVisibility(View.GONE);
                    interactionViewHolder.nicknameView.setMaxLines(1);
                    interactionViewHolder.nicknameView.setPaddingFloat(0, 0, AppUtils.dpToPx(30), 0);
                }

                // Builds the action phrase by kind. For kind 1 the circle name is quoted, so group
                // "Cats" gives the forward phrase followed by "Cats" in double quotes.
                StringBuffer stringBuffer = new StringBuffer();
                //kind	互动类型	[1:转发,2:赞,3:评论点赞]
                switch (msgBaseNoticeResponse.getKind())
                {
                    case 1:
                        stringBuffer.append("转发了你的动态到圈子: ").append("\"")
                                .append(msgBaseNoticeResponse.getGroup()).append("\"");
                        break;
                    case 2:
                        stringBuffer.append("赞了你的动态");
                        break;
                    case 3:
                        stringBuffer.append("赞了你的评论 ");
                        break;
                    default:
                        stringBuffer.append("xxxxx");
                        break;
                }

                // The color span covers the whole phrase and comes from SkinManager, so it follows
                // the active skin.
                SpannableString spannableString = new SpannableString(stringBuffer.toString());
                spannableString.setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark)),
                        0, stringBuffer.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The nickname plus one space is set as plain text and the colored phrase is
                // appended, so only the phrase is gray. A null nickname formats as "null ".
                interactionViewHolder.nicknameView.setText(String.format("%s ", msgBaseNoticeResponse.getNickName()));
                interactionViewHolder.nicknameView.append(spannableString);

                //按评论媒体类型追加评论内容，未知类型提示升级
                if (msgBaseNoticeResponse.getKind() == 3)
                {
                    // Comment content is appended only for kind 3 with a non-null comment. Kinds 1
                    // and 2 show just the action.
                    if (msgBaseNoticeResponse.getComment() != null)
                    {
                        DiscussCenterBean centerBean = msgBaseNoticeResponse.getComment();
                        // Type 0 is a text comment: non-empty text is appended in gray, while
                        // empty text gets a picture-comment label. Type 1 gets a picture-link
                        // label. Any other type falls to the upgrade prompt.
                        switch (centerBean.getDiscussType())
                        {
                            case 0:
                                String discussText = centerBean.getText();
                                if (!TextUtils.isEmpty(discussText))
                                {
                                    SpannableString spanDiscussText = new SpannableString(discussText);
                                    spanDiscussText.setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark)),
                                            0, discussText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    interactionViewHolder.nicknameView.append(spanDiscussText);
                                }
                                else
                                {
                                    // The label comes from TextSpanUtils, built from a template
                                    // containing {L} and a drawable resource.
                                    CharSequence spanned = TextSpanUtils.buildSpannedText("{L} 图片评论 ", 0, R.drawable.ic_comment_no_click_picture, true);
                                    interactionViewHolder.nicknameView.append(spanned);
                                }
                                break;
                            case 1:
                                CharSequence spanned = TextSpanUtils.buildSpannedText("{L} 图片链接 ", 0, R.drawable.ic_comment_no_click_picture_link, true);
                                interactionViewHolder.nicknameView.append(spanned);
                                break;
                            default:
                                String unsupport = "wow~, 升级到最新版本才能查看此内容哦";
                                SpannableString spanUnSupportText = new SpannableString(unsupport);
                                spanUnSupportText.setSpan(new ForegroundColorSpan(SkinManager.getInstance().getColor(R.color.global_text_gray_dark_max)),
                                        0, unsupport.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                // Uses setText rather than append, so for an unknown comment type
                                // the whole line, nickname and action included, becomes the prompt
                                // in the darker gray.
                                interactionViewHolder.nicknameView.setText(spanUnSupportText);
                                break;
                        }
                    }
                }

                // An empty head URL shows the default avatar drawable. Otherwise the URL is
                // rebuilt to request an avatarSize square.
                if (!TextUtils.isEmpty(msgBaseNoticeResponse.getHeadUrl()))
                {
                    String avatarUrl = new ImageUrlBuilder(msgBaseNoticeResponse.getHeadUrl())
                            .setTargetSize(avatarSize, avatarSize).toUrl();
                    interactionViewHolder.avatarView.displayUrl(avatarUrl);
                }
                else
                {
                    interactionViewHolder.avatarView.displayResource(R.drawable.ic_avatar_comment_big);
                }
                interactionViewHolder.timeView.setText(DateUtils.formatRelativeTime(msgBaseNoticeResponse.getCreateTime()));
                // Only the non-null branch makes the row clickable.
                interactionViewHolder.rootView.setOnClickListener(itemClickListener);
            }
        }
    }

    @Override
    public int getContentCount()
    {
        return responses.size();
    }

    /**
     * Caches the row's views and sets each image view's loading style once per holder, not once
     * per bind.
     */
    public static class CircleInteractionViewHolder extends RecyclerView.ViewHolder
    {
        private final View rootView;
        private AdoreImageView avatarView;
        private TextView nicknameView;
        private TextView timeView;
        private AdoreImageView pictureView;

        CircleInteractionViewHolder(View itemView)
        {
            super(itemView);
            this.avatarView = itemView.findViewById(R.id.aiv_avatar);
            // Circular avatar that shows the default avatar while loading and fades in through the
            // shared transition displayer.
            this.avatarView.setOptionsByName(ImageStyle.CIRCLE);
            this.avatarView.getOptions().setLoadingImage(R.drawable.ic_avatar_comment_big).
                    setDisplayer(ImageLoaderConfig.transitionDisplayer);

            this.nicknameView = itemView.findViewById(R.id.tv_nike);
            this.timeView = itemView.findViewById(R.id.tv_time);
            pictureView = itemView.findViewById(R.id.aiv_raw_comment_picture);
            pictureView.setOptionsByName(ImageStyle.RECT);
            // The thumbnail gets 2dp rounded corners and uses the shared placeholder color for
            // both the loading and the error state.
            pictureView.getOptions().setShaper(new RoundCornerTransform(AppUtils.dpToPx(2))).setDisplayer(ImageLoaderConfig.transitionDisplayer).setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setLoadingImage(ImageLoaderConfig.placeholderColor)
                    .setErrorImage(ImageLoaderConfig.placeholderColor);
            // The row root is the only view bindContentViewHolder gives a click listener to.
            rootView = itemView.findViewById(R.id.layout_item_root);
        }
    }

    /**
     * Inner class, so it reads the adapter's responses and context as they are at click time.
     */
    private class ItemClickListener implements View.OnClickListener
    {
        private RecyclerView.ViewHolder holder;

        public ItemClickListener(RecyclerView.ViewHolder holder)
        {
            this.holder = holder;
        }

        @Override
        public void onClick(View v)
        {
            // Briefly disables the tapped view so a quick double tap does not open two screens.
            UiUtils.disableClickTemporarily(v);
            int position = holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an adapter item, for example after
            // removal, so the tap is dropped.
            if (position == RecyclerView.NO_POSITION)
            {
                return;
            }
            MsgCircleInteractionResponse response = responses.get(position);

            // Acts only on the two listed view ids. Any other id does nothing.
            switch (v.getId())
            {
                case R.id.layout_item_root:
                case R.id.tv_comment_body:
                    //kind	互动类型	[1:转发,2:赞,3:评论点赞]
                    switch (response.getKind())
                    {
                        // Kind 0 and unlisted kinds do nothing. Kind 1 opens the circle by group
                        // id and name, which requires context to be a BaseActivity because of the
                        // cast. Kinds 2 and 3 open the content detail using the content id as a
                        // string, the group id and 1.
                        case 0:
                            break;
                        case 1:
                            CircleDetailActivity.startById((BaseActivity) context, response.getGroupId(), response.getGroup());
                            break;
                        case 2:
                        case 3:
                            DetailActivity.startCircle(context, response.getContentId() + "", response.getGroupId(), 1);
                    }
                    break;
            }
        }
    }
}
