/*
 * Extends WebView with fixed settings applied at construction, touch-gesture handling, and its own
 * teardown on destroy. Every constructor calls initialize, which creates a GestureDetector fed
 * from onTouchEvent and applies the layout, cache, script and zoom settings. A long press asks the
 * WebView for the pressed image's URL through a Message that returns to the view's Handler, which
 * passes any non-empty URL to the PhotoSaveListener. Scrolls and single taps hide the keyboard.
 * The last scroll offset is kept for getCurrentY. destroy releases the settings and clients once,
 * detaches the view from its parent, then destroys the WebView.
 */
package com.allaren.base.widget;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.allaren.base.util.KeyboardUtils;

public class AdoreWebView extends WebView {

    public interface PhotoSaveListener {
        void onSavePhoto(String url);
    }

    /**
     * Set by releaseWebView, so the release steps run at most once even if destroy is called
     * again.
     */
    private boolean destroyed;
    private int scrollY = 0;
    private GestureDetector gestureDetector;
    private float flingVelocity;
    private float flingDistance;
    private PhotoSaveListener photoSaveListener;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (e1.getX() - e2.getX() > flingDistance
                    && Math.abs(velocityX) > flingVelocity) {
                // 从右往左
            } else if (e2.getX() - e1.getX() > flingDistance
                    && Math.abs(velocityX) > flingVelocity) {
                // 从左往右
            }
            return false;
        }


        @Override
        public void onLongPress(MotionEvent e) {
            triggerImageSave();
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            KeyboardUtils.hideKeyboard(getContext(), AdoreWebView.this);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            KeyboardUtils.hideKeyboard(getContext(), AdoreWebView.this);
            return super.onSingleTapUp(e);
        }
    };
    private final String[] schemes = new String[]{"http://", "https://"};
    /**
     * Bound to the looper of the thread that constructs the view, so the listener is called on
     * that thread. Message code 100 marks an image-URL reply whose Bundle carries the URL under
     * the key "url".
     */
    private final Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg != null && msg.what == 100) {
                Bundle data = msg.getData();
                if (data != null) {
                    String url = data.getString("url");
                    if (!TextUtils.isEmpty(url) && photoSaveListener != null) {
                        photoSaveListener.onSavePhoto(url);
                    }
                }
            }
            // The message still goes through the default dispatch after the listener check.
            super.dispatchMessage(msg);
        }
    };

    public AdoreWebView(Context context) {
        super(context);
        initialize(context);
    }

    public AdoreWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdoreWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Stops loading, blocks images, drops both clients and turns JavaScript off, so pending loads
     * and client callbacks stop before the platform teardown. Below KitKat the cache is also
     * cleared.
     */
    private void releaseWebView() {
        if (!destroyed) {
            destroyed = true;
            stopLoading();
            getSettings().setBlockNetworkImage(true);
            setWebChromeClient(null);
            setWebViewClient(null);
            getSettings().setJavaScriptEnabled(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                clearCache(true);
            }
        }
    }

    private void initialize(Context context) {
        // Create gesture detector
        gestureDetector = new GestureDetector(context, gestureListener);

        configureSettings();
        // Hardware layer on KitKat and above, software layer below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    /**
     * Configure zoom features for web view
     */
    private void configureZoom(WebSettings settings) {
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
    }

    private void configureSettings() {
        WebSettings settings = getSettings();
        configureLayout(settings);
        configureCache(settings);
        configureScripts(settings);
        configureZoom(settings);
    }


    /**
     * Configure layout for web view
     */
    private void configureLayout(WebSettings settings) {
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Does nothing without a listener. requestImageRef replies to the message's target with the
     * touched image's URL, so the target must be the handler above.
     */
    private void triggerImageSave() {
        if (photoSaveListener != null) {
            Message message = new Message();
            message.what = 100;
            // 必须得设置
            message.setTarget(handler);
            requestImageRef(message);
        }
    }

    /**
     * Configure cache for web view
     */
    private void configureCache(WebSettings settings) {
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
    }

    /**
     * Configure scripts for web view
     */
    private void configureScripts(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    @Override
    public void destroy() {
        releaseWebView();

        // Removing the view from its parent before destroying it keeps a destroyed WebView out of
        // the view hierarchy.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }

        // Failures inside the platform teardown are printed rather than thrown, so destroy does
        // not crash its caller.
        try {
            removeAllViews();
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentY() {
        return scrollY;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // t is the new vertical scroll position in pixels, which getCurrentY returns.
        scrollY = t;
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Get value for fling velocity and distance for current screen
        flingVelocity = w / 2;
        flingDistance = w / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so gestures are observed without consuming events the
        // WebView still needs.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * 设置长按图片时的保存回调
     */
    public void setSupportSavePhoto(PhotoSaveListener listener) {
        this.photoSaveListener = listener;
    }


}
