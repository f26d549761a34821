/*
 * Base activity hosting a ViewPager of fragment pages. Subclasses supply the page count and a page
 * factory, and can override ids, positions, titles and callbacks through protected hooks. initView
 * finds the pager by R.id.view_pager and attaches an inner adapter that forwards its queries to
 * those hooks. The adapter records the page it is told is primary, and that shared state drives
 * back-press handling and narrows getBounds to the page's clip rectangle. Pages must be both
 * PageItem and Fragment, since the adapter casts between the two.
 */
package com.allaren.hairball.base;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.allaren.base.util.Dispatcher;

import com.allaren.hairball.base.callback.BoundsProvider;

import com.allaren.base.Identifiable;
import com.allaren.base.base.PageItem;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.helper.SafePagerAdapter;

public abstract class BasePagerActivity<PresenterType extends Identifiable> extends HairballBaseActivity<PresenterType> {

    /*********************************************************************
     * 变量
     */

    private ViewPager viewPager;
    /**
     * Null when the layout has no view_pager, so callers of getPagerAdapter must check for null,
     * as notifyPagerDataChanged does.
     */
    private ViewPagerAdapter pagerAdapter;

    // 当前主体对象
    private PageItem primaryItem;

    /*********************************************************************
     * 抽象方法
     */

    protected abstract int getItemCount();

    /**
     * The returned object must also be a Fragment, because the adapter's getItem casts it to one.
     */
    protected abstract PageItem createFragment(int position);

    /*********************************************************************
     * 生命周期
     */

    @Override
    protected void initView(Bundle savedInstanceState) {
        viewPager = findViewById(R.id.view_pager);

        // Without the pager only a log entry is written, and both viewPager and pagerAdapter stay
        // null.
        if (viewPager == null) {
            Dispatcher.log("\u8981\u4f7f\u7528BasePagerFragment\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018view_pager\u2019\u7684ViewPager");
        } else {
            pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /*********************************************************************
     * 快速访问
     */

    public final ViewPager getViewPager() {
        return viewPager;
    }

    public final ViewPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /*********************************************************************
     * 重写viewPager相关的方法
     */

    protected int getFragmentPosition(PageItem fragment) {
        // POSITION_UNCHANGED keeps every existing page where it is on notifyDataSetChanged.
        // Override this to return POSITION_NONE or a new index when pages are removed or
        // reordered.
        return PagerAdapter.POSITION_UNCHANGED;
    }

    protected long getItemId(int position) {
        // The default id is the position itself, e.g. page 2 gets id 2.
        return position;
    }

    protected void onItemInstantiated(PageItem fragmentItem, int position) {

    }

    protected CharSequence getPageTitle(int position) {
        return null;
    }

    protected void onPrimaryItemChanged(int position, PageItem fragmentItem) {

    }

    /*********************************************************************
     * viewPager
     */

    public class ViewPagerAdapter extends SafePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) BasePagerActivity.this.createFragment(position);
        }

        @Override
        public int getCount() {
            return BasePagerActivity.this.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return BasePagerActivity.this.getItemId(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Each page object is cast to PageItem, so every page the adapter holds must implement
            // it.
            return BasePagerActivity.this.getFragmentPosition((PageItem) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The hook runs after the super call, so it receives the same fragment object that is
            // returned to the pager.
            BasePagerActivity.this.onItemInstantiated((PageItem) fragment, position);

            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // The pager may call setPrimaryItem repeatedly for the same page. This identity check
            // fires onPrimaryItemChanged only when the page actually changes.
            if (primaryItem != object) {
                primaryItem = (PageItem) object;

                // 回调
                BasePagerActivity.this.onPrimaryItemChanged(position, primaryItem);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return BasePagerActivity.this.getPageTitle(position);
        }
    }

    /**
     * 返回子项
     */
    @Nullable
    public PageItem getPrimaryItem() {
        return primaryItem;
    }

    /**
     * 通知PagerAdapter数据变化
     */
    @CallSuper
    protected void notifyPagerDataChanged() {
        // Guards the case where initView found no pager and no adapter was created.
        if (getPagerAdapter() != null) {
            getPagerAdapter().notifyDataSetChanged();
        }
    }

    /**
     * 处理返回键事件
     */
    @Override
    public void onBackPressed() {
        // 拦截事件
        if (primaryItem == null || !primaryItem.handleBackPressed()) {
            // super handles back only if there is no primary page or that page's handleBackPressed
            // returns false, so the visible page gets the first chance to consume it.
            super.onBackPressed();
        }
    }

    /*********************************************************************
     * 处理销毁事件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the reference means later back presses and getBounds calls no longer reach the
        // old page.
        primaryItem = null;
    }

    /**
     * 与当前子项的裁剪区域取交集
     */
    @Override
    public RectF getBounds() {
        RectF visibleRect = super.getBounds();

        PageItem pageItem = getPrimaryItem();

        // Only pages implementing BoundsProvider narrow the rect, and a null clip rect is
        // ignored.
        if (pageItem instanceof BoundsProvider) {
            RectF clipRectF = ((BoundsProvider) pageItem).getBounds();

            if (clipRectF != null) {
                // RectF.intersect changes visibleRect in place only when the rects overlap;
                // without overlap it is left as is. For example, (0,0,100,100) intersected with
                // (50,20,200,80) becomes (50,20,100,80).
                visibleRect.intersect(clipRectF);
            }
        }

        return visibleRect;
    }
}
