package com.allaren.hairball.utils.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Context for toasts. Its window manager drops a toast window whose token is no longer valid
 * (WindowManager.BadTokenException, e.g. when the toast shows after its time slot ran out)
 * instead of crashing.
 */
public class ToastContext extends ContextWrapper {

    public ToastContext(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        return new ToastContext(getBaseContext().getApplicationContext());
    }

    @Override
    public Object getSystemService(String name) {
        Object service = super.getSystemService(name);
        if (Context.WINDOW_SERVICE.equals(name) && service instanceof WindowManager) {
            return safeWindowManager((WindowManager) service);
        }
        return service;
    }

    /**
     * Passes every call to base; an addView refused with BadTokenException is dropped.
     */
    private static WindowManager safeWindowManager(WindowManager base) {
        return (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(base, args);
                    } catch (InvocationTargetException e) {
                        if ("addView".equals(method.getName())
                                && e.getCause() instanceof WindowManager.BadTokenException) {
                            e.getCause().printStackTrace();
                            return null;
                        }
                        throw e.getCause();
                    }
                });
    }
}
