/*
 * Builds a button from a centered title text and an optional spinner that appears to the left of
 * the title. The spinner is created lazily on the first showLoading call. Loading state is read
 * back from the spinner's visibility rather than kept in a separate flag. showLoading and
 * hideLoading each return early when the state would not change, so the registered listener hears
 * only real transitions.
 */
package com.allaren.hairball.widget.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.skin.widget.SkinCompatTextView;
import com.allaren.hairball.widget.loading.LoadingView;
import com.allaren.hairball.widget.loading.renderer.LoadingRenderers;

public class LoadingButton extends RelativeLayout {

    private TextView titleView;
    /**
     * Stays null until the first showLoading call; later calls reuse the same view.
     */
    private LoadingView loadingView;

    private OnStateChangeListener listener;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        titleView = new SkinCompatTextView(context);
        // The spinner's LEFT_OF rule anchors on this id, so the spinner is always placed beside
        // the title.
        titleView.setId(R.id.tv_title);
        titleView.setTextAppearance(context, R.style.font_btn_white);
        // A color state list lets the text color follow the view's state; setEnabled forwards the
        // enabled flag to this view for that reason.
        titleView.setTextColor(getResources().getColorStateList(R.color.btn_select_text_color_white));
        LayoutParams paramsTitle = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTitle.addRule(CENTER_IN_PARENT);
        titleView.setLayoutParams(paramsTitle);
        addView(titleView);

        setBackground(getResources().getDrawable(R.drawable.selector_btn_theme));

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoadingButton);
        // Only android:text is read from the LoadingButton styleable here.
        CharSequence text = ta.getText(R.styleable.LoadingButton_android_text);
        if(text != null && titleView != null)
            titleView.setText(text);
        ta.recycle();
    }

    public LoadingButton setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public void showLoading() {
        if (isLoading())
            return;

        // Size comes from the button's current width and height, so it is fixed at the first call:
        // for a 200dp by 48dp button the square spinner is 48dp minus 25dp, 23dp in pixels, with a
        // 1.5dp stroke.
        if (loadingView == null) {
            loadingView = new LoadingView(getContext());
            LoadingRenderers.Builder builder = new LoadingRenderers.Builder(getContext());
            builder.setStrokeWidth((int) AppUtils.dpToPx(1.5f));
            int diff = (int) (Math.min(getWidth(), getHeight()) - AppUtils.dpToPx(25));
            builder.setWidth(diff);
            builder.setHeight(diff);
            builder.setColor(0xFFFFFFFF);
            loadingView.setLoadingRenderer(builder.build());
            LayoutParams paramsGif = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsGif.addRule(LEFT_OF, R.id.tv_title);
            paramsGif.rightMargin = (int) AppUtils.dpToPx(10);
            paramsGif.addRule(CENTER_VERTICAL);
            loadingView.setLayoutParams(paramsGif);
            addView(loadingView);
        }

        loadingView.setVisibility(VISIBLE);

        if (listener != null)
            listener.onStateChanged(this, true);
    }

    public void hideLoading() {
        if (!isLoading())
            return;

        // INVISIBLE rather than GONE keeps the spinner's layout space, and the next showLoading
        // makes the same view visible again.
        if (loadingView != null)
            loadingView.setVisibility(INVISIBLE);

        if (listener != null)
            listener.onStateChanged(this, false);
    }

    /**
     * False before the first showLoading, since no spinner exists yet.
     */
    public boolean isLoading() {
        return loadingView != null && loadingView.getVisibility() == VISIBLE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (titleView != null)
            titleView.setEnabled(enabled);

        super.setEnabled(enabled);
    }

    public void setText(CharSequence text) {
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Called with the new state after each actual change, on the thread that called showLoading or
     * hideLoading.
     */
    public interface OnStateChangeListener {
        void onStateChanged(LoadingButton button, boolean loading);
    }

}
