/*
 * Feeds a RecyclerView with ListTopBean posts, making one view holder per content kind (image
 * groups, video, audio, web page, blurred, unsupported) plus a single "tap to refresh" row. When
 * refreshPosition is 0 or more, that row sits at that content position and shifts every later
 * position one data index down; toDataPosition, getContentCount and getContentViewType all apply
 * this mapping. Binding first runs a type-specific method, which then calls bindCommon for counts,
 * icons, the shared ItemClickListener and the related-recommendation strip. Clicks change the bean
 * in place, call HairballApi and post ListTopChangeEvent on RxBus, and onListTopChanged applies
 * such events back to the list. Only one recommendation request is tracked, in
 * recommendSubscription and correlationBean, and it is cancelled when the adapter is detached.
 */
package com.allaren.hairball.business.main.listtop;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.adapter.CircleTopAdapter;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.listtop.view.ListTopInnerHorizontalLayout;
import com.allaren.hairball.business.main.ui.ListTopFragment;
import com.allaren.hairball.business.main.view.audio.BaseAudioView;
import com.allaren.hairball.business.tag.ui.TagDetailListActivity;
import com.allaren.hairball.business.user.ui.PostFragment;
import com.allaren.hairball.business.user.ui.UserReleaseFragment;
import com.allaren.hairball.business.web.ui.CommentWebViewActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.collect.FavoritesCollectionHelper;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageSizeCalculate;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.imageloader.drawable.PlaceholderDrawableProvider;
import com.allaren.hairball.component.preview.VideoPreview;
import com.allaren.hairball.data.CorrelationGuide;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.model.response.ListTopRecommentResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.VersionUpdateHelper;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.widget.ScrollTextView;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.skin.SkinManager;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.Subscriber;

/**
 * Keeps a reference to the caller's beans list rather than a copy. Insertions and removals made
 * here, by onListTopChanged and by recommendation inserts, change the caller's list too. The view
 * type numbers 0 to 8 are shared by getContentViewType, createContentViewHolder,
 * bindContentViewHolder and prefetchViewHolders, so they must stay in step across all four.
 */
public class ListTopAdapter extends LoadMoreAdapter
{

    /**
     * Looks up the views that the item layouts share. Not every layout has all of them, which is
     * why favoriteButton, stickView, likeNum and correlationButton are null-checked before use in
     * several places.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder
    {
        private View bottomContainer;
        private View correlationButton;
        private ViewStub correlationGuideStub;

        private final TextView titleView, downNum, browseNum, transmitNum;
        private final ImageView upIcon, favoriteButton, downIcon;
        private final ScrollTextView likeNum, favoriteNum;

        private final View rootView, moreButton;
        private final View stickView;

        BaseViewHolder(View itemView)
        {
            super(itemView);
            rootView = itemView;
            titleView = itemView.findViewById(R.id.tv_content_title);
            upIcon = itemView.findViewById(R.id.iv_up_icon);
            likeNum = itemView.findViewById(R.id.tv_like_num);
            favoriteButton = itemView.findViewById(R.id.btn_favorite);
            downIcon = itemView.findViewById(R.id.iv_down_icon);
            downNum = itemView.findViewById(R.id.tv_down_num);
            moreButton = itemView.findViewById(R.id.btn_more);
            favoriteNum = itemView.findViewById(R.id.tv_num_favorite);
            browseNum = itemView.findViewById(R.id.tv_num_browse);
            transmitNum = itemView.findViewById(R.id.tv_num_transmit);
            stickView = itemView.findViewById(R.id.tv_stick);
            if (favoriteButton != null)
            {
                // The favorite button carries its count view as its tag, so the click handler can
                // reach the count from the clicked button alone. The favorite case in
                // ItemClickListener reads it back with view.getTag().
                favoriteButton.setTag(favoriteNum);
            }
            bottomContainer = itemView.findViewById(R.id.layout_bottom_container);
            correlationButton = itemView.findViewById(R.id.btn_correlation);
            correlationGuideStub = itemView.findViewById(R.id.stub_correlation_guide);
        }
    }

    /**
     * A new instance is made on every bind, so it always captures the bean the holder currently
     * shows. The holder is kept so the like icon, like count and thumbnail cache can be reached
     * when a click happens.
     */
    private class ItemClickListener implements View.OnClickListener
    {
        private ListTopBean bean;
        private BaseViewHolder holder;

        ItemClickListener(ListTopBean bean, BaseViewHolder holder)
        {
            this.bean = bean;
            this.holder = holder;
        }

        @SuppressWarnings("unchecked")
        private ArrayList<String> getThumbCache()
        {
            // Reads the thumbnail URL list that bindCommon stored on rootView, which is the item
            // view itself. It is null for blurred and unsupported rows.
            return (ArrayList<String>) holder.itemView.getTag(R.id.image_thumds_cache);
        }

        @Override
        public void onClick(View view)
        {
            UiUtils.applyClickEffect(view);
            // Subclasses can override interceptClick to consume a click before the default
            // handling. In this class it always returns false.
            if (interceptClick(view, bean, holder))
            {
                return;
            }
            switch (view.getId())
            {
                case R.id.root_view:
                    // Mode 1 posts whose first media is a web page, or that carry a link, open in
                    // the comment web view. Everything else opens the detail screen without
                    // focusing comments.
                    if (bean.getMode() == 1 && ((bean.getMedias().size() > 0 && bean
                            .getMedias()
                            .get(0)
                            .isHtml()) || !TextUtils.isEmpty(bean.getLink())))
                    {
                        CommentWebViewActivity.start(context, bean);
                    }
                    else
                    {
                        openDetail(bean, getThumbCache(), false);
                    }
                    break;
                case R.id.iv_up_icon:
                    // Returns without changing like state or the icon when checkNetworkReady
                    // fails.
                    if (!InputValidator.checkNetworkReady())
                    {
                        return;
                    }
                    // The animator is cached on the icon under R.id.anim. A running one is ended
                    // and an idle one is restarted, so rapid taps never stack animations. The
                    // first tap creates it through wobbleRotate and stores it.
                    Object obj = holder
                            .upIcon
                            .getTag(R.id.anim);
                    if (obj != null && obj instanceof ObjectAnimator)
                    {
                        ObjectAnimator animator = ((ObjectAnimator) obj);
                        if (animator.isRunning())
                        {
                            animator.end();
                        }
                        else
                        {
                            animator.start();
                        }
                    }
                    else
                    {
                        ObjectAnimator animator = UiUtils.wobbleRotate(holder.upIcon);
                        holder
                                .upIcon
                                .setTag(R.id.anim,
                                        animator);
                    }

                    // Flips the displayed like count first. The branches below then flip the
                    // bean's own state to match.
                    holder.likeNum.toggle();

                    if (bean.getLike())
                    {
                        // Decrements with a floor of zero: a liked bean whose count is 0 ends at
                        // 0, not -1.
                        int likeCount = bean.getLikeCount() - 1;
                        bean.setLikeCount(likeCount < 0 ? 0 : likeCount);
                        bean.setLike(false);
                        holder
                                .upIcon
                                .setImageDrawable(SkinManager.getInstance().getDrawable(R.drawable.ic_list_like_unselector));
                        // The bean and the icon change before the request is sent, so the list
                        // shows the new state at once. sendLike chooses the like or cancel call
                        // from its first argument.
                        sendLike(
                                false,
                                bean.getId(),
                                UserSession.getUserId());
                    }
                    else
                    {
                        bean.setLikeCount(bean.getLikeCount() + 1);
                        bean.setLike(true);
                        holder
                                .upIcon
                                .setImageDrawable(SkinManager.getInstance().getDrawable(R.drawable.ic_list_like_selector));
                        sendLike(
                                true,
                                bean.getId(),
                                UserSession.getUserId());
                    }

                    // Circle beans always show the like count (see bindCommon). Only other beans
                    // hide it, and only when the count is zero and the post is not liked.
                    if (!bean.isCircleBean())
                    {
                        setViewVisible(holder.likeNum,
                                bean.getLike() || bean.getLikeCount() > 0);
                    }

                    // Action 1 marks a body change, which onListTopChanged handles by replacing
                    // and refreshing the bean. Other lists showing the same bean therefore pick up
                    // the new like state, and source names the list the change came from.
                    RxBus.getInstance().post(new ListTopChangeEvent(bean, source, 1));
                    break;
                case R.id.iv_down_icon:
                case R.id.tv_down_num:
                    // Tapping the comment icon or the comment count opens the detail screen with
                    // comments focused.
                    openDetail(bean, getThumbCache(), true);
                    break;
                case R.id.btn_favorite:
                    if (InputValidator.checkLoggedIn())
                    {
                        // The tag is the count view set in BaseViewHolder, and the clicked view is
                        // the favorite button itself.
                        toggleFavorite(bean, (ScrollTextView) view.getTag(), (ImageView) view);
                    }
                    break;
                case R.id.btn_more:
                    share(bean);
                    break;
            }
        }
    }

