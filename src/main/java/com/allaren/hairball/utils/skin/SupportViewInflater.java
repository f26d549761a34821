/*
 * Handles support-library tags the same way, mapping only the support RecyclerView to
 * SkinCompatRecyclerView and returning null for every other name.
 */
package com.allaren.hairball.utils.skin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;
import com.allaren.skin.inflater.SkinViewCreator;

/**
 * 描述：对android.support.xxx继承的对象进行处理
 */
public class SupportViewInflater implements SkinViewCreator {

    @Override
    public View createView(@NonNull Context context, String name, @NonNull final AttributeSet attrs) {
        View view = null;
        // As in SkinViewInflater, a null name would throw here; support tags that are not listed
        // fall through and leave view null.
        if (name.startsWith("android.support.")) {
            switch (name) {
                case "android.support.v7.widget.RecyclerView":
                    view = new SkinCompatRecyclerView(context, attrs);
                    break;
            }
        }
        return view;
    }
}
