/*
 * Shows a user's published posts by hosting a UserReleaseFragment in R.id.fragment_container.
 * start passes the user id as the "id" extra, and isCreateAllowed reads it before the layout is
 * built. initData then passes the id and whether it matches the signed-in user to the fragment.
 * The screen reuses the comment list layout and only replaces its title text. Entering and leaving
 * are paired with right-in and left-in fade animations.
 */
package com.allaren.hairball.business.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;

import com.allaren.hairball.data.UserSession;

import com.allaren.hairball.widget.toast.ToastUtils;

public class UserReleaseListActivity extends SampleActivity
{
    /**
     * Set in isCreateAllowed and consumed by initData when the fragment is first created.
     */
    private boolean isSelf = true;
    private String userId = "";

    @Override
    protected boolean isCreateAllowed()
    {
        String id = getIntent().getStringExtra("id");
        // An empty or missing id makes creation fail without reaching the base class check.
        if (TextUtils.isEmpty(id))
        {
            return false;
        } else
        {
            isSelf = id.equals(UserSession.getUserId());
            userId = id;
            return super.isCreateAllowed();
        }
    }

    @Override
    protected int getLayoutId()
    {
        // Same layout as the comment list screen; initData overwrites the tv_title text so the two
        // screens differ.
        return R.layout.activity_user_comment_list;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        super.initData(savedInstanceState);
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText("发布");
        UserReleaseFragment fragment;
        // On recreation the restored fragment already holds its arguments, so only a missing one
        // is built and added.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserReleaseFragment)
        {
            fragment = (UserReleaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else
        {
            fragment = new UserReleaseFragment();
            Bundle data = new Bundle();
            data.putString("userId", userId);
            data.putBoolean("is_self", isSelf);
            fragment.setArguments(data);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        // Not in a pager: the host tells the fragment it shows, which starts its first load.
        fragment.onBecomeVisible();
    }

    public static void start(BaseActivity context, String id)
    {
        // An empty id only shows a toast; no activity is started and no animation runs.
        if (TextUtils.isEmpty(id))
        {
            ToastUtils.showToast("获取用户id失败");
            return;
        }
        Intent intent = new Intent(context, UserReleaseListActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
        context.animateFadeRightIn();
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
}
