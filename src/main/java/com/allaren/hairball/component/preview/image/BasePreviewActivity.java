/*
 * Full-screen pager for the images and videos of a PreviewConfig, with an optional zoom from and
 * back to the source view supplied by ImagePreview's delegate. isCreateAllowed filters the items
 * and clamps the start index. initView builds the indicator and adapter, and initData selects the
 * page and parks zoomLayout, hidden, over the source rectangle. The enter zoom waits for both
 * notifyFirstVisible and the start page's onSwipeSettled. A back press plays the reverse zoom, and
 * a swipe dismiss from a fragment finishes directly.
 */
package com.allaren.hairball.component.preview.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.component.preview.model.ImageViewInfo;
import com.allaren.hairball.component.preview.model.PreviewConfig;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.SafePagerAdapter;
import com.allaren.hairball.widget.layout.ZoomAnimRelativeLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.viewpager.HairballViewPager;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.feature.zoom.ImageZoomer;

import java.util.ArrayList;
import java.util.List;

public class BasePreviewActivity extends BaseActivity {

    private static final float DISMISS_DISTANCE_PX = AppUtils.dpToPx(240f);

    protected HairballViewPager viewPager;
    protected View backgroundView;
    protected TextView indicatorView;

    private ZoomAnimRelativeLayout zoomLayout;

    private PreviewPagerAdapter pagerAdapter;
    private int currentIndex;
    /**
     * Source view geometry read in initData; null means no zoom transition, and playEnterAnimation
     * then only makes zoomLayout visible.
     */
    private ImageViewInfo imageViewInfo;

    public interface SwipeListener {
        void onSwipeProgress(float offset, int position);

        void onSwipeSettled(int position);

        void onSwipeDismissed(int position);
    }

    /**
     * Passed to each page fragment, which calls it with drag progress, settle and dismiss events
     * for its own position.
     */
    private SwipeListener swipeListener = new SwipeListener() {
        @Override
        public void onSwipeProgress(float distance, int position) {
            // Progress that arrives after the activity is destroyed is ignored, so the views are
            // not touched.
            if (BasePreviewActivity.this.isDestroyed()) {
                return;
            }

            updateBackgroundAlpha(distance);
        }

        @Override
        public void onSwipeSettled(int position) {
            // Only the start page counts. If firstVisibleDone is already set, the enter zoom
            // starts here; otherwise pageReady lets notifyFirstVisible start it.
            if (position == currentIndex) {
                if (firstVisibleDone && !enterAnimated) {
                    playEnterAnimation();
                }
                pageReady = true;
            }
        }

        @Override
        public void onSwipeDismissed(int position) {
            // The delegate is cleared before finishing, so no later getDelegate call returns this
            // preview's source view.
            ImagePreview.clearDelegate();
            finish();
            clearTransition();
        }
    };

    /**
     * The value is applied directly as background alpha. Paging is enabled only at full opacity,
     * so pages cannot flip mid-drag. With more than one item the indicator shows only above 0.9,
     * e.g. 0.95 shows it and 0.8 hides it.
     */
    protected void updateBackgroundAlpha(float alpha) {
        backgroundView.setAlpha(alpha);
        viewPager.setScanScroll(alpha >= 1);

        if (previewList.size() > 1) {
            indicatorView.setVisibility(!(alpha > 0.9f) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        zoomLayout = findViewCached(R.id.layout_zoom);
        backgroundView = findViewCached(R.id.v_bg);
        viewPager = findViewCached(R.id.vp_main);
        indicatorView = findViewCached(R.id.tv_indicator);

        // previewList and currentIndex must already be set by isCreateAllowed. The text is 1-based,
        // e.g. index 2 of 5 shows "3/5".
        if (previewList.size() > 1) {
            indicatorView.setText((currentIndex + 1) + "/" + previewList.size());
        } else {
            indicatorView.setVisibility(View.GONE);
        }

        // The adapter copies previewList, so later changes to the list do not change the page
        // count.
        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), previewList);
        viewPager.setPageMargin((int) AppUtils.dpToPx(10f));
        viewPager.setAdapter(pagerAdapter);

    }

    @CallSuper
    protected void setBackgroundAlpha(float alpha) {
        // Clamped to 0..1, e.g. 1.2 becomes 1 and -0.1 becomes 0; both zoom animations feed their
        // animated values through here.
        backgroundView.setAlpha(Math.max(0, Math.min(alpha, 1)));
    }

    protected void showPageIndicator(int position) {
        indicatorView.setText((position + 1) + "/" + previewList.size());
    }

