/*
 * Builds a message dialog from a fixed layout inside the constructor and sizes it to 68% of screen
 * width by half of that. In one-button mode the second child of the layout is removed; otherwise
 * both buttons are wired to this class's onClick. Subclasses fill it through the protected
 * setters, and may swap the first child through replaceContentView. onClick routes left and right
 * taps to the ButtonClickListener.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;

public class ConfirmDialog extends Dialog implements View.OnClickListener
{

    protected LayoutInflater inflater;
    protected Context context;
    protected Context appContext;
    protected ButtonClickListener listener;
    private boolean showTwoButtons = false;
    private LinearLayout contentLayout;
    /**
     * Field initializers run before the constructor body, so both sizes are ready when init uses
     * them. For example, a 1080 px screen gives (int) 734.4 = 734 wide and 367 high.
     */
    final int dialogWidth = (int) (UiUtils.getScreenWidth() * 0.68f);
    final int dialogHeight = dialogWidth / 2;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView messageView;
    private View clickRangeView;

    public ConfirmDialog(@NonNull Context context, @StyleRes int themeResId, boolean showTwoButtons)
    {
        super(context, themeResId);

        init(context, showTwoButtons);
    }

    public ConfirmDialog(@NonNull Context context, boolean showTwoButtons)
    {
        this(context, R.style.transparent_dialog, showTwoButtons);
    }

    private void init(Context context, boolean showTwoButtons)
    {
        this.context = context;
        appContext = context;

        this.showTwoButtons = showTwoButtons;

        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the size is applied explicitly by setContentView further
        // down.
        contentLayout = (LinearLayout) inflater.inflate(R.layout.dialog_base_center, null, false);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);

        messageView = contentLayout.findViewById(R.id.tv_normal_body);

        clickRangeView = contentLayout.findViewById(R.id.ll_normal_click_range);

        // In one-button mode the button views are never looked up and stay null, which is why the
        // text setters check showTwoButtons before touching them.
        if (!this.showTwoButtons)
        {
            // Relies on the button row being the layout's second child.
            contentLayout.removeViewAt(1);
        }
        else
        {
            positiveButton = contentLayout.findViewById(R.id.tv_right);
            negativeButton = contentLayout.findViewById(R.id.tv_left);

            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
        }

        setContentView(contentLayout, params);
    }

    protected void setBackgroundRes(@DrawableRes int res)
    {
        if (contentLayout != null)
        {
            contentLayout.setBackgroundResource(res);
        }
    }

    protected void replaceContentView(View view)
    {
        if (view != null)
        {
            // With the message view gone, later setMessage calls do nothing.
            messageView = null;

            // Always replaces the first child, so a second call removes the view inserted by the
            // first.
            contentLayout.removeViewAt(0);
            contentLayout.addView(view, 0);
        }
    }

    public void setOnButtonClickListener(ButtonClickListener listener)
    {
        this.listener = listener;
    }

    protected void setPositiveText(@NonNull String text)
    {
        if (showTwoButtons)
        {
            // A null text falls back to a fixed label.
            positiveButton.setText(text == null ? "确定" : text);
        }
    }

    protected void setClickRangeVisible(boolean visible)
    {
        if (clickRangeView != null)
        {
            clickRangeView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    protected void setNegativeText(@NonNull String text)
    {
        if (showTwoButtons)
        {
            negativeButton.setText(text == null ? "确定" : text);
        }
    }

    protected void setMessage(@NonNull String message)
    {
        if (messageView != null)
        {
            messageView.setText(message);
        }
    }

    @Override
    public void onClick(View v)
    {
        UiUtils.handleClick(v);

        // Taps are ignored when no listener is set or in one-button mode.
        if (listener != null && showTwoButtons)
        {
            switch (v.getId())
            {
                case R.id.tv_left:
                    listener.onNegativeClick(v);
                    break;
                case R.id.tv_right:
                    listener.onPositiveClick(v);
                    break;
            }
        }
    }

    public interface ButtonClickListener
    {
        void onPositiveClick(View view);

        void onNegativeClick(View view);
    }
}
