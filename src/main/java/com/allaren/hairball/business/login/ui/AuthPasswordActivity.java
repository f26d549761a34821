/*
 * Asks the signed-in user to re-enter their password and, once the server accepts it, opens
 * ChangePhoneActivity in its place. start() launches the screen with "type" 1, and isCreateAllowed
 * copies that extra into changeType. A tap on the next button runs the local password check, then
 * verifyPassword, which sends the password with UserSession's user id through
 * HairballApi.checkPassword. The button's loading state locks the button and the password field
 * from the moment the request is sent until the subscriber clears it.
 */
package com.allaren.hairball.business.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import com.allaren.base.widget.font.EditText;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ApiException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.button.LoadingButton;

import rx.Subscriber;

/**
 * <pre>
 *     desc   : 验证密码
 *
 * </pre>
 */
public class AuthPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordInput;
    private LoadingButton nextButton;

    /**
     * Read from the "type" extra, defaulting to 1. Only the value 1 sets the change-phone title
     * and moves on to ChangePhoneActivity after a successful check; any other value leaves this
     * screen open after success.
     */
    private int changeType;

    /**
     * Always sends type 1. The fade-right-in animation here is paired with the fade-left-in played
     * in onBackPressed.
     */
    public static void start(com.allaren.base.ui.BaseActivity activity) {
        Intent intent = new Intent(activity, AuthPasswordActivity.class);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_password;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        // changeType is assigned in isCreateAllowed, so this check only sees the extra if that has
        // already run; otherwise it reads the field default 0.
        if (changeType == 1) {
            setTitle(R.string.change_phone_number);
        }

        nextButton = findViewCached(R.id.btn_next_step);
        passwordInput = findViewCached(R.id.et_pwd);

        nextButton.setOnClickListener(this);

        EditTextUtils.bindPasswordToggle(passwordInput);

        passwordInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only the button's selected look is toggled, not whether it can be clicked; the
                // click path still runs InputValidator.checkPassword. For example "12345" leaves
                // it unselected and "123456" selects it.
                nextButton.setSelected(s.length() >= 6);
            }
        });

        // Runs whenever the button enters or leaves loading. It disables the button and the input
        // so no second request or edit can happen mid-flight, and moves focus to the button so the
        // keyboard can be hidden.
        nextButton.setOnStateChangeListener((button, loading) -> {
            button.setEnabled(!loading);
            passwordInput.setEnabled(!loading);
            if (loading) {
                button.requestFocus();
                KeyboardHelper.hideKeyboard(button);
            }
        });
    }

    @Override
    protected boolean isCreateAllowed() {
        // A launch without the extra gets 1, so it behaves the same as a launch through start().
        changeType = getIntent().getIntExtra("type", 1);
        return super.isCreateAllowed();
    }

    public void verifyPassword(String pwd) {
        // Ignores repeat taps while a check is already running.
        if (nextButton.isLoading()) {
            return;
        }

        nextButton.showLoading();

        // The request is registered with addSubscription so it is tied to this activity.
        addSubscription(HairballApi.checkPassword(pwd, UserSession.getUserId(), new ErrorHandlingSubscriber<String>(this, true) {
            @Override
            public void onNext(String s) {
                // finish() takes the password screen off the back stack, so going back from
                // ChangePhoneActivity skips it.
                super.onNext(s);
                if (changeType == 1) {
                    startActivity(new Intent(AuthPasswordActivity.this, ChangePhoneActivity.class));
                    animateFadeRightIn();
                    finish();
                }
            }

            @Override
            protected void onNetworkError(Throwable e) {
                // An account-conflict error is shown inline on the password field with the
                // server's message; every other error takes the default handling.
                if (ApiException.isAccountConflict(e)) {
                    UiUtils.showError(passwordInput, e.getMessage());
                } else {
                    super.onNetworkError(e);
                }
            }

            @Override
            protected void onSubscribe(Subscriber s) {
                // Clears the loading state and explicitly re-enables the button. The null check
                // guards the case where the views were never bound.
                super.onSubscribe(s);
                if (nextButton != null) {
                    nextButton.hideLoading();
                    nextButton.setEnabled(true);
                }
            }
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Mirrors the fade-right-in used in start().
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        UiUtils.handleViewClick(v);
        switch (v.getId()) {
            case R.id.btn_next_step:
                // If validation fails, nothing is sent.
                if (InputValidator.checkPassword(passwordInput)) {
                    verifyPassword(passwordInput.getText().toString());
                }
                break;
        }
    }

    /**
     * Nothing to load; all setup happens in initView.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
