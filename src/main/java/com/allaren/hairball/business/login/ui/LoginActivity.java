/*
 * Drives a phone sign-in screen that switches between a login mode and a registration mode, based
 * on whether the server knows the typed number. Text watchers call updateNextButton. Once eleven
 * digits are typed, it calls checkPhoneRegistered, and that reply picks either showRegisterStep or
 * showForgetPswStep. The loginMode flag those steps set decides what the next button and the
 * forgot-password button do in onClick. Sending an SMS or voice code starts a one-second Handler
 * countdown; the Handler shares the countdown field with the send methods and keeps the send
 * buttons locked until it reaches zero. After a login, the parcelable passed under "data" decides
 * whether the screen joins a circle, returns RESULT_OK or just closes.
 */
package com.allaren.hairball.business.login.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.allaren.base.util.RxBus;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.component.push.PushManager;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.model.entity.IsRegisterResponseEntity;
import com.allaren.hairball.model.entity.JoinCommandEntity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.response.RegisterResponseBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ApiException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.button.LoadingButton;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.skin.SkinManager;

import rx.Subscriber;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code used for every countdown tick, so onDestroy can remove all pending ticks by
     * this value.
     */
    private static final int countdownWhat = 17;
    /**
     * Request code for ForgetPswActivity; when it comes back with RESULT_OK, onActivityResult
     * closes this screen too.
     */
    private final int forgetPswRequestCode = 20;

    /**
     * Opens the login screen from any base activity and plays the fade-right transition;
     * onBackPressed plays the matching fade-left when it closes.
     */
    public static void start(com.allaren.base.ui.BaseActivity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    private TextView titleView, requestVerifyCodeButton, phoneAreaView, forgetPswButton;
    private RelativeLayout stepPointLayout;
    private View phoneInputLayout, verifyCodeLayout, forgetPswLayout, dividerLine;
    private EditText phoneNumberInput, verifyCodeInput, passwordInput;
    private LoadingButton nextButton;
    private JoinCommandEntity joinCommand;
    private CircleInviteActionBean circleInvite;
    /**
     * Seconds left before another code may be requested. The value 60 means no countdown is
     * running, and showRegisterStep relies on that.
     */
    private int countdown = 60;
    /**
     * True while the screen is in login mode and false in registration mode. It chooses between
     * login and register on the next button, and between the forgot-password page and a voice code
     * on the forgot-password button.
     */
    private boolean loginMode = true;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            countdown--;
            if (countdown > 0) {
                handler.sendEmptyMessageDelayed(countdownWhat, 1000);
                requestVerifyCodeButton.setText(String.format("%d秒后再次获取", countdown));
            }
            if (countdown == 0) {
                countdown = 60;
                requestVerifyCodeButton.setText("发送验证码");
                setSendCodeEnabled(false);
            }
        }
    };

    /**
     * Reveals the code field, password field and forgot-password row for registration. It clears
     * any typed password and relabels the forgot-password button so that it requests a voice code.
     */
    private void showNextStep() {
        verifyCodeLayout.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        forgetPswLayout.setVisibility(View.VISIBLE);
        nextButton.setText(getResources().getString(R.string.next_step));
        nextButton.setVisibility(View.VISIBLE);
        passwordInput.setText("");
        forgetPswButton.setText("通过语音获取验证码");
    }

    /**
     * Switches to registration mode. Any countdown value other than 60 means a tick chain is still
     * running, so the send buttons stay greyed and unclickable until the Handler releases them.
     */
    private void showRegisterStep() {
        showNextStep();
        setStep(View.VISIBLE);
        loginMode = false;
        passwordInput.setHint("设置6-16位密码");
        if (countdown != 60) {
            setSendCodeEnabled(true);
        }
    }

    private void addTextWatchers() {
        // resetToLoginMode runs first so that any edit to the phone number while registering brings
        // back login mode. updateNextButton then sees loginMode already true.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetToLoginMode();
                updateNextButton(true);
            }
        };
        phoneNumberInput.addTextChangedListener(textWatcher);
        // One watcher instance serves both the password and the code fields. Passing false skips
        // the phone-visibility logic and only re-evaluates the next button.
        textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton(false);
            }
        };
        passwordInput.addTextChangedListener(textWatcher);
        verifyCodeInput.addTextChangedListener(textWatcher);
    }

    /**
     * Passing true greys both the code button and the forgot-password button and makes them
     * unclickable. Passing false restores the normal colour and clickability. Every send path
     * passes true and every release path passes false.
     */
    private void setSendCodeEnabled(boolean enable) {
        if (enable) {
            forgetPswButton.setTextColor(ColorStateList.valueOf(SkinManager.getInstance().getColor(R.color.global_text_gray_light)));
            requestVerifyCodeButton.setTextColor(ColorStateList.valueOf(SkinManager.getInstance().getColor(R.color.global_text_gray_light)));
            requestVerifyCodeButton.setClickable(false);
            forgetPswButton.setClickable(false);
        } else {
            forgetPswButton.setTextColor(ColorStateList.valueOf(SkinManager.getInstance().getColor(R.color.global_text_color_normal)));
            requestVerifyCodeButton.setTextColor(ColorStateList.valueOf(SkinManager.getInstance().getColor(R.color.global_text_color_normal)));
            requestVerifyCodeButton.setClickable(true);
            forgetPswButton.setClickable(true);
        }
    }

    /**
     * Swaps each input's rounded background between selected and unselected shapes as focus moves.
     * The code field also recolours the divider line beside it.
     */
    private void setFocusListeners() {
        phoneNumberInput.setOnFocusChangeListener((v, hasFocus) -> phoneInputLayout.setBackground(SkinManager.getInstance().getDrawable(hasFocus ? R.drawable.shape_corner_select : R.drawable.shape_corner_unselect)));
        verifyCodeInput.setOnFocusChangeListener((v, hasFocus) -> {
            verifyCodeLayout.setBackground(SkinManager.getInstance().getDrawable(hasFocus ? R.drawable.shape_corner_select : R.drawable.shape_corner_unselect));
            dividerLine.setBackgroundColor(SkinManager.getInstance().getColor(hasFocus ? R.color.global_text_gray_light : R.color.global_text_gray_dark_max));
        });
    }

    /**
     * Starting state: only the phone row shows until updateNextButton sees some input.
     */
    private void hideVerifyCodeViews() {
        verifyCodeLayout.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
    }

    /**
     * Login layout for a number the server knows. The password and forgot-password row stay
     * visible, the code row is hidden, and the button reads "忘记密码?" so that onClick opens
     * ForgetPswActivity.
     */
    private void showForgetPswStep() {
        passwordInput.setVisibility(View.VISIBLE);
        forgetPswLayout.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        verifyCodeLayout.setVisibility(View.GONE);
        forgetPswButton.setText("忘记密码?");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The launching screen may pass a JoinCommandEntity or a CircleInviteActionBean under
        // "data". Whichever one is present decides what happens after a login; any other value
        // leaves both fields null.
        Parcelable parcelable = getIntent().getParcelableExtra("data");
        if (parcelable instanceof JoinCommandEntity) {
            joinCommand = (JoinCommandEntity) parcelable;
        } else if (parcelable instanceof CircleInviteActionBean) {
            circleInvite = (CircleInviteActionBean) parcelable;
        }

        stepPointLayout = findViewCached(R.id.rl_login_step_point);
        titleView = findViewCached(R.id.tv_title);
        requestVerifyCodeButton = findViewCached(R.id.tv_request_verify_code);
        phoneAreaView = findViewCached(R.id.tv_phone_area);
        // The tag carries the country name that goes with the area code text, and onClick passes
        // it to the country picker. "中国" is the default before any pick.
        phoneAreaView.setTag("中国");
        nextButton = findViewCached(R.id.btn_login_next);
        dividerLine = findViewCached(R.id.v_line);
        phoneInputLayout = findViewCached(R.id.ll_input_phone_num);
        verifyCodeLayout = findViewCached(R.id.ll_input_verify_code);
        phoneNumberInput = findViewCached(R.id.et_phone_number);
        passwordInput = findViewCached(R.id.et_pwd);
        verifyCodeInput = findViewCached(R.id.et_verify_code);
        forgetPswLayout = findViewCached(R.id.viewpager_login_forget_psw_rl);
        forgetPswButton = findViewCached(R.id.btn_forget_psw);
        TextView selectProtocolButton = findViewCached(R.id.tv_copy_right);
        EditTextUtils.bindClearButton(phoneNumberInput);
        EditTextUtils.bindPasswordToggle(passwordInput);
        forgetPswButton.setOnClickListener(this);
        requestVerifyCodeButton.setOnClickListener(this);
        hideVerifyCodeViews();
        addTextWatchers();
        setFocusListeners();
        selectProtocolButton.setText(Html.fromHtml("<font color='#999999'>登录或注册即同意 </font><font color='#885dbc' >《毛球用户服务协议》</font>"));
        selectProtocolButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // While a request is loading, the button and every input are disabled and the keyboard is
        // hidden. This, together with the isLoading guards in login and register, stops a second
        // submit.
        nextButton.setOnStateChangeListener((view, isLoading) -> {
            view.setEnabled(!isLoading);
            passwordInput.setEnabled(!isLoading);
            phoneNumberInput.setEnabled(!isLoading);
            verifyCodeInput.setEnabled(!isLoading);
            forgetPswButton.setEnabled(!isLoading);
            if (isLoading) {
                KeyboardHelper.hideKeyboard(view);
            }
        });
    }

    /**
     * Resets the countdown before the request. On success it shows a toast, locks the send buttons
     * and schedules the first tick one second later. On error the countdown is set back to 60 and
     * no tick is scheduled.
     */
    public void sendVerifyCode(String phoneAreaCode, String phoneNumber) {
        countdown = 60;
        addSubscription(HairballApi.getVerificationCode(phoneAreaCode, phoneNumber, new LoadingSubscriber<String>(self) {
            @Override
            public void onNext(String token) {
                super.onNext(token);
                ToastUtils.showToast(R.string.toast_login_verify_send);
                setSendCodeEnabled(true);
                handler.sendEmptyMessageDelayed(countdownWhat, 1000);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                countdown = 60;
            }
        }));
    }

    /**
     * Does nothing while the button is already loading. The server's reply is handled in the
     * subscriber below.
     */
    public void register(String phoneAreaCode, String phoneNumber, String password, String verifyCode) {
        if (!nextButton.isLoading()) {
            nextButton.showLoading();
            addSubscription(HairballApi.register(phoneAreaCode, phoneNumber, verifyCode, password, new ErrorHandlingSubscriber<RegisterResponseBean>(self, true) {
                @Override
                public void onNext(RegisterResponseBean registerResponseBean) {
                    // The phone stored on the new User is read from the input field when the reply
                    // arrives, not from the phoneNumber argument. The next screen opens only when
                    // the reply carries a non-empty id, and this screen then closes.
                    super.onNext(registerResponseBean);
                    User user = new User();
                    user.setToken(registerResponseBean.getToken());
                    user.setId(registerResponseBean.getId());
                    user.setPhone(phoneNumberInput.getText().toString());
                    if (!TextUtils.isEmpty(registerResponseBean.getId())) {
                        RegisterInfoActivity.start(LoginActivity.this, user, passwordInput.getText().toString());
                        onBackPressed();
                    }
                }

                @Override
                protected void onNetworkError(Throwable exception) {
                    // A restricted-account error is shown under the code field; every other error
                    // falls through to the base class handling.
                    if (ApiException.isAccountRestricted(exception)) {
                        UiUtils.showError(verifyCodeInput, exception.getMessage());
                    } else {
                        super.onNetworkError(exception);
                    }
                }

                @Override
                protected void onSubscribe(Subscriber subs) {
                    // Whenever the base class invokes onSubscribe, the button leaves its loading
                    // state, which also re-enables the inputs through the state listener. The null
                    // check protects the call.
                    super.onSubscribe(subs);
                    if (nextButton != null) {
                        nextButton.hideLoading();
                    }
                }
            }));
        }
    }

    /**
     * editPhone is true only for phone edits. On those, an empty number clears and hides the
     * password and hides the next button. A non-empty number shows them, and exactly eleven
     * characters that pass checkPhone trigger a server lookup on every such edit. Then for any
     * caller the button is marked selected only when the phone has 11 characters, the password at
     * least 6 and, in registration mode, the code exactly 4. Example: 11 digits, "abc123" and
     * loginMode true gives selected; the same with loginMode false and a 3-digit code does not.
     */
    public void updateNextButton(boolean editPhone) {
        int phoneLength = phoneNumberInput.getText().length();
        boolean enable;
        if (editPhone) {
            if (phoneLength > 0) {
                passwordInput.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                if (phoneLength == 11) {
                    if (InputValidator.checkPhone(phoneNumberInput)) {
                        checkPhoneRegistered(phoneAreaView.getText().toString(), phoneNumberInput.getText().toString());
                    }
                } else {
                    passwordInput.setHint("输入6-16位密码");
                }
            } else {
                passwordInput.setText("");
                nextButton.setVisibility(View.INVISIBLE);
                passwordInput.setVisibility(View.GONE);
            }
        }
        int textLength = passwordInput.getText().length();
        int verifyCodeLength = verifyCodeInput.getText().length();
        // setSelected only changes how the button looks. onClick still runs the InputValidator
        // checks before any request is sent.
        enable = phoneLength == 11 && textLength >= 6 && (loginMode || verifyCodeLength == 4);
        nextButton.setSelected(enable);
    }

    /**
     * View.VISIBLE means registration: the step dots show and the title reads register. Any other
     * value hides or removes the dots and shows the login title.
     */
    public void setStep(int step) {
        stepPointLayout.setVisibility(step);
        titleView.setText(step != View.VISIBLE ? getResources().getString(R.string.str_login) : getResources().getString(R.string.str_register));
    }

    /**
     * Same flow as sendVerifyCode but asks for a voice call. The forgot-password button reaches it
     * only in registration mode.
     */
    public void sendVoiceVerifyCode(String phoneAreaCode, String phoneNumber) {
        countdown = 60;
        addSubscription(HairballApi.getVoiceVerificationCode(phoneAreaCode, phoneNumber, new LoadingSubscriber<String>(self) {
            @Override
            public void onNext(String token) {
                super.onNext(token);
                ToastUtils.showToast(R.string.toast_login_verify_video_send);
                setSendCodeEnabled(true);
                handler.sendEmptyMessageDelayed(countdownWhat, 1000);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                countdown = 60;
            }
        }));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Does nothing while a request is in flight. Unlike register, it sends no area code, only the
     * number and password.
     */
    public void login(String phoneNumber, String password) {
        if (!nextButton.isLoading()) {
            nextButton.showLoading();
            addSubscription(HairballApi.login(phoneNumber, password, new ErrorHandlingSubscriber<User>(self, true) {

                @Override
                public void onNext(User user) {
                    super.onNext(user);
                    if (user != null) {
                        // A user whose sex is 0 goes to RegisterInfoActivity with the typed
                        // password, and no session is stored. Any other value is treated as a
                        // complete account.
                        switch (user.getSex()) {
                            case 0:
                                RegisterInfoActivity.start(LoginActivity.this, user, passwordInput.getText().toString());
                                onBackPressed();
                                break;
                            default:
                                // The session is stored, a FlagEvent(true) is posted on the bus,
                                // and push starts for the user id. This happens before any invite
                                // handling, so the user is logged in even if joining a circle
                                // fails.
                                UserSession.setCurrentUser(user);
                                RxBus.getInstance().post(new FlagEvent(true));
                                PushManager.getInstance().startPush(self, user.getId());
                                if (joinCommand != null) {
                                    // Joins the circle from the invite code, and opens its detail
                                    // page when the reply is non-null. The screen closes whether
                                    // the join succeeds or fails.
                                    HairballApi.joinByInvite(joinCommand.joinCode, new ErrorHandlingSubscriber<CircleBasicInformationBean>(App.appContext, true) {
                                        @Override
                                        public void onNext(CircleBasicInformationBean circleInfo) {
                                            super.onNext(circleInfo);
                                            if (circleInfo != null) {
                                                CircleDetailActivity.startById(LoginActivity.this, circleInfo.getId(), circleInfo.getName());
                                            }
                                            onBackPressed();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            super.onError(e);
                                            onBackPressed();
                                        }
                                    });
                                } else if (circleInvite != null) {
                                    // For a circle invite, RESULT_OK tells the caller that the
                                    // login succeeded.
                                    setResult(RESULT_OK);
                                    onBackPressed();
                                } else {
                                    onBackPressed();
                                }
                                break;
                        }
                    }
                }

                @Override
                protected void onNetworkError(Throwable exception) {
                    // A token-expired error moves the screen into registration mode. A conflict
                    // error is shown under the password field and a restricted error under the
                    // code field. Anything else goes to the default handler.
                    if (ApiException.isTokenExpired(exception)) {
                        showRegisterStep();
                    } else if (ApiException.isAccountConflict(exception)) {
                        UiUtils.showError(passwordInput, exception.getMessage());
                    } else if (ApiException.isAccountRestricted(exception)) {
                        UiUtils.showError(verifyCodeInput, exception.getMessage());
                    } else {
                        super.onNetworkError(exception);
                    }
                }

                @Override
                protected void onSubscribe(Subscriber subs) {
                    super.onSubscribe(subs);
                    if (nextButton != null) {
                        nextButton.hideLoading();
                    }
                }
            }));
        }
    }

    /**
     * Asks the server whether the number is registered. An isRegister value of 0 switches to
     * registration, and 1 switches to login with the forgot-password option. Any other value
     * leaves the screen unchanged.
     */
    public void checkPhoneRegistered(String phoneAreaCode, String phoneNumber) {
        addSubscription(HairballApi.checkRegister(phoneAreaCode, phoneNumber, new ErrorHandlingSubscriber<IsRegisterResponseEntity>(self, false) {
            @Override
            public void onNext(IsRegisterResponseEntity isRegisterResponseEntity) {
                super.onNext(isRegisterResponseEntity);
                LoginActivity.this.hideLoading();
                switch (isRegisterResponseEntity.getIsRegister()) {
                    case 0://未注册
                        ToastUtils.showError(R.string.toast_login_please_register);
                        showRegisterStep();
                        break;
                    case 1://已注册
                        showForgetPswStep();
                        setStep(View.GONE);
                        loginMode = true;
                        // A length above 5 is the same six-character minimum that updateNextButton
                        // applies. The phone is already eleven characters here, so only the
                        // password length decides.
                        if (passwordInput.getText().toString().length() > 5) {
                            nextButton.setSelected(true);
                        } else {
                            nextButton.setSelected(false);
                        }
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without RESULT_OK are ignored. Request 1 is the country picker, and the area
        // code and name change only when a non-empty code comes back.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String countryNumber = data.getStringExtra("countryNumber");
                    String countryName = data.getStringExtra("countryName");
                    if (!TextUtils.isEmpty(countryNumber)) {
                        phoneAreaView.setText(countryNumber);
                        phoneAreaView.setTag(countryName);
                    }
                    break;
                case forgetPswRequestCode:
                    onBackPressed();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Every exit path, including the success paths in login and register, goes through here,
        // so each one gets the fade-left transition.
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden before any click is handled.
        UiUtils.hideSoftInput(v);
        switch (v.getId()) {
            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.tv_phone_area:
                // Passes the current code and country name so the picker can show the current
                // choice, but only when an area code is shown.
                Intent countryIntent = new Intent(self, CountryPhoneActivity.class);
                String phoneArea = phoneAreaView.getText().toString();
                if (!TextUtils.isEmpty(phoneArea)) {
                    countryIntent.putExtra("countryName", (String) phoneAreaView.getTag());
                    countryIntent.putExtra("countryNumber", phoneArea);
                }
                startActivityForResult(countryIntent, 1);
                animateFadeRightIn();
                break;
            case R.id.tv_request_verify_code:
                if (InputValidator.checkPhone(phoneNumberInput)) {
                    sendVerifyCode(phoneAreaView.getText().toString(), phoneNumberInput.getText().toString());
                }
                break;
            case R.id.btn_forget_psw:
                // In login mode the button opens the forgot-password page. In registration mode it
                // requests a voice code for a number that passes checkPhone.
                if (loginMode) {
                    Intent intent = new Intent(self, ForgetPswActivity.class);
                    startActivityForResult(intent, forgetPswRequestCode);
                    animateFadeDownIn();
                } else {
                    if (InputValidator.checkPhone(phoneNumberInput)) {
                        sendVoiceVerifyCode(phoneAreaView.getText().toString(), phoneNumberInput.getText().toString());
                    }
                }
                break;
            case R.id.btn_login_next:
                // The phone and password must pass the validators. Registration also needs a valid
                // code, and it sends the area code as well.
                if (InputValidator.checkPhone(phoneNumberInput) && InputValidator.checkPassword(passwordInput)) {
                    if (loginMode) {
                        login(phoneNumberInput.getText().toString(), passwordInput.getText().toString());
                    } else {
                        if (InputValidator.checkVerifyCode(verifyCodeInput)) {
                            register(phoneAreaView.getText().toString(), phoneNumberInput.getText().toString(), passwordInput.getText().toString(), verifyCodeInput.getText().toString());
                        }
                    }
                }
                break;
            case R.id.tv_copy_right:
                WebActivity.start(self, "file:///android_asset/HairBallProtocol.html", "毛球用户协议");
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed before the activity goes, so the Handler does not update views
        // after destroy.
        handler.removeMessages(countdownWhat);
        super.onDestroy();
    }

    /**
     * Runs on every phone edit but acts only in registration mode. It clears the code and
     * password, hides their fields, restores the login title and button text, and frees the send
     * buttons before setting loginMode back to true.
     */
    public void resetToLoginMode() {
        if (!loginMode) {
            setStep(View.GONE);
            forgetPswLayout.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.GONE);
            verifyCodeLayout.setVisibility(View.GONE);
            forgetPswButton.setText("忘记密码?");
            nextButton.setVisibility(View.VISIBLE);
            verifyCodeInput.setText("");
            passwordInput.setText("");
            nextButton.setText(getResources().getText(R.string.str_login));
            setSendCodeEnabled(false);
            loginMode = true;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
