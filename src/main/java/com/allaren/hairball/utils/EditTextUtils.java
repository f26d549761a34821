/*
 * Attaches behaviour to the custom EditText's right compound drawable: bindClearButton shows a
 * delete icon only while there is text and clears the field on tap, while bindPasswordToggle
 * installs a visibility icon whose level flips on each tap.
 */
package com.allaren.hairball.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.allaren.base.widget.font.EditText;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;

public class EditTextUtils {

    public static void bindClearButton(@NonNull EditText editText) {
        editText.setOnCompoundRightClickListener(target -> target.setText(""));

        editText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 2 is the right drawable, loaded on first change. setCompoundDrawables
                // keeps a drawable's own bounds, which start empty, so the icon stays hidden until
                // bounds are set below; left, top and bottom drawables are replaced with null.
                Drawable[] drawables = editText.getCompoundDrawables();
                if (drawables[2] == null) {
                    drawables[2] = App.appContext.getResources().getDrawable(R.drawable.ic_delete_all);
                    editText.setCompoundDrawables(null, null, drawables[2], null);
                    editText.setCompoundDrawablePadding((int) AppUtils.dpToPx(5.0F));
                }

                int realWidth = drawables[2].getBounds().right;
                // Bounds change only on a transition: text appearing with zero-width bounds gets
                // intrinsic size, emptied text gets zero bounds; otherwise returning skips
                // redundant re-setting.
                if (s.length() > 0 && realWidth <= 0) {
                    drawables[2].setBounds(0, 0, drawables[2].getIntrinsicWidth(), drawables[2].getIntrinsicHeight());
                } else if (s.length() == 0 && realWidth > 0) {
                    drawables[2].setBounds(0, 0, 0, 0);
                } else {
                    return;
                }
                editText.setCompoundDrawables(null, null, drawables[2], null);
            }
        });
    }

    public static void bindPasswordToggle(@NonNull EditText editText) {
        editText.setOnCompoundRightClickListener(target -> {
            UiUtils.togglePasswordVisibility(editText);
            Drawable drawable = target.getCompoundDrawables()[2];
            if (drawable != null) {
                // The level alternates between 0 and 1 in step with each visibility toggle.
                drawable.setLevel(drawable.getLevel() != 0 ? 0 : 1);
            }
        });

        Drawable[] drawables = editText.getCompoundDrawables();
        drawables[2] = App.appContext.getResources().getDrawable(R.drawable.level_pwd_look);
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawables[2], null);
        editText.setCompoundDrawablePadding((int) AppUtils.dpToPx(5.0F));
    }
}
