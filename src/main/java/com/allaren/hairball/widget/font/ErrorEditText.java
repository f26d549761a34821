/*
 * Edit text that shows setError messages in its own PopupWindow, anchored below the field or its
 * parent, in place of the platform error display. setError stores the message and shows the popup
 * when the field is focusable. If the view is not yet attached, showPopup sets pendingShow, and
 * onAttachedToWindow replays it. Gaining focus shows the popup again, while losing focus,
 * detaching or hiding the view only dismisses it. Any text change clears the error entirely. An
 * optional ErrorListener can veto each show and is told when the error is hidden.
 */
package com.allaren.hairball.widget.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupWindow;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.skin.widget.SkinCompatEditText;

public class ErrorEditText
        extends SkinCompatEditText
{
    public interface ErrorListener
    {
        void onErrorHidden(ErrorEditText editText);

        /**
         * Check content to see whether or not you need to override the display
         * popbox.
         *
         * @param editText ErrorEditText View，{@link ErrorEditText}
         * @param text     ErrorEditText 的文本
         * @return If true,  you want to override the original popup.
         */
        boolean shouldInterceptShow(ErrorEditText editText, CharSequence text);
    }

    /**
     * Screen density, used to size the popup's initial 200x50dp window in pixels.
     */
    private final float density;

    private boolean showAsParent = true;

    private CharSequence errorText;
    private Drawable errorIcon;

    /**
     * Set when a show was requested before attachment; cleared by both clearError and
     * dismissPopup.
     */
    private boolean pendingShow;

    private PopupWindow popup;

    private int errorBackground = R.drawable.shape_edit_error;
    private int errorTextSize = 12;
    private int errorTextColor = 0xffffffff;

    private int positionX;

    private int positionY;

    private ErrorListener listener;

    public ErrorEditText(Context context)
    {
        this(context, null);
    }

    public ErrorEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.editTextStyle);
    }

    public ErrorEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        density = getResources().getDisplayMetrics().density;

        if (attrs != null)
        {
            // When attrs are given, showAsParent defaults to false and the y offset to 6dp.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ErrorEditText, defStyleAttr, 0);

            positionX = a.getDimensionPixelSize(R.styleable.ErrorEditText_ee_errorOffsetX, 0);
            positionY = a.getDimensionPixelSize(R.styleable.ErrorEditText_ee_errorOffsetY, (int) AppUtils.dpToPx(6));
            showAsParent = a.getBoolean(R.styleable.ErrorEditText_ee_showAsParent, false);

            a.recycle();
        }
    }

    private int getPositionX()
    {
        return positionX;
    }

    private int getPositionY()
    {
        return positionY;
    }

    private void showPopup()
    {
        // A popup needs the anchor's window token, so before attachment the show is deferred.
        if (getWindowToken() == null)
        {// 1st 判断当前是否可以show
            pendingShow = true;
            return;
        }

        // A vetoed show still keeps errorText, so the listener is asked again on the next focus
        // gain.
        boolean shouldInterceptShow = listener != null
                && listener.shouldInterceptShow(this, errorText);
        if (shouldInterceptShow)
        {
            if (popup != null && popup.isShowing())
            {
                popup.dismiss();
            }
            return;
        }

        // The popup and its TextView are created once and reused for every later message.
        if (popup == null)
        {
            TextView err = new TextView(getContext());

            err.setTextColor(errorTextColor);
            err.setBackgroundResource(errorBackground);
            err.setPaddingFloat(AppUtils.dpToPx(12), AppUtils.dpToPx(9), AppUtils.dpToPx(12), AppUtils.dpToPx(9));
            err.setTextSize(errorTextSize);

            // The initial size is replaced by resizePopup before each show.
            popup = new PopupWindow(err,
                    (int) (200 * density + 0.5f), (int) (50
                    * density + 0.5f));
            popup.setFocusable(false);
            // 使输入法可操作
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popup.setOutsideTouchable(true);
        } else if (popup.isShowing())
        {
            // Dismissing first lets the new size and anchor position take effect on the next
            // showAsDropDown.
            popup.dismiss();
        }

        TextView err = (TextView) popup.getContentView();
        // The size is computed from the message before it is set, wrapping at the field's width.
        resizePopup(popup, errorText, err);
        err.setText(errorText);
        if (showAsParent)
        {
            ViewParent parent = getParent();
            // If the parent is not a View, the popup falls through and anchors to this field.
            if (parent != null && parent instanceof View)
            {
                popup.showAsDropDown((View) parent, getPositionX(),
                        getPositionY());
                return;
            }
        }

        popup.showAsDropDown(this, getPositionX(), getPositionY());
    }

    @SuppressWarnings("deprecation")
    private void resizePopup(PopupWindow popup, CharSequence errorText,
                             TextView err)
    {
        // The wrap width is the field width minus the popup's side padding, floored at zero. For
        // example, a 300px field with 30px padding on each side wraps at 240px.
        final int thisWidth = Math.max(0, getWidth() - err.getPaddingLeft()
                - err.getPaddingRight());

        final Layout l = new StaticLayout(errorText, err.getPaint(),
                thisWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        float max = 0f;
        for (int i = 0; i < l.getLineCount(); i++)
        {
            max = Math.max(max, l.getLineWidth(i));
        }

        // The width follows the widest wrapped line, not the wrap width, so short messages get a
        // narrow popup.
        popup.setWidth((int) Math.ceil(max) + err.getPaddingLeft() + err.getPaddingRight());
        popup.setHeight(l.getHeight() + err.getPaddingTop() + err.getPaddingBottom());
    }

    /**
     * Unlike dismissPopup, this discards the message so focus won't bring it back. It notifies the
     * listener only if a message was set.
     */
    private void clearError()
    {
        if (errorText != null && listener != null)
        {
            listener.onErrorHidden(this);
        }

        errorText = null;
        errorIcon = null;
        boolean errorShowing = popup != null && popup.isShowing();

        if (errorShowing)
        {
            popup.dismiss();
        }

        pendingShow = false;
    }

    /**
     * The message is kept, so regaining focus or reattaching can show it again. The listener is
     * notified even when no popup was visible.
     */
    private void dismissPopup()
    {
        if (popup != null && popup.isShowing())
        {
            popup.dismiss();
        }

        if (listener != null)
        {
            listener.onErrorHidden(this);
        }

        pendingShow = false;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (pendingShow && errorText != null)
        {
            showPopup();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (errorText != null)
        {
            dismissPopup();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
        {
            if (errorText != null)
            {
                showPopup();
            }
        } else if (errorText != null)
        {
            dismissPopup();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Any edit removes the error, so a message stays only until the user types.
        if (errorText != null)
        {
            clearError();
        }
    }

    @Override
    public void setError(CharSequence error, Drawable icon)
    {
        if (error == null)
        {
            clearError();
        } else
        {
            errorText = error;
            errorIcon = icon;
            // A focusable field shows the popup at once, even without focus.
            if (isFocusable())
            {
                showPopup();
            }
        }
    }

    /**
     * Takes effect on the next showPopup; a popup already showing keeps its anchor.
     */
    public void setShowAsPrent(boolean showAsPrent)
    {
        this.showAsParent = showAsPrent;
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        if (visibility != VISIBLE && errorText != null)
        {
            dismissPopup();
        }
    }
}
