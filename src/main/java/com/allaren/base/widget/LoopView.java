/*
 * The wheel's whole state comes from one float, scrollY. onDraw lays the rows out around it, and
 * indexAt maps it to currentIndex. Touch drags move scrollY directly. On release a Scroller
 * carries it to the nearest multiple of itemHeight, and computeScroll follows the Scroller each
 * frame until it finishes and calls settle, the only place the listener is called. notifiedIndex
 * holds the last reported index, and the setters that place the wheel directly update it so they
 * stay silent.
 */
package com.allaren.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: the values stand in a vertical column, the one in the middle (between two
 * lines) is the current value in the centre colour and size, the others fade outwards. Dragging
 * or flinging turns the wheel; it always comes to rest on a value, and the change listener then
 * hears the new index and value. A cyclic wheel wraps from the last value to the first.
 */
public class LoopView extends View {

    public interface OnChangeListener {
        void onChange(int position, String value);
    }

    /**
     * Rows counted into the measured height; onDraw only draws rows within half this many item
     * heights (3.5 rows) of the centre.
     */
    private static final int VISIBLE_ITEMS = 7;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private List<String> values = new ArrayList<>();
    private boolean cyclic = true;
    private int currentIndex;
    /**
     * Stays -1 until setValues or setInitIndex sets it, so without them the first settle reports
     * even index 0.
     */
    private int notifiedIndex = -1;
    /**
     * Scroll position in pixels: index times the item height when at rest.
     */
    private float scrollY;
    /**
     * Row height in pixels: 2.4 times the larger of the two text sizes, set by setTextSizes.
     */
    private float itemHeight;
    /**
     * lastY is the previous event's y, used for per-move deltas; downY is the press y, used only
     * for the touch-slop test.
     */
    private float lastY, downY;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private OnChangeListener onChangeListener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(0xFF313131);
        outerPaint.setColor(0xFFAFAFAF);
        linePaint.setColor(0x33FFFFFF);
        linePaint.setStrokeWidth(1);
        // Must run in the constructor because itemHeight stays 0 until it does, and indexAt and
        // onDraw divide by it.
        setTextSizes(16, 16);
    }

    /**
     * Sizes in sp of the centre value and the other values.
     */
    public void setTextSizes(float centerSize, float outerSize) {
        centerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, centerSize, getResources().getDisplayMetrics()));
        outerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, outerSize, getResources().getDisplayMetrics()));
        // Example: if 16sp comes to 32px, itemHeight is 32 * 2.4 = 76.8px.
        itemHeight = Math.max(centerPaint.getTextSize(), outerPaint.getTextSize()) * 2.4f;
        // scrollY is in pixels, so it is recomputed to keep the wheel on the same index under the
        // new row height.
        scrollY = currentIndex * itemHeight;
        requestLayout();
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerPaint.setColor(color);
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerPaint.setColor(color);
        // The divider lines take the outer colour at alpha 0x33 (about 20%).
        linePaint.setColor(Color.argb(0x33, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    public void setValues(List<String> values) {
        // The list is kept as given, and null becomes an empty list.
        this.values = values == null ? new ArrayList<>() : values;
        // Re-clamps currentIndex into the new list's range and puts scrollY exactly on that row.
        setIndexInternal(currentIndex);
        // Marks the clamped index as already reported, so a change of values does not call the
        // listener.
        notifiedIndex = currentIndex;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Puts the wheel at rest on this index without telling the listener.
     */
    public void setInitIndex(int index) {
        setIndexInternal(index);
        notifiedIndex = currentIndex;
    }

    /**
     * Puts the wheel back on the first value after its values changed.
     */
    public void refresh() {
        setInitIndex(0);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getCurrentValue() {
        return currentIndex >= 0 && currentIndex < values.size() ? values.get(currentIndex) : null;
    }

    /**
     * Turns the wheel smoothly to this index; the listener hears it once the wheel rests.
     */
    public void scrollToIndex(int index) {
        if (values.isEmpty()) {
            return;
        }
        // Out-of-range requests go to the first or last value.
        index = Math.max(0, Math.min(values.size() - 1, index));
        float target = index * itemHeight;
        // Example: 10 values, itemHeight 100, span 1000, scrollY 1900 (index 9 on the second
        // turn). For index 1, target is 100 + 1000 = 1100. scrollY - target = 800 > 500, so target
        // becomes 2100, a 200px move forward through index 0.
        if (cyclic) {
            // Takes the short way round.
            float span = values.size() * itemHeight;
            float base = (float) Math.floor(scrollY / span) * span;
            target += base;
            if (target - scrollY > span / 2) {
                target -= span;
            } else if (scrollY - target > span / 2) {
                target += span;
            }
        }
        // Stops any running animation so the new scroll starts from the present scrollY.
        scroller.forceFinished(true);
        // The start and the distance are truncated to int; settle later rounds scrollY back onto
        // the row.
        scroller.startScroll(0, (int) scrollY, 0, (int) (target - scrollY), 250);
        invalidate();
    }

    private void setIndexInternal(int index) {
        scroller.forceFinished(true);
        int size = values.size();
        // An empty list keeps index 0.
        currentIndex = size == 0 ? 0 : Math.max(0, Math.min(size - 1, index));
        scrollY = currentIndex * itemHeight;
        invalidate();
    }

    private int indexAt(float position) {
        int size = values.size();
        if (size == 0) {
            return 0;
        }
        // Rounding means a position past half a row counts as the next row: with itemHeight 100,
        // 249 gives 2 and 250 gives 3.
        int index = Math.round(position / itemHeight);
        if (cyclic) {
            // Java's % keeps the sign, so -1 with 10 values gives -1, and adding size makes it 9.
            index %= size;
            if (index < 0) {
                index += size;
            }
            return index;
        }
        return Math.max(0, Math.min(size - 1, index));
    }

    /**
     * A non-cyclic wheel's scroll is held between the first row (0) and the last row ((size - 1) *
     * itemHeight); a cyclic one is unbounded.
     */
    private float clampScroll(float position) {
        if (cyclic || values.isEmpty()) {
            return position;
        }
        return Math.max(0, Math.min((values.size() - 1) * itemHeight, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for seven rows plus padding; resolveSize lets an exact or at-most parent spec
        // override that.
        int height = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = values.size();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getWidth() / 2f;
        // The two centre lines are drawn before the empty check, so they show even with no values.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        if (size == 0 || itemHeight <= 0) {
            return;
        }
        // This covers the rows from four above to five below the row at the floor of scrollY. For
        // example, scrollY 250 with itemHeight 100 gives rows -2 to 7, one spare beyond the
        // visible 3.5 each way.
        int first = (int) Math.floor(scrollY / itemHeight) - VISIBLE_ITEMS / 2 - 1;
        int last = first + VISIBLE_ITEMS + 2;
        for (int i = first; i <= last; i++) {
            int index = i;
            if (cyclic) {
                // Double modulo maps negative rows too: i = -1 with 10 values gives index 9.
                index = ((i % size) + size) % size;
            } else if (i < 0 || i >= size) {
                continue;
            }
            float offset = i * itemHeight - scrollY;
            // distance is 0 at the centre and 1 at 3.5 rows away; rows beyond that are skipped.
            float distance = Math.abs(offset) / (itemHeight * (VISIBLE_ITEMS / 2f));
            if (distance > 1) {
                continue;
            }
            boolean center = Math.abs(offset) < itemHeight / 2;
            Paint paint = center ? centerPaint : outerPaint;
            int alpha = paint.getAlpha();
            if (!center) {
                // Alpha falls linearly to 30% at the edge: at distance 0.5 it is 65% of the
                // paint's alpha.
                paint.setAlpha((int) (alpha * (1 - distance * 0.7f)));
            }
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // until the text is vertically centred on its row position.
            float baseline = centerY + offset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(values.get(index), centerX, baseline, paint);
            // Restored because each paint is shared by every row of the loop.
            paint.setAlpha(alpha);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no values the event is left to View's default handling and the wheel does not move.
        if (values.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // One tracker is held per gesture: created on the first event and recycled on up or
        // cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downY = lastY = event.getY();
                dragging = false;
                // Keeps a scrolling parent from taking over the gesture once vertical movement
                // starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop is checked only until dragging begins; after that every move scrolls.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Moving the finger up lowers event y, raising scrollY and bringing later
                    // values to the centre.
                    scrollY = clampScroll(scrollY + lastY - event.getY());
                    // currentIndex follows the drag live, but the listener waits for settle.
                    currentIndex = indexAt(scrollY);
                    invalidate();
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // Negated because scrollY grows opposite to the finger's direction.
                    float velocity = -velocityTracker.getYVelocity();
                    float target = scrollY;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // The fling only computes where a free fling would end; it is stopped at
                        // once and replaced by a snapped scroll to that row.
                        scroller.fling(0, (int) scrollY, 0, (int) velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                        target = scroller.getFinalY();
                        scroller.forceFinished(true);
                    }
                    target = clampScroll(Math.round(target / itemHeight) * itemHeight);
                    scroller.startScroll(0, (int) scrollY, 0, (int) (target - scrollY), 300);
                    invalidate();
                    dragging = false;
                } else {
                    // A tap or a move under the slop still snaps back onto the nearest row.
                    float target = clampScroll(Math.round(scrollY / itemHeight) * itemHeight);
                    scroller.startScroll(0, (int) scrollY, 0, (int) (target - scrollY), 300);
                    invalidate();
                    // Only a real ACTION_UP counts as a click, never a cancel.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Always true, so this view consumes the whole gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void computeScroll() {
        // The call returns true on each frame of a running scroll, including the frame that
        // reaches the end. On that last frame isFinished is true, so settle runs once per
        // animation.
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            currentIndex = indexAt(scrollY);
            if (scroller.isFinished()) {
                settle();
            }
            invalidate();
        }
    }

    private void settle() {
        currentIndex = indexAt(scrollY);
        // Snaps scrollY exactly onto the row, removing the int truncation of the Scroller. A
        // cyclic wheel can stay several turns away from 0.
        scrollY = Math.round(scrollY / itemHeight) * itemHeight;
        if (currentIndex != notifiedIndex) {
            notifiedIndex = currentIndex;
            // The size check covers an empty list, where currentIndex is 0 but there is no value
            // to pass.
            if (onChangeListener != null && currentIndex < values.size()) {
                onChangeListener.onChange(currentIndex, values.get(currentIndex));
            }
        }
    }
}
