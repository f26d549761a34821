/*
 * Builds the rows of a hot-list detail screen in one RecyclerView: a title row at position 0, one
 * row per media item, an author and info row, then either the comment rows or a single status row
 * when there are no comments. getContentCount, getContentViewType and getHeaderCount share the
 * same position arithmetic over topBean's media list and discussList, so any change to one must be
 * matched in the others. createContentViewHolder and bindContentViewHolder dispatch on the view
 * type numbers 1 to 8, and each bind method reads the shared fields at bind time. The public
 * mutators change topBean or discussList first and then post the matching notify calls so the list
 * animates row by row.
 */
package com.allaren.hairball.business.listtop.detail;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.main.view.audio.BaseAudioView;
import com.allaren.hairball.business.web.ui.CommentWebViewActivity;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageSizeCalculate;
import com.allaren.hairball.component.imageloader.ImageSizeParams;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.imageloader.drawable.PlaceholderDrawableProvider;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.component.preview.VideoPreview;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.TextSpanUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.ScrollTextView;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.AutoLineFeedLayout;
import com.allaren.hairball.widget.layout.ShapedLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.video.HairBallVideoImage;
import com.allaren.hairball.widget.video.ImageScaleType;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 热榜详情适配器
 */

public class ListTopDetailAdapter extends LoadMoreAdapter implements ImagePreview.ImagePreviewDelegate
{

    /**
     * Logging tag built from the class name.
     */
    private static final String TAG = ListTopDetailAdapter.class.getName();
    /**
     * Pixel size requested for avatar images. Comment rows load every avatar URL at this size,
     * even when the view is sized smaller.
     */
    private static final int AVATAR_SIZE = (int) AppUtils.dpToPx(15);
    /**
     * Layout size of a top-level comment avatar. It is the same 15dp as AVATAR_SIZE.
     */
    private static final int AVATAR_SIZE_LARGE = (int) AppUtils.dpToPx(15);
    /**
     * Layout size of a reply avatar. It is also added to the avatar margins to indent level-3
     * comment text.
     */
    private static final int AVATAR_SIZE_SMALL = (int) AppUtils.dpToPx(13);

    /**
     * The post being shown. Its media list sets where the comment rows start, so a null topBean
     * gives zero header rows and zero content rows.
     */
    private ListTopBean topBean;
    /**
     * Flat list of comments in display order, each with a level. Row i of the comment section
     * binds discussList.get(i). It is shared with every CommentClickListener.
     */
    private DiscussLinkedList discussList;
    /**
     * Optional thumbnail URLs, matched to the media list by index. The media binders use them only
     * when their count equals the media count.
     */
    private List<String> thumbUrls;
    /**
     * When true, the post is shown as forwarded: the tag row is disabled, the author row click
     * does nothing and the info row shows the source circle instead of the link host.
     */
    private final boolean isForwarded;
    /**
     * Receives user, comment, vote, more and retry actions. Every use is guarded by a null check,
     * so actions are dropped until setOnItemClickListener is called.
     */
    private OnCommentActionListener listener;
    /**
     * Sentinel passed back into updateDiscussCount. No code in this class assigns it, so it stays
     * at -99 and makes those calls redraw the info row without changing the count.
     */
    private int lastCount = -99;
    /**
     * While true, an empty comment section shows a loading state instead of the empty message. It
     * is cleared by markLoaded or by the first addDiscussList call.
     */
    private boolean firstLoad = true;

    /**
     * discussList is stored as given and dereferenced without null checks in the count, bind and
     * mutation methods. A null thumb list becomes an empty list, so the size checks in the binders
     * never fail on null.
     */
    public ListTopDetailAdapter(Context context, RecyclerView recyclerView, ListTopBean bean, ArrayList<String> thumb, DiscussLinkedList discussList, boolean isForwarded)
    {
        super(context, recyclerView);
        topBean = bean;
        this.discussList = discussList;
        this.isForwarded = isForwarded;
        thumbUrls = thumb == null ? new ArrayList<>() : thumb;
    }

    @Override
    protected int getTriggerCount()
    {
        // Header rows plus nine. For example, with three media items the header count is 5 and
        // this returns 14.
        return getHeaderCount() + 10 - 1;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int itemType)
    {
        RecyclerView.ViewHolder holder = null;
        // Media rows use types 2 to 5. Types 2 and 3 share the same content layout, and the holder
        // decides what fills its display frame. An unknown type falls through and returns null.
        if (itemType == 1)
        {
            View view = inflater.inflate(R.layout.item_detail_title, parent, false);
            holder = new TitleViewHolder(view);
        } else if (itemType == 2)
        {
            View view = inflater.inflate(R.layout.item_detail_content, parent, false);
            holder = new ContentDefaultViewHolder(view);
        } else if (itemType == 8)
        {
            View view = inflater.inflate(R.layout.item_detail_info, parent, false);
            holder = new InfoViewHolder(view);
        } else if (itemType == 6)
        {
            View view = inflater.inflate(R.layout.item_detail_comment, parent, false);
            holder = new CommentViewHolder(view);
        } else if (itemType == 7)
        {
            View view = inflater.inflate(R.layout.common_state_head_layout, parent, false);
            holder = new CommentStatusHolder(view);
        } else if (itemType == 3)
        {
            View view = inflater.inflate(R.layout.item_detail_content, parent, false);
            holder = new ContentVideoViewHolder(view);
        } else if (itemType == 4)
        {
            View view = inflater.inflate(R.layout.layout_list_top_audio, parent, false);
            holder = new AudioViewHolder(view);
        } else if (itemType == 5)
        {
            View view = inflater.inflate(R.layout.layout_list_top_html, parent, false);
            holder = new HtmlViewHolder(view);
        }
        return holder;
    }

    /**
     * Lets the image preview find the on-screen view for media index i. The view is looked up by
     * adapter position.
     */
    @Override
    @Nullable
    public View getView(MediaBean bean, int index)
    {
        // Media index i sits at adapter position i + 1 because position 0 is the title row. The
        // lookup returns null when that row is not currently laid out.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index + 1);
        // Video rows return their cover frame. Other rows return a view with id image_view, which
        // is null if the row has no such child.
        return holder != null
                ? holder.getItemViewType() == 3 ? holder.itemView.findViewById(R.id.aiv_video_frame)
                : holder.itemView.findViewById(R.id.image_view) : null;
    }

