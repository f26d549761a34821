/*
 * Pages a ViewPager over a fixed list of fragments supplied by the caller, through
 * SafeStatePagerAdapter. The page count and the fragment for each position come straight from that
 * list, which is held by reference.
 */
package com.allaren.hairball.business.user.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseFragment;
import com.allaren.hairball.utils.helper.SafeStatePagerAdapter;

import java.util.List;

public class HistoryPagerAdapter extends SafeStatePagerAdapter {

    private final List<BaseFragment> fragments;

    public HistoryPagerAdapter(FragmentManager fm, @NonNull List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * Only passes the call to the superclass.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the fragment instance already in the list, so each position always maps to the
        // same object.
        return fragments.get(position);
    }
}
