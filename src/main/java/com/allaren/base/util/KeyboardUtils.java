/*
 * Hides the soft keyboard for a view through a lazily cached InputMethodManager.
 */
package com.allaren.base.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    private static InputMethodManager inputMethodManager = null;

    /**
     * Fetches the manager only on the first call and keeps it in the static field. An Activity
     * context is swapped for its application context, so the cached service does not hold the
     * activity.
     */
    private static synchronized void getInputMethodManager(Context context) {
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        if (inputMethodManager == null) {
            inputMethodManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        }
    }

    public static void hideKeyboard(Context context, View view) {
        getInputMethodManager(context);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
