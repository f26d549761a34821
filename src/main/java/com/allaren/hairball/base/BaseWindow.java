/*
 * Floating window added through WindowManager whose content can be dragged, optionally resized
 * from its edges, snapped back into limitRect on release, and slid off screen and hidden when it
 * is dragged well past a screen edge. The constructor builds the layout params and calls
 * createContentView, so the view exists before show. Every position change is written to
 * layoutParams and pushed to the window manager only while shown. Showing adds the view and
 * registers with LifecycleObservers; hiding clears shown at once but removes the view through a
 * main-thread handler message, and a show that comes before that message runs cancels it and
 * reuses the attached view.
 */
package com.allaren.hairball.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;

import java.lang.ref.WeakReference;

/**
 * 通过WindowManager显示的悬浮窗基类，支持拖动、拖动边缘调整大小、松手后对齐限制区域以及超出屏幕时贴边隐藏
 */

public abstract class BaseWindow {

    /**
     * Travel in pixels (5dp) below which a touch counts as a tap and beyond which it becomes a
     * drag.
     */
    public static final float DRAG_THRESHOLD = AppUtils.dpToPx(5f);

    /**
     * 松手后窗口对齐的限制区域
     */
    protected Rect limitRect;

    /**
     * The activity is held weakly; the context below is the application context taken in the
     * constructor.
     */
    protected WeakReference<BaseActivity> activityRef;

    protected Context context;

    /**
     * Holds the window position (x and y from the top-left gravity) and size; all updates to the
     * window manager are made from it.
     */
    private WindowManager.LayoutParams layoutParams;

    private View contentView;
    private final WindowManager windowManager;

    /**
     * True from a successful show until the next hide request, even while a delayed removal is
     * still pending.
     */
    private boolean shown;
    /**
     * Defaults to true, so the constructor sets FLAG_KEEP_SCREEN_ON unless setKeepScreenOn(false)
     * is called later.
     */
    private boolean keepScreenOn = true;

