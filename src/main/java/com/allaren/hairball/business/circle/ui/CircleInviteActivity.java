/*
 * Drives the circle-invite screen, which shows the user's invite code, total award, award rules
 * and two levels of invited-user avatars, and handles copy, share and help-a-friend actions. A
 * logged-in check in initView and a FlagEvent on the RxBus pick an initial state, and
 * requestInviteInfo then fetches a CircleInviteResponse that setState renders. Two placeholder
 * texts in inviteCodeText carry state between rendering and the click handlers: "******" means not
 * logged in and an empty string means the fetch failed. The cached inviteResponse is shared by the
 * click checks, the help-dialog callbacks and every refresh helper, so its flags must be updated
 * before refreshHelpButtonColor runs.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.view.InviteUserAvatarLayout;
import com.allaren.hairball.business.login.ui.LoginActivity;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.response.CircleInviteResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.widget.dialog.CircleInviteDialog;
import com.allaren.hairball.widget.dialog.InviteHelpDialog;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.List;

/**
 * Description: 圈子邀请界面
 */
public class CircleInviteActivity extends com.allaren.hairball.base.BaseActivity implements View.OnClickListener, InviteHelpDialog.InviteHelpDialogListener
{
    private TextView awardText;
    private TextView firstModeText;
    private TextView secondModeText;

    private TextView inviteCodeText;
    private TextView loginButton;
    private TextView goInviteButton;
    private TextView helpFriendButton;

    private InviteUserAvatarLayout levelOneAvatars;
    private InviteUserAvatarLayout levelTwoAvatars;

    private static final int STATE_NOT_LOGGED_IN = 1;
    private static final int STATE_FETCH_FAILED = 2;
    private static final int STATE_FETCH_SUCCESS = 3;

    /**
     * Holds one of the STATE_ constants once setState has run. It is only read by the help-button
     * click, to send a not-logged-in user to login.
     */
    private int requestState = 0;

    private CircleInviteActionBean actionBean;
    private CircleInviteResponse inviteResponse;
    private InviteHelpDialog helpDialog;
    private CircleInviteDialog shareDialog;

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        // On KitKat and later the status bar is made transparent and the title bar is adjusted so
        // it is not drawn under it.
        if (UiUtils.isKitKatOrLater(this))
        {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }

        TextView titleText = findViewCached(R.id.tv_title);
        titleText.setText("邀请好友得奖励");

        awardText = findViewCached(R.id.tv_award);

        firstModeText = findViewCached(R.id.tv_invite_mode_first);
        secondModeText = findViewCached(R.id.tv_invite_mode_second);
        inviteCodeText = findViewCached(R.id.tv_invite_code);
        loginButton = findViewCached(R.id.btn_login);
        goInviteButton = findViewCached(R.id.btn_go_invite);
        helpFriendButton = findViewCached(R.id.btn_help_friend);
        helpFriendButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        levelOneAvatars = findViewCached(R.id.avatar_layout_1);
        levelTwoAvatars = findViewCached(R.id.avatar_layout_2);

        // These levels match the AllUserBean level values that showLoadedState uses to route each
        // avatar group to a layout.
        levelOneAvatars.setRequestLevel(1);
        levelTwoAvatars.setRequestLevel(2);

        setClickListeners(this, R.id.btn_login, R.id.btn_go_invite, R.id.btn_help_friend);

