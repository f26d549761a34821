/*
 * A FrameLayout that takes over an activity's content view and lets the user drag it to the right
 * through DragHelper. The drag offset sets swipeProgress (left divided by width), which drives the
 * scrim and shadow drawn left of the content and a parallax shift of the previous activity's decor
 * view, taken from ActivityTracker. attach() must run first: it moves the decor's first child into
 * this layout and places this layout in the decor. Content can move only while canSwipe is true,
 * which means the window is translucent. Releasing past the distance or speed limit settles the
 * content off screen, and reaching idle there finishes the activity; otherwise the preview is
 * reset and translucency undone.
 */
package com.allaren.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaren.base.util.AppUtils;
import com.allaren.hairball.R;

import java.util.List;

/**
 * Description: 进行Activity的切换滑动的位置偏移(将当前的布局从左侧向右侧滑动)
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * 滑动相关属性
     */
    private float swipeProgress;
    // 滑动临界值
    private float scrollThreshold = 0.4f;
    // 滑动最小速度
    private float velocityThreshold = 1000;

    /**
     * scrim alpha
     */
    private float scrimAlpha;
    // scrim色值
    private int scrimColor = 0x99000000;

    private View contentView;
    /**
     * Kept so that onLayout places the content at the dragged offset instead of snapping it back
     * to 0.
     */
    private int contentLeft;

    // 上一个Activity布局的背景色
    private int preBgColor = Color.TRANSPARENT;

    // Activity滑动监听
    private List<SwipeBackListener> listeners;

    // 是否可以滑动返回
    private boolean canSwipe = false;
    // 当前Activity是否为透明
    private boolean translucent = false;
    // 是否开启手势监听
    private boolean gestureEnabled = true;
    // 上一个布局是否可以预览
    private boolean preLayoutScrollable = true;
    // 是否在滑动的时候拥有投影
    private boolean hasShadow = true;
    // 是否保持背景颜色不切换
    private boolean keepBackground = false;

    /**
     * While true, requestLayout calls from within onLayout are dropped.
     */
    private boolean inLayout = false;
    private DragHelper dragHelper;
    private FragmentActivity activity;

    private Rect hitRect = new Rect();
    private Drawable shadowDrawable;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化操作
     */
    private void init(Context context) {

        dragHelper = DragHelper.create(this, new DragCallback());
        // The drag edge is 30 dp wide.
        dragHelper.setEdgeSize((int) AppUtils.dpToPx(context, 30));
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_RIGHT);
        setHasShadow(true);
        setPreLayoutScrollable(true);
    }

    @Nullable
    private View getPreActivityLayout() {
        Activity preActivity = ActivityTracker.getInstance().getPreviousActivity();

        // Null when ActivityTracker knows of no earlier activity; every use of the preview checks
        // for null.
        return preActivity != null ? preActivity.getWindow().getDecorView() : null;
    }

    private void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * @param fragmentActivity 新加载的activity
     */
    public void attach(FragmentActivity fragmentActivity) {
        this.activity = fragmentActivity;

        // 清空Window背景色
        fragmentActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        fragmentActivity.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        TypedArray a = fragmentActivity.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowBackground
                , android.R.attr.windowIsTranslucent
        });

        // Index 0 and 1 follow the order of the attribute array above.
        int background = a.getResourceId(0, 0);
        translucent = a.getBoolean(1, false);

        a.recycle();

        ViewGroup decor = (ViewGroup) fragmentActivity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        // The theme's window background moves onto the content view, because the window's own
        // background was just cleared.
        decorChild.setBackgroundResource(background);
        // The child must leave the decor before addView, since a view with a parent can't be added
        // to another.
        decor.removeView(decorChild);

        addView(decorChild);
        setContentView(decorChild);
        decor.addView(this);

        // A translucent theme allows swiping at once; keepBackground forces translucency now
        // instead of at drag time. Otherwise the preBgColor, when set, covers the gap until a drag
        // converts the window.
        if (keepBackground || translucent) {
            if (!translucent) {
                SwipeUtils.convertActivityToTranslucent(fragmentActivity, null);
            }

            canSwipe = true;
        } else if (preBgColor != Color.TRANSPARENT) {
            setBackgroundColor(preBgColor);
        }
    }

    private void drawShadow(Canvas canvas, View child) {
        final Rect childRect = hitRect;
        child.getHitRect(childRect);

        // The shadow is a strip as wide as the drawable's intrinsic width, ending at the content's
        // left edge.
        shadowDrawable.setBounds(childRect.left - shadowDrawable.getIntrinsicWidth(),
                childRect.top, childRect.left,
                childRect.bottom);
        // Shadow alpha follows scrimAlpha up to 180: with scrimAlpha 0.75 it is 135.
        shadowDrawable.setAlpha((int) (scrimAlpha * 180));
        shadowDrawable.draw(canvas);
    }

    private void moveContentPreview(View contentPreview) {
        if (contentPreview != null) {
            // 进度越过0.95之前, 上一个布局向左偏移
            float x = (float) (0.4210526315789474 * (swipeProgress - 0.95) * contentPreview.getWidth());

            contentPreview.setTranslationX(x > 0 ? 0 : x);
        }
    }

    private void resetContentPreview(View contentPreview) {
        if (contentPreview != null) {
            contentPreview.setTranslationX(0);
        }
    }

    private void drawScrim(Canvas canvas, View child) {
        float alpha = scrimAlpha;// 0~1区间
        if (!canSwipe) {
            alpha = 1;
        }

        int baseAlpha = (scrimColor & 0xff000000) >>> 24;
        // The scrim alpha falls with the square of scrimAlpha: 153 × 0.5² = 38.25, which is cut to
        // 38. Before canSwipe is set, the full 153 is used.
        int alphaValue = (int) (baseAlpha * (float) Math.pow(alpha, 2));
        int color = alphaValue << 24 | (scrimColor & 0xffffff);

        // Only the strip from 0 to the content's left edge is tinted.
        canvas.clipRect(0, 0, child.getLeft(), getHeight());
        canvas.drawColor(color);
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;

        if (hasShadow) {
            shadowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shadow_left);
        }
    }

    /**
     * 设置前一个布局的背景颜色，
     *
     * @param bgColor 布局的背景颜色
     */
    public void setPreBgColor(@ColorInt int bgColor) {
        this.preBgColor = bgColor;
    }

    /**
     * 设置前一个Activity是否可移动
     *
     * @param scrollable true移动；false禁止移动
     */
    public void setPreLayoutScrollable(boolean scrollable) {
        this.preLayoutScrollable = scrollable;
    }

    /**
     * 设置scrim color 值，可设置透明度参考{@link Color#argb(int, int, int, int)}和{@link
     * Color#parseColor(String)}等方法来生成int类型的颜色值
     */
    public void setScrimColor(@ColorInt int color) {
        this.scrimColor = color;
    }

    /**
     * 设置滚动临界值
     */
    public void setScrollThreshold(float threshold) {
        scrollThreshold = threshold;
    }

    /**
     * 设置滑动最小速度
     */
    public void setVelocityThreshold(float threshold) {
        this.velocityThreshold = threshold;
    }

    public void setEnableGesture(boolean enable) {
        this.gestureEnabled = enable;
    }

    @Override
    public void computeScroll() {
        // scrimAlpha is refreshed on each frame. While the helper is still settling, another frame
        // is posted so the motion continues.
        scrimAlpha = 1.0f - swipeProgress;

        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow and scrim are drawn only with the content view, only while the drag state
        // isn't idle, and only while scrimAlpha is above 0.
        final boolean drawContent = child == contentView;

        boolean ret = super.drawChild(canvas, child, drawingTime);
        // 拖动状态非空闲(0)时才绘制
        if (scrimAlpha > 0 && drawContent && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            if (hasShadow) drawShadow(canvas, child);
            drawScrim(canvas, child);
        }

        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        try {
            // An ArrayIndexOutOfBoundsException from the drag helper leaves intercept false, so
            // the event goes on to the children.
            intercept = gestureEnabled && dragHelper.shouldInterceptTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return intercept;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;

        if (contentView != null) {
            // Only the content view is laid out, offset by contentLeft; any other child keeps its
            // old bounds.
            contentView.layout(contentLeft, t, contentLeft + contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }

        inLayout = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!gestureEnabled) {
            return false;
        }

        // When gestures are enabled, every event is consumed so the helper can follow the drag.
        dragHelper.processTouchEvent(e);
        return true;
    }

    @Override
    public void requestLayout() {
        if (!inLayout) {
            super.requestLayout();
        }
    }

    /**
     * Callbacks through listeners: onSwipeStateChanged(1) on capture, onSwipeScrolled on each
     * drag-state change and onSwipeStart once the drag passes scrollThreshold.
     */
    public interface SwipeBackListener {

        void onSwipeStart();

        void onSwipeStateChanged(int state);

        void onSwipeScrolled(int state, float scrollPercent);
    }

    private class DragCallback extends DragHelper.Callback {

        private View preActivityView;
        private boolean edgeTracked;

        @Override
        public boolean tryCaptureView(View child, int pointerId, int captureX, int captureY) {
            // A view is captured only when captureEdge reports a left-edge touch for this pointer;
            // the capture steps below run only then.
            boolean dragEnable = dragHelper.captureEdge(ViewDragHelper.EDGE_LEFT, pointerId);

            if (dragEnable) {
                if (listeners != null && !listeners.isEmpty()) {
                    for (SwipeBackListener listener : listeners) {
                        listener.onSwipeStateChanged(1);
                    }
                }

                // For an opaque activity the window is asked to become translucent, and canSwipe
                // turns true only in the callback. Until then clampViewPositionHorizontal keeps
                // the content at 0.
                if (activity != null && !keepBackground && !translucent) {
                    SwipeUtils.TranslucentListener listener = new SwipeUtils.TranslucentListener() {
                        @Override
                        public void onConverted(boolean translucent) {
                            if (preBgColor != Color.TRANSPARENT) {
                                // The preBgColor cover is removed so that the previous activity is
                                // visible during the drag.
                                setBackgroundColor(Color.TRANSPARENT);
                            }
                            canSwipe = true;
                        }
                    };

                    SwipeUtils.convertActivityToTranslucent(activity, listener);
                }

                if (preActivityView == null) {
                    preActivityView = getPreActivityLayout();
                }
            }

            return dragEnable;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Only horizontal dragging is declared: the horizontal range is 1 and the vertical
            // range is 0.
            return 1;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Log.i("test", "clampViewPositionHorizontal " + left + "    " + dx);
            // The content stays within 0 and its own width, e.g. with width 1080 a left of −20
            // gives 0 and 1200 gives 1080. Without canSwipe it stays at 0.
            return canSwipe ? Math.min(child.getWidth(), Math.max(left, 0)) : 0;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (listeners != null && !listeners.isEmpty()) {
                for (SwipeBackListener listener : listeners) {
                    listener.onSwipeScrolled(state, swipeProgress);
                }
            }

            // 0: 拖动结束回到空闲状态
            if (state == ViewDragHelper.STATE_IDLE) {
                // The settle target is one pixel past the width, so a completed swipe ends with a
                // progress just above 1 and passes this test.
                if (swipeProgress >= 1) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                        activity.overridePendingTransition(-1, -1);
                    }
                } else {
                    if (preActivityView == null) {
                        preActivityView = getPreActivityLayout();
                    }
                    // The preview is moved back to 0 and forgotten, so the next drag fetches the
                    // previous activity again.
                    resetContentPreview(preActivityView);
                    preActivityView = null;

                    if (activity != null && !keepBackground && !translucent) {
                        // The window is made opaque again and canSwipe is cleared, so the next
                        // drag has to convert it once more.
                        SwipeUtils.convertActivityFromTranslucent(activity);
                        canSwipe = false;
                    }

                    if (preBgColor != Color.TRANSPARENT && !keepBackground && !translucent) {
                        setBackgroundColor(preBgColor);
                    }
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int childWidth = releasedChild.getWidth();

            // With the defaults, a release faster than 1000 px/s or beyond 40% of the width
            // completes the swipe; anything else settles back to 0.
            if (xvel > velocityThreshold || swipeProgress > scrollThreshold) {
                dragHelper.settleTo(childWidth + 1, 0);
            } else {
                dragHelper.settleTo(0, 0);
            }
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // The edgeTracked flag is armed while progress is below the threshold. Once a drag
            // reaches the threshold, onSwipeStart fires once and the flag is cleared until
            // progress drops below it again.
            if (swipeProgress < scrollThreshold && !edgeTracked) {
                edgeTracked = true;
            }

            if (listeners != null && !listeners.isEmpty() && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING && swipeProgress >= scrollThreshold && edgeTracked) {
                edgeTracked = false;
                for (SwipeBackListener listener : listeners) {
                    listener.onSwipeStart();
                }
            }

            if (changedView == contentView) {
                // For left 540 on a 1080-wide view, progress is 0.5 and scrimAlpha 0.5;
                // contentLeft keeps 540 for the next layout pass.
                swipeProgress = Math.abs((float) left / contentView.getWidth());
                scrimAlpha = 1.0f - swipeProgress;
                contentLeft = left;

                if (preActivityView == null) {
                    preActivityView = getPreActivityLayout();
                }
                if (preLayoutScrollable) {
                    moveContentPreview(preActivityView);
                }
                invalidate();
            }
        }

    }
}
