package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.drawable.LoadingDrawable;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.util.DiskUtils;

/**
 * Keeps what the view shows now; only when it shows nothing does the given image stand in.
 */
public class CurrentStateImage implements StateImage {

    private final StateImage whenEmpty;

    public CurrentStateImage(StateImage whenEmpty) {
        this.whenEmpty = whenEmpty;
    }

    public CurrentStateImage() {
        this(null);
    }

    public StateImage getWhenEmpty() {
        return whenEmpty;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView imageView, DisplayOptions options) {
        Drawable current = imageView != null ? imageView.getDrawable() : null;
        // A loading wrapper around an old image stands for that old image.
        if (current instanceof LoadingDrawable) {
            current = DiskUtils.unwrapDrawable(current);
        }
        if (current != null) {
            return current;
        }
        return whenEmpty != null ? whenEmpty.getDrawable(context, imageView, options) : null;
    }
}
