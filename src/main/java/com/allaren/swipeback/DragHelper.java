package com.allaren.swipeback;

import android.support.v4.widget.ViewDragHelper;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The support library's {@link ViewDragHelper} with a settable edge size: the edges each pointer
 * went down on are measured here against that size. Its callback is also told where the pointer
 * is when a view may be captured.
 */
public class DragHelper {

    private final ViewDragHelper helper;
    private final ViewGroup parent;
    private final SparseIntArray initialEdges = new SparseIntArray();
    private int edgeSize;
    // the touch event being handed to the ViewDragHelper
    private MotionEvent currentEvent;

    private DragHelper(ViewGroup parent, Callback callback) {
        this.parent = parent;
        callback.owner = this;
        this.helper = ViewDragHelper.create(parent, callback);
        this.edgeSize = helper.getEdgeSize();
    }

    public static DragHelper create(ViewGroup forParent, Callback callback) {
        return new DragHelper(forParent, callback);
    }

    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        helper.setEdgeTrackingEnabled(edgeFlags);
    }

    /**
     * Whether the pointer went down on any of the given edges ({@link ViewDragHelper#EDGE_LEFT} ...).
     */
    public boolean captureEdge(int edges, int pointerId) {
        return (initialEdges.get(pointerId) & edges) != 0;
    }

    /**
     * Settles the captured view at the given position, at the release velocity.
     */
    public boolean settleTo(int finalLeft, int finalTop) {
        return helper.settleCapturedViewAt(finalLeft, finalTop);
    }

    public boolean continueSettling(boolean deferCallbacks) {
        return helper.continueSettling(deferCallbacks);
    }

    public int getViewDragState() {
        return helper.getViewDragState();
    }

    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        trackEdges(ev);
        currentEvent = ev;
        try {
            return helper.shouldInterceptTouchEvent(ev);
        } finally {
            currentEvent = null;
        }
    }

    public void processTouchEvent(MotionEvent ev) {
        trackEdges(ev);
        currentEvent = ev;
        try {
            helper.processTouchEvent(ev);
        } finally {
            currentEvent = null;
        }
    }

    private void trackEdges(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialEdges.clear();
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                int index = ev.getActionIndex();
                initialEdges.put(ev.getPointerId(index), edgesAt((int) ev.getX(index), (int) ev.getY(index)));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                initialEdges.delete(ev.getPointerId(ev.getActionIndex()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                initialEdges.clear();
                break;
        }
    }

    private int edgesAt(int x, int y) {
        int result = 0;
        if (x < parent.getLeft() + edgeSize) result |= ViewDragHelper.EDGE_LEFT;
        if (y < parent.getTop() + edgeSize) result |= ViewDragHelper.EDGE_TOP;
        if (x > parent.getRight() - edgeSize) result |= ViewDragHelper.EDGE_RIGHT;
        if (y > parent.getBottom() - edgeSize) result |= ViewDragHelper.EDGE_BOTTOM;
        return result;
    }

    public abstract static class Callback extends ViewDragHelper.Callback {

        private DragHelper owner;

        /**
         * @param captureX where the pointer is now, in the parent's coordinates
         * @param captureY where the pointer is now, in the parent's coordinates
         */
        public abstract boolean tryCaptureView(View child, int pointerId, int captureX, int captureY);

        @Override
        public final boolean tryCaptureView(View child, int pointerId) {
            MotionEvent ev = owner.currentEvent;
            int index = ev != null ? ev.findPointerIndex(pointerId) : -1;
            if (index < 0) {
                return tryCaptureView(child, pointerId, child.getLeft(), child.getTop());
            }
            return tryCaptureView(child, pointerId, (int) ev.getX(index), (int) ev.getY(index));
        }
    }
}