    /**
     * Serves view types 0, 1 and 2. The inner horizontal layout draws from the adapter-wide
     * recycledViewPool and receives isSearchSource as part of its play setup.
     */
    public static class ImageGroupViewHolder extends BaseViewHolder
    {
        ListTopInnerHorizontalLayout imageGroup;

        protected ImageGroupViewHolder(View itemView,
                                       RecyclerView.RecycledViewPool recycledViewPool,
                                       boolean isSearchSource)
        {
            super(itemView);
            imageGroup = itemView.findViewById(R.id.layout_img_group);
            imageGroup.setVisibility(View.VISIBLE);
            imageGroup.setPlayConfig(isSearchSource, recycledViewPool);
        }
    }

    public static class VideoViewHolder extends BaseViewHolder
    {
        private View videoContainer;
        private AdoreImageView videoFrame;
        private TextView timeView;

        protected VideoViewHolder(View itemView)
        {
            super(itemView);
            videoContainer = itemView.findViewById(R.id.layout_video_container);

            // The video box takes the full screen width and a third of the screen height, e.g.
            // 1080 by 640 on a 1080 by 1920 screen. The frame image is requested at that same
            // size.
            ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
            params.width = itemWidth;
            params.height = videoHeight;

            timeView = itemView.findViewById(R.id.tv_time);
            videoFrame = itemView.findViewById(R.id.aiv_video_frame);
            videoFrame.setReuseEnabled(true);

            UiUtils.setLayoutSize(videoFrame, itemWidth, videoHeight);
            videoFrame.setOptionsByName(ImageStyle.RECT);
            videoFrame.getOptions()
                      .setResize(itemWidth, videoHeight)
                      .setResize(itemWidth, videoHeight)
                      .setResize(itemWidth, videoHeight)
                      .setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }
    }

    public static class AudioViewHolder extends BaseViewHolder
    {
        private TextView audioName;
        private TextView audioAuthor;
        private View audioContainer;
        private TextView audioFrom;
        private AdoreImageView audioCover;
        public BaseAudioView audioControl;

        protected AudioViewHolder(View itemView)
        {
            super(itemView);
            audioContainer = itemView.findViewById(R.id.layout_audio_container);
            audioName = itemView.findViewById(R.id.tv_audio_name);
            audioFrom = itemView.findViewById(R.id.tv_audio_from);
            audioControl = itemView.findViewById(R.id.view_audio_control);
            audioAuthor = itemView.findViewById(R.id.tv_audio_author);
            audioControl.setClickStop(true);

            // The loading image set here is only a starting value. bindAudio replaces it on each
            // bind with one coloured from the cover URL.
            audioCover = itemView.findViewById(R.id.iv_audio_cover);
            audioCover.setReuseEnabled(true);
            audioCover.setOptionsByName(ImageStyle.RECT);
            audioCover.getOptions()
                      .setThumbnailMode(true)
                      .setResize(UiUtils.getScreenWidth(), (int) AppUtils.dpToPx(225))
                      .setResize(UiUtils.getScreenWidth(), (int) AppUtils.dpToPx(225))
                      .setLoadingImage(new PlaceholderDrawableProvider(0xff474a51,
                              UiUtils.getScreenWidth(),
                              (int) AppUtils.dpToPx(225),
                              R.drawable.bg_image_loading_error))
                      .setLoadingImage(new PlaceholderColor(Color.TRANSPARENT));
        }
    }

    public static class HtmlViewHolder extends BaseViewHolder
    {
        private View htmlContainer;
        private AdoreImageView htmlCover;
        private TextView htmlName;

        protected HtmlViewHolder(View itemView)
        {
            super(itemView);
            htmlContainer = itemView.findViewById(R.id.layout_html_container);
            htmlName = itemView.findViewById(R.id.tv_html_name);
            htmlCover = itemView.findViewById(R.id.iv_html_cover);

            // As with the audio cover, bindHtml replaces the loading image on each bind with a
            // placeholder coloured from the cover URL.
            htmlCover.setReuseEnabled(true);
            htmlCover.setOptionsByName(ImageStyle.RECT);
            htmlCover.getOptions()
                     .setThumbnailMode(true)
                     .setResize(UiUtils.getScreenWidth(), (int) AppUtils.dpToPx(225))
                     .setResize(UiUtils.getScreenWidth(), (int) AppUtils.dpToPx(225))
                     .setLoadingImage(new PlaceholderColor(Color.TRANSPARENT))
                     .setLoadingImage(new PlaceholderDrawableProvider(0xff474a51,
                             UiUtils.getScreenWidth(),
                             (int) AppUtils.dpToPx(225),
                             R.drawable.bg_image_loading_error))
                     .setLoadingImage(new PlaceholderColor(Color.TRANSPARENT));
        }
    }

    public static class NsfwViewHolder extends BaseViewHolder
    {
        private AdoreImageView nsfwImage;

