/*
 * Opens a screen that lists a user's favorites inside a list fragment hosted in the fragment
 * container. The caller goes through start, which passes the user id as the "id" extra.
 * isCreateAllowed reads that extra, keeps the id, and records whether it matches the session user.
 * initView then uses that flag to show or hide the title-bar save button. It also passes the id
 * and the flag to the fragment as its arguments.
 */
package com.allaren.hairball.business.favorite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;

import com.allaren.hairball.data.UserSession;

import com.allaren.hairball.widget.toast.ToastUtils;

public class UserFavoriteListActivity extends SampleActivity
{
    private String userId = "";
    private boolean isSelf = true;

    public static void start(BaseActivity activity, String userId)
    {
        // A null or empty id only shows a toast, and no activity is started.
        if (TextUtils.isEmpty(userId))
        {
            ToastUtils.showToast("获取用户id失败");
        }
        else
        {
            Intent intent = new Intent(activity, UserFavoriteListActivity.class);
            // The key "id" must match the one isCreateAllowed reads; otherwise creation is
            // refused.
            intent.putExtra("id", userId);
            activity.startActivity(intent);
            activity.animateFadeRightIn();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_user_favorite_list;
    }

    @Override
    protected boolean isCreateAllowed()
    {
        String id = getIntent().getStringExtra("id");
        // A missing or empty extra makes creation not allowed, so userId and isSelf keep their
        // defaults.
        if (TextUtils.isEmpty(id))
        {
            return false;
        }
        else
        {
            // id is known to be non-empty here, so calling equals on it cannot fail even if the
            // session id is null.
            isSelf = id.equals(UserSession.getUserId());
            userId = id;
            return super.isCreateAllowed();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);

        TextView btnTitleSave = findViewCached(R.id.btn_title_save);
        // The save button is shown only when the list belongs to the signed-in user.
        if (isSelf)
        {
            btnTitleSave.setVisibility(View.VISIBLE);
        }
        else
        {
            btnTitleSave.setVisibility(View.GONE);
        }

        // After recreation the fragment manager has already put the old fragment back in the
        // container. Reusing it prevents adding a second copy on top of it.
        Object existing = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean restored = savedInstanceState != null && existing instanceof com.allaren.hairball.business.user.ui.FavoriteListFragment;
        com.allaren.hairball.business.user.ui.FavoriteListFragment fragment = restored ? (com.allaren.hairball.business.user.ui.FavoriteListFragment) existing : new com.allaren.hairball.business.user.ui.FavoriteListFragment();
        if (!restored)
        {
            // Arguments are set only on a new fragment; a restored one keeps the arguments it was
            // created with.
            Bundle bundle = new Bundle();
            bundle.putString("userId", userId);
            bundle.putBoolean("is_self", isSelf);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        fragment.setUserVisibleHint(true);
        // The title-bar save button forwards clicks to the fragment instance added or restored above.
        btnTitleSave.setOnClickListener(v -> fragment.onSaveButtonClick());
    }

    @Override
    public void onBackPressed()
    {
        // The fade animation runs after the base back handling has started finishing the screen.
        super.onBackPressed();
        animateFadeLeftIn();
    }

    // no base hook for this check: kept for the login-required screens
    protected boolean isLoginRequired()
    {
        return true;
    }
}
