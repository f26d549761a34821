/*
 * Form and precondition checks that return true on success; on failure they report the problem and
 * return false. Field errors go onto the EditText via UiUtils.setErrorRes, other failures show as
 * error toasts, and a missing session opens LoginActivity. Each check stops at the first rule that
 * fails, so a call shows at most one message.
 */
package com.allaren.hairball.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.business.login.ui.LoginActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.toast.ToastUtils;

public class InputValidator {

    public static boolean checkNetworkReady() {
        // Login is checked before connectivity, so a logged-out user is sent to login and never
        // sees the network toast.
        if (!checkLoggedIn()) {
            return false;
        }

        if (!NetworkMonitor.getInstance().isConnected()) {
            ToastUtils.showError(R.string.toast_network_fail);
            return false;
        }
        return true;
    }

    public static boolean checkVerifyCode(EditText editText) {
        String verifyCode = editText.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            UiUtils.setErrorRes(editText, R.string.toast_login_verify_empty);
        } else if (verifyCode.length() < 4) {
            UiUtils.setErrorRes(editText, R.string.toast_login_verify_length);
        } else return true;
        return false;
    }

    public static boolean checkPasswordConfirm(EditText pswEdit, EditText confirmPswEdit) {
        // The password itself is validated first, so its errors take precedence over any error on
        // the confirm field.
        if (checkPassword(pswEdit)) {
            String confirmPwd = confirmPswEdit.getText().toString();
            if (TextUtils.isEmpty(confirmPwd)) {
                UiUtils.setErrorRes(confirmPswEdit, R.string.toast_login_empty_repassword);
            } else if (!pswEdit.getText().toString().equals(confirmPwd)) {
                UiUtils.setErrorRes(pswEdit, R.string.toast_login_password_no_like);
            } else return true;
        }
        return false;
    }

    public static boolean checkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showError(R.string.toast_url_empty);
        } else {
            String extractedUrl = CommonUtils.extractUrl(url);
            if (extractedUrl == null) {
                ToastUtils.showError(R.string.toast_url_illegal);
            } else if (extractedUrl.length() >= 500) {
                ToastUtils.showError(R.string.toast_url_overlimit);
            } else return true;
        }
        return false;
    }

    public static boolean checkLoggedIn() {
        if (!UserSession.isLoggedIn()) {
            BaseActivity topActivity = AppTaskManager.getInstance().getTopBaseActivity();
            // With no tracked activity, nothing is opened, but the check still fails.
            if (topActivity != null) {
                topActivity.startActivity(new Intent(topActivity, LoginActivity.class));
                topActivity.animateFadeRightIn();
            }
            return false;
        }

        return true;
    }

    public static boolean checkPhone(EditText phoneEdit) {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            UiUtils.setErrorRes(phoneEdit, R.string.toast_login_empty_phone);
        } else if (!AppUtils.isValidPhone(phone)) {
            UiUtils.setErrorRes(phoneEdit, R.string.toast_login_phone_err);
        } else return true;
        return false;
    }

    public static boolean checkPassword(EditText pswEdit) {
        String password = pswEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            UiUtils.setErrorRes(pswEdit, R.string.toast_login_empty_password);
        } else if (password.length() < 6) {
            UiUtils.setErrorRes(pswEdit, R.string.toast_login_password_imperfect);
        } else return true;
        return false;
    }
}
