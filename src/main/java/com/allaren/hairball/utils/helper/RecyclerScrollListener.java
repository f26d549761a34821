/*
 * Callback interface with one method that takes a RecyclerView and two int values, dx and dy.
 */
package com.allaren.hairball.utils.helper;

import android.support.v7.widget.RecyclerView;

public interface RecyclerScrollListener
{

    void onScrolled(RecyclerView recyclerView, int dx, int dy);

}
