package com.allaren.hairball.widget.viewpager;

/**
 * Told which pager page became the current one.
 */
public interface PageSelectedListener {

    void onPageSelected(int position);
}
