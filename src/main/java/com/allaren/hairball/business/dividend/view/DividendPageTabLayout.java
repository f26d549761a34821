/*
 * Implements a horizontally scrolling strip of text tabs that stays in step with a ViewPager, with
 * a bitmap indicator drawn under the tabs that slides as pages scroll. setData fills an inner
 * LinearLayout with one fixed-width TextView per item and wires each tab's click to the pager.
 * bindViewPager then registers a page listener that recolors tabs on selection and calls
 * scrollToTab on every scroll step. The indicator's resting offset is computed once in onLayout
 * from the tab at selectedIndex, and dispatchDraw adds the running indicatorPosition to it. Call
 * setData before bindViewPager so the initial highlight finds a tab, and bind the pager before any
 * tab is tapped, because the click handlers call it directly.
 */
package com.allaren.hairball.business.dividend.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;

import java.util.List;

/**
 * 自定义tab布局
 *
 */
public class DividendPageTabLayout extends HorizontalScrollView {

    private static final int WHITE_COLOR = 0xFFFFFFFF;
    /**
     * Resolved once when the class loads, so App.appContext must already be set by then.
     */
    private static final int NORMAL_TEXT_COLOR = App.appContext
            .getResources().getColor(R.color.global_text_gray_dark);

    /**
     * 选中项的角标
     */
    private int selectedIndex = 0;
    /**
     * 是否初始化指示符的位置
     */
    private boolean indicatorPending = true;

    public interface PageTabListener {

        // 当前界面被回调
        public void onTabSelected(int position);

        public void onTabScrolled(int position, float positionOffset, int positionOffsetPixels);

        public void onTabScrollStateChanged(int state);
    }

    private ViewPager viewPager;
    private int tabCount;
    // tab总数
    private List<TabItem> tabItems;
    // tab列表
    private int visibleTabCount = 2;
    // 显示的tab数量 默认2
    private int startScroll = 2;
    // 滚动位置 默认2
    private ViewPager.OnPageChangeListener pageChangeListener;
    // ViewPager页面切换事件的监听
    private Paint indicatorPaint = new Paint();
    /**
     * Horizontal start of the indicator for the tab at selectedIndex, in the same coordinates as
     * the tabs' left edges; onLayout sets it once.
     */
    private int indicatorOffsetX;
    /**
     * Vertical place of the indicator: view height minus twice the bitmap height, set together
     * with indicatorOffsetX.
     */
    private int indicatorOffsetY;
    private int indicatorSize = (int) AppUtils.dpToPx(2);
    /**
     * Pixel shift added to indicatorOffsetX while paging: tab width times (page + scroll
     * fraction). With 540px tabs, page 1 halfway scrolled gives 810.
     */
    private int indicatorPosition;
    /**
     * Filled from the first tab's text paint in createTabView; later tabs skip the measurement
     * while it is non-zero.
     */
    private Point textOffset = new Point();
    /**
     * Decoded at construction; its width and height drive the centering and vertical placement in
     * onLayout.
     */
    private Bitmap indicatorBitmap =
            BitmapFactory.decodeResource(getResources(), R.drawable.ic_notice_tab_indicator);


    // tab列表视图
    private LinearLayout tabContainer;

    public DividendPageTabLayout(Context context) {
        this(context, null);
    }

    public DividendPageTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        tabContainer = new LinearLayout(context);
        setupContainer();
        // HorizontalScrollView takes a single direct child, so every tab goes into tabContainer
        // rather than into this view.
        addView(tabContainer, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(getResources().getColor(R.color.theme_main_color));
        indicatorPaint.setAntiAlias(true);
    }

    /**
     * Moves the indicator and, when there are more tabs than fit, scrolls the strip. The width of
     * the tab at tabPosition stands in for every tab's width, which works because createTabView
     * gives all tabs half the screen. The strip scrolls only while positionOffset is above zero,
     * so a settled page makes no scrollTo call.
     */
    public void scrollToTab(int tabPosition, float positionOffset) {
        View selectedChild = tabContainer.getChildAt(tabPosition);
        int pageWidth = selectedChild.getWidth();
        indicatorPosition = (int) (selectedChild.getWidth() * (tabPosition + positionOffset));

        // With the defaults (visibleTabCount 2, startScroll 2) the threshold is 0. With 3 tabs of
        // 540px, page 1 at offset 0.5 scrolls to 270 + (1 - 0) * 540 = 810.
        if (positionOffset > 0.0f && tabPosition >= (visibleTabCount - startScroll)
                && (tabCount > visibleTabCount)) {
            if (visibleTabCount != 1) {
                scrollTo((int) ((pageWidth * positionOffset))
                                + (tabPosition - (visibleTabCount - startScroll)) * pageWidth,
                        0);
            } else {
                // With one visible tab the threshold term is dropped, and the strip follows the
                // pager page for page.
                scrollTo((int) ((pageWidth * positionOffset)) + tabPosition * pageWidth, 0);
            }
        }

        // A redraw is needed because the indicator is painted in dispatchDraw, not by a child
        // view.
        invalidate();
    }

