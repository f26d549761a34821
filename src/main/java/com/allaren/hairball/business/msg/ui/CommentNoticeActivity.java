package com.allaren.hairball.business.msg.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.msg.fragment.CommentNoticeFragment;

/**
 * Comment notices: the messages tab's comment row. Hosts one CommentNoticeFragment (DiscussAdapter
 * over the comment list), which does its own cache read, refresh and paging.
 */
public class CommentNoticeActivity extends BaseActivity {

    private static final String TAG_FRAGMENT = "comment_notice";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_notice;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle(R.string.notice_comment);

        // After a restore the fragment manager already holds the page, so only a fresh start
        // adds one.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (fragment == null) {
            fragment = new CommentNoticeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, fragment, TAG_FRAGMENT)
                    .commit();
        }
        // The only page shown: no pager makes it visible, and its first load waits for that.
        fragment.setUserVisibleHint(true);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    /**
     * Disk cache key of the first comment page. It is the key the hosted fragment reads its cache
     * from, so what the network layer stores under it is what the fragment shows first.
     */
    public static String getCacheKey() {
        return CommentNoticeFragment.buildCommentListUrl();
    }
}
