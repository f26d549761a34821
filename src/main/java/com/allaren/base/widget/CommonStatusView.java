/*
 * Switches between a content view and lazily inflated empty, error, no-network and loading panels.
 * Each show method records the status, inflates and binds its panel on first use, adds it as a
 * full-size child, and calls updateViewVisibility. That method hides every other panel, shows or
 * hides content according to alwaysShowContent, and reports status changes to the
 * StateChangeListener. Panel text and icons come from fields whose setters also rebind a panel
 * that is already inflated. Layout ids and alwaysShowContent come from XML attributes, and after
 * inflation the view starts in the content state.
 */
package com.allaren.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.allaren.base.ResourceIds;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.ErrorReporter;

/**
 * 分为五种状态：空页面，错误页面，无网络页面，加载页面，可显示内容页。<br>
 * 默认显示内容页。
 */

public class CommonStatusView extends RelativeLayout {

    /**
     * These status codes are also passed to StateChangeListener.
     */
    private static final int STATUS_CONTENT = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_EMPTY = 2;
    private static final int STATUS_ERROR = 3;
    private static final int STATUS_NONETWORK = 4;

    private int viewStatus;
    private View contentView;
    private View emptyView;
    private View loadingView;
    private View errorView;
    private View noNetworkView;

    private String emptyTitle, emptySubtitle;
    /**
     * These are the default texts. emptyTitle and emptySubtitle start null, so the empty panel
     * shows no text until setEmptyContent is called.
     */
    private String errorTitle = "服务器出错", errorSubtitle = "请稍后重试", noNetworkTitle = "网络错误", noNetworkSubtitle = "请检查网络后重试", loadingTitle = "加载中...";

    private boolean alwaysShowContent = true;
    private LayoutInflater layoutInflater;
    /**
     * -1 means no icon, and bindStateContent hides the image view for it.
     */
    @DrawableRes
    private int emptyIcon = -1, errorIcon = -1, noNetworkIcon = -1;

    private int emptyViewId, errorViewId, loadingViewId, noNetworkViewId, contentViewId;
    private final ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private OnClickListener retryListener;

    /**
     * Holds the last status reported to the listener, kept apart from viewStatus so the same
     * status is never reported twice in a row. Starting at -1 means the first status is always
     * reported.
     */
    private int currentStatus = -1;

    private StateChangeListener stateListener;

    public CommonStatusView(Context context) {
        this(context, null);
    }

    public CommonStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each missing attribute falls back to a shared layout. contentViewId uses -1 to mean the
        // content is found by id among the children instead of being inflated.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.CommonStatusView, defStyleAttr, 0);
        emptyViewId = typedArray.getResourceId(ResourceIds.Styleables.CommonStatusView_emptyView, ResourceIds.Layouts.common_state_view);
        errorViewId = typedArray.getResourceId(ResourceIds.Styleables.CommonStatusView_errorView, ResourceIds.Layouts.common_state_view);
        loadingViewId = typedArray.getResourceId(ResourceIds.Styleables.CommonStatusView_loadingView, ResourceIds.Layouts.common_loading_state_view);
        noNetworkViewId = typedArray.getResourceId(ResourceIds.Styleables.CommonStatusView_noNetworkView, ResourceIds.Layouts.common_state_view);
        contentViewId = typedArray.getResourceId(ResourceIds.Styleables.CommonStatusView_contentView, -1);
        alwaysShowContent = typedArray.getBoolean(ResourceIds.Styleables.CommonStatusView_alwaysShowContent, true);
        typedArray.recycle();
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Each inflated panel is visible only for its own status. Any existing panel also makes this
     * layout visible again, which undoes an earlier GONE set by the content branch below.
     */
    private void updateViewVisibility(int currentViewStatus) {
        // Loading
        if (loadingView != null) {
            loadingView.setVisibility(currentViewStatus == STATUS_LOADING ? VISIBLE : GONE);
            setVisibility(VISIBLE);
            if (currentViewStatus == STATUS_LOADING) {
                notifyStateChanged(currentViewStatus, loadingTitle);
            }
        }
        // Empty
        if (emptyView != null) {
            emptyView.setVisibility(currentViewStatus == STATUS_EMPTY ? VISIBLE : GONE);
            setVisibility(VISIBLE);
            if (currentViewStatus == STATUS_EMPTY) {
                notifyStateChanged(currentViewStatus, emptyTitle);
            }
        }
        // Error
        if (errorView != null) {
            errorView.setVisibility(currentViewStatus == STATUS_ERROR ? VISIBLE : GONE);
            setVisibility(VISIBLE);
            if (currentViewStatus == STATUS_ERROR) {
                notifyStateChanged(currentViewStatus, errorTitle);
            }
        }
        // No Network
        if (noNetworkView != null) {
            noNetworkView.setVisibility(currentViewStatus == STATUS_NONETWORK ? VISIBLE : GONE);
            setVisibility(VISIBLE);
            if (currentViewStatus == STATUS_NONETWORK) {
                notifyStateChanged(currentViewStatus, noNetworkTitle);
            }
        }

        // The content status is reported with null text.
        final boolean isContentStatus = (currentViewStatus == STATUS_CONTENT);
        if (isContentStatus) {
            notifyStateChanged(currentViewStatus, null);
        }

        // Content
        if (contentView != null && !(contentView instanceof Space)) {
            contentView.setVisibility(isContentStatus || alwaysShowContent ? VISIBLE : GONE);
        } else {
            if (isContentStatus) setVisibility(GONE);    //没有指定布局的时候
        }
    }