    /**
     * Last page shown in the indicator; it is -1 until the first selection, so the first
     * onPageSelected always updates the text.
     */
    protected int selectedPage = -1;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (selectedPage != position) {
                selectedPage = position;
                showPageIndicator(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {

        StatusBarUtils.setTransparentStatusBar(this);

        // The start page is selected before the listener is added, so the indicator for it is set
        // by the direct showPageIndicator call.
        viewPager.setCurrentItem(currentIndex);
        showPageIndicator(currentIndex);
        viewPager.addOnPageChangeListener(pageChangeListener);

        ImagePreview.ImagePreviewDelegate imagePreviewDelegate = ImagePreview.getDelegate();
        if (imagePreviewDelegate != null) {
            // currentIndex is within previewList, because isCreateAllowed clamps it.
            MediaBean media = previewList.get(currentIndex).getMediaBean();
            // May be null when the delegate has no view for this position.
            View view = imagePreviewDelegate.getView(media, currentIndex);

            imageViewInfo = ImageViewInfo.fromView(view);
            // 媒体缺少宽高时用来源视图的宽高补上
            if (imageViewInfo != null && (media.getWidth() <= 0 || media.getHeight() <= 0)
                    && imageViewInfo.getWidth() > 0 && imageViewInfo.getHeight() > 0) {
                // This writes into the MediaBean held by previewList, so playEnterAnimation and
                // the reverse zoom see the same size.
                media.setWidth(imageViewInfo.getWidth());
                media.setHeight(imageViewInfo.getHeight());
            }

            // The zoom scale is width divided by height, so without a positive size the transition
            // is skipped entirely.
            if (media.getWidth() <= 0 || media.getHeight() <= 0) {
                imageViewInfo = null;
            }

            if (imageViewInfo != null) {
                // Places zoomLayout over the source rectangle at once (duration 0), then hides it,
                // the background and the indicator, so nothing appears until playEnterAnimation
                // grows it.
                zoomLayout.setCropRect(imagePreviewDelegate.getBounds(view));
                zoomLayout.zoomTo(imageViewInfo.getRect(), 0);
                zoomLayout.setVisibility(View.INVISIBLE);
                setBackgroundAlpha(0);
                indicatorView.setAlpha(0);
            }
        }
    }

    /**
     * Set once the start page has settled; the enter zoom needs both this and first visibility.
     */
    boolean pageReady = false;
    /**
     * Guards the enter zoom so it runs at most once, whichever trigger fires.
     */
    boolean enterAnimated = false;

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();

        // If the page has not settled yet, onSwipeSettled can start the zoom later. The delayed
        // check runs it after one second if the page is ready by then and nothing has started it.
        if (pageReady && !enterAnimated) {
            playEnterAnimation();
        } else {
            addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> {
                if (BasePreviewActivity.this.pageReady && !BasePreviewActivity.this.enterAnimated) {
                    playEnterAnimation();
                }
            }, 1000));
        }
    }

    private void playEnterAnimation() {
        // Set first so the delayed check and onSwipeSettled cannot start a second zoom.
        enterAnimated = true;
        if (imageViewInfo == null) {
            zoomLayout.setVisibility(View.VISIBLE);
            return;
        }

        MediaBean mediaBean = previewList.get(currentIndex).getMediaBean();

        // Scale is the image aspect ratio, and the background alpha follows the animated value.
        // Scaling is enabled only for images narrower than the screen: e.g. 1000x3000 (0.33) on a
        // 1080x1920 screen (0.56) enables it, while 1920x1080 does not.
        zoomLayout.setScale((float) mediaBean.getWidth() / mediaBean.getHeight())
                .setScaleEnabled((float) mediaBean.getWidth() / mediaBean.getHeight() < (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight())
                .setShadowEnabled(true)
                .setAlignTop(imageViewInfo.getScaleType() == ImageView.ScaleType.FIT_START)
                .setCircleClip(imageViewInfo.isCircleClip())
                .setUpdateListener(valueAnimator -> setBackgroundAlpha((Float) valueAnimator.getAnimatedValue()))
                .setAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        indicatorView.setAlpha(1);
                        // Looks up the current page's fragment from the cache to show its loading
                        // view again once the zoom ends; a loading view that is GONE stays gone.
                        Fragment fragment = pagerAdapter.createFragment(currentIndex);
                        View view = fragment.getView();
                        if (view != null) {
                            View loadingLayout = view.findViewById(R.id.loading_layout);
                            if (loadingLayout != null && loadingLayout.getVisibility() != View.GONE) {
                                loadingLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        indicatorView.setAlpha(0);
                        zoomLayout.setVisibility(View.VISIBLE);
                        // Hides the page's loading view while the zoom runs unless it is already
                        // GONE; a fragment whose view is not created yet is skipped.
                        Fragment fragment = pagerAdapter.createFragment(currentIndex);
                        View view = fragment.getView();
                        if (view != null) {
                            View loadingLayout = view.findViewById(R.id.loading_layout);
                            if (loadingLayout != null && loadingLayout.getVisibility() != View.GONE) {
                                loadingLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                });
        // Zooms to the full screen minus the navigation bar, with a duration of 480 for
        // circle-clipped sources and 400 otherwise.
        zoomLayout.zoomTo(new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(BasePreviewActivity.this)), imageViewInfo.isCircleClip() ? 480 : 400);
    }

    //将zoomImageView的状态恢复到初始
    protected void resetImageZoom(View view) {
        if (view == null) {
            return;
        }

        View imageView = view.findViewById(R.id.image_view);
        if (!(imageView instanceof AdoreImageView)) {
            return;
        }

        AdoreImageView zoomImageView = (AdoreImageView) imageView;

        ImageZoomer imageZoomer = zoomImageView.getImageZoomer();

        if (imageZoomer == null) return;

        imageZoomer.setZoomDuration(240);

        // Outside read mode: above 3x zoom it animates back to the minimum scale; otherwise it
        // animates to the identity matrix.
        if (!imageZoomer.isReadMode()) {
            if (imageZoomer.getZoomRatio() > 3f) {
                imageZoomer.zoom(imageZoomer.getMinZoomScale(), true);
            } else {
                imageZoomer.animateMatrix(new Matrix(), 240);
            }
            return;
        }

        float currentScale = imageZoomer.getCurrentScale();
        float minScale = imageZoomer.getMinZoomScale();
        float maxScale = imageZoomer.getMaxZoomScale();

        // In read mode: at the minimum scale (within 0.001) it zooms to the maximum at the
        // top-left. At the maximum it scrolls back to the top. At any other scale it jumps to the
        // top and then zooms to the maximum.
        if (Math.abs(currentScale - minScale) < 0.001) {
            imageZoomer.zoom(imageZoomer.getMaxZoomScale(), 0, 0, true);
        } else if (currentScale == maxScale) {
            RectF r = com.allaren.image.util.RectPool.obtain();
            imageZoomer.getDrawRect(r);
            //已是最大缩放且滑出屏幕较远时，先移动一段再回到顶部
            if (r.top < -UiUtils.getScreenHeight() * 1.5) {
                Drawable drawable = zoomImageView.getDrawable();
                if (drawable != null) {
                    float w = drawable.getIntrinsicWidth();
                    float transitionY = (w / UiUtils.getScreenWidth() * UiUtils.getScreenHeight()) * 2f;
                    imageZoomer.locate(0, transitionY, false);
                }
            }
            imageZoomer.locate(0, 0, true);
        } else {
            imageZoomer.locate(0, 0, false);
            imageZoomer.zoom(imageZoomer.getMaxZoomScale(), 0, 0, true);
        }

    }

    @Override
    protected boolean isCreateAllowed() {
        PreviewConfig config = getIntent().getParcelableExtra("key_config");

        if (config == null || config.getPreviews() == null || config.getPreviews().isEmpty()) {
            return false;
        }

        List<PreviewInfo> previews = config.getPreviews();
        // Walks backwards so that removing an item does not shift the ones still to be checked.
        // Items with an empty URL, HTML or audio are dropped from the config's own list.
        for (int i = previews.size() - 1; i >= 0; i--) {
            MediaBean mediaBean = previews.get(i).getMediaBean();
            if (TextUtils.isEmpty(mediaBean.getUrl()) || mediaBean.isHtml() || mediaBean.isAudio()) {
                previews.remove(i);
            }
        }

        // Every item was filtered out, so an error toast is shown instead of an empty pager.
        if (previews.size() < 1) {
            ToastUtils.showError(R.string.toast_hint_picture_display_err);
            return false;
        }

        previewList = previews;

        currentIndex = config.getPosition();
        // An out-of-range start position falls back to the first item, e.g. position 4 with three
        // items left becomes 0.
        if (currentIndex < 0 || currentIndex >= previewList.size()) {
            currentIndex = 0;
        }

        return true;
    }

    protected List<PreviewInfo> previewList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_preview;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //缩放动画进行中或已开始退出时不分发触摸事件
        boolean result = false;
        if (!zoomLayout.isAnimating() && !destroyed) {
            // Exceptions thrown while dispatching are caught and the event is reported as
            // unhandled.
            try {
                result = super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onBackPressed() {
        // A repeated back press after the exit began finishes at once, but only when no zoom is
        // running; while a zoom runs the press is ignored.
        if (destroyed) {
            if (!zoomLayout.isAnimating()) {
                finish();
                animateFadeLeftIn();
            }
            return;
        }
        // Set before the reverse zoom so touches are dropped from now on and a second press takes
        // the branch above.
        destroyed = true;

        int position = getCurrentPosition();
        ImagePreview.ImagePreviewDelegate delegate = ImagePreview.getDelegate();
        ImageViewInfo viewInfo = null;
        if (delegate != null) {
            // Uses the source view for the page now showing, not the start page; the delegate is
            // cleared right after, so it is used only once.
            viewInfo = ImageViewInfo.fromView(delegate.getView(previewList.get(position).getMediaBean(), position));
            ImagePreview.clearDelegate();
        }

        if (viewInfo == null) {
            super.onBackPressed();
            animateFadeLeftIn();
            return;
        }


        MediaBean mediaBean = previewList.get(position).getMediaBean();
        // Same size fill as in initData; if neither the media nor the source view has a positive
        // size, the zoom cannot be scaled and a plain back is used.
        if ((mediaBean.getWidth() <= 0) || mediaBean.getHeight() <= 0) {
            if (viewInfo.getWidth() <= 0 || viewInfo.getHeight() <= 0) {
                super.onBackPressed();
                animateFadeLeftIn();
                return;
            } else {
                mediaBean.setWidth(viewInfo.getWidth());
                mediaBean.setHeight(viewInfo.getHeight());
            }
        }


        // Same setup as the enter zoom, but read from the current page's source view.
        zoomLayout.setScale((float) mediaBean.getWidth() / mediaBean.getHeight())
                .setShadowEnabled(true)
                .setScaleEnabled((float) mediaBean.getWidth() / mediaBean.getHeight() < (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight())
                .setAlignTop(viewInfo.getScaleType() == ImageView.ScaleType.FIT_START)
                .setCircleClip(viewInfo.isCircleClip())
                .setUpdateListener(valueAnimator -> setBackgroundAlpha((Float) valueAnimator.getAnimatedValue()))
                .setAnimatorListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        finish();
                        clearTransition();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        indicatorView.setAlpha(0);
                        Fragment fragment = pagerAdapter.createFragment(position);
                        View view = fragment.getView();
                        // Resets the page's pinch zoom and hides its loading view so the image
                        // shrinks from its unzoomed state.
                        resetImageZoom(view);
                        if (view != null) {
                            View loadingLayout = view.findViewById(R.id.loading_layout);
                            if (loadingLayout != null && loadingLayout.getVisibility() != View.GONE) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                });

        // Zooms between the source rectangle and the full screen minus the navigation bar, with a
        // duration of 360 for circle clips and 240 otherwise; the activity finishes when this
        // ends.
        zoomLayout.zoomBetween(viewInfo.getRect(), new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(BasePreviewActivity.this)), viewInfo.isCircleClip() ? 360 : 240, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class PreviewPagerAdapter extends SafePagerAdapter {

        private List<PreviewInfo> items = new ArrayList<>();
        /**
         * Fragments are cached by position so the pager and the zoom listeners share one instance,
         * which lets the listeners reach the page's view.
         */
        private ArrayMap<Integer, BasePreviewFragment> fragments;

        public PreviewPagerAdapter(FragmentManager fragmentManager, List<PreviewInfo> items) {
            super(fragmentManager);
            this.items.addAll(items);
            this.fragments = new ArrayMap<>(this.items.size());
        }

        private BasePreviewFragment createFragment(int position) {
            BasePreviewFragment fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }

            PreviewInfo previewItem = items.get(position);

            // MP4 items get a video page and all others an image page; both report to
            // swipeListener.
            if (previewItem.getMediaBean().isMP4()) {
                fragment = VideoPreviewFragment.newInstance(previewItem, position, swipeListener);
            } else {
                fragment = ImagePreviewFragment.newInstance(previewItem, position, swipeListener);
            }

            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged
            // and request it again, which createFragment answers from the cache.
            return PagerAdapter.POSITION_NONE;
        }

    }
}
