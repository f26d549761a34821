package com.allaren.hairball.business.user.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.hairball.data.UserSession;

/**
 * 个人中心——我的发布: the logged-in user's own posts, shown like {@link UserReleaseFragment}.
 * ListTopAdapter recognises this class's name as the "mine" source.
 */
public class PostFragment extends UserReleaseFragment {

  public PostFragment() {
    setArguments(new Bundle());
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // The list is always the current user's; the id is read when the page is built.
    getArguments().putString("userId", UserSession.getUserId());
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * 获取我的发布缓存链接
   */
  public String getPostUrl() {
    return "content/getMyselfContent" + UserSession.getUserId() + "myself=true";
  }

  @Override
  public String getRequestUrl() {
    return getPostUrl();
  }
}