    private void notifyStateChanged(int currentViewStatus, String text) {
        // Repeated calls for the same status stop here, so listeners hear only changes.
        if (currentStatus == currentViewStatus) return;
        currentStatus = currentViewStatus;
        if (stateListener != null) {
            stateListener.onStateChanged(currentViewStatus, text);
        }
    }

    /**
     * A panel without a retry_view child gets no click handling. The listener is read at bind
     * time, so a listener set after a panel is inflated does not reach that panel.
     */
    private void bindRetryButton(View panel) {
        if (panel != null) {
            View retryButton = panel.findViewById(ResourceIds.Ids.retry_view);
            if (retryButton != null) retryButton.setOnClickListener(retryListener);
        }
    }

    /**
     * A null panel, one not yet inflated, is skipped. An empty title or subtitle hides its text
     * view and -1 hides the image, so a rebound panel shows nothing left over from earlier values.
     */
    private void bindStateContent(View panel, String title, String subtitle, @DrawableRes int drawable) {
        if (panel != null) {
            TextView tvTitle = panel.findViewById(ResourceIds.Ids.tv_state_title);
            if (tvTitle != null) {
                if (TextUtils.isEmpty(title)) {
                    tvTitle.setVisibility(GONE);
                } else {
                    tvTitle.setText(title);
                    tvTitle.setVisibility(VISIBLE);
                }
            }

            TextView tvSubTitle = panel.findViewById(ResourceIds.Ids.tv_state_subtitle);
            if (tvSubTitle != null) {
                if (TextUtils.isEmpty(subtitle)) {
                    tvSubTitle.setVisibility(GONE);
                } else {
                    tvSubTitle.setText(subtitle);
                    tvSubTitle.setVisibility(VISIBLE);
                }
            }

            ImageView imageView = panel.findViewById(ResourceIds.Ids.iv_state_drawable);
            if (imageView != null) {
                if (drawable == -1) {
                    imageView.setVisibility(GONE);
                } else {
                    imageView.setImageResource(drawable);
                    imageView.setVisibility(VISIBLE);
                }
            }
        }
    }

    public final void showEmpty() {
        viewStatus = STATUS_EMPTY;
        if (emptyView == null) {
            // layoutInflater is set in the constructor.
            emptyView = layoutInflater.inflate(emptyViewId, null);
            bindStateContent(emptyView, emptyTitle, emptySubtitle, emptyIcon);
            bindRetryButton(emptyView);
            // With a retry listener the panel is appended at index -1 and so sits above earlier
            // children for drawing and touches. Without one it goes to index 0, beneath the other
            // children.
            addView(emptyView, retryListener != null ? -1 : 0, matchParentParams);
        }
        updateViewVisibility(viewStatus);
    }

    /**
     * A count of 0 or less picks a state panel, and no network takes precedence over isError. For
     * example, with count 0 and isError true, a missing network shows the no-network panel while
     * an available network shows the error panel. With isError false the empty panel is shown
     * instead. Any positive count shows content.
     */
    public void showStateForCount(int count, boolean isError) {
        if (count <= 0) {
            boolean noNetwork = !NetworkStateUtils.isNetworkAvailable(getContext());
            if (noNetwork) {
                showNoNetwork();
            } else {
                if (isError) {
                    showError();
                } else {
                    showEmpty();
                }
            }
        } else {
            showContent();
        }

    }