        // A logged-in user gets the loaded layout before any data arrives; with inviteResponse
        // still null it renders the failed branch (empty code, "重新获取" buttons) until
        // requestInviteInfo returns.
        if (UserSession.isLoggedIn())
        {
            setState(STATE_FETCH_FAILED);
        } else
        {
            setState(STATE_NOT_LOGGED_IN);
        }
    }

    @Override
    public void onHelpResult(int resultCode)
    {
        // Each known code sets one cached flag that both refreshHelpButtonColor and the
        // help-button click check. Any other code returns early, so the button colour is not
        // refreshed.
        switch (resultCode)
        {
            case 701:
            {
                if (inviteResponse != null)
                {
                    inviteResponse.setNewUser(false);
                }
                break;
            }
            case 702:
            {
                if (inviteResponse != null)
                {
                    inviteResponse.setExistsDevice(true);
                }
                break;
            }
            case 703:
            {
                if (inviteResponse != null)
                {
                    inviteResponse.setReceived(true);
                }
                break;
            }
            default:
                return;
        }

        refreshHelpButtonColor();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // A "data" extra on the launching intent opens the share dialog before the network request
        // starts.
        handleIntent(getIntent());

        requestInviteInfo();

        // On a FlagEvent, false switches the screen to the logged-out layout and true to the
        // loaded placeholder. Both cases then fetch again, so the cached response is replaced
        // after a login or logout.
        addSubscription(RxBus.getInstance().toObservable(FlagEvent.class)
                .subscribe(flagEvent ->
                {
                    if (!flagEvent.getFlag())
                    {
                        setState(STATE_NOT_LOGGED_IN);
                    } else
                    {
                        setState(STATE_FETCH_FAILED);
                    }
                    requestInviteInfo();
                }));
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_invite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK for request code 24 is handled here; it shows a toast and returns
        // without calling super. Every other result falls through to the superclass.
        switch (resultCode)
        {
            case RESULT_OK:
                switch (requestCode)
                {
                    case 24:
                        ToastUtils.showToast("准备拉取信息.....");
                        return;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View view)
    {
        UiUtils.handleViewClick(view);

        switch (view.getId())
        {
            case R.id.btn_login://登录或者复制按钮
                handleAction(true);
                break;
            case R.id.btn_help_friend://给好友助力
                // The checks run in a fixed order, so the first matching flag decides the message.
                // For example, a response that is both received and from an existing device shows
                // "不能重复领取". The dialog opens only when all four checks pass.
                if (requestState == STATE_NOT_LOGGED_IN || inviteResponse == null)
                {
                    LoginActivity.start(this);
                } else if (inviteResponse.isReceived())
                {
                    ToastUtils.showError("不能重复领取");
                } else if (!inviteResponse.isIsNewUser())
                {
                    ToastUtils.showError("注册超过7天，无法填写邀请码");
                } else if (inviteResponse.isExistsDevice())
                {
                    ToastUtils.showError("同一设备不能重复领取");
                } else
                {
                    helpDialog = new InviteHelpDialog(this, new CircleInviteActionBean());
                    helpDialog.show();
                }
                break;
            case R.id.btn_go_invite://去邀请
                handleAction(false);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A help dialog that is showing is told when the host resumes, so it can react to the
        // screen coming back.
        if (helpDialog != null && helpDialog.isShowing())
        {// 需要通知帮助好友弹窗生命周期
            helpDialog.onHostResume();
        }
    }

    @Override
    public void onHelpSuccess()
    {
        // The invitee award is added to the cached total and shown. For example, a total of 10 and
        // an invitee award of 2 display as 12. Marking the response as received also greys out the
        // help button on the refresh that follows.
        if (inviteResponse != null)
        {
            inviteResponse.setReceived(true);
            inviteResponse.setInviteAllAward(inviteResponse.getInviteAllAward() + inviteResponse.getInviteeAward());
            awardText.setText(NumFormatUtils.formatTrimmedDecimal(inviteResponse.getInviteAllAward()));
            refreshHelpButtonColor();
        }
    }

    /**
     * 处理复制或者邀请的逻辑
     */
    private void handleAction(boolean isCopy)
    {
        // The text shown tells the state: "******" is set by showLoginState and "" by the failed
        // branch of showLoadedState. Only a real code reaches copy or share.
        String inviteCode = (String) inviteCodeText.getText();
        if ("******".equals(inviteCode))// 未登录时跳转登录
        {
            LoginActivity.start(this);
            return;
        }
        if (TextUtils.isEmpty(inviteCode))// 重新请求接口获取信息
        {
            requestInviteInfo();
            return;
        }
        if (isCopy)
        {
            if (CommonUtils.copyToClipboard(this, inviteCode))
            {
                ToastUtils.showToast("已复制到剪切板");
            } else
            {
                ToastUtils.showError("复制剪切板失败");
            }
        } else
        {
            // Share parameters are built from the cached response; a null result means no share
            // address could be built, and the code shows an error toast.
            ShareDialogHelper.ShareParams params = ShareDialogHelper.ShareParams.fromCircleInvite(inviteResponse);
            if (params == null)
            {
                ToastUtils.showError("分享地址获取失败");
            } else
            {
                ShareDialogHelper.getInstance().createShareDialog(this, params, new NoOpShareListener() {});
            }
        }
    }

    /**
     * 外部意图跳转处理
     */
    private void handleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        // start(activity) puts a null extra, so only callers that pass a CircleInviteActionBean
        // get the share dialog.
        actionBean = intent.getParcelableExtra("data");
        if (actionBean == null)
        {
            return;
        }
        // Any open dialog is dismissed before a new share dialog replaces it, so a repeated
        // onNewIntent never stacks dialogs.
        if (helpDialog != null && helpDialog.isShowing())
        {
            helpDialog.dismiss();
        }
        if (shareDialog != null && shareDialog.isShowing())
        {
            shareDialog.dismiss();
        }
        shareDialog = new CircleInviteDialog(this, actionBean);
        shareDialog.show();
    }

    private void setState(int state)
    {
        this.requestState = state;
        // STATE_FETCH_FAILED and STATE_FETCH_SUCCESS render through the same method, which
        // branches on whether inviteResponse is null rather than on the state value.
        if (state == STATE_NOT_LOGGED_IN)
        {
            showLoginState();
        } else if (state == STATE_FETCH_FAILED)
        {
            showLoadedState();
        } else if (state == STATE_FETCH_SUCCESS)
        {
            showLoadedState();
        }
    }

    public static void start(BaseActivity activity)
    {
        start(activity, null);
    }

    public static void start(BaseActivity activity, CircleInviteActionBean actionBean)
    {
        // A null activity makes this a no-op.
        if (activity == null)
        {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, CircleInviteActivity.class);
        intent.putExtra("data", actionBean);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    private void requestInviteInfo()
    {
        // onNext stores a non-null response before setState, because the render methods read the
        // field. A null body is treated as a failed fetch.
        addSubscription(HairballApi.getCircleInvite(new LoadingSubscriber<CircleInviteResponse>(this, true)
        {
            @Override
            public void onNext(CircleInviteResponse data)
            {
                super.onNext(data);

                if (data == null)
                {
                    setState(STATE_FETCH_FAILED);
                } else
                {
                    inviteResponse = data;

                    // The login state is checked again when data arrives, so a user who logged out
                    // meanwhile sees the logged-out layout while the data stays cached.
                    if (UserSession.isLoggedIn())
                    {
                        setState(STATE_FETCH_SUCCESS);
                    } else
                    {
                        setState(STATE_NOT_LOGGED_IN);
                    }
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                // inviteResponse is not cleared on error, so a screen that already had data keeps
                // showing it through the success branch of showLoadedState.
                setState(STATE_FETCH_FAILED);
            }
        }));
    }

    /**
     * 未登录时状态展示
     */
    private void showLoginState()
    {
        awardText.setText("0");
        // This placeholder is the value that handleAction matches to redirect to login.
        inviteCodeText.setText("******");
        loginButton.setText("登录获取");
        // The refresh helpers read inviteResponse, which this method does not clear; a response
        // cached before logout still drives the button colour and award texts.
        refreshHelpButtonColor();
        refreshFirstModeText();
        refreshSecondModeText();
        levelOneAvatars.clearAvatars();
        levelTwoAvatars.clearAvatars();
    }

    /**
     * 请求获取信息后状态展示
     */
    private void showLoadedState()
    {
        if (inviteResponse == null)
        {// 请求失败
            // An empty code makes the next copy or invite click re-run requestInviteInfo rather
            // than copy or share.
            inviteCodeText.setText("");
            awardText.setText("0");
            refreshFirstModeText();
            refreshSecondModeText();
            refreshHelpButtonColor();
            loginButton.setText("重新获取");
            goInviteButton.setText("重新获取");
            // 清空头像刷新头像
            levelOneAvatars.clearAvatars();
            levelTwoAvatars.clearAvatars();
        } else
        {// 请求成功
            inviteCodeText.setText(inviteResponse.getInviteCode());
            awardText.setText(NumFormatUtils.formatTrimmedDecimal(inviteResponse.getInviteAllAward()));
            refreshFirstModeText();
            refreshSecondModeText();
            refreshHelpButtonColor();
            loginButton.setText("复制给好友");
            goInviteButton.setText("去邀请");
            // Both layouts are cleared first so avatars from an earlier response do not remain.
            // Groups with a level other than 1 or 2 are ignored.
            levelOneAvatars.clearAvatars();
            levelTwoAvatars.clearAvatars();

            List<CircleInviteResponse.AllUserBean> userBeans = inviteResponse.getAllUser();
            if (userBeans != null)
            {
                for (int i = 0; i < userBeans.size(); i++)
                {
                    CircleInviteResponse.AllUserBean userBean = userBeans.get(i);
                    if (userBean.getLevel() == 1)
                    {
                        levelOneAvatars.showAvatars(userBean.getList(), userBean.getTotal());
                    } else if (userBean.getLevel() == 2)
                    {
                        levelTwoAvatars.showAvatars(userBean.getList(), userBean.getTotal());
                    }
                }
            } else
            {
                levelOneAvatars.clearAvatars();
                levelTwoAvatars.clearAvatars();
            }
        }
    }

    /**
     * 刷新"给好友助力"button颜色
     */
    private void refreshHelpButtonColor()
    {
        // 不在邀请期 /同一设备/ 已经领取
        if (inviteResponse == null || !inviteResponse.isIsNewUser() || inviteResponse.isExistsDevice() || inviteResponse.isReceived())
        {
            helpFriendButton.setTextColor(getResources().getColor(R.color.global_text_gray_light));
        } else
        {
            // The same fixed colour int also highlights numbers in the mode texts.
            helpFriendButton.setTextColor(-133519);
        }
    }

    /**
     * 刷新模式一文案
     */
    private void refreshFirstModeText()
    {
        SpannableStringBuilder firstModeContent = new SpannableStringBuilder("每邀请一位好友注册，你将获得");
        // Without data the sentence is built with the award numbers left out.
        if (inviteResponse == null)
        {
            firstModeContent.append("MQT，好友获得MQT，奖励上限11人；好友再邀请好友，每成功邀请一位，你将获得MQT，奖励上限121人");
        } else
        {
            String award = NumFormatUtils.formatTrimmedDecimal(inviteResponse.getFirstAward());
            firstModeContent.append(award);
            // The span covers only the appended first-award number. For example, the prefix is 14
            // characters, so an award of "5" is coloured over [14, 15). Its exclusive end keeps
            // the text appended next uncoloured.
            firstModeContent.setSpan(new ForegroundColorSpan(-133519), firstModeContent.length() - award.length(), firstModeContent.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            firstModeContent.append(String.format("MQT，好友获得%sMQT，奖励上限11人；" +
                    "好友再邀请好友，每成功邀请一位，你将获得%sMQT，奖励上限121人", NumFormatUtils.formatTrimmedDecimal(inviteResponse.getInviteeAward()),
                    NumFormatUtils.formatTrimmedDecimal(inviteResponse.getSecondAward())));
        }
        firstModeText.setText(firstModeContent);
    }

    /**
     * 刷新模式二文案
     */
    private void refreshSecondModeText()
    {
        SpannableStringBuilder secondModeContent = new SpannableStringBuilder("方式一：好友下载毛球APP并注册成功之后，7日之内填写你的邀请码，" +
                "即可帮你获得奖励。\n\n方式二：直接分享链接给好友，好友通过你的链接成功领取奖励，你也可以获得奖励。");
        // The highlight uses fixed character offsets 21 to 24 of the literal above, so editing
        // that text moves the highlight unless these offsets change too.
        secondModeContent.setSpan(new ForegroundColorSpan(-133519), 21, 25, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        secondModeText.setText(secondModeContent);
    }
}
