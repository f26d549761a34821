/*
 * Shows or hides the soft keyboard for a view, and clears InputMethodManager fields that still
 * hold a view of a given context. All three entry points share one static InputMethodManager,
 * which ensureInputManager fetches lazily from an application context and keeps for the life of
 * the process; a null argument makes each entry point return at once.
 */
package com.allaren.hairball.utils.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class KeyboardHelper
{

    private static InputMethodManager inputMethodManager = null;

    public static void hideKeyboard(View v)
    {
        if (v == null)
        {
            return;
        }
        ensureInputManager(v.getContext());
        if (inputMethodManager != null)
        {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showKeyboard(View v)
    {
        if (v == null)
        {
            return;
        }
        ensureInputManager(v.getContext());
        if (inputMethodManager != null)
        {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Synchronized so that two threads cannot both fetch and assign the manager. An Activity is
     * reduced to its application context so the cached manager is not tied to an Activity, and a
     * null result stays null and is fetched again on the next call.
     */
    private static synchronized void ensureInputManager(Context context)
    {
        if (context instanceof Activity)
        {
            context = context.getApplicationContext();
        }

        if (inputMethodManager == null)
        {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    public static void releaseInputMethod(Context context)
    {
        if (context == null)
        {
            return;
        }

        ensureInputManager(context);

        if (inputMethodManager == null)
        {
            return;
        }

        String[] fieldNames = new String[]{"mCurRootView", "mServedView", "mNextServedView"};

        for (String fieldName : fieldNames)
        {
            try
            {
                // getDeclaredField looks only at fields declared on the manager's own runtime
                // class; a missing field throws, the exception is printed, and the loop moves on
                // to the next name.
                Field field = inputMethodManager.getClass().getDeclaredField(fieldName);
                if (!field.isAccessible())
                {
                    field.setAccessible(true);
                }
                Object heldObject = field.get(inputMethodManager);
                if (heldObject != null && heldObject instanceof View)
                {
                    View heldView = (View) heldObject;
                    // The comparison is by identity with the caller's original argument, not the
                    // application context that ensureInputManager uses, so callers must pass the
                    // Activity being torn down; the first held view from another context ends the
                    // whole loop.
                    if (heldView.getContext() == context)
                    {
                        // 被InputMethodManager持有引用的context是想要目标销毁的
                        field.set(inputMethodManager, null); // 置空，破坏掉path to gc节点
                    }
                    else
                    {
                        // 不是要销毁的context，不再继续处理
                        break;
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

}