    /**
     * 初始化tab布局容器
     */
    private void setupContainer() {
        tabContainer.setClipChildren(false);
        tabContainer.setClipToPadding(false);
        tabContainer.setGravity(Gravity.BOTTOM);
        tabContainer.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // draw indicator line
        canvas.save();
        // Drawn before super.dispatchDraw so the tab views paint over the bitmap.
        canvas.translate(indicatorOffsetX + indicatorPosition, indicatorOffsetY);
        canvas.drawBitmap(indicatorBitmap, 0, 0, null /* paint */);
        canvas.restore();

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on the first layout that has tabs, because indicatorPending is never set back
        // to true. Later layouts or new data do not move the resting offset.
        if (indicatorPending && tabCount > 0 && getTabView(selectedIndex) != null) {
            View targetView = getTabView(selectedIndex);
            int targetViewLeft = targetView.getLeft();
            // Centers the bitmap under the tab: left 0, width 540 and a 40px bitmap give 0 + 270 -
            // 20 = 250.
            indicatorOffsetX =
                    targetViewLeft + targetView.getWidth() / 2 - indicatorBitmap.getWidth() / 2;
            indicatorOffsetY = b - t - indicatorBitmap.getHeight() * 2;
            indicatorPending = false;
        }
    }

    public void setVisibleTabCount(int count) {
        this.visibleTabCount = count;
    }

    public void setStartScroll(int startScroll) {
        this.startScroll = startScroll;
    }

    public View getTabView(int position) {
        // Bounds come from tabCount, not the child count, so after setData with an empty list
        // every position gives null.
        if (position < 0 || position >= tabCount)
            return null;
        return tabContainer.getChildAt(position);
    }

    /**
     * 设置传入的数据
     */
    public void setData(List<TabItem> items) {
        // Reset first so that a null or empty list leaves tabCount at 0.
        tabCount = 0;
        if (items == null || items.size() <= 0) {
            postInvalidate();
            return;
        }
        tabContainer.removeAllViews();
        this.tabItems = items;

        for (TabItem item : tabItems) {
            tabContainer.addView(createTabView(item.getTitle()));
            tabCount++;
        }
        // Attached only after all tabs exist, because bindTabClicks walks the container's
        // children.
        bindTabClicks();
        postInvalidate();
    }

    /**
     * 绑定viewpager
     */
    public void bindViewPager(ViewPager viewPager, int initPosition) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Clears every tab to the normal color before whitening the new page's tab, so
                // only one tab stays highlighted.
                resetTabColors();
                highlightTab(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // Called on each scroll step, so the indicator and strip follow the drag
                // continuously.
                scrollToTab(position, positionOffset);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        viewPager.setCurrentItem(initPosition);
        // Highlighted directly rather than through onPageSelected. No reset is done first, so this
        // relies on the tabs still having their normal color.
        highlightTab(initPosition);
    }

    private void resetTabColors() {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tabView = tabContainer.getChildAt(i);
            if (tabView instanceof TextView) {
                ((TextView) tabView).setTextColor(NORMAL_TEXT_COLOR);
            }
        }
    }

    protected void highlightTab(int position) {
        // getChildAt gives null for an out-of-range index; the instanceof check then returns
        // without effect.
        View selectedTab = tabContainer.getChildAt(position);
        if (!(selectedTab instanceof TextView))
            return;
        ((TextView) selectedTab).setTextColor(WHITE_COLOR);
    }

    /**
     * 绑定tab点击事件
     */
    private void bindTabClicks() {
        // This local shadows the field and counts the container's actual children.
        int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            // Copied into a final local so each lambda keeps its own index.
            final int index = i;
            tabContainer.getChildAt(i).setOnClickListener(v -> {
                viewPager.setCurrentItem(index);
            });
        }
    }

    /**
     * 创建tab视图
     */
    private TextView createTabView(String title) {

        TextView tabTitle = new com.allaren.base.widget.font.TextView(getContext());
        LinearLayout.LayoutParams lParams =
                new LinearLayout.LayoutParams(UiUtils.getScreenWidth() / 2, LinearLayout.LayoutParams.MATCH_PARENT);
        tabTitle.setGravity(Gravity.CENTER);
        tabTitle.setTextColor(NORMAL_TEXT_COLOR);
        tabTitle.setPadding(0, (int) AppUtils.dpToPx(10), 0, 0);
        tabTitle.setText(title);
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tabTitle.setLayoutParams(lParams);
        // Runs for the first tab created, and again only while both offsets are still zero.
        if (textOffset.x == 0 && textOffset.y == 0) {
            TextPaint paint = tabTitle.getPaint();
            float measureText = paint.measureText("测量");
            // x is half the measured width of a two-character sample plus 5dp; y is half the
            // font's top-to-bottom height minus 5dp.
            textOffset.x = (int) (measureText / 2 + (int) AppUtils.dpToPx(5));
            textOffset.y =
                    (int) ((paint.getFontMetrics().bottom - paint.getFontMetrics().top) / 2 - (int) AppUtils.dpToPx(5));
        }
        return tabTitle;
    }

    public LinearLayout getLinearLayout() {
        return tabContainer;
    }

    public static class TabItem {

        public TabItem(String title) {
            super();
            // A null title becomes empty here, but setTitle stores whatever it is given, null
            // included.
            if (title == null) {
                title = "";
            }
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        private String title;
    }
}
