/*
 * Lets a downward drag on the preview player shrink the video toward the floating window's bounds,
 * while horizontal drags and taps go to the player control. onTouch settles a gesture mode for
 * each touch sequence. applyScale maps a scale from 1 (full) to 0 (small window bounds) onto the
 * surface container, the start button and the extra button. On release the scale either springs
 * back through animateExpand or runs to 0 and calls enterSmallWindow. restoreLayout plays the
 * reverse, growing the video out of the activity's saved location, and all geometry comes from the
 * activity.
 */
package com.allaren.hairball.component.preview.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.video.HairballControlVideo;

public class VideoZoomTouchListener implements View.OnTouchListener
{

    private final VideoPreviewActivity activity;

    private final HairballControlVideo videoView;

    private GestureDetector gestureDetector;

    private VelocityTracker velocityTracker;

    private ValueAnimator shrinkAnimator;

    private ValueAnimator expandAnimator;

    private int startY;

    private int startX;

    private int touchSlop;

    /**
     * Current shrink amount, 1 at full size and 0 at the small window; applyScale ignores repeats
     * of the same value, and the expand overshoot can briefly push it past 1.
     */
    private float scale = 1.f;

    /**
     * 处理触摸事件模式, 0: 未确定, 1: 交给视频播放控件处理, 2: 缩放窗口, 3: 上滑
     */
    private int gestureMode;

    public VideoZoomTouchListener(VideoPreviewActivity activity, HairballControlVideo videoView)
    {
        this.activity = activity;
        this.videoView = videoView;
    }

    /**
     * With a saved location, the video jumps to scale 0 at that rect and then animates back to 1,
     * so it appears to grow from there; the location is then cleared. Any small window is hidden
     * whether or not a location existed.
     */
    void restoreLayout()
    {
        if (hasFullBounds())
        {
            activity.setPrepared(true);
            activity.setOrientationEnabled(true);
            shrinkTo(getFullBounds());
            animateExpand(getFullBounds());

            videoView.setAlpha(1.f);

            activity.clearLocation();
        }

        SmallVideoWindow smallWin = SmallVideoWindowHolder.getInstance().getWindow();
        if (smallWin != null)
        {
            smallWin.hideNow();
        }
    }

    void animateExpand(Rect toBounds)
    {
        // Does nothing at full scale; the overshoot interpolator carries the value a little past 1
        // before it settles.
        if (scale != 1.f)
        {
            expandAnimator = ValueAnimator.ofFloat(scale, 1.f);
            expandAnimator.addUpdateListener(animation ->
                    applyScale(toBounds, (float) animation.getAnimatedValue()));
            expandAnimator.setDuration(400);
            expandAnimator.setInterpolator(new OvershootInterpolator(1.1f));
            expandAnimator.start();
        }
    }

    void animateClose()
    {
        // Needs small window bounds. If the overlay permission request returns false, the video
        // springs back and an error toast shows; otherwise it shrinks from the current scale to 0
        // in 200 ms.
        if (getSmallBounds() != null)
        {
            if (!UiUtils.requestFloatWindowPermission(activity, true))
            {
                if (scale != 1.f)
                {
                    animateExpand(getSmallBounds());
                }
                ToastUtils.showError(activity.getString(R.string.toast_video_denied));
            } else
            {
                shrinkAnimator = ValueAnimator.ofFloat(scale, 0f);
                shrinkAnimator.addUpdateListener(animation ->
                {
                    float scale = (float) animation.getAnimatedValue();
                    applyScale(getSmallBounds(), scale);
                });
                shrinkAnimator.addListener(new AnimatorListenerAdapter()
                {
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        super.onAnimationCancel(animation);

                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        // A new ACTION_DOWN cancels this animator, so a touch during the shrink
                        // keeps the full player instead of opening the small window.
                        if (!cancelled)
                        {
                            enterSmallWindow();
                        }
                    }
                });
                shrinkAnimator.setDuration(200);
                shrinkAnimator.setInterpolator(new DecelerateInterpolator(2));
                shrinkAnimator.start();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The detector is built lazily on the first event; double taps on the surface or the thumb
        // layout are both forwarded to the player.
        if (gestureDetector == null)
        {
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onDoubleTap(MotionEvent e)
                {
                    if (v.getId() == R.id.surface_container)
                    {
                        videoView.handleDoubleTap(e);
                    } else if (v.getId() == R.id.layout_thumb)
                    {
                        videoView.handleDoubleTap(e);
                    }

                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e)
                {
                    if (v.getId() == R.id.surface_container)
                    {
                        videoView.handleSurfaceSingleTap(e);
                    } else if (v.getId() == R.id.layout_thumb)
                    {
                        videoView.handleThumbSingleTap(e);
                    }

                    // onTapStateChanged receives whether the player state equals 7 after the tap
                    // was handled.
                    boolean isFull = videoView.getCurrentState() == 7;
                    onTapStateChanged(isFull);

                    return super.onSingleTapConfirmed(e);
                }
            });
        }

