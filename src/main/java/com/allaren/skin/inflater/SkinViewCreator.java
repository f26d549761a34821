package com.allaren.skin.inflater;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

/**
 * Creates the view for a layout tag, or returns null to leave the tag to the next creator.
 */
public interface SkinViewCreator {

    View createView(@NonNull Context context, String name, @NonNull AttributeSet attrs);
}