    /**
     * The preview animation bounds do not depend on the view. They span the full screen width and
     * reach from the list's top padding to the screen height.
     */
    @Override
    public RectF getBounds(View view)
    {
        return new RectF(0.0F, recyclerView.getPaddingTop(), UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Media binders receive the raw adapter position and convert it with position - 1. Comment
        // rows receive their index into discussList instead.
        switch (holder.getItemViewType())
        {
            case 1:

                bindTitle((TitleViewHolder) holder);

                break;
            case 2:

                bindContentDefault((ContentDefaultViewHolder) holder, position);

                break;
            case 3:

                bindVideo((ContentVideoViewHolder) holder, position);

                break;
            case 4:

                bindAudio((AudioViewHolder) holder, position);

                break;
            case 5:

                bindHtml((HtmlViewHolder) holder, position);

                break;
            case 6:

                // Subtracting the header count turns the adapter position into a discussList
                // index. For example, with 3 media items, position 7 binds comment 2.
                bindComment((CommentViewHolder) holder, position - getHeaderCount());

                break;
            case 7:

                bindCommentStatus((CommentStatusHolder) holder);

                break;
            case 8:

                bindInfo((InfoViewHolder) holder);

                break;
        }
    }

    /**
     * With N media items, an empty comment list gives N + 3 rows: title, media, info and one
     * status row. With C comments it gives N + C + 2. A missing post, or a post with no media,
     * shows nothing at all.
     */
    @Override
    public int getContentCount()
    {
        // Example: 2 media and 0 comments give 5 rows. 2 media and 4 comments give 8 rows.
        return topBean == null || topBean.getMedias().size() == 0 ? 0 :
                discussList.size() == 0 ? topBean.getMedias().size() + 1 + 1 + 1 : topBean.getMedias().size() + discussList.size() + 1 + 1;
    }

    // 1 title, 2 default media, 3 video, 4 audio, 5 html, 6 comment, 7 comment state, 8 info
    @Override
    public int getContentViewType(int position)
    {
        // Position 0 is the title. Positions 1..N are media. Position N + 1 is the info row. Every
        // later position is a comment, or the status row when the list is empty. This layout must
        // match getHeaderCount (N + 2) and getContentCount.
        int viewType;
        if (position == 0)
        {
            viewType = 1;
        } else if (position <= topBean.getMedias().size() - 1 + 1)
        {
            // If no media bean exists for the position, the row falls back to the plain image type
            // (2).
            ListTopMediaBean mediaBean = getMediaAt(position);

            if (mediaBean != null)
            {
                if (mediaBean.isVideo())
                {
                    viewType = 3;
                } else if (mediaBean.isAudio())
                {
                    viewType = 4;
                } else if (mediaBean.isHtml())
                {
                    viewType = 5;
                } else
                {
                    viewType = 2;
                }
            } else
            {
                // Type 2 covers images, GIFs and any media that is not video, audio or HTML. The
                // same type is used when the bean is missing.
                viewType = 2;
            }
        } else if (position == topBean.getMedias().size() + 1)
        {
            viewType = 8;
        } else
        {
            // Only one row follows the info row when there are no comments, so type 7 appears at
            // most once.
            viewType = discussList.size() == 0 ? 7 : 6;
        }
        return viewType;
    }

    /**
     * Number of rows before the first comment: the title, the N media rows and the info row. This
     * value is also the position of the status row or first comment, and value minus one is the
     * info row.
     */
    public int getHeaderCount()
    {
        return topBean == null ? 0 : topBean.getMedias().size() + 2;
    }

    public ListTopBean getTopBean()
    {
        return topBean;
    }

    public DiscussLinkedList getDiscussList()
    {
        return discussList;
    }

    /**
     * Ends the first-load state and redraws the row at the header count. That is the status row
     * when there are no comments, so its loading spinner becomes the empty message.
     */
    public void markLoaded()
    {
        firstLoad = false;
        notifyItemChanged(getHeaderCount());
    }

    /**
     * A null bean is ignored. When the detail body differs, every row is rebuilt. Otherwise only
     * the rows that depend on the comments-closed flag are redrawn.
     */
    public void setTopBean(ListTopBean topBean)
    {
        if (topBean == null) return;

        if (!topBean.equalsDetailBody(this.topBean))
        {
            this.topBean = topBean;
            notifyDataSetChanged();
        } else
        {
            // The closed flag drives the mute icon in the info row and the closed-comments message
            // in the status row.
            if (this.topBean.getIsNoDiscuss() != topBean.getIsNoDiscuss())
            {
                if (getHeaderCount() - 1 > 0)
                {
                    notifyItemChanged(getHeaderCount() - 1);
                }
                // The status row exists only while the comment list is empty, so the row at the
                // header count is refreshed only then.
                if (discussList != null && discussList.size() == 0)
                {
                    notifyItemChanged(getHeaderCount());
                }
            }
            // The new bean is stored even when nothing was notified. Rows rebound later read the
            // fresh bean.
            this.topBean = topBean;
        }
    }

    /**
     * Merges a page of comments into discussList and posts row-level notifications. A refresh
     * replaces everything. A load-more page either replaces existing top-level threads in place or
     * appends to the end. An empty result on an empty list only switches the status row from
     * loading to empty.
     */
    public void addDiscussList(@NonNull DiscussLinkedList list, boolean isRefresh)
    {
        // Counts only the rows appended at the end. Replaced threads are notified inside the loop,
        // and this counter positions the final insert notification.
        int appendedCount = 0;
        firstLoad = false;
        // Both lists are empty, so the row count does not change. Clearing firstLoad first lets
        // the rebound status row show the empty message.
        if (discussList.size() == 0 && list.size() == 0)
        {
            notifyItemChanged(getHeaderCount());
        } else
        {
            // Captured before the mutation because the notifications below must describe the old
            // row range.
            int oldSize = discussList.size();
            if (isRefresh)
            {
                discussList.clear();
                discussList.addAll(list);
            } else
            {
                appendedCount = 0;
                // The index i may jump forward. A replaced thread consumes its following child
                // comments from the page in one step.
                for (int i = 0; i < list.size(); i++)
                {
                    DiscussLinkedList.DiscussBean bean = list.get(i);
                    // Only level-0 comments can replace an existing thread. Replies without a
                    // matched parent are appended.
                    if (bean.getLevel() == 0)
                    {
                        // a top level comment already shown is replaced together with its children
                        SparseIntArray removed = discussList.compareRemove(bean);
                        // A null result means the comment was not already in the list. Otherwise
                        // key 0 holds the start index of the removed thread and key 1 holds its
                        // row count.
                        if (removed != null)
                        {
                            int start = removed.get(0);
                            int removedCount = removed.get(1);
                            // The removal is announced before the reinsert so the adapter's old
                            // rows are dropped at the same index the new group will occupy.
                            notifyItemRangeRemoved(getHeaderCount() + start, removedCount);
                            discussList.add(start, bean);
                            // Counts the new thread head plus each following entry whose level is
                            // above 0, stopping at the next top-level comment or the end of the
                            // page.
                            int groupSize = 1;
                            for (int offset = 1; i + offset < list.size(); offset++)
                            {
                                DiscussLinkedList.DiscussBean child = list.get(i + offset);
                                if (child.getLevel() <= 0)
                                {
                                    break;
                                }
                                discussList.add(start + offset, child);
                                groupSize++;
                            }
                            notifyItemRangeInsertedSafely(getHeaderCount() + start, groupSize);
                            // Skips the children already inserted. For example, a head at i = 2
                            // with two children gives groupSize 3, so i becomes 4 and the loop's
                            // i++ continues at 5.
                            i += groupSize - 1;
                        } else
                        {
                            // A top-level comment not yet shown goes to the end, and the comments
                            // after it on the page follow through the level check.
                            discussList.offerLast(bean);
                            appendedCount++;
                        }
                    } else
                    {
                        discussList.offerLast(bean);
                        appendedCount++;
                    }
                }
            }
            // Without a post, the header count is 0, so no positions are notified here.
            if (topBean != null)
            {
                // With no comments before, the status row at the header count is being replaced by
                // comment rows, so it is removed first.
                if (oldSize == 0)
                {
                    notifyItemRemovedSafely(getHeaderCount());
                }
                if (isRefresh)
                {
                    // The old comment rows are removed. When oldSize is 0, the status row was
                    // already removed above.
                    if (oldSize > 0)
                    {
                        notifyItemRangeRemoved(getHeaderCount(), oldSize);
                    }
                    // When the new list is empty, the status row takes the place of the old rows.
                    notifyItemRangeInsertedSafely(getHeaderCount(), list.size() == 0 ? 1 : list.size());
                } else if (appendedCount > 0 && discussList.size() >= appendedCount)
                {
                    // Appended rows sit at the end of the comment section. For example, with
                    // header 5, 10 old comments and 3 appended, discussList has 13 entries and the
                    // insert covers positions 15 to 17.
                    notifyItemRangeInsertedSafely(getHeaderCount() + discussList.size() - appendedCount, appendedCount);
                }
            }
        }
    }

    /**
     * Calls updateDiscussCount with lastCount, which, as traced there, only redraws the info row.
     */
    public void refreshLastCount()
    {
        updateDiscussCount(lastCount);
    }

    /**
     * A non-negative count that differs from the stored total is saved and the info row is
     * redrawn. Any other count returns without redrawing, unless it equals lastCount.
     */
    public void updateDiscussCount(int count)
    {
        if (topBean != null)
        {
            int currCount = topBean.getDiscussCount();
            // For example, with a stored total of 12, a count of 13 is saved and redrawn. A count
            // of 12 or -1 returns early.
            if (count >= 0 && count != currCount)
            {
                topBean.setDiscussCount(count);
            } else if (count != lastCount)
            {
                return;
            }

            // The row at header count - 1 is the info row, which shows the comment total.
            notifyItemChanged(getHeaderCount() - 1);
        }
    }

    /**
     * Updates the vote counters and vote state of the comment at list index pos in memory only.
     * The caller must notify the row. Type 1 is like and type 2 is dislike. State 0 means none, 1
     * means liked, 2 means disliked. Any other type does nothing.
     */
    public void updateOperation(int pos, int type, boolean isCancel)
    {
        // pos is a discussList index, not an adapter position.
        DiscussLinkedList.DiscussBean bean = discussList.get(pos);

        int currType = bean.getIsOperation();

        switch (type)
        {
            case 1://点赞
                if (isCancel)
                {
                    bean.setLikes(bean.getLikes() - 1);
                    bean.setIsOperation(0);
                } else
                {
                    // Switching from dislike to like undoes the dislike. For example, with likes
                    // 4, unlikes 2 and state 2, a like gives likes 5, unlikes 1 and state 1.
                    if (currType == 2)
                    {
                        bean.setUnlikes(bean.getUnlikes() - 1);
                    }
                    bean.setLikes(bean.getLikes() + 1);
                    bean.setIsOperation(1);
                }
                break;
            case 2://点踩
                if (isCancel)
                {
                    bean.setIsOperation(0);
                    bean.setUnlikes(bean.getUnlikes() - 1);
                } else
                {
                    // Switching from like to dislike likewise takes back the like before counting
                    // the dislike.
                    if (currType == 1)
                    {
                        bean.setLikes(bean.getLikes() - 1);
                    }
                    bean.setIsOperation(2);
                    bean.setUnlikes(bean.getUnlikes() + 1);
                }
                break;
        }
    }

    /**
     * Adds a newly posted comment and notifies the rows it adds. userClickPosition -1 posts a
     * top-level comment. A value from 0 up is the discussList index of the comment being replied
     * to. Values below -1 and indexes past the end are ignored.
     */
    public void insertDiscuss(int userClickPosition, DiscussLinkedList.DiscussBean bean)
    {
        if (bean == null || userClickPosition < -1) return;

        // Redraws the info row before the rows shift, as traced in updateDiscussCount.
        updateDiscussCount(lastCount);

        // Comment rows start at this adapter position, so a list index k is row extraItem + k.
        int extraItem = getHeaderCount();

        // A top-level comment is notified at the first comment row.
        if (userClickPosition == -1)
        {
            discussList.myInsertDiscuss(-1, bean);
            // Going from zero comments to one keeps the row count the same, because the status row
            // leaves as the comment arrives. The insert and the remove are paired so the notified
            // count stays unchanged.
            if (discussList.size() == 1)
            {
                notifyItemInsertedSafely(extraItem);
                notifyItemRemovedSafely(extraItem);
            } else
            {
                notifyItemInsertedSafely(extraItem);
            }
        } else if (userClickPosition < discussList.size())
        {
            // Parent data is read before myInsertDiscuss, which can change the list and the
            // parent's expand state.
            DiscussLinkedList.DiscussBean parentBean = discussList.get(userClickPosition);

            int parentLevel = parentBean.getLevel();
            boolean parentState = parentBean.getMyState();

            discussList.myInsertDiscuss(userClickPosition, bean);

            // Level-3 comments have an expand button over their children. The parent row is
            // redrawn so that button matches the new state.
            if (parentLevel == 3)
            {
                int childrenSize = discussList.getChildCount(userClickPosition);
                notifyItemChangedSafely(extraItem + userClickPosition);
                // The number of new rows depends on the parent's state before the insert. When
                // that state was set, only the new reply is added. Otherwise the rows added are
                // all the children getChildCount reports after the insert.
                notifyItemRangeInsertedSafely(extraItem + userClickPosition + 1,
                                              parentState ? 1 : childrenSize);
            } else
            {
                // Any other parent gets the reply as a single row directly below it.
                notifyItemInsertedSafely(userClickPosition + extraItem + 1);
            }
        }
    }

    /**
     * Replaces any earlier listener. The adapter keeps only one.
     */
    public void setOnItemClickListener(OnCommentActionListener l)
    {
        listener = l;
    }

    /**
     * Sets the view's layout width and height to the display size computed from the media's
     * dimensions. It returns the calculation so callers can choose a scale type. The image URLs
     * built after it read these layout sizes, so it must run first.
     */
    private <T extends View> ImageSizeCalculate fitMediaSize(T mediaView, ListTopMediaBean bean)
    {
        ImageSizeCalculate calculate = mediaView instanceof HairBallVideoImage ?
                new ImageSizeCalculate(bean.getWidth(), bean.getHeight(), 2) :
                new ImageSizeCalculate(bean.getWidth(), bean.getHeight(), 2);

        UiUtils.setLayoutSize(mediaView, calculate.getDisplayWidth(), calculate.getDisplayHeight());
        return calculate;
    }

    /**
     * Binds the title text and the label tags. A missing title hides its view instead of leaving
     * it blank.
     */
    private void bindTitle(TitleViewHolder holder)
    {
        if (TextUtils.isEmpty(topBean.getTitle()))
        {
            holder.titleText.setVisibility(View.GONE);
        } else
        {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(topBean.getTitle());
        }

        // The cast requires getLabels to return an ArrayList. Any other List type would throw
        // here.
        ArrayList<LabelBean> labels = (ArrayList<LabelBean>) topBean.getLabels();
        // Recycled holders keep their old tags, so the layout is cleared before the current labels
        // are added.
        holder.tagLayout.removeAllViews();

        holder.tagLayout.addLabels(labels, topBean.isRecommend());

        if (labels != null && labels.size() > 0)
        {
            holder.tagLayout.setOnClickListener(v -> EventReporter.report(v.getContext(), AnalyticsEvent.CLICK_DETAIL_LABEL));
            holder.tagLayout.setVisibility(View.VISIBLE);
        } else
        {
            holder.tagLayout.setVisibility(View.GONE);
        }

        // Both branches set the enabled state, so a recycled holder never carries the previous
        // post's setting.
        if (isForwarded)
        {
            holder.tagLayout.setEnabled(false);
        } else
        {
            holder.tagLayout.setEnabled(true);
        }
    }

    /**
     * Binds an image, GIF or other non-video media row: the description text, the display size,
     * the scale type, the cover URL and a tap that opens the full-screen preview.
     */
    private void bindContentDefault(ContentDefaultViewHolder holder, int position)
    {
        String thumb = "";

        // Thumbnails are trusted only when there is exactly one per media item. Otherwise the
        // cover URL is built from the media bean.
        if (thumbUrls.size() == topBean.getMedias().size())
        {
            // Position p maps to media index p - 1. For example, with 3 media items and 3
            // thumbnails, position 2 uses thumbUrls[1].
            thumb = thumbUrls.get(position - 1);
        }

        ListTopMediaBean mediaBean = getMediaAt(position);

        if (mediaBean != null)
        {
            String desc = mediaBean.getDescription();
            if (TextUtils.isEmpty(desc))
            {
                holder.spaceView.setVisibility(View.VISIBLE);
                holder.titleText.setVisibility(View.GONE);
            } else
            {
                holder.spaceView.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(desc);
            }

            ImageSizeCalculate calculate = fitMediaSize(holder.videoImage, mediaBean);

            // Very tall still images are anchored to the top instead of cropped from the middle.
            // GIFs and MP4s always use center crop.
            if (calculate.isLongPortrait() && !mediaBean.isGif() && !mediaBean.isMP4())
            {
                holder.videoImage.setScale(ImageView.ScaleType.FIT_START, ImageScaleType.FIT_START);
            } else
            {
                holder.videoImage.setScale(ImageView.ScaleType.CENTER_CROP, ImageScaleType.CENTER_CROP);
            }

            // The width and height used here are the layout sizes just set by fitMediaSize. GIF
            // covers are requested at original quality.
            String thumbUrl = TextUtils.isEmpty(thumb) ? new ImageUrlBuilder(mediaBean.getCover()).setRequestSize(mediaBean.getWidth(), mediaBean.getHeight())
                                                                                                  .setOriginal(mediaBean.isGif())
                                                                                                  .setTargetSize(holder.videoImage.getLayoutParams().width,
                                                                                                                 holder.videoImage.getLayoutParams().height)
                                                                                                  .toUrl() : thumb;

            // On a mobile network, GIFs are allowed to play only when they are stored locally.
            holder.videoImage.setOnlyPlayGifOnLocal(NetworkMonitor.getInstance().isMobile());
            holder.videoImage.displayMediaWithThumb(mediaBean, AppConfig.autoPlayDetailVideo, thumbUrl, 2);

            // The preview receives the whole media list, so the user can page across items,
            // starting at this item's index.
            holder.videoImage.setOnClickListener(v -> {
                // An empty thumbnail list is passed as null. The playback position is handed over
                // only when inline video play is enabled.
                ImagePreview.showListWithDelegate((BaseActivity) context, topBean.getMedias(), thumbUrls.size() == 0 ? null : thumbUrls,
                                                  position - 1,
                                                  AppConfig.inlineVideoPlay ? ((HairBallVideoImage) v).getPlayPosition() : 0L,
                                                  ListTopDetailAdapter.this);
                EventReporter.report(context, AnalyticsEvent.PREVIEW_IMAGE_DETAIL);
            });

        }
    }

    /**
     * Returns the media item for adapter position p, which is media index p - 1, or null when p is
     * outside 1..N.
     */
    @Nullable
    private ListTopMediaBean getMediaAt(int position)
    {
        // The bounds check is equivalent to 1 <= position <= N.
        return position >= 1 && position - 1 + 1 <= topBean.getMedias().size() ? topBean.getMedias().get(position - 1) : null;
    }

    /**
     * Binds a video row: the description, the duration, the sized cover frame and a tap that opens
     * the video preview.
     */
    private void bindVideo(ContentVideoViewHolder holder, int position)
    {
        String coverThumb = "";

        // As with image rows, a thumbnail is used only when the thumbnail count matches the media
        // count.
        if (thumbUrls.size() == topBean.getMedias().size())
        {
            coverThumb = thumbUrls.get(position - 1);
        }
        ListTopMediaBean bean = getMediaAt(position);

        if (bean != null)
        {
            String desc = bean.getDescription();

            if (TextUtils.isEmpty(desc))
            {
                holder.spaceView.setVisibility(View.VISIBLE);
                holder.toastBody.setVisibility(View.GONE);
            } else
            {
                holder.spaceView.setVisibility(View.GONE);
                holder.toastBody.setVisibility(View.VISIBLE);
                holder.toastBody.setText(desc);
            }


            holder.toastBody.setText(bean.getDescription());
            holder.timeText.setText(DateUtils.formatVoiceDuration(bean.getDuration()));

            // rootView is the frame the cover is inflated into, so sizing it sizes the whole video
            // display area.
            ImageSizeCalculate calculate = fitMediaSize(holder.rootView, bean);

            // Long portrait covers are shown from the top. All other covers are center-cropped.
            if (calculate.isLongPortrait())
            {
                holder.frameImage.setScaleType(ImageView.ScaleType.FIT_START);
            } else
            {
                holder.frameImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Video covers are always requested at original quality, with the frame size as the
            // target.
            String thumb = TextUtils.isEmpty(coverThumb) ? new ImageUrlBuilder(bean.getCover()).setRequestSize(bean.getWidth(), bean.getHeight())
                                                                                                .setOriginal(true)
                                                                                                .setTargetSize(holder.rootView.getLayoutParams().width,
                                                                                                               holder.rootView.getLayoutParams().height)
                                                                                                .toUrl() : coverThumb;

            // The loader is capped and resized to the frame size so the decoded cover matches the
            // displayed area.
            holder.frameImage.getOptions()
                    .setMaxSize(holder.rootView.getLayoutParams().width, holder.rootView.getLayoutParams().height)
                    .setResize(holder.rootView.getLayoutParams().width, holder.rootView.getLayoutParams().height);

            holder.frameImage.displayUrl(thumb);

            // The lambda captures the same thumbnail URL that was displayed, so the preview opens
            // on the same image.
            holder.frameImage.setOnClickListener(v -> {
                VideoPreview.showVideo((BaseActivity) context, bean, thumb, topBean, this);
                EventReporter.report(context, AnalyticsEvent.PREVIEW_IMAGE_DETAIL);
            });
        }
    }

    /**
     * Binds an audio row: the cover with a placeholder, the source, author and title texts, and
     * the playback control fed with the media bean.
     */
    private void bindAudio(AudioViewHolder holder, int position)
    {
        String coverThumb = "";

        if (thumbUrls.size() == topBean.getMedias().size())
        {
            coverThumb = thumbUrls.get(position - 1);
        }

        ListTopMediaBean bean = getMediaAt(position);

        if (bean != null)
        {
            String cover = bean.getCover();
            // A matching thumbnail takes precedence over the bean's own cover.
            String url = TextUtils.isEmpty(coverThumb) ? cover : coverThumb;

            // The placeholder color is derived from the URL that will load. The placeholder is
            // screen-width by 225dp and uses a fallback drawable on error.
            int color = UiUtils.getPlaceholderColor(url);
            holder.audioCover.getOptions()
                    .setLoadingImage(new PlaceholderDrawableProvider(color, UiUtils.getScreenWidth(),
                                                                    (int) AppUtils.dpToPx(225),
                                                                    R.drawable.bg_image_loading_error));
            holder.audioCover.displayUrl(url);

            // Tapping the cover opens the post's comment web page, not the audio.
            holder.audioCover.setOnClickListener(v -> CommentWebViewActivity.start(context, topBean));

            holder.audioFrom.setText(bean.getStemFrom());
            holder.audioAuthor.setText(bean.getAuthor());
            holder.audioName.setText(bean.getDescription());
            holder.audioControl.setAudioMedia(bean);
        }
    }

    /**
     * Binds a link-card row: the cover image, the title (falling back to the link itself) and a
     * tap that opens the post's comment web page.
     */
    private void bindHtml(HtmlViewHolder holder, int position)
    {
        String thumb = "";

        if (thumbUrls.size() == topBean.getMedias().size())
        {
            thumb = thumbUrls.get(position - 1);
        }

        ListTopMediaBean bean = getMediaAt(position);

        if (bean != null)
        {
            String cover = bean.getCover();

            int color = UiUtils.getPlaceholderColor(cover);
            holder.coverImage.getOptions()
                    .setLoadingImage(new PlaceholderDrawableProvider(color, UiUtils.getScreenWidth(),
                                                                    (int) AppUtils.dpToPx(225),
                                                                    R.drawable.bg_image_loading_error));
            // displayUrl is called twice: first with the cover, then with the thumbnail, or with
            // the cover again when there is no matching thumbnail.
            holder.coverImage.displayUrl(cover);

            holder.coverImage.displayUrl(TextUtils.isEmpty(thumb) ? cover : thumb);

            // A card without a description shows its raw URL as the title.
            if (TextUtils.isEmpty(bean.getDescription()))
            {
                holder.titleText.setText(bean.getUrl());
            } else
            {
                holder.titleText.setText(bean.getDescription());
            }

            holder.itemView.setOnClickListener(v -> {
                CommentWebViewActivity.start(context, topBean);
                EventReporter.report(v.getContext(), AnalyticsEvent.CLICK_LINK);
            });
        }
    }

    /**
     * Binds the author and info row: the avatar, the name, the comment total, the source line and
     * the comments-closed icon.
     */
    private void bindInfo(InfoViewHolder holder)
    {
        holder.lastItem.setVisibility(View.VISIBLE);

        // An empty avatar URL shows the default drawable instead of calling the loader.
        if (TextUtils.isEmpty(topBean.getHeadUrl()))
        {
            holder.authorAvatar.displayResource(R.drawable.ic_avatar_comment_default);
        } else
        {
            holder.authorAvatar.displayUrl(new ImageUrlBuilder(topBean.getHeadUrl()).setTargetSize(AVATAR_SIZE, AVATAR_SIZE)
                                                    .toUrl());
        }

        holder.commentTotal.setVisibility(View.VISIBLE);

        // A total of 0 is shown as plain grey text. Other totals highlight only the number.
        if (topBean.getDiscussCount() == 0)
        {
            holder.commentTotal.setTextColor(0xFFAEAEAE);
            holder.commentTotal.setText("所有评论 0");
        } else
        {
            holder.commentTotal.setTextColor(0xFFAEAEAE);

            // The fixed prefix is four characters plus a space, so the number starts at index 5.
            // For example, a total of 12 gives length 7 and a white span over indexes 5 to 6.
            SpannableString ss = new SpannableString("所有评论 " + topBean.getDiscussCount());

            ForegroundColorSpan span = new ForegroundColorSpan(0xFFFFFFFF);

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either edge outside the span.
            ss.setSpan(span, 5, ss.length(),
                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.commentTotal.setText(ss);
        }

        holder.authorName.setVisibility(View.VISIBLE);
        holder.authorName.setText(topBean.getNickName());

        // Forwarded posts name the circle they were forwarded from. Other posts show the host of
        // the post's link.
        if (isForwarded)
        {
            ListTopBean.RawContentInfoBean pid = topBean.getPidBean();

            // The source line appears only when there is a positive parent id and its info object.
            // Otherwise it is hidden, so recycled rows do not keep an old source.
            if (topBean.getPid() > 0 && pid != null)
            {
                holder.outsideSource.setVisibility(View.VISIBLE);

                ForegroundColorSpan prefixSpan = new ForegroundColorSpan(0xFFFFFFFF);
                ForegroundColorSpan groupNameSpan = new ForegroundColorSpan(0xFF6975B0);

                // The prefix is two characters plus a space, so indexes 0 to 2 are styled white
                // and the group name from index 3 uses the accent color.
                SpannableString ss = new SpannableString(String.format("转自 %s", pid.getGroupName()));
                ss.setSpan(prefixSpan, 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(groupNameSpan, 3, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                holder.outsideUrl.setText(ss);

                holder.outsideSource.setOnClickListener(v -> {
                    CircleDetailActivity.startById((BaseActivity) context, pid.getGroupId(),
                                                   pid.getGroupName());
                });
            } else
            {
                holder.outsideSource.setVisibility(View.GONE);
            }

        } else
        {
            // A link with no host hides the source line.
            String host = CommonUtils.getOrigin(topBean.getLink());

            if (TextUtils.isEmpty(host))
            {
                holder.outsideSource.setVisibility(View.GONE);
            } else
            {
                holder.outsideSource.setVisibility(View.VISIBLE);
                holder.outsideUrl.setText(host);
                holder.outsideSource.setOnClickListener(v -> {
                    String url = topBean.getLink();
                    if (url != null)
                    {
                        url = url.startsWith("http") ? url : "http://" + url;

                        WebActivity.start(context, url,
                                          topBean.getTitle());
                        if (context instanceof BaseActivity)
                        {
                            ((BaseActivity) context).animateFadeRightIn();
                        }

                        EventReporter.report(context, AnalyticsEvent.CLICK_DETAIL_LINK);
                    }
                });
            }
        }

        // The closed-comments icon shows only when the flag is exactly 1.
        int visible = topBean.getIsNoDiscuss() == 1 ? View.VISIBLE : View.GONE;

        holder.shutupView.setVisibility(visible);

        // The author area reports a user click only for posts that are not forwarded, and only
        // when a listener is set.
        holder.innerSource.setOnClickListener(v -> {
            if (listener != null)
            {
                if (!isForwarded)
                {
                    listener.onUserClick(topBean.getUserId());
                }
            }
        });
    }

    /**
     * Chooses what the single status row shows when there are no comments. The checks run in this
     * order: comments closed, then no network, then loading on first load, then the empty message.
     */
    private void bindCommentStatus(CommentStatusHolder holder)
    {
        // The height is restored on every bind so the state view always uses its fixed 250dp
        // height.
        holder.resetHeight();

        // Any non-zero flag counts as closed here, unlike the info row, which tests for exactly 1.
        if (topBean.getIsNoDiscuss() != 0)
        {
            holder.stateView.setEmptyContent("看看别的吧，此内容评论已关闭",
                                             "", R.drawable.ic_status_comment_nfsw);
            holder.stateView.showEmpty();
        } else if (!NetworkMonitor.getInstance().isConnected())
        {
            holder.stateView.showNoNetwork();
        } else if (discussList.size() == 0)
        {
            // Before any comment page has arrived, the row shows loading instead of claiming that
            // there are no comments.
            if (firstLoad)
            {
                holder.stateView.showLoading();
            } else
            {
                holder.stateView.setEmptyContent(context.getString(R.string.state_hint_adapter_empty_comment_detail),
                                                 "", R.drawable.ic_empty_detial_comment);
                holder.stateView.showEmpty();
            }
        }
    }

    /**
     * Binds one comment at list index position: indentation and background by level, avatar,
     * expand control for level-3 threads, the reply-to name, time, body or media, vote state and
     * the shared click handler.
     */
    private void bindComment(CommentViewHolder holder, int position)
    {
        DiscussLinkedList.DiscussBean bean = discussList.get(position);

        int level = bean.getLevel();

        // Indent is 8dp plus 8dp per level, capped at level 3, with an extra 24dp from level 4 up.
        // For example, level 0 gives 8dp, level 2 gives 24dp and level 5 gives 32 + 24 = 56dp.
        int spaceWidth = (int) AppUtils.dpToPx(8 + 8 * (level > 3 ? 3 : level));
        spaceWidth =
                level >= 4 ? spaceWidth + (int) AppUtils.dpToPx(24) : spaceWidth;

        ViewGroup.LayoutParams spaceParams = holder.spaceView.getLayoutParams();
        UiUtils.setLayoutSize(holder.spaceView, spaceWidth, spaceParams.height);

        // Top-level comments use the first theme color as background. Every reply uses the second.
        holder.bgLayout.setBackgroundResource(level == 0 ? R.color.theme_first_color : R.color.theme_second_color);

        String headUrl = bean.getHeadUrl();

        // Only the layout size differs by level. The URL below always requests AVATAR_SIZE.
        if (level == 0)
        {
            UiUtils.setLayoutSize(holder.avatar, AVATAR_SIZE_LARGE, AVATAR_SIZE_LARGE);
        } else
        {
            UiUtils.setLayoutSize(holder.avatar, AVATAR_SIZE_SMALL, AVATAR_SIZE_SMALL);
        }

        // Only values starting with "htt" are treated as loadable URLs. Anything else, including
        // null or empty, shows the default avatar.
        if (headUrl != null && !headUrl.isEmpty() && headUrl.startsWith("htt"))
        {
            holder.avatar.displayUrl(new ImageUrlBuilder(headUrl).setTargetSize(AVATAR_SIZE, AVATAR_SIZE).toUrl());
        } else
        {
            holder.avatar.displayResource(R.drawable.ic_avatar_comment_default);
        }

        // Level-3 comments carry the expand control for their child thread.
        if (level == 3)
        {
            // The body and footer are padded by the small avatar width plus both avatar margins,
            // which places them under the nickname instead of under the avatar.
            int endSpace = ((LinearLayout.LayoutParams) holder.avatar.getLayoutParams()).getMarginEnd();
            int startSpace = ((LinearLayout.LayoutParams) holder.avatar.getLayoutParams()).getMarginStart();

            holder.bodyClickView.setPadding(AVATAR_SIZE_SMALL + endSpace + startSpace, 0, 0, 0);
            holder.bottomLayout.setPadding(startSpace + endSpace + AVATAR_SIZE_SMALL, 0, 0, 0);

            // Without child data, the button is made INVISIBLE rather than GONE, so the row layout
            // keeps its space.
            if (bean.getMyChildsForOneChild() != null)
            {
                holder.expandButton.setVisibility(View.VISIBLE);
            } else
            {
                holder.expandButton.setVisibility(View.INVISIBLE);
            }

            // The listener reads the holder's current adapter position when tapped, because
            // inserts and removes may have moved the row since it was bound.
            holder.expandButton.setOnClickListener(v -> {

                int userClickPosition = holder.getAdapterPosition();

                // Converts the adapter position into a discussList index, as in
                // bindContentViewHolder.
                int aimPos = userClickPosition - getHeaderCount();

                // The return value encodes the result. Zero means the state was wrong and is
                // reported as an error. A negative value n removes -n child rows below. A positive
                // value inserts that many child rows below.
                int changedState = discussList.changeChildState(aimPos);

                // On a zero result, the button is hidden and the error is reported, and no rows
                // change.
                if (changedState == 0)
                {
                    holder.expandButton.setVisibility(View.INVISIBLE);
                    ErrorReporter.reportIllegalArgument("评论错误的展开状态");
                } else if (changedState < 0)
                {
                    holder.expandButton.setImageResource(R.drawable.ic_discuss_more_close);
                    notifyItemRangeRemoved(userClickPosition + 1, -changedState);
                } else
                {
                    holder.expandButton.setImageResource(R.drawable.ic_discuss_more_open);
                    notifyItemRangeInsertedSafely(userClickPosition + 1, changedState);
                }
            });

            if (bean.getMyState())
            {
                holder.expandButton.setImageResource(R.drawable.ic_discuss_more_open);
            } else
            {
                holder.expandButton.setImageResource(R.drawable.ic_discuss_more_close);
            }
        } else
        {
            holder.expandButton.setVisibility(View.GONE);
            holder.bodyClickView.setPadding(0, 0, 0, 0);
            holder.bottomLayout.setPadding(0, 0, 0, 0);
        }

        // Replies from level 4 down show the name of the comment they answer. A null parent name
        // shows an empty string, and the outsider marker is added only to a non-null name.
        if (level >= 4)
        {
            holder.replyHint.setVisibility(View.VISIBLE);
            holder.replierName.setVisibility(View.VISIBLE);
            // The outsider marker is a space followed by a string resource appended to the name.
            holder.replierName.setText(bean.getParentNickName() == null ? "" : bean.getParentNickName() + (bean.isParentIsOutsider() ? " " + context.getResources().getString(R.string.circle_outside_person) : ""));
        } else
        {
            holder.replyHint.setVisibility(View.GONE);
            holder.replierName.setVisibility(View.GONE);
            holder.replierName.setText("");
        }

        long time = bean.getCreateTimeUnix();

        // A missing or non-positive timestamp shows a fixed placeholder text instead of a
        // formatted time.
        if (time <= 0)
        {
            holder.timeText.setText("某天前");
        } else
        {
            String smartTime = DateUtils.formatSmartTime(time);
            holder.timeText.setText(smartTime);
        }

        String body = bean.getText();

        // The text is cleared first so a recycled holder never shows the previous comment's body,
        // even in the branches that append to it.
        holder.bodyText.setText("");

        if (!TextUtils.isEmpty(body))
        {
            holder.bodyText.setTextColor(SkinManager.getInstance().getColor(R.color.white));
            holder.bodyText.setVisibility(View.VISIBLE);
            holder.bodyText.setText(body);
        } else
        {
            holder.bodyText.setVisibility(View.GONE);
        }

        // Type 0 is a plain comment with optional media, type 1 is a comment linking an image, and
        // any other type is unsupported and shows an upgrade notice.
        if (bean.getDiscussType() == 0)
        {
            if (bean.getMediaBean() != null)
            {
                holder.imageLayout.setVisibility(View.VISIBLE);
                // The media view is created once per holder and kept. Later binds only make it
                // visible again and resize it.
                if (holder.mediaView == null)
                {
                    holder.mediaView = new HairBallVideoImage(context);
                    // The 10dp size is temporary. The size from the media dimensions replaces it a
                    // few lines below.
                    holder.mediaView.setLayoutParams(new LinearLayout.LayoutParams((int) AppUtils.dpToPx(10),
                                                                                   (int) AppUtils.dpToPx(10)));
                    holder.mediaView.setLoadingEnabled(false);

                    // This id is how CommentClickListener recognises a tap on the comment's
                    // picture.
                    holder.mediaView.setId(R.id.comment_body_picture);
                    holder.imageLayout.addView(holder.mediaView);
                } else
                {
                    holder.mediaView.setVisibility(View.VISIBLE);
                }

                MediaBean mediaBean = bean.getMediaBean();

                // The displayed size is derived from the media's own width and height.
                Rect rect = new ImageSizeParams(mediaBean.getWidth(),
                                                mediaBean.getHeight()).getDstRect();
                UiUtils.setLayoutSize(holder.mediaView, rect.width(), rect.height());

                holder.mediaView.setOnlyPlayGifOnLocal(NetworkMonitor.getInstance().isMobile());

                // Tall still images are anchored to the top, while GIFs and other images are
                // center-cropped.
                if (ImageUrlBuilder.isTallImage(mediaBean.getWidth(), mediaBean.getHeight()) && !mediaBean.isGif())
                {
                    holder.mediaView.setScale(ImageView.ScaleType.FIT_START, ImageScaleType.FIT_START);
                } else
                {
                    holder.mediaView.setScale(ImageView.ScaleType.CENTER_CROP, ImageScaleType.CENTER_CROP);
                }
                holder.mediaView.displayMedia(mediaBean, true);
                // The view is tagged with the media URL under the R.id.url key.
                holder.mediaView.setTag(R.id.url, mediaBean.getUrl());
            } else
            {
                hideComment(holder);
            }
        } else if (bean.getDiscussType() == 1)
        {
            // For type 1 the image link is appended to the body text, so the body is made visible
            // even when its text was empty.
            holder.bodyText.setVisibility(View.VISIBLE);
            if (holder.mediaView != null)
            {
                holder.mediaView.setVisibility(View.GONE);
            }
            // The link is built from the comment's click content id.
            TextSpanUtils.appendImageLink(context, holder.bodyText, bean.getClickContentId());
        } else
        {
            // Besides the notice, the bean's text is replaced in memory, so later reads such as
            // the more-button callback get the notice text.
            TextSpanUtils.showUpgradeTip(holder.bodyText);
            bean.setText("wow~, 升级到最新版本才能查看此内容哦");
            hideComment(holder);
        }

        // The vote state 0, 1 or 2 selects which counter is highlighted and which icon is shown as
        // selected.
        int status = bean.getIsOperation();

        holder.likeCount.setValue(status == 1, bean.getLikes());
        holder.noLikeCount.setValue(status == 2, bean.getUnlikes());

        if (status == 1)
        {
            holder.likeIcon.setImageResource(R.drawable.ic_detail_up_select);
            holder.noLikeIcon.setImageResource(R.drawable.ic_detail_down_unselect);
        } else if (status == 2)
        {
            holder.likeIcon.setImageResource(R.drawable.ic_detail_up_unselect);
            holder.noLikeIcon.setImageResource(R.drawable.ic_detail_down_select);
        } else
        {
            holder.likeIcon.setImageResource(R.drawable.ic_detail_up_unselect);
            holder.noLikeIcon.setImageResource(R.drawable.ic_detail_down_unselect);
        }

        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) holder.contentLayout.getLayoutParams();

        // Only level-1 comments get a 4dp top margin. Every other level gets 0.
        int topMargin = level == 1 ? (int) AppUtils.dpToPx(4) : 0;

        // The params are reassigned only on a real change, which avoids a new layout request on
        // every bind.
        if (contentParams.topMargin != topMargin)
        {
            contentParams.topMargin = topMargin;
            holder.contentLayout.setLayoutParams(contentParams);
        }

        // A comment without a nickname shows a fixed fallback name. The outsider marker is added
        // only to a real name.
        holder.nickName.setText(bean.getNickName() == null ? "火星人" :
                bean.getNickName() + (bean.isOutsider() ? " " + context.getResources().getString(R.string.circle_outside_person) : ""));

        // One listener per bind handles every clickable part of the row and dispatches by view id.
        // It holds the bean, not the position, so it stays correct after rows shift.
        CommentClickListener listener = new CommentClickListener(context, bean, discussList);
        holder.contentLayout.setOnClickListener(listener);
        holder.moreButton.setOnClickListener(listener);
        holder.likeClickView.setOnClickListener(listener);
        holder.noLikeClickView.setOnClickListener(listener);
        holder.userClickView.setOnClickListener(listener);
        holder.bodyText.setOnClickListener(listener);
        if (holder.mediaView != null)
        {
            holder.mediaView.setOnClickListener(listener);
        }

        // Views are stored as tags on the two vote areas so the listener can update the icon and
        // count of the tapped row without a reference to the holder.
        holder.likeClickView.setTag(R.id.ll_click_no_like, holder.noLikeClickView);
        holder.likeClickView.setTag(R.id.iv_like, holder.likeIcon);
        holder.likeClickView.setTag(R.id.tv_like_num, holder.likeCount);
        holder.noLikeClickView.setTag(R.id.ll_click_like, holder.likeClickView);
        holder.noLikeClickView.setTag(R.id.iv_no_like, holder.noLikeIcon);
        holder.noLikeClickView.setTag(R.id.tv_no_like_num, holder.noLikeCount);
    }

    /**
     * Hides the comment's media area and its media view, if one was created.
     */
    private void hideComment(CommentViewHolder holder)
    {
        holder.imageLayout.setVisibility(View.GONE);
        if (holder.mediaView != null)
        {
            holder.mediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks from the detail rows to the hosting screen. Positions passed to these methods are
     * discussList indexes.
     */
    public interface OnCommentActionListener
    {
        void onUserClick(String userId);

        void onCommentClick(DiscussLinkedList.DiscussBean bean, int userClickPosition);

        /**
         * Returns whether the dislike was accepted. Only on true does the row show the selected
         * icon and animate its count.
         */
        boolean onNoLike(String discussId, int userClickPosition, boolean isCancel);

        /**
         * Returns whether the like was accepted, and the row updates locally only on true, as with
         * onNoLike.
         */
        boolean onLike(String discussId, int userClickPosition, boolean isCancel);

        void onMoreClick(String discussId, int userClickPosition, String clickContentFromUser);

        void onRetry(boolean isHeadRefresh);
    }

    /**
     * Shared click handler for one comment row. Taps are ignored for a circle post with status 127
     * and blocked while offline, and they are forwarded to the listener by view id.
     */
    private class CommentClickListener implements View.OnClickListener
    {
        private final Context context;
        private final DiscussLinkedList list;
        private final DiscussLinkedList.DiscussBean bean;

        CommentClickListener(Context context, DiscussLinkedList.DiscussBean bean,
                             DiscussLinkedList list)
        {
            this.context = context;
            this.list = list;
            this.bean = bean;
        }

        /**
         * Looks up the bean's current index at click time, so comments inserted or removed since
         * binding do not leave a stale position.
         */
        private int getPosition()
        {
            return list.indexOf(bean);
        }

        @Override
        public void onClick(View v)
        {
            // The tapped view is briefly disabled to absorb repeated taps, even when the click is
            // rejected below.
            UiUtils.disableClickTemporarily(v);
            // For a circle post whose status is 127, taps on comments do nothing.
            if (topBean != null && topBean.isCircleBean() && topBean.getStatus() == 127)
            {
                return;
            }

            // Offline taps show a network toast and go no further, including picture taps.
            if (!NetworkMonitor.getInstance().isConnected())
            {
                ToastUtils.showError(R.string.toast_network_non);
                return;
            }
            int position = getPosition();
            // Without a listener, taps do nothing, and that also applies to the picture preview.
            if (listener != null)
            {
                switch (v.getId())
                {
                    // The picture is previewed from the thumbnail its view already loaded.
                    case R.id.comment_body_picture:
                    {
                        if (bean.getMediaBean() != null)
                        {
                            ImagePreview.showMediaFrom((BaseActivity) context, bean.getMediaBean(), ((HairBallVideoImage) v).getThumbUrl(), v);
                        }
                        break;
                    }
                    case R.id.tv_toast_body:
                    case R.id.ll_detail_comment_item:
                    {
                        // When comments are closed, tapping a comment body shakes it by 6dp and
                        // shows a toast instead of opening a reply.
                        if (topBean != null && topBean.getIsNoDiscuss() == 1)
                        {
                            ToastUtils.showError(R.string.toast_hint_comment_shut_up);
                            UiUtils.shake(v, AppUtils.dpToPx(6));
                            break;
                        }

                        listener.onCommentClick(bean, position);
                        break;
                    }
                    case R.id.ll_click_user:
                    {
                        listener.onUserClick(bean.getUserId());
                        break;
                    }
                    case R.id.ll_click_like:
                    {
                        // A comment that already has a vote, in either direction, cannot be voted
                        // again from here. The toast names the vote that was already cast.
                        if (bean.getIsOperation() != 0)
                        {
                            ToastUtils.showError(bean.getIsOperation() == 1 ? context.getString(R.string.toast_comment_up_invalidate) : context.getString(
                                    R.string.toast_comment_down_invalidate));
                            break;
                        }

                        // The state is 0 at this point because any other state returned above, so
                        // the cancel flag passed here is always false.
                        boolean result = listener.onLike(bean.getId(), position, bean.getIsOperation() == 1);

                        // The icon and count are updated immediately, and the stored bean counters
                        // are left to updateOperation.
                        if (result)
                        {
                            View noLikeView = (View) v.getTag(R.id.ll_click_no_like);
                            ImageView iconView = (ImageView) v.getTag(R.id.iv_like);
                            ScrollTextView countView = (ScrollTextView) v.getTag(R.id.tv_like_num);

                            if (iconView != null)
                            {
                                iconView.setImageResource(R.drawable.ic_detail_up_select);
                            }
                            if (countView != null)
                            {
                                countView.toggle();
                            }
                        }

                        break;
                    }
                    case R.id.ll_click_no_like:
                    {
                        // The same single-vote rule as for likes applies to dislikes.
                        if (bean.getIsOperation() != 0)
                        {
                            ToastUtils.showError(bean.getIsOperation() == 1 ?
                                                         context.getString(R.string.toast_comment_up_invalidate) : context.getString(
                                    R.string.toast_comment_down_invalidate));
                            break;
                        }

                        // As with likes, the cancel flag is always false here because the state is
                        // 0.
                        boolean result = listener.onNoLike(bean.getId(), position, bean.getIsOperation() == 2);
                        if (result)
                        {
                            View likeView = (View) v.getTag(R.id.ll_click_like);
                            ImageView iconView = (ImageView) v.getTag(R.id.iv_no_like);
                            ScrollTextView countView = (ScrollTextView) v.getTag(R.id.tv_no_like_num);

                            if (iconView != null)
                            {
                                iconView.setImageResource(R.drawable.ic_detail_down_select);
                            }
                            if (countView != null)
                            {
                                countView.toggle();
                            }
                        }
                        break;
                    }
                    // Passes the comment's current text, which may already be the upgrade notice
                    // set during binding.
                    case R.id.iv_click_more:
                    {
                        listener.onMoreClick(bean.getId(), position, bean.getText());
                        break;
                    }
                }
            }
        }

    }

    /**
     * Holds the views of one comment row. It is an inner class so toString can include the current
     * post.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder
    {

        private final View spaceView;
        private final LinearLayout bgLayout;
        private final LinearLayout contentLayout;
        private final ImageView expandButton;
        /**
         * Not final, because the picture view is created lazily by bindComment the first time a
         * comment with media is bound.
         */
        private HairBallVideoImage mediaView;
        private final AdoreImageView avatar;
        private final TextView nickName;
        private final TextView replyHint;
        private final TextView replierName;
        private final TextView timeText;
        private final TextView bodyText;
        private final ImageView likeIcon;
        private final ImageView noLikeIcon;
        private final View likeClickView;
        private final View noLikeClickView;
        private final ImageView moreButton;
        private final ShapedLayout imageLayout;
        private final ScrollTextView likeCount;
        private final ScrollTextView noLikeCount;
        private final View bodyClickView;
        private final View userClickView;
        private final View bottomLayout;

        CommentViewHolder(View itemView)
        {
            super(itemView);

            spaceView = itemView.findViewById(R.id.space_view);
            bgLayout = itemView.findViewById(R.id.item_comment_detail_comment_bg);
            contentLayout = itemView.findViewById(R.id.ll_detail_comment_item);
            expandButton = itemView.findViewById(R.id.iv_discuss_status);
            avatar = itemView.findViewById(R.id.iv_avatar);
            avatar.setOptionsByName(ImageStyle.CIRCLE);
            avatar.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer);
            nickName = itemView.findViewById(R.id.tv_nike);
            replyHint = itemView.findViewById(R.id.tv_discuss_call_sample);
            replierName = itemView.findViewById(R.id.tv_discuss_replier);
            timeText = itemView.findViewById(R.id.tv_time);
            bodyText = itemView.findViewById(R.id.tv_toast_body);
            imageLayout = itemView.findViewById(R.id.wrap_layout_img);
            likeIcon = itemView.findViewById(R.id.iv_like);
            likeCount = itemView.findViewById(R.id.tv_like_num);
            noLikeIcon = itemView.findViewById(R.id.iv_no_like);
            noLikeCount = itemView.findViewById(R.id.tv_no_like_num);
            moreButton = itemView.findViewById(R.id.iv_click_more);
            bottomLayout = itemView.findViewById(R.id.ll_bottom);

            likeClickView = itemView.findViewById(R.id.ll_click_like);
            noLikeClickView = itemView.findViewById(R.id.ll_click_no_like);
            bodyClickView = itemView.findViewById(R.id.ll_click_body);
            userClickView = itemView.findViewById(R.id.ll_click_user);
        }

        /**
         * Adds the post's link and id to the default holder description when a post is set.
         */
        @Override
        public String toString()
        {
            String ret;
            if (topBean == null)
            {
                ret = super.toString();
            } else
            {
                ret = "HolderModel: CommentViewHolder ,\r\n 文章源: " + topBean.getLink() + ",\r\n文章id: " + topBean.getId() + super.toString();
            }

            return ret;
        }
    }

    /**
     * Holder for a link-card row. It adjusts its own margins and sets up the cover loader once.
     */
    private static class HtmlViewHolder extends RecyclerView.ViewHolder
    {
        private final AdoreImageView coverImage;
        private final TextView titleText;

        HtmlViewHolder(View itemView)
        {
            super(itemView);

            // The cast depends on the row having been inflated against the RecyclerView parent, as
            // createContentViewHolder does.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            // The top margin is dropped and the bottom margin is set to 15dp. The side margins are
            // kept.
            params.setMargins(params.leftMargin, 0, params.rightMargin, (int) AppUtils.dpToPx(15));

            titleText = itemView.findViewById(R.id.tv_html_name);

            coverImage = itemView.findViewById(R.id.iv_html_cover);
            coverImage.setOptionsByName(ImageStyle.RECT);
            coverImage.setReuseEnabled(true);
            coverImage.getOptions().setLoadingImage(R.drawable.ic_html_default).setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }
    }

    /**
     * Holder for an audio row. It sets the margins, the control behaviour and the cover loader
     * once.
     */
    private static class AudioViewHolder extends RecyclerView.ViewHolder
    {
        private final BaseAudioView audioControl;
        private final TextView audioAuthor;
        private final TextView audioFrom;
        private final TextView audioName;
        private final AdoreImageView audioCover;

        AudioViewHolder(View itemView)
        {
            super(itemView);

            // The net effect of the next two statements is a top margin of 0 and a bottom margin
            // of 15dp. The side margins are kept.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            // setMargins keeps the old bottom margin. The next line then overwrites it with 15dp.
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).bottomMargin = (int) AppUtils.dpToPx(15);

            audioName = itemView.findViewById(R.id.tv_audio_name);
            audioFrom = itemView.findViewById(R.id.tv_audio_from);
            audioAuthor = itemView.findViewById(R.id.tv_audio_author);
            audioControl = itemView.findViewById(R.id.view_audio_control);
            audioControl.setClickStop(true);

            audioCover = itemView.findViewById(R.id.iv_audio_cover);
            audioCover.setReuseEnabled(true);
            audioCover.setOptionsByName(ImageStyle.RECT);
            audioCover.getOptions().setLoadingImage(R.drawable.ic_audio_default).setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }
    }

    /**
     * Holder for a video row. It reuses the default content layout and fills its display frame
     * with the video layout.
     */
    private class ContentVideoViewHolder extends RecyclerView.ViewHolder
    {

        /**
         * Holds the display-root frame, not the inner layout, because View.inflate with a root
         * attaches the layout and returns that root.
         */
        private View rootView;
        private TextView toastBody;
        private TextView timeText;
        private AdoreImageView frameImage;
        private View spaceView;

        ContentVideoViewHolder(View view)
        {
            super(view);

            // The video cover, time and text views are found through view after this inflate adds
            // them.
            rootView = View.inflate(view.getContext(),
                                    R.layout.layout_list_top_video_internal, (ViewGroup) view.findViewById(R.id.fl_display_root));

            toastBody = view.findViewById(R.id.tv_toast_body);
            spaceView = view.findViewById(R.id.space_view);
            timeText = view.findViewById(R.id.tv_time);
            frameImage = view.findViewById(R.id.aiv_video_frame);
            frameImage.setOptionsByName(ImageStyle.RECT);
            frameImage.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }

        @Override
        public String toString()
        {
            String ret;
            if (topBean == null)
            {
                ret = super.toString();
            } else
            {
                ret = "HolderModel: ContentVideoViewHolder ,\r\n 文章源: " + topBean.getLink() + ",\r\n文章id: " + topBean.getId() + super.toString();
            }

            return ret;
        }
    }

    /**
     * Holder for image and GIF rows. The media view is created in code and placed in the layout's
     * display frame.
     */
    private class ContentDefaultViewHolder extends RecyclerView.ViewHolder
    {

        private HairBallVideoImage videoImage;
        private TextView titleText;
        private View spaceView;

        ContentDefaultViewHolder(View view)
        {
            super(view);

            // The frame receives one new media view per holder, which bindContentDefault sizes and
            // fills.
            FrameLayout displayRoot = view.findViewById(R.id.fl_display_root);
            videoImage = new HairBallVideoImage(view.getContext());
            displayRoot.addView(videoImage);

            titleText = view.findViewById(R.id.tv_toast_body);
            spaceView = view.findViewById(R.id.space_view);
        }

        @Override
        public String toString()
        {
            String ret;
            if (topBean == null)
            {
                ret = super.toString();
            } else
            {
                ret = "HolderModel: ContentDefaultViewHolder ,\r\n 文章源: " + topBean.getLink() + ",\r\n文章id: " + topBean.getId() + super.toString();
            }

            return ret;
        }
    }

    /**
     * Holder for the title row: the title text and the wrapping tag layout.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder
    {

        private TextView titleText;
        private AutoLineFeedLayout tagLayout;

        TitleViewHolder(View view)
        {
            super(view);

            titleText = view.findViewById(R.id.tv_body_title);
            tagLayout = view.findViewById(R.id.auto_line_tag);
        }

        @Override
        public String toString()
        {
            String ret;
            if (topBean == null)
            {
                ret = super.toString();
            } else
            {
                ret = "HolderModel: TitleViewHolder ,\r\n 文章源: " + topBean.getLink() + ",\r\n文章id: " + topBean.getId() + super.toString();
            }

            return ret;
        }
    }

    /**
     * Holder for the author and info row. Its views are bound by bindInfo.
     */
    private class InfoViewHolder extends RecyclerView.ViewHolder
    {

        private AdoreImageView authorAvatar;
        private TextView authorName;
        private TextView outsideUrl;
        private View outsideSource;
        private View innerSource;
        private final View lastItem;
        private final TextView commentTotal;
        private View shutupView;

        InfoViewHolder(View view)
        {
            super(view);

            authorAvatar = view.findViewById(R.id.iv_author);
            authorAvatar.setOptionsByName(ImageStyle.CIRCLE);
            authorAvatar.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer).setLoadingImage(R.drawable.ic_avatar_comment_default);
            authorName = view.findViewById(R.id.tv_nike);
            outsideUrl = view.findViewById(R.id.tv_outside_url);
            outsideSource = view.findViewById(R.id.ll_outside_source);

            innerSource = view.findViewById(R.id.ll_inner_source);
            lastItem = view.findViewById(R.id.ll_last_item);
            commentTotal = view.findViewById(R.id.tv_comment_total);
            shutupView = view.findViewById(R.id.iv_shutup);
        }

        @Override
        public String toString()
        {
            String ret;
            if (topBean == null)
            {
                ret = super.toString();
            } else
            {
                ret = "HolderModel: InfoViewHolder ,\r\n 文章源: " + topBean.getLink() + ",\r\n文章id: " + topBean.getId() + super.toString();
            }

            return ret;
        }
    }

    /**
     * Holder for the single status row shown when there are no comments. Its empty, error and
     * offline content is preset so that only the state changes on bind.
     */
    private class CommentStatusHolder extends RecyclerView.ViewHolder
    {

        private final CommonStatusView stateView;
        /**
         * Fixed height restored by resetHeight on every bind.
         */
        private int headerHeight = (int) AppUtils.dpToPx(250);

        CommentStatusHolder(View itemView)
        {
            super(itemView);

            stateView = itemView.findViewById(R.id.state_view);

            // Retry works only while comments are open and a listener is set. It shows loading
            // right away and asks for a head refresh.
            stateView.setOnRetryClickListener(view -> {
                if (listener != null)
                {
                    if (topBean != null && topBean.getIsNoDiscuss() == 0)
                    {
                        stateView.showLoading();
                        listener.onRetry(true);
                    }
                }
            });
            stateView.setEmptyContent(context.getString(R.string.state_hint_adapter_empty_comment_detail),
                                      "", R.drawable.ic_empty_detial_comment);
            stateView.setErrorContent(context.getString(R.string.state_hint_adapter_err_net_comment),
                                      "", R.drawable.ic_status_comment_error);
            stateView.setNoNetworkContent(context.getString(R.string.state_hint_adapter_err_net_comment),
                                          "", R.drawable.ic_status_comment_error);
        }

        /**
         * Applies headerHeight to the state view's layout params, overwriting any other height.
         */
        void resetHeight()
        {
            ViewGroup.LayoutParams params = stateView.getLayoutParams();
            params.height = headerHeight;
            stateView.setLayoutParams(params);
        }

        @Override
        public String toString()
        {
            String ret;
            if (topBean == null)
            {
                ret = super.toString();
            } else
            {
                ret = "HolderModel: CommentStatusHolder ,\r\n 文章源: " + topBean.getLink() + ",\r\n文章id: " + topBean.getId() + super.toString();
            }

            return ret;
        }
    }
}
