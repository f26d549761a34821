package com.allaren.hairball.business.msg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.msg.fragment.CircleInteractionFragment;
import com.allaren.hairball.business.msg.fragment.CircleNoticeFragment;
import com.allaren.hairball.utils.helper.SafePagerAdapter;

/**
 * Circle messages: a notice page (CircleNoticeFragment) and an interaction page
 * (CircleInteractionFragment) under two tabs. The messages tab opens it with the circle row's
 * detail lines in "data"; a push opens it through start with the page to show.
 */
public class CircleNoticeActivity extends BaseActivity {

    public static final String KEY_SUB_TYPE = "sub_type";

    /**
     * subType 1 opens the interaction page; any other value opens the notice page.
     */
    public static void start(com.allaren.base.ui.BaseActivity activity, int subType) {
        Intent intent = new Intent(activity, CircleNoticeActivity.class);
        intent.putExtra(KEY_SUB_TYPE, subType);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_circle_notice;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle(R.string.notice_circle);

        final String[] titles = {getString(R.string.notice_circle_tab_notice), getString(R.string.notice_circle_tab_interaction)};
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SafePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new CircleNoticeFragment() : new CircleInteractionFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);

        if (savedInstanceState == null && getIntent().getIntExtra(KEY_SUB_TYPE, 0) == 1) {
            viewPager.setCurrentItem(1, false);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }
}
