package com.allaren.image.request;

import android.graphics.drawable.Drawable;

import com.allaren.image.drawable.ImageAttrs;

/**
 * Result of displaying an image on a view, called on the main thread.
 */
public interface DisplayListener {

    void onStarted();

    void onCompleted(Drawable drawable, ImageFrom from, ImageAttrs attrs);

    void onError(ErrorCause cause);

    void onCanceled(CancelCause cause);
}
