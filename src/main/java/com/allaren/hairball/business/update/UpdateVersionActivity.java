/*
 * Shows the version-update dialog on top of BaseUpdateActivity's download flow, sized to the
 * screen and opened and closed with a scale-and-fade animation. onViewsReady sets the sizes and
 * the start state, adds the version name to the inherited title view, and decides whether the
 * ignore button appears. The ignore button hides once a download starts or finishes with an
 * update. finish() is overridden so that every close first plays the reverse animation, and only
 * its end callback calls the real Activity finish.
 */
package com.allaren.hairball.business.update;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.SpUtils;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.component.versionupdate.BaseUpdateActivity;
import com.allaren.hairball.R;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;

public class UpdateVersionActivity extends BaseUpdateActivity {

    /**
     * Both sizes are computed once, in the static block, when the class loads, and are shared by
     * every instance.
     */
    private static final int dialogWidth;
    private static final int dialogHeight;
    private static SpannableString title = new SpannableString("发现新版本");


    static {
        // The spans cover characters 0 to 5, which is the whole five-character heading.
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new RelativeSizeSpan(0.9f), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int targetWidth = (int) (UiUtils.getScreenWidth() * 0.7f);
        int width = 250;
        int height = 110;
        // designScale maps the 250 dp design width onto 70% of getScreenWidth, and the height
        // keeps the 250:110 ratio. If targetWidth is 700 and dpToPx(250) is 750, the scale is
        // about 0.933, giving 700 wide and about 308 high when dpToPx(110) is 330.
        float designScale = targetWidth / AppUtils.dpToPx(width);
        dialogWidth = (int) (AppUtils.dpToPx(width) * designScale);
        dialogHeight = (int) (AppUtils.dpToPx(height) * designScale);
    }

    private boolean ignoreUpdate;
    private View ignoreButton;

    @Override
    protected void onViewsReady() {
        StatusBarUtils.setTransparentStatusBar(this);

        // The top image takes the computed width and height; the view below it takes the same
        // width and keeps its own wrap-content height.
        UiUtils.setLayoutSize(findViewById(R.id.iv_top), dialogWidth, dialogHeight);
        UiUtils.setLayoutSize(findViewById(R.id.test), dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        ignoreButton = rootView.findViewById(R.id.tv_left);
        ignoreButton.setSelected(true);

        // These values match the first frame of animateDialog (progress 0 gives scale 0.7 and
        // alpha 0), so the dialog does not flash at full size before the animation starts.
        rootView.setScaleX(0.7f);
        rootView.setScaleY(0.7f);
        containerLayout.setAlpha(0f);

        Object extraValue = builder.getExtra("versionName");
        if (extraValue != null && extraValue instanceof String) {
            // The version name is appended after the title text already in titleView, for example
            // "1.2.0" becomes "\tv1.2.0" at 0.9 relative size.
            title = new SpannableString(String.format("\tv%s", extraValue));
            title.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.append(title);
        }

        extraValue = builder.getExtra("ignore");
        if (extraValue != null && extraValue instanceof Boolean) {
            ignoreUpdate = (boolean) extraValue;
        }
        // The ignore option exists only when the "ignore" extra is Boolean true and the update is
        // not forced; a missing or non-Boolean extra leaves it false.
        ignoreUpdate = ignoreUpdate && !builder.forceUpdate;
        if (ignoreUpdate) {
            ignoreButton.setVisibility(View.VISIBLE);
            ignoreButton.setOnClickListener(v -> {
                // The preference is written before closing, and finish() here runs the animated
                // close rather than ending at once.
                SpUtils.putBoolean("VERSION_INFO", "versionUserIsUpdate", false);
                UpdateVersionActivity.this.finish();
            });
        } else {
            ignoreButton.setVisibility(View.GONE);
        }

        animateDialog(false, rootView, containerLayout);
    }

    /**
     * finish selects the direction: false animates progress 0 to 1 to open, and true animates 1 to
     * 0 and then ends the activity.
     */
    private void animateDialog(final boolean finish, View rootView, View containerLayout) {
        ValueAnimator animator = ObjectAnimator.ofFloat(finish ? new float[]{1f, 0f} : new float[]{0f, 1f});
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Progress maps linearly onto scale 0.7 to 1.0, so progress 0.5 gives 0.85 while
                // the container alpha is 0.5.
                float scale = 0.7f + progress * 0.3f;
                rootView.setScaleX(scale);
                rootView.setScaleY(scale);

                containerLayout.setAlpha(progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (finish) {
                    // The superclass finish is called because this class's finish() only starts
                    // another closing animation and would never end the activity.
                    UpdateVersionActivity.super.finish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onUpdateStart(String extra) {
        if (ignoreUpdate) {
            ignoreButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUpdateDone(boolean needUpdate, String updateType, String extra, boolean update) {
        if (update) {
            ignoreButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUpdateFailed() {
        super.onUpdateFailed();
        ToastUtils.showError("下载失败，请点击重试");
    }

    @Override
    public void finish() {
        // If the inherited views are not set yet, the close request is dropped and the activity
        // stays open.
        if (rootView == null || containerLayout == null) {
            return;
        }
        animateDialog(true, rootView, containerLayout);
    }
}
