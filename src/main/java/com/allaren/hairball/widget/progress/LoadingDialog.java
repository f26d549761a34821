/*
 * Shows a transparent dialog with no title whose content is the view_progress_loading layout,
 * inflated into a wrap-content RelativeLayout.
 */
package com.allaren.hairball.widget.progress;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.allaren.hairball.R;

public class LoadingDialog extends Dialog {

    /**
     * Kept from the constructor because onCreate builds the root layout with it.
     */
    private Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.transparent_dialog);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which the window requires for feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout mainView = new RelativeLayout(context);
        mainView.setLayoutParams(layoutParams);
        // Passing true attaches the inflated layout to mainView, which then becomes the dialog
        // content.
        getLayoutInflater().inflate(R.layout.view_progress_loading, mainView, true);
        setContentView(mainView);
    }
}