        // Raw screen coordinates are used because the touched container is itself scaled and
        // moved, which would shift view-local coordinates during the drag.
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();

        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            // A new touch stops any running expand or shrink, so the drag continues from the
            // current scale; the down event always goes to the player.
            case MotionEvent.ACTION_DOWN:
                startY = y;
                startX = x;

                if (expandAnimator != null && expandAnimator.isRunning())
                {
                    expandAnimator.cancel();
                }
                if (shrinkAnimator != null && shrinkAnimator.isRunning())
                {
                    shrinkAnimator.cancel();
                }

                if (touchSlop == 0)
                {
                    touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(activity));
                }

                gestureMode = 0;

                // 交给视频播放控件去处理
                videoView.handleTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
            {
                // The first move past the touch slop decides the mode. A mostly horizontal move
                // gives mode 1, and every later move goes to the player. A mostly vertical move
                // gives mode 2 or 3, and the player gets no more moves.
                int diffY = Math.abs(y - startY);
                int diffX = Math.abs(x - startX);
                boolean deltaXGreater = diffX > diffY;

                // 本次事件针对视频进度
                if ((gestureMode == 0 && deltaXGreater && diffX > touchSlop) || gestureMode == 1)
                {
                    gestureMode = 1;
                    // 交给视频播放控件去处理
                    videoView.handleTouchEvent(event);
                }
                // 本次事件针对窗口缩放
                else if ((gestureMode == 0 && diffY > touchSlop && !deltaXGreater) || gestureMode > 1)
                {
                    // 上滑不缩放
                    if (y < startY)
                    {
                        gestureMode = 3;
                        break;
                    }
                    gestureMode = 2;

                    // The scale drops with the downward distance over the screen width: dragging
                    // 270 px on a 1080 px screen gives 0.75, and 1080 px or more gives 0.
                    float percentY = Math.min(1f, (float) (y - startY) / UiUtils.getScreenWidth());

                    applyScale(getSmallBounds(), 1f - percentY);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                // A drag that reached 0 opens the small window directly, after the permission
                // check.
                if (scale == 0f)
                {
                    if (!UiUtils.requestFloatWindowPermission(activity, true))
                    {
                        animateExpand(getSmallBounds());
                        ToastUtils.showError(activity.getString(R.string.toast_video_denied));
                    } else
                    {
                        enterSmallWindow();
                    }
                } else
                {
                    // Velocity is in pixels per second for the first pointer.
                    int velocityY = 0;
                    if (velocityTracker != null)
                    {
                        velocityTracker.computeCurrentVelocity(1000);
                        velocityY = (int) VelocityTrackerCompat
                                .getYVelocity(velocityTracker, MotionEventCompat.getPointerId(event, 0));
                    }

                    // 缩小到小窗
                    if (scale < 0.6 || (velocityY > AppUtils.dpToPx(activity, 1000)))
                    {
                        animateClose();
                    }
                    // 还原
                    else
                    {
                        animateExpand(getSmallBounds());
                    }
                }

                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // 交给播放控件处理
                videoView.handleTouchEvent(event);
                gestureMode = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture jumps straight back to full size with no animation.
                applyScale(getSmallBounds(), 1f);
                break;
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling also runs.
        gestureDetector.onTouchEvent(event);

        return false;
    }

    /**
     * Empty hooks for subclasses; onTransformChanged gets the scale and the rect computed at the
     * end of applyScale.
     */
    protected void onTapStateChanged(boolean isFull)
    {
    }

    protected void onTransformChanged(float ratio, float left, float top, float right, float bottom)
    {
    }

    private void shrinkTo(Rect toBounds)
    {
        applyScale(toBounds, 0.f);
    }

    private void enterSmallWindow()
    {
        // If the activity refuses to show the small window, the video springs back to full size.
        if (!activity.showSmallWindow())
        {
            animateExpand(getSmallBounds());
        }
    }

    private boolean isCompact()
    {
        return activity.isFullscreen();
    }

    private Rect getSmallBounds()
    {
        return activity.getSmallWindowBounds();
    }

    private Rect getFullBounds()
    {
        return activity.getLocation();
    }

    private int getOriginX()
    {
        return activity.getPivotX();
    }

    private int getOriginY()
    {
        return activity.getPivotY();
    }

    boolean isFullScale()
    {
        return scale == 1.f;
    }

    boolean hasFullBounds()
    {
        return getFullBounds() != null;
    }

    protected final void applyScale(Rect toBounds, float scale)
    {
        // No-op without target bounds or when the scale is unchanged; rotation is allowed only at
        // full scale and outside fullscreen.
        if (toBounds == null || this.scale == scale)
        {
            return;
        }

        activity.setOrientationEnabled(scale == 1.f && !isCompact());

        this.scale = scale;

        View surfaceContainer = ((View) videoView.getTextureViewContainer().getParent());

        // The container scale runs from the small window's share of screen width up to 1: a 432 px
        // window on a 1080 px screen gives 0.4 at scale 0, 0.7 at 0.5 and 1 at 1.
        float oldRatio = (float) toBounds.width() / UiUtils.getScreenWidth();
        float ratio = oldRatio + (1f - oldRatio) * scale;

        surfaceContainer.setScaleX(ratio);
        surfaceContainer.setScaleY(ratio);

        // The container moves from the pivot toward the target's top-left corner in proportion to
        // 1 - scale, while the start button's container moves its center from the screen center
        // toward the target's center.
        surfaceContainer.setTranslationX((toBounds.left - getOriginX()) * (1f - scale));
        surfaceContainer.setTranslationY((toBounds.top - getOriginY()) * (1f - scale));

        View startContainer = (View) videoView.getStartButton().getParent();
        startContainer.setTranslationX((toBounds.left + toBounds.width() / 2.f - UiUtils.getScreenWidth() / 2.f) * (1f - scale));
        startContainer.setTranslationY((toBounds.top + toBounds.height() / 2.f - UiUtils.getScreenHeight() / 2.f) * (1f - scale));

        View funcView = videoView.getOtherButton();
        // When the extra button is visible, the start button slides right by a quarter of its
        // container width plus 10 dp at scale 0, and the extra button fades and shrinks with the
        // scale.
        if (funcView.getVisibility() == View.VISIBLE)
        {
            int padding = ((View) videoView.getStartButton().getParent()).getWidth() / 4 + (int) AppUtils.dpToPx(10);
            videoView.getStartButton().setTranslationX(padding * (1f - scale));

            funcView.setAlpha(scale);
            funcView.setScaleX(scale);
            funcView.setScaleY(scale);
        }

        // The reported rect starts between the pivot and the target corner, and its width is the
        // screen width less twice the pivot, times the ratio; with pivot 0 and ratio 0.4 on a 1080
        // px screen the width is 432 px.
        float left = (toBounds.left - getOriginX()) * (1f - scale) + getOriginX();
        float top = (toBounds.top - getOriginY()) * (1f - scale) + getOriginY();
        float right = left + (UiUtils.getScreenWidth() - getOriginX() * 2) * ratio;
        float bottom = top + (UiUtils.getScreenHeight() - getOriginY() * 2) * ratio;
        onTransformChanged(scale, left, top, right, bottom);
    }

}
