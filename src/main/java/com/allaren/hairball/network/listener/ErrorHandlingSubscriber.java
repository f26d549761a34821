/*
 * Turns request failures into toasts, logout and update checks for RxJava calls. onError first
 * runs handleSpecialError for login, account and version cases. Only if that returns false and
 * showErrorHint is set does onNetworkError show a generic message. Subclasses hook in through
 * onServerError, which gets every ServerException, and onSubscribe, which runs after the
 * subscriber unsubscribes on completion or error.
 */
package com.allaren.hairball.network.listener;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.text.TextUtils;

import com.allaren.base.AppTaskManager;
import com.allaren.hairball.R;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.network.exception.ApiException;
import com.allaren.hairball.network.exception.MessageException;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.utils.VersionUpdateHelper;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

import rx.Subscriber;

public class ErrorHandlingSubscriber<T> extends BaseSubscriber<T>
{

    private Context          context;
    /**
     * False with the one-argument constructor, so then only the cases in handleSpecialError
     * produce a toast.
     */
    private boolean          showErrorHint;

    public ErrorHandlingSubscriber(Context context)
    {
        this.context = context;
    }

    public ErrorHandlingSubscriber(Context context, boolean showErrorHint)
    {
        this.context = context;
        this.showErrorHint = showErrorHint;
    }

    private void logout(String errorMsg)
    {
        // The message argument is ignored; the session is ended against whichever activity
        // AppTaskManager reports as current.
        UserSession.logoutAndNotify(AppTaskManager.getInstance().getCurrentActivity());
    }

    /**
     * Prefers the exception's own message and falls back to the given text when that message is
     * null or empty; both overloads work the same way.
     */
    private void showErrorMessage(Throwable e, int fallbackRes)
    {
        if (e != null && !TextUtils.isEmpty(e.getMessage()))
            showToast(e.getMessage());
        else
            showToast(fallbackRes);
    }

    private void showErrorMessage(Throwable e, String fallbackMessage)
    {
        if (e != null && !TextUtils.isEmpty(e.getMessage()))
            showToast(e.getMessage());
        else
            showToast(fallbackMessage);
    }

    private void showToast(int messageRes)
    {
        ToastUtils.showError(messageRes);
    }

    /**
     * Returning true stops onNetworkError. Codes 2002 and 211 both log out, but 2002 always shows
     * the fixed text while 211 prefers the server's message; 223 only shows a message.
     * ApiException 401 logs out before showing its message, and a MessageException (server minimum
     * version above the installed one) triggers an update check.
     */
    private final boolean handleSpecialError(Throwable e)
    {
        if (e instanceof ServerException)
        {
            int code = ((ServerException) e).getCode();

            if (code == 2002)
            {
                showToast(R.string.toast_login_not);
                logout(null);
                return true;
            }
            else if (code == 211)
            {
                showErrorMessage(e, R.string.toast_login_invalid);
                logout(null);
                return true;
            }
            else if (code == 223)
            {
                showErrorMessage(e, R.string.toast_user_error_forbid);
                return true;
            }
        }
        else if (e instanceof ApiException)
        {
            int errCode = ((ApiException) e).getCode();
            ((ApiException) e).getDescription();

            switch (errCode)
            {
                case 220:
                    showErrorMessage(e, R.string.login_hint_no_register);
                    return true;
                case 401:
                    logout(null);
                    showErrorMessage(e, R.string.toast_login_not);
                    return true;
            }
        }
        else if (e instanceof MessageException)
        {
            VersionUpdateHelper.checkUpdateIfDue();
            return true;
        }

        return false;
    }

    protected void onServerError(int code, String info)
    {
    }

    protected void onNetworkError(Throwable e)
    {
        // Without connectivity one toast is shown and the exception type is not examined.
        boolean isNetworkConnected = NetworkMonitor.getInstance().isConnected();
        if (!isNetworkConnected)
        {
            //没网络
            showToast(context.getString(R.string.str_net_null));
            return;
        }

        if (e instanceof ServerException)
        {
            int code = ((ServerException) e).getCode();

            // A 5xx code is shown with its number, so 503 gives the server-error text ending in
            // (503); other codes use the exception's message if present.
            if (code == 404)
                showErrorMessage(e, "无法请求到目标地址(404)");
            else if (code >= 500 && code < 600)
                showToast("服务器错误(" + code + ")");
            else
                showErrorMessage(e, context.getString(R.string.toast_network_retry));
        }
        else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException)
        {
            // The timeout and unknown-host branches must stay ahead of the IOException branch,
            // since SocketTimeoutException and UnknownHostException are IOException subclasses.
            showToast("请求超时");
        }
        else if (e instanceof UnknownHostException)
        {
            showToast("无法请求到服务器");
        }
        else if (e instanceof IOException)
        {
            showToast("请求服务器出错");
        }
        //此处将ApiException中的错误转换为showToast显示
        else if (e instanceof ApiException)
        {
            int code = ((ApiException) e).getCode();
            // Only 212 (password) and 218/219 (verification code) get a toast; 213 and any other
            // code end silently, and 220 and 401 never arrive from onError because
            // handleSpecialError already consumed them.
            switch (code)
            {
                case 212:
                    showErrorMessage(e, R.string.toast_login_password_err);
                    return;
                case 218:
                case 219:
                    break;
                default:
                    return;
            }
            showErrorMessage(e, R.string.login_verify_code_error);
        }
        else
        {
            showToast(context.getString(R.string.toast_network_retry));
        }
    }

    protected void onSubscribe(Subscriber subscriber)
    {
    }

    protected final void showToast(String msg)
    {
        ToastUtils.showError(msg);
    }

    @Override
    public void onCompleted()
    {
        super.onCompleted();
        unsubscribe();
        onSubscribe(this);
    }

    @CallSuper
    @Override
    public void onError(Throwable e)
    {
        super.onError(e);

        boolean handled = handleSpecialError(e);

        //如果不需要显示错误提示直接跳过
        if (!handled && showErrorHint)
            onNetworkError(e);

        // onServerError is called for every ServerException, even one already handled above or
        // with hints off.
        if (e instanceof ServerException)
            onServerError(((ServerException) e).getCode(), e.getMessage());

        unsubscribe();
        onSubscribe(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
