/*
 * Drives a password-reset screen: the user enters a phone number with a country code, requests an
 * SMS or voice verification code, types a new password twice and submits. Requesting a code starts
 * a shared 60-second countdown, driven by the handler re-posting message 18 every second, which
 * keeps both code views greyed and unclickable until it reaches zero. Text watchers recompute the
 * submit button's selected look on every edit, while the click handler re-validates the fields
 * before sending the reset request. A successful reset stores the returned user, announces the
 * login over the event bus, starts push for the user id and closes the screen with RESULT_OK.
 */
package com.allaren.hairball.business.login.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.util.RxBus;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.component.push.PushManager;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ApiException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.button.LoadingButton;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.skin.SkinManager;

import rx.Subscriber;

public class ForgetPswActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * 倒计时，防止重复发验证码
     */
    private int countdown = 60;

    /**
     * Each message 18 lowers countdown by one. While it stays above zero, the handler posts the
     * next message one second later and shows the seconds left. A countdown reset to 60 therefore
     * shows 59 after the first second and reaches 0 after 60 messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (--countdown > 0) {
                countdownHandler.sendEmptyMessageDelayed(18, 1000);
                requestCodeView.setText(String.format("%d秒后可再次获取", countdown));
            }
            // Only the message that brings the count to exactly zero restores the send-code label
            // and makes both code views clickable again; no further message is posted after that.
            if (countdown == 0) {
                requestCodeView.setText(R.string.str_send_code);
                setSendCodeEnabled(false);
            }
        }
    };
    private View phoneItemLayout;
    private View verifyItemLayout;
    private View lineView;
    private TextView phoneAreaView;
    private EditText phoneNumInput;
    private EditText verifyCodeInput;
    private TextView requestCodeView;
    private TextView voiceCodeView;
    private LoadingButton nextButton;
    private EditText passwordFirstInput;
    private EditText passwordSecondInput;

    /**
     * Passing true greys the SMS and voice code views and makes them unclickable, which is how a
     * running countdown blocks repeat requests; passing false restores the normal color and
     * clickability.
     */
    private void setSendCodeEnabled(boolean send) {
        if (send) {
            requestCodeView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_gray_light));
            voiceCodeView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_gray_light));
            requestCodeView.setClickable(false);
            voiceCodeView.setClickable(false);
        } else {
            requestCodeView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_color_normal));
            voiceCodeView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_color_normal));
            requestCodeView.setClickable(true);
            voiceCodeView.setClickable(true);
        }
    }

    private void addTextWatchers() {

        //定义手机号输入框要实时显 示错误提示的 需要在真正有值的时候再弹出
        SimpleTextWatcher phoneWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //真正校验手机号
                if (s.length() == 11) {
                    // Validation, with its visible error, runs only when exactly 11 characters are
                    // present, so partial numbers typed along the way raise no error.
                    InputValidator.checkPhone(phoneNumInput);
                }
            }
        };
        phoneNumInput.addTextChangedListener(phoneWatcher);

        //动态检查按钮状 态
        SimpleTextWatcher nextWatcher = new SimpleTextWatcher() {
            // The same watcher is attached to all four inputs, so any edit re-evaluates the whole
            // form but only toggles the button's selected look; the click handler still validates
            // on its own.
            @Override
            public void afterTextChanged(Editable s) {
                nextButton.setSelected(isFormValid());
            }
        };
        phoneNumInput.addTextChangedListener(nextWatcher);
        verifyCodeInput.addTextChangedListener(nextWatcher);
        passwordSecondInput.addTextChangedListener(nextWatcher);
        passwordFirstInput.addTextChangedListener(nextWatcher);
    }

    /**
     * For example, a valid phone, the code "1234" and "abc123" in both password fields give true.
     * The code "123" or a five-character password returns false before the two passwords are
     * compared.
     */
    private boolean isFormValid() {
        if (!AppUtils.isValidPhone(phoneNumInput.getText().toString())) return false;
        if (verifyCodeInput.getText().toString().length() < 4) return false;
        String password = passwordFirstInput.getText().toString();
        if (password.length() < 6) return false;
        return password.equals(passwordSecondInput.getText().toString());
    }

    private void setFocusListeners() {
        // Focus swaps the rounded background of the surrounding row between the selected and
        // unselected shapes.
        phoneNumInput.setOnFocusChangeListener((v, hasFocus) -> {
            phoneItemLayout.setBackground(SkinManager.getInstance().getDrawable(hasFocus ? R.drawable.shape_corner_select : R.drawable.shape_corner_unselect));
        });
        verifyCodeInput.setOnFocusChangeListener((v, hasFocus) -> {
            verifyItemLayout.setBackground(SkinManager.getInstance().getDrawable(hasFocus ? R.drawable.shape_corner_select : R.drawable.shape_corner_unselect));

            // The divider beside the code row also changes color with the code field's focus.
            lineView.setBackgroundColor(SkinManager.getInstance().getColor(hasFocus ? R.color.global_text_gray_light : R.color.global_text_gray_dark_max));
        });
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        phoneAreaView = findViewCached(R.id.et_phone_area);
        phoneNumInput = findViewCached(R.id.et_phone_num);
        verifyCodeInput = findViewCached(R.id.et_verify_code);
        passwordFirstInput = findViewCached(R.id.et_password_first);
        passwordSecondInput = findViewCached(R.id.et_password_second);
        requestCodeView = findViewCached(R.id.tv_request_verify_code);
        voiceCodeView = findViewCached(R.id.tv_voice_verify_code);
        nextButton = findViewCached(R.id.tv_next_step);
        phoneItemLayout = findViewCached(R.id.rl_item_phone_num);
        verifyItemLayout = findViewCached(R.id.rl_item_verify_code);
        lineView = findViewCached(R.id.v_line);

        // All five ids route to onClick below, including the country-code text view, which opens
        // the picker.
        setClickListeners(this,
                R.id.iv_back,
                R.id.tv_request_verify_code,
                R.id.tv_voice_verify_code,
                R.id.tv_next_step,
                R.id.et_phone_area);

        //绑定
        EditTextUtils.bindClearButton(phoneNumInput);
        EditTextUtils.bindPasswordToggle(passwordFirstInput);
        EditTextUtils.bindPasswordToggle(passwordSecondInput);

        // The button starts unselected because every input is empty when the screen is built.
        nextButton.setSelected(false);
        addTextWatchers();
        setFocusListeners();

        // While the reset request is loading, the button and all four text inputs are disabled so
        // values cannot change mid-request. Focus moves to the button so the keyboard can be
        // hidden.
        nextButton.setOnStateChangeListener((loadingButton, isLoading) -> {
            loadingButton.setEnabled(!isLoading);
            verifyCodeInput.setEnabled(!isLoading);
            phoneNumInput.setEnabled(!isLoading);
            passwordFirstInput.setEnabled(!isLoading);
            passwordSecondInput.setEnabled(!isLoading);

            if (isLoading) {
                loadingButton.requestFocus();
                KeyboardHelper.hideKeyboard(loadingButton);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_psw;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the country picker started from onClick, is handled; other codes
        // and cancelled results leave the area view untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The picker returns the dialing code under "countryNumber", which is shown as
                    // text, and the country name under "countryName". The name is kept in the
                    // view's tag so it can be passed back when the picker is reopened.
                    String countryName = data.getStringExtra("countryNumber");
                    String countryEnName = data.getStringExtra("countryName");
                    if (!TextUtils.isEmpty(countryName)) {
                        phoneAreaView.setText(countryName);
                        phoneAreaView.setTag(countryEnName);
                    }
                    break;
            }
        }
    }

    /**
     * 获取验证码
     **/
    public void sendSmsCode(String phoneArea, String phoneNum) {
        // Resetting here makes every new request start a full 60-second countdown, even if an
        // earlier one already ended at zero.
        countdown = 60;//发起请求后点击有效，重置倒计时
        addSubscription(HairballApi.getVerificationCode(phoneArea, phoneNum, new LoadingSubscriber<String>(ForgetPswActivity.this) {

            @Override
            public void onNext(String s) {
                // Delegates to a helper so the base subscriber's onNext still runs before the
                // toast and the countdown start.
                onCodeSent(s);
            }

            public void onCodeSent(String str) {
                super.onNext(str);
                ToastUtils.showToast(R.string.toast_login_verify_send);
                // The countdown starts only after the server confirms the send; the first tick
                // arrives one second later.
                setSendCodeEnabled(true);
                countdownHandler.sendEmptyMessageDelayed(18, 1000);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A failed send leaves the views clickable and the counter back at 60, so the user
                // can retry at once.
                countdown = 60;//发送失败了，重置倒计时
            }
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade animation runs after the base class handles the back press, both for the system
        // back key and for the back icon.
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View view) {
        UiUtils.onViewClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_request_verify_code:
                // Sending a code requires a phone number that passes validation; on success, focus
                // jumps to the code field ready for input.
                if (InputValidator.checkPhone(phoneNumInput)) {
                    verifyCodeInput.requestFocus();
                    sendSmsCode(phoneAreaView.getText().toString(), phoneNumInput.getText().toString());
                }
                break;
            case R.id.et_phone_area:
                // Any current selection is passed to the picker so it can show it; the result
                // comes back through onActivityResult with request code 1.
                Intent intent = new Intent(this, CountryPhoneActivity.class);
                String phoneArea = phoneAreaView.getText().toString();
                if (!TextUtils.isEmpty(phoneArea)) {
                    intent.putExtra("countryName", (String) phoneAreaView.getTag());
                    intent.putExtra("countryNumber", phoneArea);
                }
                startActivityForResult(intent, 1);
                animateFadeRightIn();
                break;
            case R.id.tv_voice_verify_code:
                if (InputValidator.checkPhone(phoneNumInput)) {
                    verifyCodeInput.requestFocus();
                    sendVoiceCode(phoneAreaView.getText().toString(), phoneNumInput.getText().toString());
                }
                break;
            case R.id.tv_next_step:
                // The three checks short-circuit, so only the first failing field shows its error.
                if (InputValidator.checkPhone(phoneNumInput)
                        && InputValidator.checkVerifyCode(verifyCodeInput)
                        && InputValidator.checkPasswordConfirm(passwordFirstInput, passwordSecondInput)) {
                    loginWithVerifyCode(phoneNumInput.getText().toString(), passwordFirstInput.getText().toString(), verifyCodeInput.getText().toString());
                }
                break;
        }
    }

    public void loginWithVerifyCode(String phoneNum, String password, String verifyCode) {
        // Ignores repeat taps while a reset request is still loading.
        if (nextButton.isLoading()) return;
        nextButton.showLoading();

        // Only the number, the new password and the verification code are sent here; the area code
        // shown on screen is not passed.
        addSubscription(HairballApi.resetPassword(phoneNum, password, verifyCode, new ErrorHandlingSubscriber<User>(ForgetPswActivity.this, true) {
            @Override
            public void onNext(User user) {
                onLoginSuccess(user);
            }

            public void onLoginSuccess(User user) {
                super.onNext(user);
                // A null user means the reset returned no session. In that case the code logs in
                // again with the phone number and the new password, then runs the same success
                // steps.
                if (user != null) {
                    UserSession.setCurrentUser(user);
                    RxBus.getInstance().post(new FlagEvent(true));
                    PushManager.getInstance().startPush(ForgetPswActivity.this, user.getId());
                    setResult(RESULT_OK);
                    onBackPressed();
                } else {
                    //未返回用户时，改用手机号和密码登录
                    ForgetPswActivity.this.addSubscription(HairballApi.login(phoneNum, password, new ErrorHandlingSubscriber<User>(ForgetPswActivity.this, true) {
                        @Override
                        public void onNext(User user) {
                            onLoginSuccess(user);
                        }

                        public void onLoginSuccess(User user) {
                            super.onNext(user);
                            UserSession.setCurrentUser(user);
                            RxBus.getInstance().post(new FlagEvent(true));
                            PushManager.getInstance().startPush(ForgetPswActivity.this, user.getId());
                            setResult(RESULT_OK);
                            onBackPressed();
                        }
                    }));
                }
            }

            @Override
            protected void onNetworkError(Throwable e) {
                // An account-restricted error is shown inline on the verification code field
                // instead of going through the base error handling.
                if (ApiException.isAccountRestricted(e)) {
                    UiUtils.showError(verifyCodeInput, e.getMessage());
                } else {
                    super.onNetworkError(e);
                }
            }

            @Override
            protected void onSubscribe(Subscriber subscriber) {
                // Hiding the loading state here re-enables the inputs through the state-change
                // listener set in initView.
                super.onSubscribe(subscriber);
                if (nextButton != null)
                    nextButton.hideLoading();
            }
        }));
    }


    public void sendVoiceCode(String phoneArea, String phoneNum) {
        countdown = 60;//发起请求后点击有效，重置倒计时
        // Follows the same flow as sendSmsCode but requests a voice code and shows its own toast;
        // both requests share one countdown and one handler.
        addSubscription(HairballApi.getVoiceVerificationCode(phoneArea, phoneNum, new LoadingSubscriber<String>(ForgetPswActivity.this) {
            @Override
            public void onNext(String s) {
                onCodeSent(s);
            }

            public void onCodeSent(String str) {
                super.onNext(str);
                ToastUtils.showToast(R.string.toast_login_verify_video_send);
                setSendCodeEnabled(true);
                countdownHandler.sendEmptyMessageDelayed(18, 1000);

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                countdown = 60;//发送失败了，重置倒计时
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending message 18 stops the countdown from updating views after the activity
        // is destroyed.
        countdownHandler.removeMessages(18);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
