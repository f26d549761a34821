/*
 * Centered dialog that shows a title and subtitle given at construction, with a copy button that
 * puts a fixed string on the clipboard and confirms with a toast.
 */
package com.allaren.hairball.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.dialog.base.CenterDialog;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CreateHintDialog extends CenterDialog {

    private final String subTitle;
    private final String title;

    /**
     * Both strings are held until onContentViewReady, where the text views are looked up and
     * filled.
     */
    public CreateHintDialog(Context context, String title, String subTitle) {
        super(context);
        this.subTitle = subTitle;
        this.title = title;
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return inflater.inflate(R.layout.dialog_create_hint, null);
    }

    @Override
    protected void onContentViewReady(View contentView) {
        super.onContentViewReady(contentView);

        TextView subTitleText = findViewById(R.id.tv_sub_title);
        TextView titleText = findViewById(R.id.tv_title);
        subTitleText.setText(subTitle);
        titleText.setText(title);
        View btnCopy = findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(v -> {
            // The copied value is the same constant on every tap and does not depend on the title
            // or subtitle.
            CommonUtils.copyToClipboard(App.appContext, "100000000");
            ToastUtils.showToast("群号复制成功");
        });
    }

    @Override
    protected int getAnimationRes() {
        return 0;
    }

}
