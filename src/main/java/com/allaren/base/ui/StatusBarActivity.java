/*
 * Styles the status bar and pads the title bar after each setContentView, choosing by vendor ROM
 * and SDK level. setupTitleBar finds a title bar or back button and passes it to setupStatusBar.
 * setupStatusBar turns isStatusBarLight into the transparent flag for applyStatusBar. The class
 * also offers transition helpers and runs initBeforeCreate before the AppCompat onCreate.
 */
package com.allaren.base.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.allaren.base.ResourceIds;
import com.allaren.base.util.StatusBarUtils;

/**
 *
 * <p>
 * 状态栏设置
 * <p>
 */

abstract class StatusBarActivity extends AppCompatActivity {

    protected boolean isStatusBarLight() {
        return true;
    }

    /**
     * Returning false skips all status bar setup after setContentView.
     */
    protected boolean isTitleBarEnabled() {
        return true;
    }

    /**
     * Prefers ResourceIds.Ids.title_bar and falls back to ResourceIds.Ids.btn_back. It runs again after every
     * setContentView.
     */
    private void setupTitleBar() {
        if (isTitleBarEnabled()) {
            View view = findViewById(ResourceIds.Ids.title_bar);
            if (view != null) {
                setupStatusBar(view);
            } else {
                view = findViewById(ResourceIds.Ids.btn_back);
                if (view != null) {
                    setupStatusBar(view);
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Styling runs after the content exists so the title bar lookup can find views.
        super.setContentView(layoutResID);
        setupTitleBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupTitleBar();
    }

    /**
     * 根据{@link #isStatusBarLight()}设置状态栏
     *
     * @param titleView 需要跟着状态栏设置间距的view，可以为null
     */
    protected final void setupStatusBar(@Nullable View titleView) {
        // Example: the default isStatusBarLight true gives transparent false, so Android 5.x
        // outside Flyme and MIUI uses the fixed color.
        applyStatusBar(titleView, !isStatusBarLight());
    }

    /**
     * 设置状态栏
     *
     * @param transparent Android 5.x上为true时使用透明状态栏，否则使用固定的状态栏颜色
     * @param titleBar 需要跟着状态栏设置间距的view，可以为null
     */
    protected final void applyStatusBar(@Nullable View titleBar, boolean transparent) {

        boolean setPadding = true;

        int sdk = Build.VERSION.SDK_INT;

        // Vendor checks come before the SDK checks. Flyme, MIUI and Android 6.0+ always get a
        // transparent bar with dark icons, whatever transparent is.
        if (StatusBarUtils.isFlyme()) {

            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.setMeizuStatusBarDarkIcon(getWindow(), true, true);

        } else if (StatusBarUtils.isMiui()) {

            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.setMiuiStatusBarDarkIcon(getWindow(), true, true);

        } else if (sdk >= Build.VERSION_CODES.M) {

            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.setLightStatusBar(getWindow(), true, true);

        } else if (sdk >= Build.VERSION_CODES.LOLLIPOP) {

            // Reached on 5.x only; transparent picks a transparent bar or the fixed color.
            if (transparent) {
                StatusBarUtils.setTransparentStatusBar(this);
            } else {
                StatusBarUtils.setStatusBarColor(this, 0xff1f2435);
            }

        } else if (StatusBarUtils.isVivoOrOppo() && sdk >= Build.VERSION_CODES.LOLLIPOP) {

            StatusBarUtils.setTransparentStatusBar(this);

        } else if (sdk >= Build.VERSION_CODES.KITKAT) {

            // 4.4 devices get a transparent bar with no icon styling.
            StatusBarUtils.setTransparentStatusBar(this);

        } else {
            // 不需要跟着状态栏设置间距
            setPadding = false;
        }

        // Padding is added only when a bar was styled above and a view was found; below 4.4
        // nothing is adjusted.
        if (setPadding && titleBar != null) {
            StatusBarUtils.adjustViewForStatusBar(this, titleBar);
        }
    }

    /**
     * Like every helper below, it calls overridePendingTransition, so it takes effect only right
     * after startActivity or finish.
     */
    public void animateFadeDownOut() {
        overridePendingTransition(ResourceIds.Animations.push_static, ResourceIds.Animations.fade_down_out);
    }


    public void animateFadeDownIn() {
        overridePendingTransition(ResourceIds.Animations.fade_down_in, ResourceIds.Animations.push_static);
    }


    public void animateFadeZoomOut() {
        overridePendingTransition(ResourceIds.Animations.push_static, ResourceIds.Animations.fade_zoom_out);
    }

    public void animateFadeZoomIn() {
        overridePendingTransition(ResourceIds.Animations.fade_zoom_in, ResourceIds.Animations.push_static);
    }

    public void animateAlphaOut() {
        overridePendingTransition(-1, ResourceIds.Animations.fade_alpha_out);
    }

    public void animateAlphaIn() {
        overridePendingTransition(ResourceIds.Animations.fade_alpha_in, -1);
    }

    public void animateFadeLeftIn() {
        overridePendingTransition(ResourceIds.Animations.fade_left_in, ResourceIds.Animations.fade_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before AppCompatActivity.onCreate, for setup that must precede it.
        initBeforeCreate();
        super.onCreate(savedInstanceState);
    }

    public void animateFadeRightIn() {
        overridePendingTransition(ResourceIds.Animations.fade_right_in, ResourceIds.Animations.fade_left_out);
    }

    public void clearTransition() {
        overridePendingTransition(-1, -1);
    }

    /**
     * super.onCreate之前
     */
    protected void initBeforeCreate() {

    }
}
