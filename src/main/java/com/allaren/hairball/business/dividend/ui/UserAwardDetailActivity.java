/*
 * Runs a two-tab pager of transaction details, with MQT first and dividends second, each tab
 * backed by its own fragment. The tab layout is filled with matching labels and bound to the pager
 * starting at tab 0. Page selections are forwarded to the fragment currently shown when it also
 * implements PageSelectedListener. Callers open the screen through start, which does nothing when
 * the network is not ready.
 */
package com.allaren.hairball.business.dividend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.allaren.hairball.widget.viewpager.PageSelectedListener;


import com.allaren.base.ui.BaseActivity;
import com.allaren.base.base.PageItem;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BasePagerActivity;
import com.allaren.hairball.business.dividend.view.DividendPageTabLayout;
import com.allaren.hairball.utils.InputValidator;

import java.util.ArrayList;

public class UserAwardDetailActivity extends BasePagerActivity implements PageSelectedListener {


    /**
     * Both fragments are created on the first createFragment call and reused after that. Index 0
     * is the MQT page and 1 the dividend page, matching the tab label order in initData.
     */
    private ArrayList<PageItem> tabFragments = new ArrayList<>();

    @Override
    protected int getItemCount() {
        // Must stay in step with the two fragments and the two tab items.
        return 2;
    }

    @Override
    protected PageItem createFragment(int position) {

        // Both are created together, so either position is valid no matter which one the pager
        // asks for first.
        if (tabFragments.isEmpty()) {
            tabFragments.add(new MqtAwardFragment());
            tabFragments.add(new DividendAwardFragment());
        }
        return tabFragments.get(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_award_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        ((TextView) findViewCached(R.id.tv_title)).setText("交易明细");
        DividendPageTabLayout tabLayout = findViewCached(R.id.layout_tab);
        ArrayList<DividendPageTabLayout.TabItem> tabItems = new ArrayList<DividendPageTabLayout.TabItem>();
        tabItems.add(new DividendPageTabLayout.TabItem("MQT"));
        tabItems.add(new DividendPageTabLayout.TabItem("分红"));
        tabLayout.setData(tabItems);
        // Binds the tabs to the pager with tab 0 selected at the start.
        tabLayout.bindViewPager(getViewPager(), 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

    }

    public static void start(BaseActivity activity) {
        // When the network check fails, no intent is sent and no animation runs.
        if (!InputValidator.checkNetworkReady()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, UserAwardDetailActivity.class);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    @Override
    protected Class getPresenterClass() {
        // No presenter is used by this screen.
        return null;
    }

    @Override
    protected void notifyPagerDataChanged() {
        super.notifyPagerDataChanged();
    }

    @Override
    public void onPageSelected(int position) {
        // Ignores selections that arrive after the activity has been destroyed.
        if (isDestroyed()) {
            return;
        }
        // Looks up the fragment by the pager's current item rather than by the position argument.
        Fragment fragment = getPagerAdapter().getItem(getViewPager().getCurrentItem());
        if (fragment instanceof PageSelectedListener) {
            ((PageSelectedListener) fragment).onPageSelected(getViewPager().getCurrentItem());
        }
    }
}
