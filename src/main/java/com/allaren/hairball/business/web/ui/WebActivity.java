/*
 * Hosts a single WebView page with a linear progress bar, launched with a URL, a title and
 * optional inline HTML passed as intent extras. start builds the intent unless an app-scheme link
 * is routed inside the app. initView configures the settings and clients, initData reads the
 * extras, and the first load begins in notifyFirstVisible. The WebViewClient and WebChromeClient
 * share the loadState field with loadPage to drive the progress bar and error handling. They call
 * the empty onPageStart, onPageFinish and onPageError hooks that subclasses override, and a
 * ToggleEvent on the bus reloads the page only after a failed load.
 */
package com.allaren.hairball.business.web.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.component.versionupdate.notification.ApkIntents;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.component.route.handler.SchemeIntentRouter;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.progress.LinearProgressBar;
import com.allaren.hairball.widget.toast.ToastUtils;

public class WebActivity extends BaseActivity {

    /**
     * Inline content is empty here, so the screen relies on the URL alone.
     */
    public static void start(Context context, @NonNull String url, @Nullable String title) {
        openWebActivity(context, url, "", title);
    }

    private static void openWebActivity(Context context, String url, String content, String title) {
        Context c = context;
        if (c == null) {
            c = AppTaskManager.getInstance().getCurrentContext();
            if (c == null) {
                return;
            }
        }

        // App scheme links are routed inside the app
        if (url != null && url.startsWith("hairball")) {
            com.allaren.base.ui.BaseActivity activity = AppTaskManager.getInstance().getCurrentActivity();
            if (activity != null && SchemeIntentRouter.handleUri(activity, Uri.parse(url))) {
                return;
            }
        }

        Intent intent = new Intent(c, WebActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_content", content);
        // Launching from an activity plays the fade-right transition; any other context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (c instanceof com.allaren.base.ui.BaseActivity) {
            c.startActivity(intent);
            ((com.allaren.base.ui.BaseActivity) c).animateFadeRightIn();
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }

    private WebView webView;
    private LinearProgressBar progressBar;

    private String url;
    private String content;
    private String title;

    /**
     * Load state shared by loadPage and the clients: 1 while a page loads, 0 after a successful
     * finish, and -1 after an error, which is also the only state reloadIfNeeded retries.
     */
    private int loadState;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        webView = findViewCached(R.id.web_view);

        WebSettings setting = webView.getSettings();
        // Mixed content mode exists only from Lollipop on; compatibility mode lets HTTPS pages
        // load some HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        setting.setPluginState(WebSettings.PluginState.ON);
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setAppCacheMaxSize(8 * 1024 * 1024);

        String useragent = setting.getUserAgentString();
        setting.setUserAgentString(useragent + " Hairball/" + AppUtils.getVersionName(this));

        setBackground(webView);

        progressBar = findViewCached(R.id.prob_loading);
        if (progressBar != null) {
            progressBar.setPulseDuration(400);
            progressBar.setPulseRepeat(0);
        }

        setupWebView();
    }

    protected void setBackground(WebView webView) {
        webView.setBackgroundColor(getResources().getColor(R.color.theme_first_color));
    }

