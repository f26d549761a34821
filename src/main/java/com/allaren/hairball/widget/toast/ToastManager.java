/*
 * Shows one styled message at a time near the top of the screen. It uses a system Toast, or
 * WindowToast when canShowSystemToast reports false; WindowToast adds the view to the window
 * manager itself. The single instance remembers the last toast and when it was shown, so a new
 * message within two seconds cancels the previous one first. showError and showToast differ only
 * in the background and in whether an icon is drawn. createView builds the text view, and show
 * picks the display path.
 */
package com.allaren.hairball.widget.toast;

import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.ToastContext;

@MainThread
public class ToastManager
{
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ToastManager instance = new ToastManager();

    private long lastShowTime = 0;
    /**
     * Holds either a Toast or a WindowToast, which share no type, so cancel tests each with
     * instanceof.
     */
    private Object currentToast;

    private ToastManager()
    {
    }

    private
    @NonNull
    View createView(String msg, @DrawableRes int res, boolean showIcon, @DrawableRes int defRes)
    {
        TextView tv = new TextView(App.appContext);

        tv.setTextAppearance(App.appContext, R.style.font_gray_middle);
        tv.setTextColor(App.appContext.getResources().getColor(R.color.global_text_color_normal));
        tv.setCompoundDrawablePadding((int) AppUtils.dpToPx(8));
        tv.setText(msg);
        tv.setGravity(Gravity.CENTER);
        tv.setPaddingFloat(AppUtils.dpToPx(10), AppUtils.dpToPx(7), AppUtils.dpToPx(10), AppUtils.dpToPx(7));

        if (showIcon)
        {
            tv.setVisibility(View.VISIBLE);
            // Both public callers pass -1, so any icon that is shown is the ic_ok drawable.
            if (res > 0)
            {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0);
            } else
            {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_ok, 0, 0, 0);
            }
        }

        // Both -1 and 0 mean no background was given and select the default; showError passes its
        // error background.
        if (defRes != -1 && defRes != 0)
        {
            tv.setBackgroundResource(defRes);
        } else
        {
            tv.setBackgroundResource(R.drawable.ic_global_toast_ok_bg);
        }


        return tv;
    }

    public static ToastManager getInstance()
    {
        return instance;
    }

    private void show(String msg, @DrawableRes int res, boolean showIcon, int duration, int defRes)
    {
        // Null or empty messages are logged and dropped, leaving the current toast and
        // lastShowTime untouched.
        if (TextUtils.isEmpty(msg))
        {
            Dispatcher.log("--> toast send body is empty. stop!");
            return;
        }

        //如果上一个Toast还没有消失，就要立刻消失掉，传递下一个
        if (System.currentTimeMillis() - lastShowTime < 2000) cancel();

        // The check just above compares with lastShowTime: a message 1500 ms after the previous
        // one cancels it, while one after 2500 ms leaves it to expire.
        View v = createView(msg, res, showIcon, defRes);

        ToastContext toastContext = new ToastContext(App.appContext);

        if (canShowSystemToast())
        {
            Toast toast = new Toast(toastContext);
            toast.setView(v);
            // The later setDuration(Toast.LENGTH_SHORT) replaces this value, so system toasts are
            // short.
            toast.setDuration(duration);
            // Places the toast 92dp below the top edge, horizontally centered.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) AppUtils.dpToPx(92));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();

            currentToast = toast;
        } else
        {
            WindowToast toast = new WindowToast(toastContext);
            toast.setView(v);
            // Likewise, the later setDuration(0) replaces this value, and WindowToast maps 0 to
            // 1000 ms.
            toast.setDuration(duration);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) AppUtils.dpToPx(92));
            toast.setDuration(0);
            toast.show();

            currentToast = toast;
        }

        // Recorded after show, so the two-second window runs from when this toast was displayed.
        lastShowTime = System.currentTimeMillis();
    }

    private static boolean canShowSystemToast()
    {
        // Decides the display path by passing op code 11 and the application context to
        // UiUtils.checkAppOp.
        return UiUtils.checkAppOp(App.appContext, 11);
    }

    public void showError(String msg)
    {
        show(msg, -1, false, 0, R.drawable.bg_toast_error);
    }

    public void showToast(String msg, boolean showIcon)
    {
        show(msg, -1, showIcon, 0, -1);
    }

    /**
     * Only the most recent toast is cancelled; currentToast is not cleared, so a second cancel
     * repeats the call on the same object.
     */
    public void cancel()
    {
        if (currentToast != null)
        {
            if (currentToast instanceof WindowToast)
            {
                ((WindowToast) currentToast).cancel();
            } else if (currentToast instanceof Toast)
            {
                ((Toast) currentToast).cancel();
            }
        }
    }
}
