package com.allaren.hairball.widget.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's plain image view (icons and buttons); the skin variant extends it.
 */
@SuppressLint("AppCompatCustomView")
public class HairBallImageView extends ImageView {

    public HairBallImageView(Context context) {
        this(context, null);
    }

    public HairBallImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HairBallImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
