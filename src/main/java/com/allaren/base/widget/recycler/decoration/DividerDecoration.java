package com.allaren.base.widget.recycler.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One divider for every list: a band of {@code size} pixels before each item (above it in a
 * vertical list, left of it in a horizontal one), drawn in a colour with margins at both ends.
 * With a plain size the first item (adapter position 0) gets no band, so dividers sit between
 * items. A {@link SpaceProvider} gives the band per position instead, a {@link ColorProvider} the
 * colour per position, and a {@link DividerFilter} that returns true leaves a position without a
 * band. Colour 0 (the default) keeps the band as empty space.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    public interface SpaceProvider {
        int getSpace(int position, RecyclerView parent);
    }

    public interface ColorProvider {
        int getColor(int position, RecyclerView parent);
    }

    public interface DividerFilter {
        /**
         * True means the item at this adapter position gets no divider.
         */
        boolean filter(int position, RecyclerView parent);
    }

    private final int size;
    private final int color;
    private final int marginStart;
    private final int marginEnd;
    private final SpaceProvider spaceProvider;
    private final ColorProvider colorProvider;
    private final DividerFilter filter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected DividerDecoration(Builder builder) {
        this.size = builder.size;
        this.color = builder.color;
        this.marginStart = builder.marginStart;
        this.marginEnd = builder.marginEnd;
        this.spaceProvider = builder.spaceProvider;
        this.colorProvider = builder.colorProvider;
        this.filter = builder.filter;
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The band in pixels before the item at this adapter position; 0 for none.
     */
    protected int getSpace(int position, RecyclerView parent) {
        if (position == RecyclerView.NO_POSITION) {
            return 0;
        }
        if (filter != null && filter.filter(position, parent)) {
            return 0;
        }
        if (spaceProvider != null) {
            return spaceProvider.getSpace(position, parent);
        }
        return position == 0 ? 0 : size;
    }

    protected int getColor(int position, RecyclerView parent) {
        return colorProvider != null ? colorProvider.getColor(position, parent) : color;
    }

    private static boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = getSpace(parent.getChildAdapterPosition(view), parent);
        if (isHorizontal(parent)) {
            outRect.set(space, 0, 0, 0);
        } else {
            outRect.set(0, space, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        boolean horizontal = isHorizontal(parent);
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int space = getSpace(position, parent);
            if (space <= 0) {
                continue;
            }
            int bandColor = getColor(position, parent);
            if (bandColor == 0) {
                continue;
            }
            paint.setColor(bandColor);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int tx = Math.round(child.getTranslationX());
            int ty = Math.round(child.getTranslationY());
            if (horizontal) {
                int right = child.getLeft() - lp.leftMargin + tx;
                int top = parent.getPaddingTop() + marginStart;
                int bottom = parent.getHeight() - parent.getPaddingBottom() - marginEnd;
                c.drawRect(right - space, top, right, bottom, paint);
            } else {
                int bottom = child.getTop() - lp.topMargin + ty;
                int left = parent.getPaddingLeft() + marginStart;
                int right = parent.getWidth() - parent.getPaddingRight() - marginEnd;
                c.drawRect(left, bottom - space, right, bottom, paint);
            }
        }
    }

    /**
     * The setters are offered under the names the screens use: height/size/dividerHeight,
     * margin/margins/inset/padding/offset, color, space and colour providers, filter.
     */
    public static class Builder {

        private final Context context;
        private int size;
        private int color;
        private int marginStart;
        private int marginEnd;
        private SpaceProvider spaceProvider;
        private ColorProvider colorProvider;
        private DividerFilter filter;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder setSize(int size) {
            return size(size);
        }

        public Builder setHeight(int height) {
            return size(height);
        }

        public Builder setDividerHeight(int height) {
            return size(height);
        }

        /**
         * Margins at the two ends of the band: left and right in a vertical list, top and bottom
         * in a horizontal one.
         */
        public Builder margin(int start, int end) {
            this.marginStart = start;
            this.marginEnd = end;
            return this;
        }

        public Builder setMargin(int start, int end) {
            return margin(start, end);
        }

        public Builder setMargin(int margin) {
            return margin(margin, margin);
        }

        public Builder setMargins(int start, int end) {
            return margin(start, end);
        }

        public Builder setInset(int start, int end) {
            return margin(start, end);
        }

        public Builder setPadding(int start, int end) {
            return margin(start, end);
        }

        public Builder setOffset(int offset) {
            return margin(offset, offset);
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder setColor(int color) {
            return color(color);
        }

        public Builder spaceProvider(SpaceProvider provider) {
            this.spaceProvider = provider;
            return this;
        }

        public Builder setSpaceProvider(SpaceProvider provider) {
            return spaceProvider(provider);
        }

        public Builder sizeProvider(SpaceProvider provider) {
            return spaceProvider(provider);
        }

        public Builder colorProvider(ColorProvider provider) {
            this.colorProvider = provider;
            return this;
        }

        public Builder setColorProvider(ColorProvider provider) {
            return colorProvider(provider);
        }

        public Builder setFilter(DividerFilter filter) {
            this.filter = filter;
            return this;
        }

        public DividerDecoration build() {
            return new DividerDecoration(this);
        }
    }
}