        protected NsfwViewHolder(View itemView)
        {
            super(itemView);
            View layout = itemView.findViewById(R.id.layout_nsfw);
            // The blurred image is laid out at full item size but requested at a third of each
            // side. On a 1080-wide screen imageHeight is 771, so the request is 360 by 257, and
            // CENTER_CROP then fills the box.
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = itemWidth;
            params.height = imageHeight;
            nsfwImage = itemView.findViewById(R.id.aiv_nfsw);
            nsfwImage.setOptionsByName(ImageStyle.RECT_BLUR);
            nsfwImage.getOptions()
                     .setResize(itemWidth, imageHeight)
                     .setResize(itemWidth / 3, imageHeight / 3)
                     .setResize(itemWidth / 3, imageHeight / 3)
                     .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            nsfwImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Used for posts whose first media is missing or not supported. bindNoSupport makes its layout
     * start an update check when tapped.
     */
    public static class NoSupportViewHolder extends BaseViewHolder
    {
        View noSupportLayout;

        protected NoSupportViewHolder(View itemView)
        {
            super(itemView);
            noSupportLayout = itemView.findViewById(R.id.layout_no_support);
        }
    }

    /**
     * Computed once when the class loads, from the screen size at that moment. On a 1080 by 1920
     * screen: itemWidth 1080, videoHeight 640, imageHeight (int)(1080 / 1.4) = 771.
     */
    private static final int itemWidth = UiUtils.getScreenWidth();
    private static final int videoHeight = UiUtils.getScreenHeight() / 3;
    private static final int imageHeight = (int) (itemWidth / 1.4f);
    /**
     * Read once per process. bindCorrelation sets it to false the first time it shows the guide,
     * so at most one item shows the guide per process.
     */
    private static boolean guideShown = CorrelationGuide.shouldShowGuide();

    protected final List<ListTopBean> beans;
    private String source;
    private int sourceType;
    /**
     * The bean whose related-recommendation strip is open or still loading. bindCorrelation
     * compares beans against it by reference to decide which rows draw the strip expanded.
     */
    private ListTopBean correlationBean;
    /**
     * Only the latest recommendation request is kept. loadRecommend cancels an earlier pending
     * one, and onDetachedFromRecyclerView cancels this one.
     */
    private Subscription recommendSubscription;

    /**
     * Handed to the inner layout of every ImageGroupViewHolder, so inner image views are recycled
     * across rows.
     */
    protected RecyclerView.RecycledViewPool recycledViewPool;

    /**
     * Fills the list's pool ahead of time so the first scroll needs fewer inflations. Each pass
     * adds at most one holder for each of types 0 to 3 until that type holds total; total 4 gives
     * up to four passes and four holders per type. Type 6 gets up to total / 2 holders and type 7
     * gets one. Both loops stop once more than 100 ms have passed since the start. The adapter
     * must already be set on recyclerView, because getAdapter is used directly.
     */
    public static void prefetchViewHolders(RecyclerView recyclerView, int total)
    {
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Raises the pool limit for types 0 to 3 to total + 2, so the prefetched holders fit with
        // room for two more.
        recycledViewPool.setMaxRecycledViews(0, total + 2);
        recycledViewPool.setMaxRecycledViews(1, total + 2);
        recycledViewPool.setMaxRecycledViews(2, total + 2);
        recycledViewPool.setMaxRecycledViews(3, total + 2);

        long time = System.currentTimeMillis();
        for (int i = 0; i < total; i++)
        {
            if (recycledViewPool.getRecycledViewCount(0) < total)
            {
                recycledViewPool.putRecycledView(adapter.createViewHolder(recyclerView, 0));
            }
            if (recycledViewPool.getRecycledViewCount(1) < total)
            {
                recycledViewPool.putRecycledView(adapter.createViewHolder(recyclerView, 1));
            }
            if (recycledViewPool.getRecycledViewCount(2) < total)
            {
                recycledViewPool.putRecycledView(adapter.createViewHolder(recyclerView, 2));
            }
            if (recycledViewPool.getRecycledViewCount(3) < total)
            {
                recycledViewPool.putRecycledView(adapter.createViewHolder(recyclerView, 3));
            }
            long useTime = System.currentTimeMillis() - time;
            if (useTime > 100)
            {
                // Logs the pass index and the elapsed milliseconds when the time budget runs out.
                Dispatcher.log("preItem:%s,%s", i, useTime);
                break;
            }
        }

        for (int j = 0; j < total / 2; j++)
        {
            if (recycledViewPool.getRecycledViewCount(6) < total / 2)
            {
                recycledViewPool.putRecycledView(adapter.createViewHolder(recyclerView, 6));
            }

            // Uses the same start time as the first loop and is checked after each creation. If
            // the first loop already used up the budget, this loop stops after its first pass.
            if (System.currentTimeMillis() - time > 100)
            {
                break;
            }
        }

        // Only one refresh row exists at a time, so a single prebuilt holder is enough.
        if (recycledViewPool.getRecycledViewCount(7) == 0)
        {
            recycledViewPool.putRecycledView(adapter.createViewHolder(recyclerView, 7));
        }
    }

    /**
     * source is a screen class name and decides sourceType. ListTopFragment gives 0, the main
     * list, which enables related recommendations. PostFragment gives 1 and UserReleaseFragment
     * gives 2, and both count as search sources. TagDetailListActivity gives 3 and anything else
     * gives 4.
     */
    public ListTopAdapter(Context context, RecyclerView recyclerView, List<ListTopBean> beans, String source)
    {
        super(context, recyclerView);
        // Sets the context field inherited from LoadMoreAdapter, which the bind and click code
        // below relies on.
        this.context = context;
        this.beans = beans;
        this.source = source;

        if (ListTopFragment.class.getName().equals(source))
        {
            sourceType = 0;
        }
        else if (PostFragment.class.getName().equals(source))
        {
            sourceType = 1;
        }
        else if (UserReleaseFragment.class.getName().equals(source))
        {
            sourceType = 2;
        }
        else if (TagDetailListActivity.class.getName().equals(source))
        {
            sourceType = 3;
        }
        else
        {
            sourceType = 4;
        }

        // Separate from the RecyclerView's own pool and used only by the inner image layouts. It
        // keeps up to 7 views of inner type 0.
        recycledViewPool = new RecyclerView.RecycledViewPool();
        recycledViewPool.setMaxRecycledViews(0, 7);
    }

    /**
     * Builds the refresh row in code: a 44 dp full-width frame holding centred text with the
     * refresh icon at its end. RecyclerView.ViewHolder is abstract, hence the empty anonymous
     * subclass.
     */
    @NonNull
    private RecyclerView.ViewHolder createRefreshHolder()
    {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) AppUtils.dpToPx(44)));