    private void setupWebView() {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Downloads are handed to a browser intent only while the activity is resumed, and a
            // failure to start that intent is ignored.
            if (resumed) {
                //浏览器下载
                Intent intent = ApkIntents.createBrowserIntent(url);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageStart(url, view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // An empty back/forward list after a finish is treated as a failed load. The
                // screen shows an error toast and calls onPageError, and the bar shows failure
                // only if a load was running.
                if (webView.copyBackForwardList().getSize() < 1) {
                    //toast
                    TaskScheduler.schedule(() -> ToastUtils.showError("当前页面无法加载"));

                    onPageError(url, view);

                    if (progressBar != null) {
                        if (loadState == 1) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.onFailed();
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    loadState = -1;
                } else {
                    if (progressBar != null) {
                        if (loadState == 1) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.onSucceeded();
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    // An error reported earlier in this load keeps loadState at -1, so a later
                    // finish does not clear it and a ToggleEvent can still reload.
                    if (loadState != -1) {
                        loadState = 0;
                    }
                    onPageFinish(url, view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // From Lollipop on, the request-based overload below handles errors, so this one
                // acts only on earlier releases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    //toast
                    TaskScheduler.schedule(() -> ToastUtils.showError("加载错误"));
                    loadState = -1;
                    onPageError(url, view);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures count; a failed subresource such as an image leaves the
                // load state alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()) {
                    TaskScheduler.schedule(() -> ToastUtils.showError("加载错误"));
                    loadState = -1;
                    onPageError(url, view);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load on any certificate error, and the error is
                // only logged.
                if (handler != null) {
                    handler.cancel();
                }
                Dispatcher.log("onReceivedSslError:" + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    // A page navigating to this exact URL closes the screen in the same way as the
                    // back key.
                    if ("http://back/".equals(url)) {
                        WebActivity.this.onBackPressed();
                        return true;
                    }

                    if (handleUrl(url)) {
                        return true;
                    }

                    // Returning false lets the WebView load the link itself. The bar restarts only
                    // when no load is running, then jumps to 5, which is where the chrome client's
                    // 5 to 100 scale begins.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        if (loadState != 1) {
                            progressBar.onStart();
                            loadState = 1;
                        }
                        progressBar.setProgress(5);
                        return false;
                    }
                }

                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (loadState == 1 && progressBar != null) {
                    // Maps WebView progress 0 to 100 onto 5 to 100. For example, 50 gives 5 + 47.5
                    // = 52.5, which is truncated to 52.
                    progressBar.setProgress((int) (5 + (float) newProgress / 100 * 95));

                    if (newProgress == 100) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // The page title is used only when no title extra was given and the title does not
                // start with "http".
                if (TextUtils.isEmpty(WebActivity.this.title) && !title.startsWith("http")) {
                    setTitle(title);
                }
            }
        });
    }

    /**
     * Subclass hooks, empty here, called from the WebViewClient and from loadPage.
     */
    protected void onPageStart(String url, WebView view) {

    }

    protected void onPageFinish(String url, WebView webView) {

    }

    protected void onPageError(String url, WebView webView) {

    }

    // Returns true when the URL is not to be loaded by the WebView itself
    protected boolean handleUrl(String url) {
        boolean handled = true;
        boolean isHttpUrl = isHttpUrl(url);
        boolean isBilibiliUrl = isBilibiliUrl(url);

        if (isHttpUrl || isBilibiliUrl) {
            if (url.startsWith("hairball")) {
                SchemeIntentRouter.handleUri(this, Uri.parse(url));
            } else if (isBilibiliUrl) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                try {
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        animateFadeRightIn();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                handled = false;
            }
        }

        return handled;
    }

    protected boolean isHttpUrl(String url) {
        // Also counts hairball links, so handleUrl can route them inside the same branch.
        return url.startsWith("http") || url.startsWith("hairball");
    }

    protected boolean isBilibiliUrl(@NonNull String url) {
        return url.startsWith("bilibili://");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        url = getIntent().getStringExtra("extra_url");
        title = getIntent().getStringExtra("extra_title");
        content = getIntent().getStringExtra("extra_content");

        if (title != null) {
            setTitle(title);
        }

        // A ToggleEvent with flag true reloads the page only if the last load failed.
        addSubscription(RxBus.getInstance().toObservable(ToggleEvent.class).subscribe(toggleEvent -> this.reloadIfNeeded(toggleEvent.flag)));
    }

    private void reloadIfNeeded(boolean reload) {
        if (reload && loadState == -1) {
            loadPage();
        }
    }

    protected String getLoadUrl() {
        return url;
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        loadPage();
    }

    private void loadPage() {
        if (!TextUtils.isEmpty(getLoadUrl())) {
            // A load is still tried offline when the cache mode is cache-else-network. Otherwise
            // the failure path sets loadState to -1 so a later ToggleEvent can retry.
            if (NetworkMonitor.getInstance().isConnected() || webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.onStart();
                    progressBar.setProgress(1);
                }
                loadState = 1;
                webView.loadUrl(getLoadUrl());
            } else {
                ToastUtils.showError(R.string.network_non);
                loadState = -1;

                onPageError(getLoadUrl(), webView);
            }

        } else if (!TextUtils.isEmpty(content)) {
            // With no URL, the inline HTML from the extra is shown; when both are empty nothing
            // loads.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before initView has assigned webView.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and closes the screen only when there is none; a
        // back key-down is always consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        onBackPressed();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one, and onResume resumes them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }
}
