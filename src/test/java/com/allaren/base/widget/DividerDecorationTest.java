/*
 * Checks the offsets DividerDecoration gives items in real RecyclerViews. A Builder sets either a
 * fixed divider size or a per-position space, plus a filter. getItemOffsets then puts that space
 * on the leading side of an item: the top in a vertical list, the left in a horizontal one. A
 * helper lays out a three-item list so the child views exist to pass in.
 */
package com.allaren.base.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.base.widget.recycler.decoration.DividerDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DividerDecorationTest {

    @Test
    public void dividerGoesBeforeEachItemButTheFirstAndFilteredOnes() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView vertical = list(context, LinearLayoutManager.VERTICAL);
        DividerDecoration divider = new DividerDecoration.Builder(context)
                .setSize(5).setFilter((position, parent) -> position == 2).build();
        // Item 0 gets no space as the first item. Item 1 gets 5 on top. Filtered item 2 gets
        // nothing.
        assertEquals(new Rect(0, 0, 0, 0), offsets(divider, vertical, 0));
        assertEquals(new Rect(0, 5, 0, 0), offsets(divider, vertical, 1));
        assertEquals(new Rect(0, 0, 0, 0), offsets(divider, vertical, 2));

        RecyclerView horizontal = list(context, LinearLayoutManager.HORIZONTAL);
        DividerDecoration spaced = new DividerDecoration.Builder(context)
                .setSpaceProvider((position, parent) -> position * 10).build();
        assertEquals(new Rect(20, 0, 0, 0), offsets(spaced, horizontal, 2));
    }

    private static Rect offsets(DividerDecoration divider, RecyclerView list, int index) {
        Rect rect = new Rect();
        divider.getItemOffsets(rect, list.getChildAt(index), list, new RecyclerView.State());
        return rect;
    }

    private static RecyclerView list(Context context, int orientation) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // Fixed 100 by 100 params make the size of each child known before layout.
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Without measure and layout the list would have no child views, and getChildAt would
        // return null. At 1000 by 1000, all three 100-pixel items fit, in either orientation.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }
}
