/*
 * Horizontal bottom bar built from DynamicIconManager's background, tab items and optional top
 * icon. buildTabs rebuilds every child. It turns each item except position 2 into a
 * BottomTabButton, or a SlidingIconTab for item 0 when a top icon exists, and item 2 into a plain
 * centre ImageView. Tab indices skip the centre item, so item i > 2 gets index i - 1;
 * setSelectedIndex and setTabNeedNotifyCircle add one back for indices of 2 and up. The skin is
 * reapplied when the window becomes visible and the manager reports an id hash other than the one
 * last applied.
 */
package com.allaren.hairball.business.main.view.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

import java.util.List;

public class ButtonGroupLayout extends LinearLayout {

    public interface OnTabClickListener {

        public void onTabClick(int position);
    }

    private boolean centerExpanded = false;
    private int textSize = (int) AppUtils.dpToPx(10);
    /**
     * Id hash of the skin last applied, compared with the manager's latest to decide whether to
     * rebuild.
     */
    private int lastSkinId = -1;
    /**
     * Selected tab index, centre excluded; buildTabs checks the matching tab.
     */
    private int selectedIndex = 0;

    private OnTabClickListener tabClickListener;

    public ButtonGroupLayout(Context context) {
        this(context, null);
    }

    public ButtonGroupLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonGroupLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        lastSkinId = DynamicIconManager.getInstance().getDisplayedIdHash();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ButtonGroupLayout);
        if (ta != null) {
            // Text size in px from the bgl_textSize attribute, 10dp by default.
            textSize = ta.getDimensionPixelSize(R.styleable.ButtonGroupLayout_bgl_textSize, textSize);
            ta.recycle();
        }

        applySkin();
    }

    private void buildTabs() {
        Drawable topIconDrawable = DynamicIconManager.getInstance().getTopIconDrawable(getContext());
        List<DynamicIconManager.TabItemInfo> infos = DynamicIconManager.getInstance().getTabItems(getContext());

        removeAllViews();

        // All side tabs share one params object, width 0 and weight 2, so they split the width
        // equally.
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 2f;

        // Sized by item count, though only side tabs are stored; its length sets where the centre
        // image goes.
        BottomTabButton[] tabs = new BottomTabButton[infos.size()];

        for (int i = 0; i < infos.size(); i++) {
            DynamicIconManager.TabItemInfo itemInfo = infos.get(i);
            // the item at position 2 is the center button, added separately below
            if (itemInfo == null || i == 2) {
                continue;
            }

            BottomTabButton tabButton;
            BottomTabButton.TabConfig tabConfig = new BottomTabButton.TabConfig(itemInfo.title, itemInfo.selectedIcon, itemInfo.unselectedIcon
                    , itemInfo.checkedColor, itemInfo.normalColor);
            tabConfig.setDotColor(itemInfo.notifyColor);

            if (i == 0 && topIconDrawable != null) {
                tabButton = new SlidingIconTab(tabConfig
                        , getContext(), topIconDrawable, itemInfo.selectedIcon);
            } else {
                tabButton = new BottomTabButton(tabConfig, getContext());
            }

            tabButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            tabButton.setLayoutParams(lp);

            // Example: items 0, 1, 3 and 4 get tab indices 0, 1, 2 and 3.
            int tabIndex = i > 2 ? i - 1 : i;
            tabButton.setChecked(tabIndex == selectedIndex);
            tabButton.setTag(R.id.tag_bottom_layout, tabIndex);
            // The tag carries the tab index, which the listener receives.
            tabButton.setOnClickListener(v -> {
                int position = (int) v.getTag(R.id.tag_bottom_layout);
                if (tabClickListener != null) {
                    tabClickListener.onTabClick(position);
                }
            });

            addView(tabButton);

            tabs[tabIndex] = tabButton;
        }

        DynamicIconManager.TabItemInfo itemInfo = infos.get(2);
        lp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // Expanded, the centre image gets weight 3 against 2 per tab; otherwise it has weight 0
        // with width 0.
        lp.weight = centerExpanded ? 3 : 0;

        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(itemInfo.selectedIcon);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(v -> {
            if (tabClickListener != null) {
                // The centre button reports -1, distinct from every tab index.
                tabClickListener.onTabClick(-1);
            }
        });
        // Inserted at child index length / 2; with five items that is 2, between the second and
        // third side tabs, matching the +1 shift used elsewhere.
        addView(imageView, tabs.length / 2, lp);
    }


    private void applySkin() {
        // Background first, then the tabs, then the id hash is recorded from what is now
        // displayed.
        setBackground(DynamicIconManager.getInstance().getBackgroundDrawable(getContext()));

        buildTabs();

        lastSkinId = DynamicIconManager.getInstance().getDisplayedIdHash();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSelectedIndex(int index) {
        // An unchanged index returns early. With no children yet, only the field changes and
        // buildTabs applies it later.
        if (selectedIndex != index) {
            selectedIndex = index;

            if (getChildCount() == 0) {
                return;
            }

            // skip the center button when mapping the tab index to a child index
            int childIndex = index >= 2 ? index + 1 : index;
            int count = getChildCount();
            // An out-of-range index leaves every tab's checked state as it was.
            if (childIndex < count) {
                for (int i = 0; i < count; i++) {
                    View itemView = getChildAt(i);

                    // The centre ImageView is not Checkable and is skipped.
                    if (itemView == null || !(itemView instanceof Checkable)) {
                        continue;
                    }

                    ((Checkable) itemView).setChecked(i == childIndex);
                }
            }
        }
    }

    public void setTabScroll(int index, boolean selected) {
        // Takes a child index as is, without the centre shift, and acts only on a SlidingIconTab.
        View child = getChildAt(index);

        if (child instanceof SlidingIconTab) {
            ((SlidingIconTab) child).setScroll(selected);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    public void setTabNeedNotifyCircle(int index, boolean isShow) {
        // Same tab-to-child mapping as setSelectedIndex; the centre image is not a BottomTabButton
        // and is never touched.
        View child = getChildAt(index >= 2 ? index + 1 : index);

        if (child instanceof BottomTabButton) {
            ((BottomTabButton) child).setNeedNotifyCircle(isShow);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            int latestIdHash = DynamicIconManager.getInstance().getLatestIdHash();

            // A latest hash of -1 never triggers a rebuild.
            if (latestIdHash != -1 && lastSkinId != latestIdHash) {
                applySkin();
            }
        }
    }

    public void setClickTabListener(@NonNull OnTabClickListener listener) {
        this.tabClickListener = listener;
    }
}
