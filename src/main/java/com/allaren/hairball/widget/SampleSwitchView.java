/*
 * A toggle switch drawn as a rounded pill background with a circular thumb. onSizeChanged builds
 * the GradientDrawable background, places the thumb at the end that matches checked, and sizes the
 * thumb. onDraw recolours that background from fillColor and draws the thumb. Releasing a touch
 * animates the thumb across and fades the fill alpha, and checked flips and the listener is
 * notified only on the final frame. setChecked jumps straight to the new state. The alpha byte of
 * the fill colour carries the on/off look: opaque when checked and cleared when unchecked.
 */
package com.allaren.hairball.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

/**
 * 简洁的开关控件
 */

public class SampleSwitchView extends View {


    public static final String className = SampleSwitchView.class.getName();

    public interface StateChangeListener{
        void onStateChanged(boolean checked);
    }

    private Paint paint;

    private GradientDrawable background;

    private ValueAnimator animator;
    private boolean checked; // 选中状态
    private int strokeWidth; // 描边宽度
    private int fillColor = 0xff885dbc; // 填充颜色
    private int borderColor = 0xff4b4b4b; // 描边颜色
    private int width, height; // 背景宽高
    private int radius; // 圆形按钮的半径
    private StateChangeListener stateListener; // 状态变化监听器
    private Point thumbPosition = new Point(); // 圆形按钮位置

    public SampleSwitchView(Context context) {
        this(context, null);
    }

    public SampleSwitchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SampleSwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        /* 初始化画笔 */
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SampleSwitchView);
        if (typedArray != null)
        {
            /* 填充颜色 */
            fillColor = typedArray.getColor(R.styleable.SampleSwitchView_ssv_fillColor, fillColor);

            /* 圆形按钮颜色 */
            paint.setColor(typedArray.getColor(R.styleable.SampleSwitchView_ssv_thumbColor, 0xffffffff));

            /* 外边框颜色 */
            borderColor = typedArray.getColor(R.styleable.SampleSwitchView_ssv_borderColor, borderColor);

            /* 描边宽度 */
            strokeWidth = typedArray.getDimensionPixelSize(R.styleable.SampleSwitchView_ssv_strokeWidth, (int) AppUtils.dpToPx(1.0f));

            typedArray.recycle();
        }
    }

    /**
     * 限制并设置圆形按钮的横坐标
     */
    private void setThumbX(int thumbX, int thumbY){
        // Keeps the thumb centre between its two end positions, h/2 and width - h/2; for a 100x40
        // view, x=100 becomes 80 and x=0 becomes 20. The y coordinate stays as onSizeChanged set
        // it.
        if (thumbX < height / 2){
            thumbX = height / 2;
        } else if (thumbX > width - height / 2){
            thumbX = width - height / 2;
        }
        thumbPosition.x = thumbX;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null)
        {

            // end() jumps the animator to its final value and runs the update listener once more,
            // so a toggle in progress still flips checked and notifies before the listeners are
            // removed.
            if (animator.isRunning() || animator.isStarted())
            {
                animator.end();
            }
            animator.removeAllUpdateListeners();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 重新设置背景颜色
        GradientDrawable background = (GradientDrawable) getBackground();
        background.setColor(fillColor);


        canvas.drawCircle(thumbPosition.x, thumbPosition.y, radius, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // Rebuilt on every size change so that the corner radius of h/2 keeps both ends fully
        // round.
        background = new GradientDrawable();

        /* 圆角半径 */
        background.setCornerRadius(h/2);

        /* 内部填充色 */

        if(checked)
        {
            fillColor &= ~0x00000000;
        } else
        {
            // When unchecked, the fill alpha is cleared so that only the border stroke shows.
            fillColor &= 0xffffff;
        }

        background.setColor(fillColor);

        /* 外边框描边颜色 */
        background.setStroke(strokeWidth, borderColor);

        /* 更新背景 */
        setBackgroundDrawable(background);

        /* 设置圆形按钮位置 */
        if(checked)
        {
            // Thumb centres sit h/2 in from either end, so a circle with a radius of h/4 keeps a
            // margin of a quarter of the height on every side.
            thumbPosition.set(width - height / 2, height / 2);
        } else
        {
            thumbPosition.set(height / 2, height / 2);
        }

        // For example, a view 80px tall gets a thumb radius of 20px.
        radius = h / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        // DOWN and MOVE are consumed so the view keeps receiving the gesture through UP; the
        // switch reacts only on release, wherever the finger has moved.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                result = true;
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                result = true;
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                if (isEnabled())
                {
                    // With a single value, progress runs from 0 to 1 over 300ms; this only happens
                    // while the view is enabled, and the first frame disables it.
                    animator = ValueAnimator.ofFloat(1.0f);
                    animator.setDuration(300);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float progress = (float) animation.getAnimatedValue();

                            int x ;

                            if (checked)
                            {
                                // When checked, the thumb travels right to left and the fill fades
                                // out: on a 200px-wide view, progress 0.5 gives x=100 and alpha
                                // 127; the unchecked branch mirrors this, moving right and fading
                                // in.
                                x = (int) (width * (1 - progress));
                                fillColor = (fillColor & 0xffffff) | (((int) (255 * (1 - progress)) << 24));
                            }
                            else
                            {
                                x = (int) (width * progress);
                                fillColor = (fillColor & 0xffffff) | (((int) (255 * progress) << 24));
                            }

                            // Raw x values are clamped, so the thumb stays pinned at an end for
                            // the first and last h/2 of travel.
                            setThumbX(x, 0);
                            postInvalidate();
                            // Only the final frame flips checked and notifies the listener, so
                            // checked keeps its old value for the whole animation.
                            if (progress >= 1.0f)
                            {
                                setEnabled(true);
                                checked = !checked;
                                if (stateListener != null)
                                {
                                    stateListener.onStateChanged(checked);
                                }
                            } else if (progress <= 0)
                            {
                                // Disabling on the first frame stops further taps from starting a
                                // second animator until the final frame enables the view again.
                                setEnabled(false);
                            }
                        }
                    });
                    animator.start();
                }

                result = true;
                break;
            }

            default:
            {
                result = super.onTouchEvent(event);
                break;
            }

        }

        return result;
    }

    public void setChecked(boolean checked)
    {
        if (checked != this.checked)
        {
            // Jumps without animating; width or 0 is clamped to the thumb's end positions.
            // Unchecking clears the fill alpha, and checking sets it to full.
            setThumbX((checked ? width : 0), 0);
            fillColor = checked ? (fillColor | 0xff000000) : (fillColor & 0x00ffffff);
            this.checked = checked;

            postInvalidate();

            // Notifies only when the state really changed, just like a completed touch toggle.
            if (stateListener != null)
            {
                stateListener.onStateChanged(checked);
            }
        }
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        stateListener = stateChangeListener;
    }
}
