/*
 * Bottom dialog that reports a processing fraction as a percentage label and a progress bar. It
 * cannot be closed with back or an outside tap, only through its cancel button.
 */
package com.allaren.hairball.widget.dialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.base.BottomDialog;

public class ProgressDialog extends BottomDialog {

    private ProgressBar progressBar;
    private TextView progressText;
    private View cancelButton;

    public ProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The views are bound here, so setProgress must only be called after the content view has been
     * created.
     */
    @Override
    protected final View createView(LayoutInflater inflater, Context context) {
        View content = inflater.inflate(R.layout.dialog_video_progress, null);
        progressBar = content.findViewById(R.id.pg_plan);
        progressText = content.findViewById(R.id.tv_progress);
        cancelButton = content.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> {
            UiUtils.disableClickTemporarily(v);
            cancel();
        });

        return content;
    }

    public void setProgress(float progress) {
        // Values above 1 are clamped to 1; values below 0 pass through unchanged.
        if (progress > 1) {
            progress = 1;
        }
        String text = (int) (progress * 100) + "%  " + "视频处理中...";
        SpannableString spannableString = new SpannableString(text);
        // The span covers the last 11 characters, which are the percent sign, two spaces and the
        // eight-character suffix, so only the number stays full size.
        spannableString.setSpan(new RelativeSizeSpan(0.75f), spannableString.length() - 11, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressText.setText(spannableString);
        // The bar gets (int)(p·97)+3, so 0 shows 3, 0.5 shows 51 and 1 shows 100, and the bar is
        // never empty.
        progressBar.setProgress((int) (progress * 97) + 3);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