        TextView textView = new TextView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        textView.setLayoutParams(lp);
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_listtop_refresh, 0);
        textView.setCompoundDrawablePadding((int) AppUtils.dpToPx(6));
        textView.setText("上次看到这里 ,  点击刷新");

        textView.setTextAppearance(App.appContext, R.style.font_white_middle);
        // Must come after setTextAppearance, because the style also sets a text colour and the
        // skin colour has to be the one that wins.
        textView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_gray_dark));
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);
        return new RecyclerView.ViewHolder(layout)
        {
        };
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder;
        // Type 7 is the refresh row. Every type not listed below, including 8 from
        // getContentViewType, gets the unsupported layout.
        if (viewType == 7)
        {
            viewHolder = createRefreshHolder();
        }
        else
        {
            switch (viewType)
            {
                case 0:
                case 1:
                case 2:
                    viewHolder = new ImageGroupViewHolder(inflater.inflate(
                            R.layout.item_list_top_default,
                            parent,
                            false),
                            recycledViewPool, isSearchSource());
                    break;
                case 3:
                    viewHolder = new VideoViewHolder(inflater.inflate(
                            R.layout.item_list_top_video,
                            parent,
                            false));
                    break;
                case 4:
                    viewHolder = new AudioViewHolder(inflater.inflate(
                            R.layout.item_list_top_audio,
                            parent,
                            false));
                    break;
                case 5:
                    viewHolder = new HtmlViewHolder(inflater.inflate(
                            R.layout.item_list_top_html,
                            parent,
                            false));
                    break;
                case 6:
                    viewHolder = new NsfwViewHolder(inflater.inflate(
                            R.layout.item_list_top_nsfw,
                            parent,
                            false));
                    break;
                default:
                    viewHolder = new NoSupportViewHolder(inflater.inflate(
                            R.layout.item_list_top_no_support,
                            parent,
                            false));
                    break;
            }
        }
        return viewHolder;
    }

    /**
     * Content position of the refresh row, where -1 means there is none. While it is 0 or more,
     * each content position after it maps to one data position earlier.
     */
    private int refreshPosition = -1;

    /**
     * Moves the refresh row. When needNotify is set it reports the old row removed and the new one
     * inserted; moving from 5 to 0 sends a removal at 5, then an insertion at 0. With needNotify
     * false the caller must refresh the list itself. Returns this for chaining.
     */
    public ListTopAdapter setRefreshPosition(int refreshPosition, boolean needNotify)
    {
        int oldRefreshPosition = this.refreshPosition;
        this.refreshPosition = refreshPosition;
        if (needNotify)
        {
            if (oldRefreshPosition >= 0)
            {
                notifyItemRemovedSafely(oldRefreshPosition);
            }

            if (refreshPosition >= 0)
            {
                notifyItemInsertedSafely(this.refreshPosition);
            }
        }
        return this;
    }

    private View.OnClickListener refreshClickListener;

    public ListTopAdapter setRefreshClickListener(View.OnClickListener listener)
    {
        this.refreshClickListener = listener;
        return this;
    }

    private void bindRefreshClick(RecyclerView.ViewHolder holder)
    {
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing while the adapter has no RecyclerView. Otherwise it scrolls to the
                // top before running the caller's refresh listener, which may be absent.
                if (recyclerView != null)
                {
                    UiUtils.scrollToTop(recyclerView, 3);
                    if (refreshClickListener != null)
                    {
                        refreshClickListener.onClick(v);
                    }
                }
            }
        });
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The refresh row is handled first because getBean returns null for its position.
        int viewType = holder.getItemViewType();
        if (viewType == 7)
        {
            bindRefreshClick(holder);
            return;
        }

        ListTopBean bean = getBean(position);
        if (bean == null)
        {
            // A row without a bean is collapsed to zero size rather than showing a recycled
            // holder's old data.
            UiUtils.setLayoutSize(holder.itemView, 0, 0);
            return;
        }

        // Sticky state is recomputed from position on every bind, and circle lists never show
        // sticky items. With a sticky count of 2, positions 0 and 1 are sticky and position 2 is
        // not.
        if (this instanceof CircleTopAdapter)
        {
            bean.setStick(false);
        }
        else
        {
            if (ListTopFragment.getStickTopCount() >= position + 1)
            {
                bean.setStick(true);
            }
            else
            {
                bean.setStick(false);
            }
        }
        // Undoes the zero size a recycled holder may still carry from an earlier null-bean bind.
        UiUtils.setLayoutSize(holder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (viewType == 0)
        {
            bindImageGroup((ImageGroupViewHolder) holder, bean);
        }
        else if (viewType == 1)
        {
            bindImageGroupDouble((ImageGroupViewHolder) holder, bean);
        }
        else if (viewType == 2)
        {
            bindImageGroupMulti((ImageGroupViewHolder) holder, bean);
        }
        else if (viewType == 3)
        {
            bindVideo((VideoViewHolder) holder, bean);
        }
        else if (viewType == 6)
        {
            bindNsfw((NsfwViewHolder) holder, bean);
        }
        else if (viewType == 4)
        {
            bindAudio((AudioViewHolder) holder, bean);
        }
        else if (viewType == 5)
        {
            bindHtml((HtmlViewHolder) holder, bean);
        }
        else
        {
            bindNoSupport((NoSupportViewHolder) holder, bean);
        }
    }

    /**
     * Does nothing if the listener or the array is null. Null views are skipped because not every
     * layout has every button.
     */
    protected void setClickListeners(@Nullable final View.OnClickListener listener, @Nullable final View... views)
    {
        if (views == null || listener == null)
        {
            return;
        }
        for (View view : views)
        {
            if (view != null)
            {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Shows or hides view and keeps its parent in step, animating with TransitionManager on
     * whichever ViewGroup changes layout. Showing a view inside a hidden parent also shows the
     * parent and animates the grandparent. Hiding the last visible child hides the parent too; if
     * siblings stay visible, only the parent is animated. The parent and grandparent must be
     * ViewGroups.
     */
    protected void setViewVisible(View view, boolean visible)
    {
        ViewGroup parentView = (ViewGroup) view.getParent();
        if (visible)
        {
            if (parentView.getVisibility() != View.VISIBLE)
            {
                view.setVisibility(View.VISIBLE);
                TransitionManager.beginDelayedTransition((ViewGroup) parentView.getParent());
                parentView.setVisibility(View.VISIBLE);
            }
            else
            {
                if (view.getVisibility() != View.VISIBLE)
                {
                    TransitionManager.beginDelayedTransition(parentView);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // When the parent is already hidden, the view changes without an animation, since
            // nothing on screen moves.
            if (parentView.getVisibility() != View.VISIBLE)
            {
                view.setVisibility(View.GONE);
            }
            else
            {
                if (view.getVisibility() != View.GONE)
                {
                    boolean otherVisible = false;
                    for (int i = 0; i < parentView.getChildCount(); i++)
                    {
                        View child = parentView.getChildAt(i);
                        if (child != view && child.getVisibility() == View.VISIBLE)
                        {
                            otherVisible = true;
                            break;
                        }
                    }

                    if (otherVisible)
                    {
                        TransitionManager.beginDelayedTransition(parentView);
                        view.setVisibility(View.GONE);
                    }
                    else
                    {
                        view.setVisibility(View.GONE);
                        TransitionManager.beginDelayedTransition((ViewGroup) parentView.getParent());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    protected void bindCommon(BaseViewHolder holder,
                              @NonNull ListTopBean bean,
                              @Nullable List<String> thumbRecycleCache)
    {
        // Stores this row's thumbnails so ItemClickListener can hand them to the detail screen.
        holder.rootView.setTag(R.id.image_thumds_cache, thumbRecycleCache);
        // Sticky rows show the sticky marker and hide the correlation button; other rows do the
        // reverse. bindCorrelation, called at the end, sets the button's visibility again.
        if (this instanceof CircleTopAdapter || !bean.isStick())
        {
            if (holder.stickView != null)
            {
                holder.stickView.setVisibility(View.GONE);
            }
            if (holder.correlationButton != null)
            {
                holder.correlationButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (holder.stickView != null)
            {
                holder.stickView.setVisibility(View.VISIBLE);
            }
            if (holder.correlationButton != null)
            {
                holder.correlationButton.setVisibility(View.GONE);
            }
        }

        // Stored as the item view's tag, then attached to the five clickable views.
        ItemClickListener clickListener = new ItemClickListener(bean, holder);
        holder.itemView.setTag(clickListener);
        setClickListeners(clickListener,
                holder.downIcon,
                holder.upIcon,
                holder.favoriteButton,
                holder.rootView,
                holder.moreButton);

        if (TextUtils.isEmpty(bean.getTitle()))
        {
            holder.titleView.setVisibility(View.GONE);
        }
        else
        {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(bean.getTitle());
        }

        // Circle beans always show the like count, even at zero. Other beans show it only when it
        // is above zero.
        if (bean.isCircleBean())
        {
            if (holder.likeNum != null)
            {
                holder.likeNum.setVisibility(View.VISIBLE);
                holder.likeNum.setValue(bean.getLike(), bean.getLikeCount());
            }
        }
        else
        {
            if (holder.likeNum != null)
            {
                if (bean.getLikeCount() > 0)
                {
                    holder.likeNum.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.likeNum.setVisibility(View.GONE);
                }
                holder.likeNum.setValue(bean.getLike(), bean.getLikeCount());
            }
        }
        // Favorite, comment, browse and forward counts are shown only when above zero, but their
        // text is set either way.
        if (bean.getCollectCount() > 0)
        {
            holder.favoriteNum.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.favoriteNum.setVisibility(View.GONE);
        }
        holder.favoriteNum.setValue(bean.getCollect(), bean.getCollectCount());

        if (bean.getDiscussCount() > 0)
        {
            holder.downNum.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.downNum.setVisibility(View.GONE);
        }
        // The count comes first, followed by a fixed label.
        holder.downNum.setText(String.format("%s 评论", String.valueOf(bean.getDiscussCount())));

        if (bean.isCircleBean())
        {
            holder.browseNum.setVisibility(View.GONE);
        }
        else
        {
            // Visibility follows the numeric browse count, while the shown text comes from
            // getBrowseCountString.
            if (bean.getBrowseCount() > 0)
            {
                holder.browseNum.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.browseNum.setVisibility(View.GONE);
            }
            holder.browseNum.setText(String.format("%s 看过", String.valueOf(bean.getBrowseCountString())));
        }

        if (bean.getTranspondCount() > 0)
        {
            holder.transmitNum.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.transmitNum.setVisibility(View.GONE);
        }
        holder.transmitNum.setText(String.format("%s 转发",
                String.valueOf("" + bean.getTranspondCount())));
        // The icons are reset on every bind because a holder can be reused for a bean with
        // different like and favorite states.
        if (bean.getLike())
        {
            holder.upIcon.setImageResource(R.drawable.ic_list_like_selector);
        }
        else
        {
            holder.upIcon.setImageResource(R.drawable.ic_list_like_unselector);
        }
        if (holder.favoriteButton != null)
        {
            if (bean.getCollect())
            {
                holder.favoriteButton.setImageResource(R.drawable.ic_list_top_favorite);
            }
            else
            {
                holder.favoriteButton.setImageResource(R.drawable.ic_list_top_favorite_no);
            }
        }
        // Runs last so that its correlation button visibility overrides the value set above.
        bindCorrelation(holder, bean);
    }

    private void bindImageGroup(@NonNull ImageGroupViewHolder holder, ListTopBean bean)
    {
        // bindData returns the thumbnail URLs the image group loaded, which become this row's
        // cache for the detail screen. Types 0, 1 and 2 all bind this way.
        bindCommon(holder, bean, holder.imageGroup.bindData(bean));
    }

    private void bindImageGroupDouble(@NonNull ImageGroupViewHolder holder, ListTopBean bean)
    {
        bindCommon(holder, bean, holder.imageGroup.bindData(bean));
    }

    private void bindImageGroupMulti(@NonNull ImageGroupViewHolder holder, ListTopBean bean)
    {
        bindCommon(holder, bean, holder.imageGroup.bindData(bean));
    }

    private void bindVideo(@NonNull VideoViewHolder holder, ListTopBean bean)
    {
        ListTopMediaBean media = bean.getFirstMedia();
        // A post with no first media hides the whole row. The VISIBLE below restores a recycled
        // holder that was hidden before.
        if (media == null)
        {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        ImageSizeCalculate sizeCalculate = new ImageSizeCalculate(media.getWidth(), media.getHeight(), 0);
        // Long-portrait frames are pinned to the top with FIT_START; other shapes are
        // centre-cropped.
        if (sizeCalculate.isLongPortrait())
        {
            holder.videoFrame.setScaleType(ImageView.ScaleType.FIT_START);
        }
        else
        {
            holder.videoFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        String thumb = CommonUtils.getThumbUrl(media,
                sizeCalculate.getDisplayWidth(),
                sizeCalculate.getDisplayHeight(), false);
        // Falls back to the media cover when no thumbnail URL can be built.
        String url = TextUtils.isEmpty(thumb) ? media.getCover() : thumb;
        // The colour derived from the URL serves as the background, the loading image and the
        // error image. The frame therefore looks the same before loading, while loading and after
        // a failed load.
        int bottomBackgroundColor = UiUtils.getPlaceholderColor(url);
        holder.videoFrame.setBackgroundColor(bottomBackgroundColor);
        PlaceholderColor placeholder = new PlaceholderColor(bottomBackgroundColor);
        holder.videoFrame.getOptions()
                         .setLoadingImage(placeholder)
                         .setErrorImage(placeholder)
                         .setDisplayer(ImageLoaderConfig.transitionDisplayer);
        holder.videoFrame.displayUrl(url);
        holder.timeView.setText(DateUtils.formatVoiceDuration(media.getDuration()));

        holder.videoContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Requires context to be a BaseActivity. The frame view is passed along with the
                // thumbnail URL.
                VideoPreview.showVideoFrom((BaseActivity) context,
                        media,
                        thumb, bean, holder.videoFrame);
            }
        });
        bindCommon(holder, bean, AppUtils.toSingleList(thumb));
    }

    private void bindNsfw(@NonNull NsfwViewHolder holder, ListTopBean bean)
    {
        ListTopMediaBean media = bean.getFirstMedia();
        // Loads only when a cover exists. The request asks for a cropped image at a third of item
        // size, and for the original when the media is a GIF.
        if (media != null && media.getCover() != null)
        {
            ImageUrlBuilder builder = new ImageUrlBuilder(media.getCover()).setRequestSize(media.getWidth(),
                    media.getHeight())
                                                                           .setCropMode(true)
                                                                           .setTargetSize(itemWidth / 3,
                                                                                   imageHeight / 3)
                                                                           .setOriginal(media.isGif());
            holder.nsfwImage.displayUrl(builder.toUrl());
        }

        // No thumbnail cache is stored for blurred rows.
        bindCommon(holder, bean, null);
    }

    private void bindNoSupport(@NonNull NoSupportViewHolder holder, ListTopBean bean)
    {
        bindCommon(holder, bean, null);
        holder.noSupportLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When offline, a tap shows an error toast. When online, it starts a version
                // update check from the current activity.
                if (!NetworkMonitor.getInstance().isConnected())
                {
                    ToastUtils.showError(R.string.network_non);
                }
                else
                {
                    VersionUpdateHelper.checkUpdate(App.appContext,
                            AppUtils.getCurrentBaseActivity(holder.noSupportLayout.getContext()));
                }
            }
        });
    }

    private void bindAudio(@NonNull AudioViewHolder holder, ListTopBean bean)
    {
        ListTopMediaBean media = bean.getFirstMedia();
        if (media == null)
        {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        holder.itemView.setVisibility(View.VISIBLE);
        String cover = media.getCover();
        // The placeholder colour comes from the cover URL, so each cover gets its own loading
        // colour.
        int backgroundColor = UiUtils.getPlaceholderColor(cover);
        holder.audioCover.getOptions()
                         .setLoadingImage(new PlaceholderDrawableProvider(backgroundColor,
                                 UiUtils.getScreenWidth(),
                                 (int) AppUtils.dpToPx(225),
                                 R.drawable.bg_image_loading_error));
        holder.audioCover.displayUrl(cover);
        holder.audioCover.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommentWebViewActivity.start(context, bean);
            }
        });
        holder.audioFrom.setText(media.getStemFrom());
        holder.audioName.setText(media.getDescription());
        holder.audioAuthor.setText(media.getAuthor());
        holder.audioControl.setAudioMedia(media);

        // The interceptor always returns false, so the audio control handles its own taps.
        holder.audioControl.setListener(new BaseAudioView.ClickInterceptor()
        {
            @Override
            public boolean intercept()
            {
                return false;
            }
        });

        // Marks the media as a circle item when the bean's big type is "group", ignoring case.
        media.setCircle("group".equalsIgnoreCase(bean.getBigType()));
        bindCommon(holder, bean, AppUtils.toSingleList(cover));
    }

    private void bindHtml(@NonNull HtmlViewHolder holder, ListTopBean bean)
    {
        ListTopMediaBean media = bean.getFirstMedia();
        if (media == null)
        {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        holder.itemView.setVisibility(View.VISIBLE);
        String cover = media.getCover();
        int backgroundColor = UiUtils.getPlaceholderColor(cover);
        holder.htmlCover.getOptions()
                        .setLoadingImage(new PlaceholderDrawableProvider(backgroundColor,
                                UiUtils.getScreenWidth(),
                                (int) AppUtils.dpToPx(225),
                                R.drawable.bg_image_loading_error));
        holder.htmlCover.displayUrl(cover);
        // Shows the media URL as the name when the media has no description.
        if (TextUtils.isEmpty(media.getDescription()))
        {
            holder.htmlName.setText(media.getUrl());
        }
        else
        {
            holder.htmlName.setText(media.getDescription());
        }

        holder.htmlContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommentWebViewActivity.start(context, bean);
                // Reports a link click each time the web view is opened from this row.
                EventReporter.report(v.getContext(), AnalyticsEvent.CLICK_LINK);
            }
        });

        bindCommon(holder, bean, AppUtils.toSingleList(cover));
    }

    protected void share(@NonNull ListTopBean bean)
    {
        // Marks the bean read with type 4 first, even when no share parameters can be built.
        markRead(bean, 4);
        ShareDialogHelper.ShareParams params = ShareDialogHelper.ShareParams.fromListTopNoCircle(bean);
        // No dialog appears when fromListTopNoCircle returns null, or when context is not an
        // Activity. The share event is reported only when the dialog is created.
        if (params == null)
        {
            return;
        }

        if (context instanceof Activity)
        {
            ShareDialogHelper.getInstance()
                             .createShareDialog((Activity) context,
                                     params,
                                     new NoOpShareListener());
            EventReporter.report(context, AnalyticsEvent.SHARE_POST_LIST);
        }
    }

    /**
     * An already-collected bean is removed through cancelFavoriteById. The bean and views change only
     * when that returns true. A bean that isn't collected opens the folder picker instead, and
     * context must be a BaseActivity.
     */
    protected void toggleFavorite(@NonNull ListTopBean bean,
                                  @Nullable ScrollTextView favoriteNum,
                                  @Nullable ImageView iv)
    {
        if (bean.getCollect())
        {
            boolean result = FavoritesCollectionHelper.cancelFavoriteById(bean.getFavoriteContentId());
            if (result)
            {
                ToastUtils.showToast(App.appContext.getString(R.string.toast_collect_cancel));
                int count = bean.getCollectCount();
                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_list_top_favorite_no);
                }
                if (favoriteNum != null)
                {
                    favoriteNum.toggle();
                }
                // Clears the favorite content id together with the collected flag, then lowers the
                // count by one. A count of 1 becomes 0, and setViewVisible then hides the count
                // view.
                bean.setFavoriteContentId("");
                bean.setCollect(false);
                count = count - 1;
                bean.setCollectCount(count);
                setViewVisible(favoriteNum, bean.getCollectCount() > 0);
            }

            return;
        }

        ListTopMediaBean media = bean.getFirstMedia();
        SelectFavoritesActivity.startWithListTop((BaseActivity) context, media, bean);
    }

    /**
     * Sends at most one read report per bean object. The client flag is set before the request, so
     * later calls return early even if that request fails. Callers pass 4 or 5, and share uses 4.
     */
    public static void markRead(@NonNull ListTopBean bean, @IntRange(from = 4, to = 5) int type)
    {
        if (bean.isClientIsRead())
        {
            return;
        }
        bean.setClientIsRead(true);
        HairballApi.markContentRead(bean.getId(), type, new ErrorHandlingSubscriber<String>(App.appContext));
    }

    protected void openDetail(ListTopBean bean, ArrayList<String> imageCacheUrls, boolean focusComment)
    {
        // Search sources skip the detail-entry analytics event.
        if (!isSearchSource())
        {
            EventReporter.report(context, AnalyticsEvent.ENTER_DETAIL);
        }
        // Passes 2 to focus comments and 1 otherwise, along with the cached thumbnail URLs.
        DetailActivity.startWithOptions(context,
                bean,
                null,
                true,
                focusComment ? 2 : 1,
                imageCacheUrls,
                false,
                0,
                0);
        // Browse history is recorded only for logged-in users and non-circle beans.
        if (UserSession.isLoggedIn() && !bean.isCircleBean())
        {
            HairballApi.addBrowseHistory(bean.getId(), new ErrorHandlingSubscriber<String>(context));
        }
    }

    @Nullable
    private ListTopBean getBean(int pos)
    {
        // Returns null for an empty list, for the refresh row (toDataPosition gives -2), and for
        // an item that is not a ListTopBean.
        if (beans.size() == 0)
        {
            return null;
        }

        int dataPosition = toDataPosition(pos);
        if (dataPosition < 0)
        {
            return null;
        }

        Object item = beans.get(dataPosition);
        return item instanceof ListTopBean ? ((ListTopBean) item) : null;
    }

    public void onListTopChanged(ListTopChangeEvent event)
    {
        ListTopBean bean = event.getTopBean();
        if (bean == null)
        {
            return;
        }
        // dataPos indexes beans, while pos is a content position that counts the refresh row. Both
        // are found with equals, so the event may carry a different object equal to the listed
        // one.
        int dataPos = beans.indexOf(bean);
        int pos = indexOfBean(bean);

        if (pos < 0)
        {
            return;
        }

        int postAction = event.getPostAction();
        if (postAction == 1)
        {
            // Action 1 replaces the listed bean with the event's bean, keeping the listed item's
            // scroll offset and item position. A change in the NSFW flag needs a full rebind
            // because it changes the view type. Otherwise only a differing body triggers a partial
            // change with an empty Bundle payload, shifted by one when a header view exists.
            ListTopBean data = beans.get(dataPos);
            bean.setItemScrollOffset(data.getItemScrollOffset());
            bean.setItemPosition(data.getItemPosition());
            beans.set(dataPos, bean);
            if (data.isNsfw() != bean.isNsfw())
            {
                notifyItemChangedSafely(pos);
            }
            else
            {
                if (!data.equalsListTopBody(bean))
                {
                    notifyItemChanged(pos + (hasHeaderView() ? 1 : 0), new Bundle());
                }
            }
        }
        else if (postAction == 3)
        {
            // Action 3 removes the item. A refresh row after it moves up by one: removing content
            // position 2 with the refresh row at 5 leaves the row at 4. Other actions are ignored.
            beans.remove(dataPos);
            if (refreshPosition > pos)
            {
                refreshPosition--;
            }
            notifyItemRemovedSafely(pos);
        }
    }

    protected void sendLike(boolean on, String id, String userId)
    {
        if (on)
        {
            // Each call gets a new ErrorHandlingSubscriber, and nothing in this class reads the
            // response.
            HairballApi.likeContent(id, userId, new ErrorHandlingSubscriber<String>(context, true));
        }
        else
        {
            HairballApi.cancelContentLike(id, userId, new ErrorHandlingSubscriber<String>(context, true));
        }
    }

    protected boolean interceptClick(View view, ListTopBean bean, BaseViewHolder holder)
    {
        return false;
    }

    public int indexOfBean(@NonNull ListTopBean bean)
    {
        // Scans content positions in order, skipping the refresh row, and compares with equals.
        // The result is a content position, so callers add one when a header view exists before
        // using it as an adapter position. Returns -1 when the bean is absent.
        int count = getContentCount();
        for (int i = 0; i < count; i++)
        {
            ListTopBean item = getBean(i);
            if (item != null && item.equals(bean))
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getContentViewType(int pos)
    {
        // The order of checks matters. The refresh row comes first, then NSFW before any media
        // test, so a blurred post is type 6 whatever its media. Missing or unsupported first media
        // gives 8, and video, audio and web page media give 3, 4 and 5. The rest go by media
        // count: one image gives 0, two give 1, three or more give 2.
        if (pos == refreshPosition)
        {
            return 7;
        }

        ListTopBean bean = getBean(pos);
        if (bean == null)
        {
            // A null bean here is reported as an illegal state and given type 2 so binding can go
            // on. bindContentViewHolder then collapses the row.
            ErrorReporter.reportIllegalState("这里的情况不能出现，请检查逻辑");
            return 2;
        }
        if (bean.isNsfw())
        {
            return 6;
        }
        List<ListTopMediaBean> medias = bean.getMedias();
        ListTopMediaBean media = bean.getFirstMedia();
        if (media != null && !media.isSupportType())
        {
            //不支持当前版本
            return 8;
        }

        if (media == null)
        {
            //当作错误处理
            return 8;
        }
        if (media.isVideo())
        {
            return 3;
        }
        if (media.isAudio())
        {
            return 4;
        }
        if (media.isHtml())
        {
            return 5;
        }

        if (medias.size() == 1)
        {
            return 0;
        }

        if (medias.size() == 2)
        {
            return 1;
        }

        if (medias.size() <= 2)
        {
            return 0;
        }
        return 2;
    }

    @Override
    public long getContentItemId(int pos)
    {
        ListTopBean bean = getBean(pos);
        // Returns -1 for the refresh row and for any other position without a bean; otherwise the
        // bean's object id.
        return bean == null ? -1L : bean.getObjectId();
    }

    public int toDataPosition(@IntRange(from = 0) int pos)
    {
        // With refreshPosition 3: position 2 maps to 2, position 3 is the refresh row and gives
        // -2, and position 5 maps to 4. An empty list gives -1, and without a refresh row each
        // position maps to itself.
        if (beans.size() == 0)
        {
            return -1;
        }
        if (refreshPosition >= 0 && pos >= refreshPosition)
        {
            if (refreshPosition == pos)
            {
                return -2;
            }
            else
            {
                return pos - 1;
            }
        }
        return pos;
    }

    @Override
    public int getContentCount()
    {
        // An empty list reports no rows even when refreshPosition is set, so the refresh row never
        // appears on its own.
        if (beans.size() == 0)
        {
            return 0;
        }
        int size = beans.size();
        if (refreshPosition >= 0)
        {
            size += 1;
        }
        return size;
    }

    protected boolean isMainSource()
    {
        // True only for the main list, which is the only source where bindCorrelation offers
        // related recommendations.
        return sourceType == 0;
    }

    protected void bindCorrelation(BaseViewHolder holder, final ListTopBean bean)
    {
        // Related recommendations are offered only on the main list, for non-sticky items, outside
        // circle lists, and for beans that have labels. INVISIBLE keeps the button's space in the
        // layout.
        if (!isMainSource() || bean.isStick() || this instanceof CircleTopAdapter)
        {
            //不需要显示相关推荐功能的情况
            holder.correlationButton.setVisibility(View.INVISIBLE);
            holder.correlationGuideStub.setVisibility(View.GONE);
        }
        else
        {
            //显示相关推荐按钮
            if (bean.getLabels() == null || bean.getLabels().isEmpty())
            {
                holder.correlationButton.setVisibility(View.INVISIBLE);
                holder.correlationGuideStub.setVisibility(View.GONE);
            }
            else
            {
                holder.correlationButton.setVisibility(View.VISIBLE);
                holder.correlationButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //重新点击按钮，就收起前面一个打开的
                        if (correlationBean != bean)
                        {
                            // Runs only when this bean is not the open one. It then hides the
                            // guide, expands this row's strip with animation and starts loading,
                            // which collapses any previously open row.
                            holder.correlationButton.setAlpha(1f);
                            holder.correlationGuideStub.setVisibility(View.GONE);
                            setCorrelationExpanded(holder, true, true);
                            loadRecommend(bean);
                            EventReporter.report(context, AnalyticsEvent.LOAD_CORRELATION);
                        }
                    }
                });

                // The guide is shown once per process and marked dismissed before it is displayed.
                // The button turns transparent while the guide sits over it. Making the ViewStub
                // visible inflates it, which is why the guide views can only be looked up after
                // this point.
                if (guideShown && !bean.isStick())
                {
                    //显示动画提示图
                    guideShown = false;
                    CorrelationGuide.dismissGuide();
                    holder.correlationButton.setAlpha(0f);
                    holder.correlationGuideStub.setVisibility(View.VISIBLE);

                    holder.itemView.findViewById(R.id.btn_guide_hint)
                                   .setOnClickListener(new View.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(View v)
                                       {
                                           // Both guide buttons forward to the real correlation
                                           // button, so the same click path runs.
                                           holder.correlationButton.performClick();
                                       }
                                   });
                    holder.itemView.findViewById(R.id.btn_ripple_view)
                                   .setOnClickListener(new View.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(View v)
                                       {
                                           holder.correlationButton.performClick();
                                       }
                                   });
                    //防止点击穿透
                    holder.itemView.findViewById(R.id.layout_correlation_guide)
                                   .setOnClickListener(new View.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(View v)
                                       {

                                       }
                                   });
                }
                else
                {
                    holder.correlationButton.setAlpha(1f);
                    holder.correlationGuideStub.setVisibility(View.GONE);
                }
            }

            // Sets the strip without animation according to whether this bean is the open one, so
            // a recycled holder does not keep another row's expanded strip.
            setCorrelationExpanded(holder, bean == correlationBean, false);
        }
    }

    private void setCorrelationExpanded(final BaseViewHolder holder,
                                        boolean expand,
                                        boolean animate)
    {
        // The running animator is kept as the bottom container's tag so a later call can cancel it
        // first. The strip is 50 dp tall when expanded and 0 when collapsed.
        Object tag = holder.bottomContainer.getTag();
        if (tag instanceof ValueAnimator)
        {
            ValueAnimator ani = (ValueAnimator) tag;
            if (ani.isRunning())
            {
                ani.cancel();
            }
        }
        final int finalHeight = expand ? (int) AppUtils.dpToPx(50) : 0;
        if (!animate)
        {
            // Without animation the height is set at once and the tag cleared. With animation the
            // height runs from the container's current measured height.
            UiUtils.setLayoutSize(holder.bottomContainer, ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);
            holder.bottomContainer.setTag(null);
        }
        else
        {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(holder.bottomContainer.getHeight(),
                    finalHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    holder.bottomContainer.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    holder.bottomContainer.requestLayout();
                }
            });
            valueAnimator.start();
            holder.bottomContainer.setTag(valueAnimator);
        }
    }

    private void loadRecommend(final ListTopBean bean)
    {
        // A request still pending belongs to the previously opened row, so it is cancelled and
        // that row's strip collapsed. The collapse animates only when the view is attached to a
        // window. One is added to the content index when a header view exists, to get the adapter
        // position.
        if (recommendSubscription != null && !recommendSubscription.isUnsubscribed())
        {
            recommendSubscription.unsubscribe();
            int preIndex = correlationBean != null ? indexOfBean(correlationBean) : -1;
            if (preIndex >= 0)
            {
                int finalPreIndex = hasHeaderView() ? preIndex + 1 : preIndex;
                RecyclerView.ViewHolder preHolder = recyclerView.findViewHolderForAdapterPosition(
                        finalPreIndex);
                if (preHolder instanceof ListTopAdapter.BaseViewHolder)
                {
                    setCorrelationExpanded((BaseViewHolder) preHolder,
                            false,
                            preHolder.itemView.getWindowToken() != null);
                }
            }
        }

        // Recorded before the request, so bindCorrelation treats this row as open while the result
        // loads.
        correlationBean = bean;
        recommendSubscription = HairballApi.getCorrelation(bean.getId(),
                new ErrorHandlingSubscriber<ListTopRecommentResponse>(App.appContext, true)
                {
                    @Override
                    public void onNext(ListTopRecommentResponse listTopRecommentResponse)
                    {
                        handleRecommend(listTopRecommentResponse);
                    }

                    @Override
                    protected void onSubscribe(Subscriber s)
                    {
                        // Clears the tracked request and the open bean, then collapses this bean's
                        // strip. It animates when the holder is on screen and otherwise rebinds
                        // the row through notifyItemChanged.
                        super.onSubscribe(s);
                        recommendSubscription = null;
                        correlationBean = null;
                        int index = indexOfBean(bean);
                        if (index >= 0)
                        {
                            if (hasHeaderView())
                            {
                                index += 1;
                            }
                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                            if (holder == null)
                            {
                                notifyItemChanged(index);
                            }
                            else if (holder instanceof ListTopAdapter.BaseViewHolder)
                            {
                                setCorrelationExpanded((BaseViewHolder) holder, false, true);
                            }
                        }
                    }

                    private void handleRecommend(ListTopRecommentResponse listTopRecommentResponse)
                    {
                        // Calls the base onNext first, then drops recommendations already in the
                        // list. The walk runs backwards so a removal does not shift indexes not
                        // yet visited. The local list shadows the beans field, which is reached as
                        // ListTopAdapter.this.beans.
                        super.onNext(listTopRecommentResponse);
                        List<ListTopBean> beans = listTopRecommentResponse.getList();
                        if (beans != null)
                        {
                            //过滤那些已显示出来的推荐
                            for (int i = beans.size() - 1; i >= 0; i--)
                            {
                                if (ListTopAdapter.this.beans.contains(beans.get(i)))
                                {
                                    beans.remove(i);
                                }
                            }

                            //向列表中插入下一条
                            if (beans.size() != 0)
                            {
                                // Inserts at most three recommendations, right after the source
                                // bean in beans, and reports them at the content positions that
                                // follow it.
                                if (beans.size() > 3)
                                {
                                    beans = beans.subList(0, 3);
                                }
                                int correlationIndex = ListTopAdapter.this.beans.indexOf(bean);
                                if (correlationIndex != -1)
                                {
                                    ListTopAdapter.this.beans.addAll(correlationIndex + 1, beans);

                                    int insertedIndex = indexOfBean(bean);
                                    notifyItemRangeInsertedSafely(insertedIndex + 1, beans.size());
                                    // A refresh row past the insertion point moves down by the
                                    // inserted count. With the source bean at content 4, the
                                    // refresh row at 10 and three inserts, positions 5 to 7 are
                                    // notified and the row ends at max(8, 13) = 13.
                                    if (refreshPosition > 0 && insertedIndex + 1 <= refreshPosition)
                                    {
                                        refreshPosition = Math.max(insertedIndex + 1 + beans.size(), refreshPosition + beans.size());
                                    }
                                }
                            }
                        }
                    }
                });
    }

    protected boolean isSearchSource()
    {
        // True for sourceType 1 and 2, the PostFragment and UserReleaseFragment lists.
        return sourceType == 1 || sourceType == 2;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cancels the pending recommendation request, so its callbacks no longer change beans or
        // views after detach.
        if (recommendSubscription != null && !recommendSubscription.isUnsubscribed())
        {
            recommendSubscription.unsubscribe();
        }
    }
}
