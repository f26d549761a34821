/*
 * Lets the user enter a new phone number, request an SMS or voice verification code for it, and
 * submit the number and code to change the account's phone. After a code is sent, both request
 * links are locked while countdownHandler counts down with message 17 once per second, and
 * unlocked when the count reaches zero. Both request methods and the handler share countDown and
 * reset it to 60. The area view's text supplies the country number for every request. A successful
 * change stores the number in UserSession, posts a PlainEvent on RxBus and closes the screen.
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

import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.event.PlainEvent;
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
import com.allaren.base.util.RxBus;

import rx.Subscriber;

/**
 * <pre>
 *     desc   : 修改手机号码
 *
 * </pre>
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private TextView requestCodeView;
    private TextView voiceVerifyView;
    private TextView areaView;
    private LoadingButton submitButton;

    private View phoneLayout;
    private View codeLayout;

    private View divider;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Passing true greys out both request links, makes them unclickable while a code is pending
     * and moves focus to the code field. Passing false restores the normal colour and makes them
     * clickable again.
     */
    private void setVerifyButtonsEnabled(boolean enable) {
        if (enable) {
            voiceVerifyView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_gray_light));
            requestCodeView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_gray_light));
            requestCodeView.setClickable(false);
            voiceVerifyView.setClickable(false);

            codeInput.requestFocus();
        } else {
            voiceVerifyView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_color_normal));
            requestCodeView.setTextColor(SkinManager.getInstance().getColor(R.color.global_text_color_normal));
            requestCodeView.setClickable(true);
            voiceVerifyView.setClickable(true);
        }
    }

    /**
     * One shared divider sits between the two fields. It turns dark when the phone field has focus
     * and light when the code field has focus, so each focus change repaints it.
     */
    private void setFocusListeners() {
        phoneInput.setOnFocusChangeListener((v, hasFocus) -> {
            phoneLayout.setBackground(SkinManager.getInstance().getDrawable(hasFocus ? R.drawable.shape_corner_select : R.drawable.shape_corner_unselect));
            divider.setBackgroundColor(SkinManager.getInstance().getColor(hasFocus ? R.color.global_text_gray_dark_max : R.color.global_text_gray_light));
        });
        codeInput.setOnFocusChangeListener((v, hasFocus) -> {
            codeLayout.setBackground(SkinManager.getInstance().getDrawable(hasFocus ? R.drawable.shape_corner_select : R.drawable.shape_corner_unselect));
            divider.setBackgroundColor(SkinManager.getInstance().getColor(hasFocus ? R.color.global_text_gray_light : R.color.global_text_gray_dark_max));
        });
    }

    private void addTextWatchers() {
        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The phone check runs only when exactly 11 characters are entered, so partial
                // typing never triggers it.
                if (s.length() == 11) {
                    InputValidator.checkPhone(phoneInput);
                }
            }
        });
        // One watcher is attached to both fields, so an edit in either one recomputes the submit
        // button's selected look.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setSelected(isFormValid());
            }
        };
        phoneInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);
    }

    /**
     * Needs a phone that AppUtils accepts and a code of at least 4 characters. For example a valid
     * number with code "123" stays unselected, and with "1234" it becomes selected.
     */
    private boolean isFormValid() {
        return AppUtils.isValidPhone(phoneInput.getText().toString())
                && codeInput.getText().toString().length() >= 4;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        phoneInput = findViewCached(R.id.et_phone_number);
        EditTextUtils.bindClearButton(phoneInput);
        areaView = findViewCached(R.id.tv_phone_area);
        // The tag holds the country name that the area-picker click sends as "countryName" next to
        // the area text.
        areaView.setTag("中国");
        codeInput = findViewCached(R.id.et_verify_code);
        requestCodeView = findViewCached(R.id.tv_request_verify_code);
        voiceVerifyView = findViewCached(R.id.tv_voice_verify);
        submitButton = findViewCached(R.id.btn_change_phone_number);

        phoneLayout = findViewById(R.id.ll_input_phone_num);
        codeLayout = findViewById(R.id.ll_input_verify_code);

        divider = findViewById(R.id.v_line);

        requestCodeView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        voiceVerifyView.setOnClickListener(this);

        addTextWatchers();

        setFocusListeners();

        // Same loading pattern as the password screen: while the submit request is in flight, the
        // button and both inputs are disabled and the keyboard is hidden.
        submitButton.setOnStateChangeListener((v, loading) -> {
            v.setEnabled(!loading);
            phoneInput.setEnabled(!loading);
            codeInput.setEnabled(!loading);
            if (loading) {
                v.requestFocus();
                KeyboardHelper.hideKeyboard(v);
            }
        });
    }

    // Counts down once per second (message 17) until the verify code may be requested again
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Trace: starting from 60, the first tick makes 59, shows "59秒后可再次获取" and schedules
            // the next tick. At the tick that takes 1 to 0, no new tick is scheduled; the counter
            // resets to 60, the send label returns and the links unlock. That gives 60 ticks,
            // about 60 seconds.
            countDown--;
            if (countDown > 0) {
                countdownHandler.sendEmptyMessageDelayed(17, 1000L);
                requestCodeView.setText(countDown + "秒后可再次获取");
            }
            if (countDown == 0) {
                countDown = 60;
                requestCodeView.setText(R.string.str_send_code);
                setVerifyButtonsEnabled(false);
            }
        }
    };

    /**
     * Shared by the handler and both request methods. Each path puts it back to 60 before a new
     * countdown can start.
     */
    private int countDown = 60;

    public void requestSmsCode(String countryNumber, String phoneNumber) {
        // Resetting before the request makes the next countdown start from 60 even if an earlier
        // countdown left it mid-way.
        countDown = 60;

        addSubscription(HairballApi.getVerificationCode(countryNumber.trim(), phoneNumber, new LoadingSubscriber<String>(this) {
            @Override
            public void onNext(String s) {
                super.onNext(s);
                ToastUtils.showToast(R.string.toast_login_verify_send);
                // The links lock and the countdown starts only after the server confirms the send;
                // if the request fails, the links stay clickable.
                setVerifyButtonsEnabled(true);
                countdownHandler.sendEmptyMessageDelayed(17, 1000L);
            }
        }));
    }

    public void changePhone(String phoneNumber, String countryNumber, String verifyCode) {
        // Ignores repeat taps on submit while a change request is in flight.
        if (submitButton.isLoading()) {
            return;
        }
        submitButton.showLoading();
        addSubscription(HairballApi.editPhone(phoneNumber, countryNumber, verifyCode, UserSession.getUserId(), new ErrorHandlingSubscriber<String>(this, true) {
            @Override
            public void onNext(String s) {
                super.onNext(s);
                // The local session is updated only after the server accepts the change.
                // onBackPressed closes the screen so the matching fade-left-in animation plays.
                UserSession.setUserPhone(phoneNumber);
                RxBus.getInstance().post(new PlainEvent());
                onBackPressed();
            }

            @Override
            protected void onNetworkError(Throwable e) {
                // An account-restricted error is shown inline on the code field; every other error
                // takes the default handling.
                if (ApiException.isAccountRestricted(e))
                    UiUtils.showError(codeInput, e.getMessage());
                else {
                    super.onNetworkError(e);
                }
            }

            @Override
            protected void onSubscribe(Subscriber s) {
                // Clears the loading state, which lets the loading listener unlock the inputs.
                super.onSubscribe(s);
                if (submitButton != null) {
                    submitButton.hideLoading();
                }
            }
        }));
    }

    public void requestVoiceCode(String countryNumber, String phoneNumber) {
        countDown = 60;
        addSubscription(HairballApi.getVoiceVerificationCode(countryNumber, phoneNumber, new LoadingSubscriber<String>(this) {
            @Override
            public void onNext(String s) {
                super.onNext(s);
                ToastUtils.showToast(R.string.toast_login_verify_video_send);
                setVerifyButtonsEnabled(true);
                countdownHandler.sendEmptyMessageDelayed(17, 1000L);
            }

            // A failed voice request never started a countdown, so the counter is simply put back
            // to 60.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                countDown = 60;
            }
        }));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_phone;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        UiUtils.handleViewClick(v);
        String phoneNumber = phoneInput.getText().toString();
        String verifyCode = codeInput.getText().toString();
        switch (v.getId()) {
            // Sends the current name and number only when the area text is non-empty; otherwise
            // CountryPhoneActivity falls back to +86. The picker is started with request code 1.
            case R.id.tv_phone_area:
                Intent intent = new Intent(this, CountryPhoneActivity.class);
                String countryNumber = areaView.getText().toString();
                if (!TextUtils.isEmpty(countryNumber)) {
                    intent.putExtra("countryName", (String) areaView.getTag());
                    intent.putExtra("countryNumber", countryNumber);
                }
                startActivityForResult(intent, 1);
                animateFadeDownIn();
                phoneInput.requestFocus();
                break;
            case R.id.tv_request_verify_code:
                if (InputValidator.checkPhone(phoneInput)) {
                    codeInput.requestFocus();
                    requestSmsCode(areaView.getText().toString(), phoneNumber);
                }
                break;
            case R.id.tv_voice_verify:
                if (InputValidator.checkPhone(phoneInput)) {
                    codeInput.requestFocus();
                    requestVoiceCode(areaView.getText().toString(), phoneNumber);
                }
                break;
            case R.id.btn_change_phone_number:
                // The phone check runs first, so a bad number is reported before the code is
                // checked. Both checks must pass before anything is sent.
                if (InputValidator.checkPhone(phoneInput)) {
                    if (InputValidator.checkVerifyCode(codeInput)) {
                        changePhone(phoneNumber, areaView.getText().toString(), verifyCode);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending tick so the handler cannot update views after the screen is gone.
        countdownHandler.removeMessages(17);
        super.onDestroy();
    }

    /**
     * Nothing to load; all setup happens in initView.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
