/*
 * PagerAdapter that reuses page views instead of creating one per position. Every created view
 * stays in allViews along with its type id. obtainView takes an unattached view of the matching
 * type, or asks the subclass to create one. It then records that view for the position, adds it to
 * the container and binds it. destroyItem detaches the view and frees its position slot, which
 * makes it reusable. A page-change listener, registered on the first obtainView, reports the
 * previously selected page as deactivated.
 */
package com.allaren.base.adapter;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class RecyclingPagerAdapter extends PagerAdapter
{

    protected ViewPager viewPager;

    protected ArrayList<View> allViews = new ArrayList<>();
    /**
     * Maps each position to the view currently shown for it; destroyItem removes the entry.
     */
    private SparseArray<View> positionViews = new SparseArray<>();
    /**
     * Type id last assigned to each view, read by findRecycledView when looking for a reusable
     * one.
     */
    private ArrayMap<View, Integer> viewTypeIds = new ArrayMap<>();

    /**
     * Tracked by the listener; on the first obtainView it is set from the ViewPager's current
     * item.
     */
    private int currentPosition = 0;

    private boolean initialized;

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // Reselecting the same page deactivates nothing; moving from page 2 to 3 deactivates
            // the view held for 2, if there is one.
            if (currentPosition != position)
            {
                View deactivatedView = positionViews.get(currentPosition);
                if (deactivatedView != null)
                {
                    onViewDeactivated(deactivatedView, currentPosition);
                }
            }

            currentPosition = position;
            super.onPageSelected(position);
        }
    };

    public RecyclingPagerAdapter(ViewPager viewPager)
    {
        this.viewPager = viewPager;
    }

    private View findRecycledView(ViewGroup parent, int viewTypeId)
    {
        // A view is reused only when its type id matches and it has no parent. Every view here was
        // put in viewTypeIds, so the unboxing never sees null.
        for (View view : allViews)
        {
            int typeId = viewTypeIds.get(view);
            if (typeId == viewTypeId && view.getParent() == null && parent.indexOfChild(view) < 0)
            {
                return view;
            }
        }

        return null;
    }

    protected View getPositionView(int position)
    {
        return positionViews.get(position);
    }

    protected abstract View createView(ViewGroup parent, int position);

    protected abstract void bindView(View view, int position);

    protected int getViewTypeId(int position)
    {
        return 0;
    }

    public final View obtainView(ViewGroup parent, final int position)
    {
        // Registration is lazy and happens only once, on the first page request, and only when a
        // ViewPager was given.
        if (!initialized && viewPager != null)
        {
            initialized = true;
            currentPosition = viewPager.getCurrentItem();
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        View recycledView = findRecycledView(parent, getViewTypeId(position));
        if (recycledView == null)
        {
            recycledView = createView(parent, position);
            // New views join the pool, and nothing in this class removes them from it.
            allViews.add(recycledView);
        }

        // Replaces any earlier view recorded for this position.
        positionViews.put(position, recycledView);
        viewTypeIds.put(recycledView, getViewTypeId(position));

        // The view is added to the container before binding, so bindView sees it attached.
        parent.addView(recycledView);

        bindView(recycledView, position);

        // A new listener is set on each call and captures this position, so a reused view reports
        // the position it was last bound to.
        recycledView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (viewClickListener != null)
                {
                    viewClickListener.onViewClick(v, position);
                }
            }
        });

        return recycledView;
    }

    protected OnViewClickListener viewClickListener;

    protected abstract void onViewDeactivated(View deactivatedView, int deactivatedIndex);

    protected abstract void onViewDestroyed(View view, int position);

    @Override
    public final void destroyItem(ViewGroup parent, int position, Object object)
    {
        View view = positionViews.get(position);
        if (view != null)
        {
            // onViewDestroyed runs only if the view was still a child of this container, but the
            // position entry is dropped either way.
            if (parent.indexOfChild(view) >= 0)
            {
                parent.removeView(view);
                onViewDestroyed(view, position);
            }
            positionViews.remove(position);
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged, so
        // pages are destroyed and instantiated again.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Returns the view itself, which is why isViewFromObject can compare by identity.
        return obtainView(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Because the position has not changed, passing the current position to the listener skips
        // deactivation.
        pageChangeListener.onPageSelected(currentPosition);
        super.notifyDataSetChanged();
    }

    public interface OnViewClickListener
    {
        void onViewClick(View view, int position);
    }

}
