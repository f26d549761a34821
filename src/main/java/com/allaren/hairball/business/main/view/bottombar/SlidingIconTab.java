/*
 * Bottom-bar tab that, while checked, draws its icon from a two-frame sprite and can slide between
 * the frames. IconSprite stacks the uncheckedIcon argument above the checkedIcon argument in one
 * bitmap and keeps a source window (bounds) over it; animateTo moves that window with a
 * ValueAnimator and onDraw copies the windowed frame into iconRect. setChecked chooses the path: a
 * first check only redraws, a repeated check slides up, and unchecking stops the slide, resets the
 * window and calls the parent's setChecked(false).
 */
package com.allaren.hairball.business.main.view.bottombar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SlidingIconTab extends BottomTabButton {

    /**
     * On-screen size of iconRect: with iconOffsetY <= 0 the height is iconSize and the width keeps
     * config.checkedIcon's aspect ratio, otherwise config.checkedIcon's intrinsic size.
     */
    private final int iconWidth;
    private final int iconHeight;
    private RectF iconRect;
    private ValueAnimator animator;
    /**
     * Direction of the last started slide, compared in animateTo to ignore a repeated request.
     */
    private boolean scrollUp = true;
    private IconSprite sprite;

    public SlidingIconTab(TabConfig config, Context context, @NonNull Drawable checkedIcon, @NonNull Drawable uncheckedIcon) {
        super(config, context);
        sprite = new IconSprite(checkedIcon, uncheckedIcon);
        sprite.applyLayout(config);
        // Scaling example: a 96x48 config.checkedIcon with iconSize 24 gives a factor of 48/24 =
        // 2, so the icon is drawn 24 high and 96/2 = 48 wide.
        iconHeight = config.iconOffsetY <= 0 ? iconSize : config.checkedIcon.getIntrinsicHeight();
        iconWidth = config.iconOffsetY <= 0 ? (int) (config.checkedIcon.getIntrinsicWidth() / (config.checkedIcon.getIntrinsicHeight() * 1.0f / iconSize)) : config.checkedIcon.getIntrinsicWidth();
    }

    /**
     * A running slide in the same direction is left alone; an opposite one is cancelled, listeners
     * first, so it writes no further offset.
     */
    private void animateTo(boolean scrollUpward) {
        if (animator != null && animator.isRunning()) {
            if (scrollUpward != this.scrollUp) {
                animator.removeAllUpdateListeners();
                animator.cancel();
            } else {
                return;
            }
        }
        animator = null;
        scrollUp = scrollUpward;
        sprite.setGravity(scrollUpward ? Gravity.TOP : Gravity.BOTTOM);

        Rect curBounds = sprite.getBounds();

        int startLoc;
        int destLoc;
        // Upward slides from the current top, clamped to scrollRange, to 0, the frame of the
        // uncheckedIcon argument; downward slides from the top, clamped at 0, to bitmapHeight -
        // height, the bottom frame. With 48-pixel frames, a window at 48 slides 48 to 0 over 300
        // ms.
        if (scrollUpward) {
            startLoc = curBounds.top > sprite.scrollRange ? sprite.scrollRange : curBounds.top;
            destLoc = 0;
        } else {
            startLoc = curBounds.top > 0 ? curBounds.top : 0;
            destLoc = sprite.bitmapHeight - sprite.height;
        }

        // abort if there isn't any range to move
        if ((scrollUpward && startLoc <= 0) || (!scrollUpward && startLoc >= sprite.scrollRange)) return;

        animator = ValueAnimator.ofInt(startLoc, destLoc);
        animator.addUpdateListener(animation -> {
            // offsetTo moves the window without resizing it, and invalidate makes onDraw copy the
            // new slice.
            sprite.setOffset((Integer) animation.getAnimatedValue());
            invalidate();
        });
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    class IconSprite {
        private Rect bounds = new Rect();
        private Bitmap bitmap;   // holds both drawables, [uncheckedIcon, checkedIcon] by default
        private int gravity = Gravity.TOP;

        int width;
        int height;
        private int bitmapWidth;
        private int bitmapHeight;
        private int scrollRange;

        IconSprite(Drawable checkedIcon, Drawable uncheckedIcon) {
            int height = checkedIcon.getIntrinsicHeight();
            int width = checkedIcon.getIntrinsicWidth();

            // Sized from the checked icon at twice its height; the icons are copied only when both
            // are BitmapDrawables, otherwise the bitmap stays transparent.
            bitmap = Bitmap.createBitmap(width, height * 2, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            if (uncheckedIcon instanceof BitmapDrawable && checkedIcon instanceof BitmapDrawable) {
                canvas.drawBitmap(((BitmapDrawable) uncheckedIcon).getBitmap(), 0, 0, new Paint());
                canvas.drawBitmap(((BitmapDrawable) checkedIcon).getBitmap(), 0, height, new Paint());
            }

            this.bitmapWidth = bitmap.getWidth();
            this.bitmapHeight = bitmap.getHeight();
            // Equals one frame height, the distance the window can travel.
            this.scrollRange = this.bitmapHeight - height;

            bounds.set(0, 0, width, height);
        }

        Rect getBounds() {
            return bounds;
        }

        void setOffset(int offset) {
            bounds.offsetTo(0, offset);
        }

        /**
         * With a positive iconOffsetY the window takes the size of config.iconBounds instead of
         * one whole frame.
         */
        void applyLayout(@NonNull TabConfig config) {
            if (config.iconOffsetY <= 0) {
                height = bitmapHeight / 2;
                width = bitmapWidth;
            } else {
                height = config.iconBounds.height();
                width = config.iconBounds.width();
            }
            bounds.set(0, 0, width, height);
        }

        /**
         * Snaps the window to the frame chosen by gravity without animation; setChecked(false)
         * uses it to reset the sprite.
         */
        void updateBounds() {
            if (gravity == Gravity.TOP) {
                bounds.set(0, 0, width, height);
            } else if (gravity == Gravity.BOTTOM) {
                bounds.set(0, bitmapHeight - height, width, bitmapHeight);
            }
        }

        void setGravity(int gravity) {
            // Any value other than BOTTOM becomes TOP.
            this.gravity = gravity == Gravity.BOTTOM ? Gravity.BOTTOM : Gravity.TOP;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (checked) {
            // Computed on the first draw after a size change, centred on the canvas width.
            if (iconRect == null) {
                // Integer halving: an iconWidth of 49 gives 24 on each side, so the drawn rect is
                // 48 wide.
                int halfWidth = canvas.getWidth() >> 1;
                iconRect = new RectF(halfWidth - iconWidth / 2,
                        config.iconOffsetY,
                        halfWidth + iconWidth / 2,
                        config.iconOffsetY + iconHeight);
            }
            // Copies only the windowed frame, scaled into iconRect; a null paint uses default
            // drawing settings.
            canvas.drawBitmap(sprite.bitmap, sprite.getBounds(), iconRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces the next onDraw to recentre the icon on the new width.
        iconRect = null;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked) {
            setTextColor(config.checkedColor);
            // this.checked still holds the previous state here: a tab checked again slides up,
            // while a newly checked tab only redraws.
            if (this.checked) {
                animateTo(true);
            } else {
                invalidate();
            }

            // Removes the compound drawables so only the sprite icon is drawn while checked.
            setCompoundDrawables(null, null, null, null);
        } else {
            // Stops the slide before the reset so its listener cannot move the window afterwards.
            if (animator != null && animator.isRunning()) {
                animator.removeAllUpdateListeners();
                animator.cancel();
            }

            // 状态还原
            if (sprite != null) {
                sprite.updateBounds();
            }
            super.setChecked(false);
        }

        this.checked = checked;
    }

    /**
     * Has an effect only while checked: true slides to the top frame, false to the bottom one.
     */
    public void setScroll(boolean scroll) {
        if (checked) {
            animateTo(scroll);
        }
    }
}
