/*
 * Shows the about page in the inherited web screen. On KitKat or later the status bar is made
 * transparent, and the title bar is pushed down by its height. The web cache mode follows
 * connectivity at setup time. A fallback image appears over the page on load errors and is cleared
 * when a page starts or finishes.
 */
package com.allaren.hairball.business.setting.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.R;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;

public class AboutActivity extends WebActivity {
    private ImageView errorImage;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        errorImage = findViewCached(R.id.bg_error);
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            // The status bar height becomes the title bar's top margin so the title bar does not
            // sit under the now transparent status bar; the cast requires a RelativeLayout parent.
            int margin = StatusBarUtils.getStatusBarHeight(this);
            ((RelativeLayout.LayoutParams) findViewById(R.id.layout_title_bar).getLayoutParams()).topMargin = margin;
        }
    }

    @Override
    protected void setBackground(WebView webView) {
        super.setBackground(webView);

        WebSettings settings = webView.getSettings();
        // fall back to the cached page when offline
        if (NetworkMonitor.getInstance().isConnected()) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    @Override
    protected void onPageStart(String url, WebView webView) {
        errorImage.setVisibility(View.INVISIBLE);
        errorImage.setImageDrawable(null);
    }

    @Override
    protected void onPageFinish(String url, WebView webView) {
        errorImage.setVisibility(View.INVISIBLE);
        errorImage.setImageDrawable(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_webview;
    }

    @Override
    protected void onPageError(String url, WebView webView) {
        // The guard sets the image resource only on the first error, not again on repeated errors.
        if (errorImage.getVisibility() != View.VISIBLE) {
            errorImage.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.bg_about_maoqiu);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    protected String getLoadUrl() {
        return "http://app.example/m/about";
    }
}
