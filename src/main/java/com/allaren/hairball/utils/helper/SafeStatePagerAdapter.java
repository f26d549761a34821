/*
 * A FragmentStatePagerAdapter base whose only change is in finishUpdate: a NullPointerException
 * from the parent is reported to ErrorReporter and printed instead of propagating.
 */
package com.allaren.hairball.utils.helper;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.allaren.base.util.ErrorReporter;

public abstract class SafeStatePagerAdapter extends FragmentStatePagerAdapter {

    public SafeStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * catch crash
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        // Exceptions of any other type still propagate to the caller.
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            ErrorReporter.report(nullPointerException);
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

}
