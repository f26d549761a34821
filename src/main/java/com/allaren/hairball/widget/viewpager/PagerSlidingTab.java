/*
 * Builds one TextView tab per adapter page inside tabsContainer and follows the bound pager
 * through a page-change listener. Scroll callbacks store the position and offset, scroll the row
 * so the tab is centred, and redraw. onDraw uses the same pair to slide the indicator between the
 * current tab and the next. Selection callbacks recolour the titles. Nothing is built until
 * setViewPager supplies a pager with an adapter, and a tab click either changes the page or goes
 * to the listener.
 */
package com.allaren.hairball.widget.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.base.util.AppUtils;

/**
 * A scrolling row of tabs, one per page of the bound ViewPager, titled from the adapter's
 * getPageTitle, with an indicator under the current tab that follows the paging. Clicking a tab
 * opens its page; clicking the tab already shown tells the OnVisiableTabClick listener.
 */
public class PagerSlidingTab extends HorizontalScrollView {

    public interface OnVisiableTabClick {
        void onClick(int position);
    }

    /**
     * Holds the tabs in page order, so a child's index is its page position; scrollToTab and
     * onDraw rely on this.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager viewPager;
    private OnVisiableTabClick visibleTabClick;
    private int currentPosition;
    /**
     * The fraction, from 0 up to 1, of the way from currentPosition to the next page, as last
     * reported by onPageScrolled.
     */
    private float currentOffset;
    private int selectedColor = Color.WHITE;
    /**
     * Unselected titles are white at alpha 0x99, which is 153 of 255.
     */
    private int normalColor = 0x99FFFFFF;

    public PagerSlidingTab(Context context) {
        this(context, null);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setWillNotDraw(false) is needed because the indicator is drawn in onDraw, which a
        // ViewGroup skips by default; fillViewport stretches a short row to the full width.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) AppUtils.dpToPx(context, 2);
        tabPadding = (int) AppUtils.dpToPx(context, 12);
        indicatorPaint.setColor(selectedColor);
    }

    public void setOnVisiableTabClick(OnVisiableTabClick listener) {
        this.visibleTabClick = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // A new listener is added on every call, so binding the same pager twice registers it
        // twice.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        currentPosition = pager.getCurrentItem();
        updateTabs();
    }

    /**
     * Rebuilds the tabs from the adapter: call after the pages or their titles change.
     */
    public void updateTabs() {
        // Old tabs are removed first so a rebuild does not duplicate them; with no pager or no
        // adapter the row stays empty.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // A click on the page already shown goes to the listener, if one is set, instead of
            // the pager; any other tab selects its page.
            tab.setOnClickListener(v -> {
                if (viewPager.getCurrentItem() == position) {
                    if (visibleTabClick != null) {
                        visibleTabClick.onClick(position);
                    }
                } else {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        currentPosition = viewPager.getCurrentItem();
        currentOffset = 0;
        updateTabColors(currentPosition);
        // This is posted because the new tabs have no layout positions until the next layout pass,
        // so getLeft would still read 0.
        post(() -> scrollToTab(currentPosition, 0));
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? selectedColor : normalColor);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // The target slides toward the next tab by the offset. For a tab at left 200 and width
        // 100, an offset of 0.5 gives x = 250; in a 400-wide view the scroll goes to 250 - 150 =
        // 100.
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        // Keeps the current tab near the middle.
        smoothScrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tab at currentPosition, for example before any tabs exist, no indicator is
        // drawn.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        // The indicator covers the tab's text area and leaves out the side padding.
        float left = tab.getLeft() + tabPadding;
        float right = tab.getRight() - tabPadding;
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Each edge moves linearly toward the matching padded edge of the next tab; an offset of
        // 0.25 moves it a quarter of the way there. The last tab has no next tab, so its indicator
        // does not move.
        if (next != null && currentOffset > 0) {
            left += (next.getLeft() + tabPadding - left) * currentOffset;
            right += (next.getRight() - tabPadding - right) * currentOffset;
        }
        int height = getHeight();
        // The indicator is a bar indicatorHeight tall along the bottom edge of the view.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
}
