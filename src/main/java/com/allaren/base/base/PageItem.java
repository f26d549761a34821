package com.allaren.base.base;

/**
 * A page of a pager screen; the host asks the primary page first when back is pressed.
 */
public interface PageItem {

    /**
     * @return true when the page consumed the back press
     */
    boolean handleBackPressed();
}
