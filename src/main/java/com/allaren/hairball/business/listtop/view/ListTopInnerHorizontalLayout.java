/*
 * Shows the media of one ListTopBean in one of three fixed arrangements, chosen from the media
 * count on the first bindData call: one full-width image, two half-width images with a spacer
 * between them, or a horizontal RecyclerView of two-fifths-width tiles. determineLayoutType builds
 * the child views once, and later binds only check the count against that arrangement and rebind.
 * Every image goes through bindMediaImage, which opens ImagePreview on tap. The layout also acts
 * as the preview delegate, handing back the on-screen view for a media item and the activity
 * bounds. In the multi arrangement, the first visible position and offset are written back into
 * the bean on scroll and restored in onAttachedToWindow.
 */
package com.allaren.hairball.business.listtop.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.widget.recycler.decoration.SpaceItemDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.business.main.listtop.ListTopAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageSizeCalculate;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.recyclerview.HairBallRecyclerView;
import com.allaren.hairball.widget.video.HairBallVideoImage;
import com.allaren.hairball.widget.video.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * ListTop 内部展示多图的容器
 */
public class ListTopInnerHorizontalLayout extends LinearLayout implements ImagePreview.ImagePreviewDelegate {

    /**
     * Arrangement codes; the one in use is kept in layoutType.
     */
    private final int typeSingle = 0;
    private final int typePair = 1;
    private final int typeMulti = 2;

    /**
     * Marks that no child views have been built yet; onMeasure and determineLayoutType both branch
     * on it.
     */
    private final int typeNone = -1;

    /**
     * Sizes are fixed once from the screen width when the class loads, using integer division
     * before multiplication: a width of 1080 gives 540 for the halves and 1080 / 5 * 2 = 432 for
     * list tiles.
     */
    private final static int screenWidth = UiUtils.getScreenWidth();

    private final static int singleImageHeight = screenWidth;

    private final static int halfWidth = screenWidth / 2;
    private final static int halfHeight = screenWidth / 2;

    private final static int multiWidth = screenWidth / 5 * 2;
    private final static int multiHeight = screenWidth / 5 * 2;

    /**
     * Fallback gap in pixels, kept if the dp conversion in the static block throws.
     */
    private static int itemSpacing = 10;

    static {
        try {
            // 2dp converted to pixels; used as the gap between the pair images and between list
            // tiles.
            itemSpacing = (int) AppUtils.dpToPx(2.0F);
        } catch (Exception e) {
            //保留默认间距
        }
    }

    /**
     * Only the field for the arrangement that was built is set; the other view fields stay null.
     */
    private RecyclerView recyclerView;
    private HairBallVideoImage singleImage;
    private HairBallVideoImage[] pairImages;

    //重用的回收池
    private RecyclerView.RecycledViewPool recycledViewPool;

    /**
     * Most recently bound bean; the click handlers, scroll listener, getView and
     * onAttachedToWindow all read it.
     */
    private ListTopBean listTop;

    private MediaAdapter adapter;

    /**
     * Set once and never reset, so a reused instance keeps the arrangement of its first bind.
     */
    private int layoutType = typeNone;

    /**
     * Thumbnail URLs parallel to the media list; bindMediaImage indexes it by position and hands
     * it to the preview.
     */
    private ArrayList<String> imageUrls;

    /**
     * Also written by setPlayConfig; when true, GIFs play only locally and the image-detail event
     * is not reported.
     */
    public boolean playGifOnLocal;

    public ListTopInnerHorizontalLayout(Context context) {
        this(context, null);
    }

    public ListTopInnerHorizontalLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListTopInnerHorizontalLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Horizontal, so the pair images and their spacer sit side by side.
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds the children for one arrangement. It is reached only from determineLayoutType while
     * layoutType is still typeNone, so it runs once per instance.
     */
    private void addViewsForType(int typeView) {
        if (typeView == typeSingle) {
            singleImage = new HairBallVideoImage(getContext());
            // Starts as a screen-width square; bindSingleImage later resizes it to the media's
            // display size.
            LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(screenWidth, singleImageHeight);
            addView(singleImage, lp);
        } else if (typeView == typePair) {
            pairImages = new HairBallVideoImage[2];
            pairImages[0] = new HairBallVideoImage(getContext());
            pairImages[1] = new HairBallVideoImage(getContext());
            Space space = new Space(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(halfWidth, halfHeight);
            addView(pairImages[0], lp);
            // A Space of itemSpacing width sits between the two halves.
            lp = new ViewGroup.LayoutParams(itemSpacing, halfHeight);
            addView(space, lp);
            lp = new ViewGroup.LayoutParams(halfWidth, halfHeight);
            addView(pairImages[1], lp);
        } else {
            recyclerView = new HairBallRecyclerView(getContext());
            recyclerView.setHasFixedSize(true);
            // The shared pool is applied only if setPlayConfig ran before this build; a pool set
            // afterwards is not attached.
            if (recycledViewPool != null) {
                recyclerView.setRecycledViewPool(recycledViewPool);
            }
            recyclerView.setLayoutManager(new FixLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            ((LinearLayoutManager) recyclerView.getLayoutManager()).setRecycleChildrenOnDetach(true);
            // Starts empty; bindData fills it through setMedias.
            adapter = new MediaAdapter();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, multiHeight);
            addView(recyclerView, lp);
            recyclerView.addItemDecoration(new SpaceItemDecoration.Builder(getContext())
                    .space(itemSpacing)
                    .orientation(RecyclerView.HORIZONTAL)
                    .build());
            recyclerView.setAdapter(adapter);
            // Records the first laid-out child's adapter position and left edge into the bean. For
            // example, a first child at position 3 with left -40 stores position 3 and offset -40.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (listTop != null) {
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                        if (lm != null) {
                            View head = lm.getChildAt(0);
                            if (head != null) {
                                listTop.setItemScrollOffset(head.getLeft());
                                listTop.setItemPosition(lm.getPosition(head));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Requires listTop and imageUrls to belong to the current bean, and position to be valid in
     * both lists.
     */
    private void bindMediaImage(@NonNull HairBallVideoImage imageView, int position) {
        List<ListTopMediaBean> mediaBeans = listTop.getMedias();
        ListTopMediaBean mediaBean = mediaBeans.get(position);
        // GIF playback is limited to local play on a mobile network or when playGifOnLocal is set.
        imageView.setOnlyPlayGifOnLocal(NetworkMonitor.getInstance().isMobile() || playGifOnLocal);
        imageView.displayMediaWithThumb(mediaBean, AppConfig.autoPlayListVideo, imageUrls.get(position), 0);
        imageView.setClickManuallyPlayListener(new ManualPlayClickListener(listTop));
        // A tap marks the bean read and opens the preview at this position, over the whole media
        // list.
        imageView.setOnClickListener(v -> {
            ListTopAdapter.markRead(listTop, 5);
            // The current play position is carried into the preview only when keepPlayPosition is
            // on; otherwise 0.
            long videoPlayDuration = AppConfig.keepPlayPosition && v instanceof HairBallVideoImage ? ((HairBallVideoImage) v).getPlayPosition() : 0;
            ImagePreview.showListWithDelegate(AppTaskManager.getInstance().getCurrentActivity(),
                    mediaBeans,
                    imageUrls,
                    position,
                    videoPlayDuration,
                    ListTopInnerHorizontalLayout.this
            );
            if (!playGifOnLocal) {
                EventReporter.report(App.appContext, AnalyticsEvent.LIST_TOP_IMAGE_DETAIL);
            }
        });
    }

    //绑定单张图片到Layout中
    private void bindSingleImage(HairBallVideoImage imageView, ListTopMediaBean singleBean) {
        // A null bean is reported and the method returns without resizing the view or replacing
        // imageUrls.
        if (singleBean == null) {
            ErrorReporter.reportInvalidArgument("ListTopMediaBean为空");
            return;
        }
        //单张图片按图片宽高计算展示大小
        ImageSizeCalculate sizeCalculate = new ImageSizeCalculate(
                singleBean.getWidth(),
                singleBean.getHeight(),
                0);
        // A one-entry URL list whose thumbnail is requested at the computed display size.
        imageUrls = new ArrayList<>(1);
        imageUrls.add(CommonUtils.getThumbUrl(singleBean,
                sizeCalculate.getDisplayWidth(),
                sizeCalculate.getDisplayHeight(),
                false));
        UiUtils.setLayoutSize(imageView, sizeCalculate.getDisplayWidth(), sizeCalculate.getDisplayHeight());
        // Long portrait stills are anchored at the top; GIFs and all other images are
        // center-cropped.
        if (sizeCalculate.isLongPortrait() && !singleBean.isGif()) {
            imageView.setScale(ImageView.ScaleType.FIT_START, ImageScaleType.FIT_START);
        } else {
            imageView.setScale(ImageView.ScaleType.CENTER_CROP, ImageScaleType.CENTER_CROP);
        }
    }

    //根据图片数量确定 ListTop 内展示容器的type
    private void determineLayoutType(@NonNull List<ListTopMediaBean> medias) {
        // Works in two modes, depending on whether views already exist.
        int size = medias.size();
        // Once an arrangement exists, a count that does not fit it is only reported. Nothing is
        // rebuilt, and binding continues with the existing views.
        if (layoutType != typeNone) {
            boolean errorSize = false;
            switch (layoutType) {
                case typeSingle:
                    errorSize = size != 1;
                    break;
                case typePair:
                    errorSize = size != 2;
                    break;
                case typeMulti:
                    // The list arrangement accepts any count of three or more.
                    errorSize = size < 3;
                    break;
            }
            if (errorSize) {
                ErrorReporter.report(new IllegalArgumentException("传入集合的数量正确!, 控件type:" + layoutType + "  ,准备展示的图片数量:" + size));
            }
            return;
        }
        //这里说明 Layout的创建类型不确定, 只依赖传入的图片集合来创建与展示
        switch (size) {
            // A count of 1 gives single and 2 gives pair; any other count, including 0, gives the
            // list.
            case 1:
                layoutType = typeSingle;
                break;
            case 2:
                layoutType = typePair;
                break;
            default:
                layoutType = typeMulti;
                break;
        }
        // The only call that builds child views.
        addViewsForType(layoutType);
    }

    /**
     * Preview delegate: returns the on-screen view showing the given media, or null when this
     * layout is not shown.
     */
    @Nullable
    @Override
    public View getView(MediaBean bean, int position) {
        if (!isShown()) {
            return null;
        }
        try {
            switch (layoutType) {
                case typeSingle:
                    return singleImage;
                case typePair:
                    // Pair uses position directly as index 0 or 1. Any exception in the lookup is
                    // caught and yields null.
                    return pairImages[position];
            }
            // For the list, position is replaced by the index of the first media equal to bean; if
            // none matches, the passed position is kept.
            List<ListTopMediaBean> medias = listTop.getMedias();
            for (int i = 0; i < medias.size(); i++) {
                if (medias.get(i).equals(bean)) {
                    position = i;
                    break;
                }
            }
            // Null when that item has no laid-out holder, for example after being scrolled off.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            return holder != null ? holder.itemView : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the same list instance that the preview receives as its URL list.
     */
    public ArrayList<String> bindData(@NonNull ListTopBean listTop) {
        //与ListTop的绑定复用有关, 这里每次都需要判断类型与绑定数据
        determineLayoutType(listTop.getMedias());
        // Assigned after determineLayoutType, which needs only the media list, but before any
        // bindMediaImage call, which reads this field.
        this.listTop = listTop;
        if (layoutType == typeSingle) {
            bindSingleImage(singleImage, listTop.getFirstMedia());
            bindMediaImage(singleImage, 0);
        } else if (layoutType == typePair) {

            // Pair thumbnails are requested at half-screen size.
            imageUrls = CommonUtils.getThumbUrls(listTop.getMedias(), halfWidth, halfHeight, false);
            bindMediaImage(pairImages[0], 0);
            bindMediaImage(pairImages[1], 1);
        } else {
            imageUrls = CommonUtils.getThumbUrls(listTop.getMedias(), multiWidth, multiHeight, false);
            // Replaces the adapter's list and refreshes it; tiles bind lazily through
            // bindMediaImage as they are laid out.
            adapter.setMedias(listTop.getMedias(), listTop.getItemPosition(), listTop.getItemScrollOffset());
        }
        return imageUrls;
    }

    /**
     * Call before the first bindData; the pool is used only when the list view is built.
     */
    public void setPlayConfig(boolean playGifOnLocal, RecyclerView.RecycledViewPool recycledViewPool) {
        this.playGifOnLocal = playGifOnLocal;
        this.recycledViewPool = recycledViewPool;
    }

    /**
     * Uses the hosting activity's bounds when it is a BoundsProvider, otherwise null.
     */
    @Override
    public RectF getBounds(View view) {
        Activity activity = AppUtils.getActivity(view.getContext());
        return activity instanceof BoundsProvider ? ((BoundsProvider) activity).getBounds() : null;
    }

    /**
     * Only the list arrangement restores the saved position and offset, for example when a
     * recycled row is attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //附加到窗口时, 滚动到当前保存的item位置
        if (recyclerView != null && listTop != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(listTop.getItemPosition(),
                    listTop.getItemScrollOffset());
        }
    }

    /**
     * Before any arrangement exists, the layout measures as a screen-width square whatever the
     * specs are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutType == typeNone) {
            setMeasuredDimension(UiUtils.getScreenWidth(), UiUtils.getScreenWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Tiles for the list arrangement. Binding indexes listTop's media and imageUrls by adapter
     * position, so its own list must match those.
     */
    private class MediaAdapter extends RecyclerView.Adapter {

        /**
         * A separate list whose contents change only through setMedias.
         */
        private List<MediaBean> medias = new ArrayList<>();

        public MediaViewHolder createMediaHolder(ViewGroup parent, int viewType) {
            // Every tile is multiWidth by multiHeight.
            return new MediaViewHolder(new HairBallVideoImage(getContext()), multiWidth, multiHeight);
        }

        public void bindMediaHolder(MediaViewHolder holder, int position) {
            bindMediaImage(holder.imageView, position);
        }

        public void setMedias(@NonNull List<? extends MediaBean> dest, int itemPosition, int scrollOffset) {
            medias.clear();
            medias.addAll(dest);
            // Rebinds all visible tiles.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return medias.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMediaHolder((MediaViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMediaHolder(parent, viewType);
        }
    }

    /**
     * The item view is the image itself.
     */
    private static class MediaViewHolder extends RecyclerView.ViewHolder {

        private HairBallVideoImage imageView;

        MediaViewHolder(ViewGroup mediaView, int itemWidth, int itemHeight) {
            super(mediaView);
            imageView = (HairBallVideoImage) mediaView;
            // Fixed tile size is set here because the view is created without a parent.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        }
    }

    /**
     * Marks the bean read when the user starts playback by hand. It keeps the bean from bind time,
     * and each bind installs a new listener.
     */
    private class ManualPlayClickListener implements HairBallVideoImage.ManualPlayListener {

        ListTopBean listTop;

        ManualPlayClickListener(@NonNull ListTopBean listTop) {
            this.listTop = listTop;
        }

        @Override
        public void onManualPlay() {
            if (listTop != null) {
                ListTopAdapter.markRead(listTop, 5);
            }
        }
    }
}
