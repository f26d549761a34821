/*
 * A TabLayout linked to a ViewPager in which each tab shows a custom view with a title and a
 * count. setupTabs builds one custom view per title and records its name and number TextViews in
 * tab order. It then replays any counts passed earlier to setStateCount. setStateCount writes
 * counts into those TextViews only after the tabs exist and only when the array length matches the
 * number of titles.
 */
package com.allaren.hairball.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.R;

import java.util.ArrayList;

/**
 * 每个标签下显示名称和数量的TabLayout
 */
public class MTabLayout extends TabLayout {
    /**
     * Filled in tab order by createTabView and cleared at the start of setupTabs, so index i
     * always refers to tab i.
     */
    private ArrayList<TextView> nameViews = new ArrayList<>();
    private ArrayList<TextView> numberViews = new ArrayList<>();

    private String[] titles;

    private int[] counts;
    private int[] stateCounts;

    public MTabLayout(Context context) {
        super(context);
    }

    public MTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the item layout with no parent; the number shows "0" until setStateCount supplies
     * real counts.
     */
    private View createTabView(int index) {
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_item, null);
        TextView nameView = tabView.findViewById(R.id.tv_tab_layout_item_name);
        TextView numberView = tabView.findViewById(R.id.tv_tab_layout_item_number);
        nameView.setText(titles[index]);
        numberView.setText("0");

        nameViews.add(nameView);
        numberViews.add(numberView);

        return tabView;
    }

    @NonNull
    private String formatCount(int count) {
        String result;
        // Counts of ten thousand or more are shown in whole units of ten thousand, rounded down:
        // 25300 becomes "2W+", while 9999 stays "9999".
        if (count >= 10000) {
           result = (count / 10000) + "W+";
        } else {
            result = count + "";
        }
        return  result;
    }

    public void setupTabs(@NonNull ViewPager viewPager, @NonNull String[] titles) {
        // Has to run first so that getTabAt(i) returns the tabs built from the pager's adapter; a
        // tab that is missing gets no custom view, but its TextViews are still recorded.
        setupWithViewPager(viewPager);
        counts = new int[titles.length];
        this.titles = titles;
        nameViews.clear();
        numberViews.clear();
        for (int i = 0; i < titles.length; i++) {
            TabLayout.Tab tab = getTabAt(i);
            View view = createTabView(i);
            // 最后一个标签不显示分隔线
            if (i == titles.length - 1) {
                view.findViewById(R.id.v_vertical_line).setVisibility(INVISIBLE);
            } else {
                view.findViewById(R.id.v_vertical_line).setVisibility(VISIBLE);
            }

            if (tab != null) {
                tab.setCustomView(view);
            }

            counts[i] = 0;
        }
        // Replays counts that were stored before setup; null means none have been given yet.
        setStateCount(stateCounts);
    }

    public void setStateCount(int[] stateCounts) {
        if (stateCounts != null) {
            // The array is stored even when its length doesn't match, so a later setupTabs can
            // still apply it.
            this.stateCounts = stateCounts;
            if (counts != null && counts.length == stateCounts.length && numberViews.size() >= stateCounts.length) {
                for (int i = 0; i < stateCounts.length; i++) {
                    numberViews.get(i).setText(formatCount(stateCounts[i]));
                    counts[i] = stateCounts[i];
                }
            }
        }
    }
}
