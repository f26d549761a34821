/*
 * A FragmentPagerAdapter base that logs each destroyed item through Dispatcher, and in
 * finishUpdate reports a NullPointerException to ErrorReporter instead of letting it escape;
 * subclasses still supply the pages. getItemPosition and notifyDataSetChanged only delegate to the
 * parent.
 */
package com.allaren.hairball.utils.helper;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.ErrorReporter;

public abstract class SafePagerAdapter extends FragmentPagerAdapter {

    public SafePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        Dispatcher.log("destroyItem " + object);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    /**
     * catch crash
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        // Only NullPointerException is caught, so any other exception from the parent still
        // propagates; once the parent throws, the rest of its finishUpdate does not run.
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            ErrorReporter.report(nullPointerException);
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
