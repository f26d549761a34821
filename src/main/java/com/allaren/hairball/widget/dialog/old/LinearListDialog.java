/*
 * Builder that turns a list of strings into a dialog of tappable text rows. build inflates a
 * container and adds one row per item, with an optional color and divider. It can append a cancel
 * row, then sets the content at screen width and applies gravity and animation from gravityMode.
 * Tapping a row cancels the dialog and then reports the index, text and view to
 * OnItemClickListener. Setters take effect only if called before build.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class LinearListDialog extends Dialog
{
    public LinearListDialog(@NonNull Context context, @StyleRes int themeResId)
    {
        super(context, themeResId);
    }

    public interface OnItemClickListener
    {
        void onItemClick(int index, String item, View view);
    }

    public static class Builder
    {
        /**
         * Counts rows that received a click handler. Because the listener is either set for the
         * whole build or not at all, it equals the loop index whenever handlers exist.
         */
        int clickIndex = 0;
        /**
         * The application context is used for inflation and resources, while the activity backs
         * the dialog that is finally returned.
         */
        private final Context appContext;

        private List<String> items;

        private LinearListDialog dialog;

        private OnItemClickListener itemClickListener;

        private int gravityMode;

        private boolean showDivider;

        private List<Integer> textColors;

        private final Activity activity;

        private boolean showCancel = false;

        public Builder(List<String> items, Activity activity)
        {
            this.items = items;
            this.appContext = activity.getApplicationContext();
            this.activity = activity;
        }

        public LinearListDialog build()
        {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This dialog is replaced before build returns. The row handlers read the field when
            // tapped, so they cancel the replacement.
            this.dialog = new LinearListDialog(appContext, R.style.transparent_dialog);
            LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.dialog_linear_list, null, false);

            // Only bottom mode gets this background; other modes keep the layout's own.
            if (gravityMode == LOCATION_WINDOW_BOTTOM)
            {
                contentView.setBackgroundResource(R.drawable.shape_bottom_dialog_bg_gray);
            }

            // Null or empty items make build return null, so callers such as DialogFactory can
            // receive null.
            if (items == null || items.size() < 1)
            {
                return null;
            }

            clickIndex = 0;

            for (int i = 0; i < items.size(); i++)
            {
                // Copied into a local so each row's handler keeps its own index while clickIndex
                // keeps changing.
                int clickPosition = clickIndex;

                final String item = items.get(i);

                View view = inflater.inflate(R.layout.item_dialog_list_text, null, false);

                com.allaren.base.widget.font.TextView textView = view.findViewById(R.id.tv_toast_body);

                // The color list is sized to items when first created, so get(i) stays in range as
                // long as items is unchanged.
                if (textColors != null && textColors.get(i) != null)
                {
                    textView.setTextColor(appContext.getResources().getColor(textColors.get(i)));
                }

                textView.setText(item);

                if (itemClickListener != null)
                {
                    textView.setOnClickListener(new TextView.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The dialog is cancelled before the callback runs, so the listener
                            // sees it already closing.
                            dialog.cancel();

                            itemClickListener.onItemClick(clickPosition, item, v);
                        }
                    });

                    // Advances only when a handler was attached, keeping reported indexes equal to
                    // item positions.
                    clickIndex++;
                }

                View divider = view.findViewById(R.id.v_line);

                if (showDivider)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                else
                {
                    divider.setVisibility(View.GONE);
                }

                contentView.addView(view);
            }

            if (showCancel)
            {
                // The cancel row is built in code as a 50 dp, full-width row with 12 sp centered
                // text. It closes the dialog without calling the item listener.
                TextView view = new TextView(appContext);

                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                view.setTextColor(appContext.getResources().getColor(R.color.white));

                view.setText("取消");

                view.setGravity(Gravity.CENTER);

                contentView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(50f));

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });
            }

            dialog = new LinearListDialog(activity, R.style.transparent_dialog);

            // Uses the screen width so the list spans the full width in either position.
            int width = UiUtils.getScreenWidth(appContext);

            dialog.setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

            Window window = dialog.getWindow();

            // gravityMode defaults to 0, which matches neither case, so the window keeps its
            // theme's gravity and animation.
            switch (gravityMode)
            {
                case LOCATION_WINDOW_BOTTOM:
                    window.setGravity(Gravity.BOTTOM);

                    window.setWindowAnimations(R.style.dialog_bottom_anim);

                    break;
                case LOCATION_WINDOW_TOP:
                    window.setGravity(Gravity.TOP);

                    window.setWindowAnimations(R.style.dialog_top_anim);

                    break;
            }

            return dialog;
        }

        public Builder setGravityMode(@LOCATION int mode)
        {
            this.gravityMode = mode;
            return this;
        }

        public Builder setItemTextColor(@ColorRes int color, @IntRange(from = 0) int position)
        {
            // Created lazily with every entry white. For example, with two items,
            // setItemTextColor(favorite_select, 0) gives [favorite_select, white]. This needs
            // items to be non-null.
            if (textColors == null)
            {
                textColors = new ArrayList<Integer>();
                
                for (int i = 0; i < items.size(); i++)
                {
                    textColors.add(R.color.white);
                }
            }

            // A position at or beyond the item count throws IndexOutOfBoundsException.
            textColors.set(position, color);

            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener l)
        {
            this.itemClickListener = l;

            return this;
        }

        public Builder setShowDivider(boolean show)
        {
            this.showDivider = show;

            return this;
        }

        public Builder setShowCancel(boolean showCancel)
        {
            this.showCancel = showCancel;

            return this;
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({LOCATION_WINDOW_BOTTOM, LOCATION_WINDOW_TOP})
        public @interface LOCATION
        {

        }

        public static final int LOCATION_WINDOW_BOTTOM = 1;

        public static final int LOCATION_WINDOW_TOP = 2;
    }
}
