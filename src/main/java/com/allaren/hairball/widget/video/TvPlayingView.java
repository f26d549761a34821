/*
 * Shows a fixed white 12sp label with three white bars drawn at the view's right edge whose
 * heights pulse. A repeating ValueAnimator passes its fraction to every PlayingBar; each bar turns
 * it into a scale and requests a redraw, and onDraw turns each scale into a rectangle. The
 * animation starts on the first draw and whenever the view becomes visible, and is cancelled when
 * the view is hidden or detached.
 */
package com.allaren.hairball.widget.video;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

import java.util.ArrayList;

public class TvPlayingView extends TextView {

    public TvPlayingView(Context context) {
        this(context, null);
    }

    public TvPlayingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvPlayingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFont(context);
    }

    private void initFont(Context context) {
        // 图标的竖杠的间距。
        barSpacing = (int) AppUtils.dpToPx(context, 2);

        // 实例化画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        // 3条竖杠
        for (int i = 0; i < 3; i++) {
            PlayingBar bar = new PlayingBar();
            // Only the middle bar is reversed, so it grows while the two outer bars shrink.
            if (i == 1) bar.reverse = true;
            bars.add(bar);
            totalWidth += bars.get(i).barWidth;
        }
        // 加上间隔的值。
        totalWidth = totalWidth + barSpacing * bars.size();

        setText("播放中");
        setTextSize(12);
        setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * 构造每一个竖杠。高度值可以在这里修改。
     */
    public class PlayingBar {

        private int barWidth = (int) AppUtils.dpToPx(1.5f);

        private int barHeight = (int) AppUtils.dpToPx(9f);

        /**
         * Share of the movable part currently shown: 1 draws the full bar, 0 the shortest one.
         */
        private float scale = 1.0f;

        /**
         * Largest distance the bar's top moves down; at scale 0 only 40% of barHeight is drawn,
         * e.g. a 27 px bar gives offsetBase 16 and an 11 px bar.
         */
        private int offsetBase = (int) (barHeight * 0.6);

        private boolean reverse;

        public void setProgress(float translucent) {
            // 边界值控制
            translucent = Math.max(Math.min(translucent, 1f), 0f);
            // Reversed bars follow the fraction and the others follow its complement, so they move
            // in opposite directions.
            if (reverse) {
                scale = translucent;
            } else {
                scale = 1 - translucent;
            }
            postInvalidate();
        }
    }

    private ArrayList<PlayingBar> bars = new ArrayList<>();

    /**
     * Set once in initFont; onDraw uses it to place the first bar.
     */
    int totalWidth = 0;

    private ValueAnimator animator;

    private int barSpacing;

    private Paint paint;

    /**
     * 加标记，只在首次绘制时启动一次动画。
     */
    private boolean needsStart = true;

    /**
     * Any previous animator is discarded first so that only one drives the bars.
     */
    public void startAnimation() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }

        // Only getAnimatedFraction is read below, so the single target value does not matter.
        animator = ValueAnimator.ofFloat(1f);

        animator.setDuration(500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // REVERSE with INFINITE repeats makes the fraction run up and back down in 500 ms legs, so
        // the bars pulse continuously.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> {
            float currentProgress = animation.getAnimatedFraction();
            for (int i = 0; i < bars.size(); i++) {
                bars.get(i).setProgress(currentProgress);
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the update listener stops further setProgress calls and redraws once the view
        // leaves the window.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 开始绘制图标了，这里进行画布偏移，并控制好每一个 Bar 的高度。
        if (bars.size() > 0) {
            // 从左至右进行绘制
            int length = bars.size();
            for (int i = 0; i < length; i++) {
                PlayingBar bar = bars.get(i);
                // 偏移画布开始画
                if (i == 0) {
                    // Translations add up on the canvas: the first moves to totalWidth before the
                    // right edge and centres the bars vertically with integer division, and each
                    // later one steps by one bar plus one spacing.
                    canvas.translate(canvas.getWidth() - totalWidth,
                            (canvas.getHeight() - bar.barHeight) / 2);
                } else {
                    canvas.translate(bar.barWidth + barSpacing, 0);
                }
                // Bottoms stay at barHeight while the top moves down by (1 - scale) * offsetBase,
                // so bars shrink from the top.
                canvas.drawRect(0,
                        (1 - bar.scale) * (bar.offsetBase),
                        bar.barWidth,
                        bar.barHeight,
                        paint);
            }
        }

        // Started on the first draw only; after that, only visibility changes restart it.
        if (needsStart) {
            startAnimation();
            needsStart = false;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding cancels the animator but keeps it; becoming visible builds a new one through
        // startAnimation.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            if (animator != null) {
                animator.removeAllUpdateListeners();
                animator.cancel();
                Dispatcher.log("visibility改变, 隐藏了");
            }
        } else {
            startAnimation();
        }
    }
}
