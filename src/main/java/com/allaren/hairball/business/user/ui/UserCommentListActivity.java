/*
 * Shows one user's comment list by hosting a DiscussListFragment in R.id.fragment_container. The
 * static start helper puts the user id into the "id" extra. isCreateAllowed reads the id back
 * before the layout is built and works out whether it belongs to the signed-in user. initData then
 * hands both values to the fragment as arguments. Entry and exit use paired fade animations:
 * right-in when started, left-in on back.
 */
package com.allaren.hairball.business.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;

import com.allaren.hairball.data.UserSession;

import com.allaren.hairball.widget.toast.ToastUtils;

/**
 * 个人主页评论列表
 *
 *
 */
public class UserCommentListActivity extends SampleActivity
{

    /**
     * Both fields are filled in isCreateAllowed and read in initData, which relies on that order.
     */
    private boolean isSelf = true;
    private String userId = "";

    @Override
    protected boolean isCreateAllowed()
    {
        String id = getIntent().getStringExtra("id");
        // An absent or empty id returns false before the base class check is consulted.
        if (TextUtils.isEmpty(id))
        {
            return false;
        } else
        {
            // True only when the id equals UserSession's current user id; the fragment receives
            // this under "is_self".
            isSelf = id.equals(UserSession.getUserId());
            userId = id;
            return super.isCreateAllowed();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_user_comment_list;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        super.initData(savedInstanceState);
        DiscussListFragment fragment;
        // After recreation the fragment manager has already restored the fragment in the
        // container, so it is reused with its saved arguments instead of a second one being added
        // on top.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DiscussListFragment)
        {
            fragment = (DiscussListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else
        {
            fragment = new DiscussListFragment();
            Bundle data = new Bundle();
            data.putString("userId", userId);
            data.putBoolean("is_self", isSelf);
            fragment.setArguments(data);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        // Not in a pager: the host tells the fragment it shows, which starts its first load.
        fragment.onBecomeVisible();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    public static void start(BaseActivity context, String id)
    {
        // Refuses to launch on an empty id and shows a toast, the same condition isCreateAllowed
        // rejects on the receiving side.
        if (TextUtils.isEmpty(id))
        {
            ToastUtils.showToast("获取用户id失败");
            return;
        }
        Intent intent = new Intent(context, UserCommentListActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
        context.animateFadeRightIn();
    }

}
