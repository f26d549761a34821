/*
 * Shows the user's usable award total and frozen amount and offers four actions. The totals are
 * drawn first from the user stored in UserSession, then redrawn when the profile request returns.
 * Before that fresh user is stored as the session's current user, a missing phone or token is
 * copied from the session so they are not lost. One click handler, this activity, serves all four
 * buttons by view id.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;

/**
 * 用户奖励界面
 */
public class UserAwardActivity extends com.allaren.hairball.base.BaseActivity implements View.OnClickListener
{
    private TextView usableTotalView;
    private TextView blockTotalView;
    private View payButton;
    private View receivingButton;
    private View dealLogButton;
    private View explainButton;

    public static void start(BaseActivity activity)
    {
        activity.startActivity(new Intent(activity, UserAwardActivity.class));
        activity.animateFadeRightIn();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        usableTotalView = findViewCached(R.id.tv_award_usable_total);
        blockTotalView = findViewCached(R.id.tv_award_block_total);
        payButton = findViewCached(R.id.btn_award_pay);
        receivingButton = findViewCached(R.id.btn_award_receiving);
        dealLogButton = findViewCached(R.id.btn_award_deal_log);
        explainButton = findViewCached(R.id.btn_award_explain);
        findViewCached(R.id.layout_title_bar).setBackgroundResource(R.drawable.shape_circle_horizontal_gradient);
        if (UiUtils.isKitKatOrLater(this))
        {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewCached(R.id.layout_title_bar));
        }
        // Passing null draws the cached session user at once, before the profile request answers.
        refreshAward(null);
        setClickListeners(this, R.id.btn_award_pay, R.id.btn_award_receiving, R.id.btn_award_deal_log, R.id.btn_award_explain);
        // A null user in the response leaves both the screen and the session unchanged.
        addSubscription(HairballApi.getUserProfile(UserSession.getUserId(), new ErrorHandlingSubscriber(this)
        {
            public void onSuccess(User user)
            {
                super.onNext(user);
                if (user != null)
                {
                    // The stored user replaces the session's current one, so empty phone and token
                    // fields are filled from the session to keep them.
                    if (user.getPhone() == null)
                    {
                        user.setPhone(UserSession.getPhone());
                    }
                    if (user.getToken() == null)
                    {
                        user.setToken(UserSession.getToken());
                    }
                    refreshAward(user);
                    UserSession.setCurrentUser(user);
                }
            }

            @Override
            public void onNext(Object o)
            {
                onSuccess((User) o);
            }
        }));
    }

    /**
     * Falls back to the session user when given null; if that is null too, both text views keep
     * their layout text.
     */
    public void refreshAward(@Nullable User user)
    {
        if (user == null)
        {
            user = UserSession.getCurrentUser();
        }
        if (user != null)
        {
            // The usable total uses the compact count format and the frozen amount uses formatMqt,
            // so the two numbers can be shown in different styles.
            usableTotalView.setText(NumFormatUtils.formatCompactCount(user.getAward()));
            blockTotalView.setText(String.format("冻结: %s", NumFormatUtils.formatMqt(user.getFreezeAward())));
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_user_award;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v)
    {
        // Only the transaction log and help buttons open other screens; pay and withdraw show a
        // toast and nothing else.
        switch (v.getId())
        {
            case R.id.btn_award_pay:
                //支付
                ToastUtils.showToast("暂未开放");
                break;
            case R.id.btn_award_receiving:
                //提现
                ToastUtils.showToast("暂未开放");
                break;
            case R.id.btn_award_deal_log:
                //交易记录
                UserAwardDetailActivity.start(this);
                break;
            case R.id.btn_award_explain:
                //答疑
                WebActivity.start(self, "http://help.example/statics/group_qa.html", "答疑");
                break;
        }
    }
}