    /**
     * 重置空界面显示内容
     */
    public void setEmptyContent(String title, String subtitle, @DrawableRes int iconRes) {
        this.emptyTitle = title;
        this.emptySubtitle = subtitle;
        this.emptyIcon = iconRes;
        // Rebinds at once if the empty panel exists. Otherwise the values wait in the fields until
        // showEmpty inflates the panel.
        bindStateContent(emptyView, title, subtitle, iconRes);
    }

    public final void showError() {
        viewStatus = STATUS_ERROR;
        if (errorView == null) {
            errorView = layoutInflater.inflate(errorViewId, null);
            bindStateContent(errorView, errorTitle, errorSubtitle, errorIcon);
            bindRetryButton(errorView);
            addView(errorView, retryListener != null ? -1 : 0, matchParentParams);
        }
        updateViewVisibility(viewStatus);
    }

    /**
     * 重置错误界面显示内容
     */
    public void setErrorContent(String title, String subtitle, @DrawableRes int iconRes) {
        this.errorTitle = title;
        this.errorSubtitle = subtitle;
        this.errorIcon = iconRes;
        bindStateContent(errorView, errorTitle, errorSubtitle, iconRes);
    }

    public final void showLoading() {
        viewStatus = STATUS_LOADING;
        if (loadingView == null) {
            loadingView = layoutInflater.inflate(loadingViewId, null);
            bindStateContent(loadingView, loadingTitle, null, -1);
            // The loading panel is always inserted at index 0 and never gets a retry binding.
            addView(loadingView, 0, matchParentParams);
        }
        updateViewVisibility(viewStatus);
    }

    /**
     * 重置无网络界面显示内容
     */
    public void setNoNetworkContent(String title, String subtitle, @DrawableRes int iconRes) {
        this.noNetworkTitle = title;
        this.noNetworkSubtitle = subtitle;
        this.noNetworkIcon = iconRes;
        bindStateContent(noNetworkView, noNetworkTitle, noNetworkSubtitle, iconRes);
    }

    public void showNoNetwork() {
        viewStatus = STATUS_NONETWORK;
        if (noNetworkView == null) {
            noNetworkView = layoutInflater.inflate(noNetworkViewId, null);
            bindStateContent(noNetworkView, noNetworkTitle, noNetworkSubtitle, noNetworkIcon);
            bindRetryButton(noNetworkView);
            addView(noNetworkView, retryListener != null ? -1 : 0, matchParentParams);
        }
        updateViewVisibility(viewStatus);
    }

    public final void showContent() {
        viewStatus = STATUS_CONTENT;
        // The content view is resolved only once. It is inflated from contentViewId when that
        // attribute was set, and otherwise looked up by the id content_view in this layout.
        if (contentView == null) {

            if (contentViewId != -1) {
                contentView = layoutInflater.inflate(contentViewId, null);
                addView(contentView, 0, matchParentParams);
            } else {
                contentView = findViewById(ResourceIds.Ids.content_view);
                if (contentView == null) {
                    // When no content view is found, viewStatus is already set to content but
                    // visibilities stay unchanged. In debuggable builds ErrorReporter throws this
                    // IllegalStateException.
                    ErrorReporter.reportIllegalState("如果没有指定layoutId,则必须在布局里面增加id为‘content_view’的View");
                    return;
                }
            }
        }
        updateViewVisibility(viewStatus);
    }

    /**
     * viewStatus is set by the show methods before any inflation, so it reflects the last request
     * even when showContent found no content view.
     */
    public int getViewStatus() {
        return viewStatus;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In edit mode there is no content lookup.
        if (isInEditMode()) {
            return;
        }
        layoutInflater = LayoutInflater.from(getContext());
        // Runs after the XML children are attached, so a child with the id content_view can be
        // found, and content becomes the starting state.
        showContent();
    }

    /**
     * @param show 是否在显示加载等等页面时，原来的content也显示
     */
    public void setAlwaysShowContent(boolean show) {
        // Takes effect on the next show call, since visibilities are recomputed only in
        // updateViewVisibility.
        this.alwaysShowContent = show;
    }

    /**
     * 设置加载中文案
     *
     * @param loadingTitle 文案
     */
    public void setLoadingTitle(String loadingTitle) {
        this.loadingTitle = loadingTitle;
        bindStateContent(loadingView, loadingTitle, null, -1);
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        this.retryListener = listener;
    }

    /**
     * status receives one of the STATUS_ codes.
     */
    public interface StateChangeListener {
        /**
         * text is the title of the new status's panel, or null for content. For the empty status
         * it stays null until setEmptyContent sets a title.
         */
        void onStateChanged(int status, String text);
    }

    public void setStateChangeListener(StateChangeListener listener) {
        stateListener = listener;
    }
}