    /**
     * Keeps gesture state across events: down point and time, last point, whether the drag
     * threshold was passed, and whether this gesture resizes instead of moving.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {

        boolean edgeDrag = false;
        boolean moved;
        int downX;
        int downY;
        int lastX;
        int lastY;
        long downTime;

        Rect bounds = null;
        // Touches within 15dp of an edge start a resize when isDraggable returns true.
        float edgeThreshold = AppUtils.dpToPx(15f);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int rawY = (int) event.getRawY();
            int rawX = (int) event.getRawX();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastX = downX = rawX;
                    lastY = downY = rawY;
                    downTime = System.currentTimeMillis();

                    // A new touch stops a running snap, so the drag starts from the window's
                    // current position.
                    if (snapAnimator != null && snapAnimator.isRunning()) {
                        snapAnimator.cancel();
                    }

                    // A fresh rect that a resize edits in place.
                    bounds = getRect();

                    edgeDrag = false;
                    // The resize test compares raw screen coordinates with the window rect; a zero
                    // width or height turns that axis off.
                    if (isDraggable() &&
                            (bounds.width() > 0 && ((downX - bounds.left < edgeThreshold || bounds.right - downX < edgeThreshold)) ||
                                    bounds.height() > 0 && ((downY - bounds.top < edgeThreshold || bounds.bottom - downY < edgeThreshold)))) {
                        edgeDrag = true;
                    }
                    if (edgeDrag) {
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaY = rawY - lastY;
                    int deltaX = rawX - lastX;

                    if (!edgeDrag) {
                        // The threshold is measured from the down point to the previous event's
                        // position, so movement starts one event after the finger passes 5dp, and
                        // the travel before that is not applied.
                        if (!moved) {
                            if (Math.abs(downX - lastX) > DRAG_THRESHOLD ||
                                    Math.abs(downY - lastY) > DRAG_THRESHOLD) {
                                moved = true;
                            }
                        }

                        if (moved) {
                            moveBy(deltaX, deltaY);
                        }
                    } else {
                        // 按住边缘拖动时调整窗口大小
                        if (bounds.width() > 0) {
                            // Example: with left 100, right 400 and deltaX +10 near the left edge,
                            // left becomes 110; shrinking stops once that side is 100 px or less,
                            // while growing (deltaX < 0 here) is always allowed.
                            if (lastX < bounds.left + edgeThreshold) {
                                if ((deltaX > 0 && bounds.width() > 100) || deltaX < 0) {
                                    bounds.left += deltaX;
                                }
                            } else if (lastX > bounds.right - edgeThreshold) {
                                if ((deltaX < 0 && bounds.width() > 100) || deltaX > 0) {
                                    bounds.right += deltaX;
                                }
                            }
                        }

                        if (bounds.height() > 0) {
                            if (lastY < bounds.top + edgeThreshold) {
                                if ((deltaY > 0 && bounds.height() > 100) || deltaY < 0) {
                                    bounds.top += deltaY;
                                }
                            } else if (lastY > bounds.bottom - edgeThreshold) {
                                if ((deltaY < 0 && bounds.height() > 100) || deltaY > 0) {
                                    bounds.bottom += deltaY;
                                }
                            }
                        }

                        // Applies the new size and position at once, without animation.
                        moveTo(bounds);
                    }
                    // The last point advances on every move, so deltas are per event and the edge
                    // test follows the edge as it moves.
                    lastX = rawX;
                    lastY = rawY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel always runs snapToLimit, which may dock and hide the
                    // window instead of snapping it.
                    snapToLimit();

                    long upTime = System.currentTimeMillis();

                    // A tap is under 500 ms with less than DRAG_THRESHOLD of travel on both axes,
                    // measured to the last move position.
                    if (upTime - downTime < 500) {
                        if (Math.abs(downX - lastX) < DRAG_THRESHOLD &&
                                Math.abs(downY - lastY) < DRAG_THRESHOLD) {
                            onContentClick(v);
                        }
                    }

                    moved = false;

                    if (edgeDrag) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    break;
            }

            return true;
        }

    };

    /**
     * Runs on the main looper so the view is removed on the UI thread. Message 1000, the one
     * hideDelayed sends, unregisters from LifecycleObservers, posts onHide and removes the view at
     * once; 2000 removes it the same way without onHide. Removal errors are printed and ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    LifecycleObservers.getInstance().unregister(BaseWindow.this);
                    handler.post(BaseWindow.this::onHide);

                    if (windowManager != null) {
                        try {
                            windowManager.removeViewImmediate(contentView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2000:
                    LifecycleObservers.getInstance().unregister(BaseWindow.this);
                    if (windowManager != null) {
                        try {
                            windowManager.removeViewImmediate(contentView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Animates position changes from setBounds; each new setBounds call cancels the previous one.
     */
    ValueAnimator moveAnimator;
    /**
     * Animates the snap back into limitRect after release; cancelled by the next touch down or the
     * next snap.
     */
    private ValueAnimator snapAnimator = null;

    public BaseWindow(BaseActivity activity) {
        activityRef = new WeakReference<>(activity);
        context = activity.getApplicationContext();

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Construction off the main thread is reported and stopped, which leaves layoutParams and
        // contentView null.
        if (TaskScheduler.isBackgroundThread()) {
            ErrorReporter.reportIllegalState("请不要再子线程中执行BaseWindow");
            return;
        }

        layoutParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT places the window above other apps and needs the overlay permission;
        // FLAG_NOT_FOCUSABLE sends key input to the window behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        if (keepScreenOn) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.windowAnimations = 0;

        // The initial size is 200dp square at 0,0; shown is still false here, so this only writes
        // layoutParams.
        moveTo(new Rect(0, 0, (int) AppUtils.dpToPx(200f), (int) AppUtils.dpToPx(200f)));

        // createContentView runs inside the superclass constructor, so the subclass's field
        // initializers have not run yet when it is called.
        contentView = createContentView();
        if (contentView == null) {
            ErrorReporter.reportIllegalState("不能返回null");
            return;
        }
        contentView.setOnTouchListener(touchListener);
        contentView.setOnClickListener(this::onContentClick);

        onViewCreated(contentView);
    }

    protected void onViewCreated(View root) {

    }

    public void moveTo(@NonNull Rect rect) {
        setBounds(rect, false);
    }

    /**
     * The size is applied at once and only the position animates; a zero width or height becomes
     * WRAP_CONTENT.
     */
    public void setBounds(@NonNull Rect rect, boolean animate) {
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }

        layoutParams.width = rect.width() != 0 ? rect.width() : WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = rect.height() != 0 ? rect.height() : WindowManager.LayoutParams.WRAP_CONTENT;

