/*
 * Two-button ConfirmDialog whose texts depend on loggedIn. When true, the message and buttons come
 * from string resources; when false, they are fixed literals. Both buttons dismiss the dialog, and
 * only the positive one then calls LoginActionListener.onConfirm.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.allaren.hairball.R;

public class LoginPromptDialog extends ConfirmDialog
{

    private boolean loggedIn = false;

    public LoginPromptDialog(@NonNull Activity activity, boolean loggedIn, @NonNull final LoginActionListener listener)
    {
        // Two-button mode is required because the text setters below do nothing without it.
        super(activity, true);

        this.loggedIn = loggedIn;

        setupButtons(listener);
    }

    private void setupButtons(final LoginActionListener listener)
    {
        if (loggedIn)
        {
            setMessage(getContext().getResources().getString(R.string.login_then_do_more));

            setNegativeText(getContext().getResources().getString(R.string.str_see_others));

            setPositiveText(getContext().getResources().getString(R.string.str_login));
        }
        else
        {
            setMessage("是否要退出毛球?");
            setNegativeText("取消");
            setPositiveText("确定");
        }

        setOnButtonClickListener(new ButtonClickListener()
        {

            @Override
            public void onPositiveClick(View view)
            {
                // Dismisses first so onConfirm runs with the dialog already closing.
                LoginPromptDialog.this.dismiss();

                listener.onConfirm();
            }

            @Override
            public void onNegativeClick(View view)
            {
                LoginPromptDialog.this.dismiss();
            }
        });
    }

    public interface LoginActionListener
    {
        void onConfirm();
    }
}