        if (animate) {
            final int oldX = layoutParams.x;
            final int oldY = layoutParams.y;

            moveAnimator = ValueAnimator.ofFloat(0f, 1f);
            moveAnimator.setInterpolator(new DecelerateInterpolator(2));
            moveAnimator.setDuration(400);
            moveAnimator.addUpdateListener(animation -> {
                float p = (float) animation.getAnimatedValue();
                // Example: oldX 0, rect.left 200 and p 0.5 give x 100; the decelerate interpolator
                // makes p rise quickly and then slowly over 400 ms.
                layoutParams.x = (int) (oldX + p * (rect.left - oldX));
                layoutParams.y = (int) (oldY + p * (rect.top - oldY));
                // While hidden, the params only hold the position for the next show.
                if (shown) {
                    updateLayoutPosition();
                }
            });

            moveAnimator.start();
        } else {
            layoutParams.x = rect.left;
            layoutParams.y = rect.top;
            if (shown) {
                updateLayoutPosition();
            }
        }
    }

    /**
     * @param keepScreenOn 显示窗口时是否保持屏幕常亮
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        // Flags change only when the value really changes, and the window is relaid out at once if
        // shown.
        if (this.keepScreenOn != keepScreenOn) {
            this.keepScreenOn = keepScreenOn;
            if (keepScreenOn) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } else {
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
            if (shown) {
                updateLayoutPosition();
            }
        }
    }

    /**
     * @return 为true时按住窗口边缘拖动可调整窗口大小
     */
    protected boolean isDraggable() {
        return false;
    }

    public void setLimitRect(Rect limitRect) {
        this.limitRect = limitRect;

        if (shown) {
            snapToLimit();
        }
    }

    /**
     * shown turns false immediately, so isShowing reports false during the delay; a pending hide
     * is replaced, so only the latest delay counts. Returns false when the window is already
     * hidden.
     */
    public final boolean hideDelayed(int ms) {
        if (shown) {
            shown = false;
            handler.removeMessages(1000);

            Message message = Message.obtain();
            message.what = 1000;
            handler.sendMessageDelayed(message, ms);
            return true;
        }
        return false;
    }

    protected abstract View createContentView();

    protected void onSizeChanged(int width, int height) {

    }

    protected void onContentClick(View v) {

    }

    public boolean show() {
        return showAt(null);
    }

    /**
     * Only the rect's left and top are used, never its size. Returns true when already shown or
     * shown now, and false when addView throws.
     */
    public boolean showAt(@Nullable Rect rect) {
        if (!shown) {
            try {
                if (rect != null) {
                    layoutParams.x = rect.left;
                    layoutParams.y = rect.top;
                }
                // Restores full opacity, which dockToEdge lowers to 0.5 before hiding.
                contentView.setAlpha(1f);

                // A hide still waiting in the handler means the view is still attached, so the
                // hide is cancelled and the view reused instead of added twice, and onShow is not
                // called again.
                if (handler.hasMessages(1000)) {
                    handler.removeMessages(1000);
                    shown = true;
                    updateLayoutPosition();
                    return true;
                }

                windowManager.addView(contentView, layoutParams);

                shown = true;
                // onShow is posted, so it runs after showAt has returned.
                handler.post(this::onShow);
                LifecycleObservers.getInstance().register(this);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Even with zero delay the removal goes through the handler, so the view is removed on a later
     * main-loop pass, not before this returns.
     */
    public void hide() {
        hideNow();
    }

    public final boolean hideNow() {
        return hideDelayed(0);
    }

    public boolean isShowing() {
        return shown;
    }

    /**
     * Leaves the window params as given but shifts the content by how far it overhangs the screen.
     * Example: screen width 1080, x 1000 and width 200 give translationX 120, and x -50 gives -50.
     */
    private void updateLayoutPosition() {
        if (layoutParams.x < 0) {
            contentView.setTranslationX(layoutParams.x);
        } else if (layoutParams.x + layoutParams.width > UiUtils.getScreenWidth()) {
            contentView.setTranslationX(layoutParams.x + layoutParams.width - UiUtils.getScreenWidth());
        } else {
            contentView.setTranslationX(0);
        }

        if (layoutParams.y < 0) {
            contentView.setTranslationY(layoutParams.y);
        } else if (layoutParams.y + layoutParams.height > UiUtils.getScreenHeight()) {
            contentView.setTranslationY(layoutParams.y + layoutParams.height - UiUtils.getScreenHeight());
        } else {
            contentView.setTranslationY(0);
        }

        try {
            windowManager.updateViewLayout(contentView, layoutParams);
            // onSizeChanged runs after every successful update, even when only the position
            // changed.
            onSizeChanged(layoutParams.width, layoutParams.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses that override this must call super, or the window does not move; zero deltas are
     * ignored.
     */
    @CallSuper
    protected void moveBy(int deltaX, int deltaY) {
        if (deltaX != 0 || deltaY != 0) {
            layoutParams.x += deltaX;
            layoutParams.y += deltaY;
            updateLayoutPosition();
        }
    }

    @NonNull
    public Rect getRect() {
        // The cast needs WindowManager.LayoutParams on the view, which addView attaches.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) contentView.getLayoutParams();
        return new Rect(layoutParams.x, layoutParams.y, layoutParams.x + layoutParams.width,
                layoutParams.y + layoutParams.height);
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    /**
     * If dockToEdge does not take over, the window always snaps to the nearer horizontal side of
     * the limit, but moves vertically only when it sticks out past the limit's top or bottom.
     */
    private void snapToLimit() {
        if (!dockToEdge()) {
            if (snapAnimator != null && snapAnimator.isRunning()) {
                snapAnimator.cancel();
            }

            if (limitRect != null) {
                Rect bounds = getRect();
                Rect originBound = new Rect(bounds);
                int leftDistance = 0;
                int horizontalDistance = 0;
                int verticalDistance = 0;

                // Example: a limit of 0..1080 and bounds 300..500 give leftDistance -300 and a
                // right distance of 580, so the window slides 300 px left; on a tie the left side
                // wins.
                if (bounds.left != limitRect.left) {
                    leftDistance = limitRect.left - bounds.left;
                }
                if (bounds.right != limitRect.right) {
                    horizontalDistance = limitRect.right - bounds.right;
                }
                // 取左右两边中移动距离较小的一边
                if (Math.abs(horizontalDistance) >= Math.abs(leftDistance)) {
                    horizontalDistance = leftDistance;
                }

                if (bounds.top < limitRect.top) {
                    verticalDistance = limitRect.top - bounds.top;
                } else if (bounds.bottom > limitRect.bottom) {
                    verticalDistance = limitRect.bottom - bounds.bottom;
                }

                if (horizontalDistance != 0 || verticalDistance != 0) {
                    final Point delta = new Point(horizontalDistance, verticalDistance);
                    snapAnimator = ValueAnimator.ofFloat(0, 1);
                    snapAnimator.setInterpolator(new DecelerateInterpolator(2));
                    snapAnimator.setDuration(400);

                    // Each frame restarts from the original rect and adds a fraction of the delta,
                    // so rounding never builds up.
                    snapAnimator.addUpdateListener(animation -> {
                        float p = (float) animation.getAnimatedValue();
                        bounds.set(originBound);
                        bounds.offset((int) (delta.x * p), (int) (delta.y * p));

                        moveTo(bounds);
                    });

                    snapAnimator.start();
                }
            }
        }
    }

    /**
     * Triggers when the window sticks out more than 30dp past any screen side. The content then
     * slides a further full width or height in that direction, fades to half alpha over 120 ms and
     * calls hide, and true tells snapToLimit to skip snapping.
     */
    protected boolean dockToEdge() {
        if (shown && layoutParams != null && contentView != null) {
            boolean offsetX = false, offsetY = false;

            int space = (int) AppUtils.dpToPx(30f);

            if (layoutParams.x < -space || layoutParams.x + layoutParams.width - UiUtils.getScreenWidth() > space) {
                offsetX = true;
            }
            if (layoutParams.y < -space || layoutParams.y + layoutParams.height - UiUtils.getScreenHeight() > space) {
                offsetY = true;
            }

            if (offsetX || offsetY) {
                // The sign comes from x or y divided by its absolute value; for example x -200
                // gives -1, so translationX becomes minus the width.
                contentView.animate()
                        .translationX(offsetX ? ((layoutParams.x / Math.abs(layoutParams.x)) * layoutParams.width) : 0)
                        .translationY(offsetY ? ((layoutParams.y / Math.abs(layoutParams.y)) * layoutParams.height) : 0)
                        .setDuration(120)
                        .alpha(0.5f)
                        .withEndAction(this::hide)
                        .withLayer()
                        .start();

                return true;
            }
        }

        return false;
    }

}
