/*
 * Search screen for circles, opened over a blurred copy of the previous activity. When the screen
 * first becomes visible, the search field is wired up and an overlay label fades out. Pressing
 * Enter validates the text and starts a reload, and fetchData and onLoadMore both route into
 * loadPage with page 1 or the next page. loadPage cancels any in-flight request and updates page
 * and keyword; its subscriber then replaces or extends the circles list that the adapter shares,
 * and restores the previous page number on error. searchEditText, fadeView and hintView are
 * assigned in notifyFirstVisible, so the load paths and the fade animation rely on that having run
 * first.
 */
package com.allaren.hairball.business.discover.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.AppTaskManager;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListActivity;
import com.allaren.hairball.business.discover.adapter.CircleSearchAdapter;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.response.DiscoverDetailsResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.widget.blur.BlurBgView;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;

import rx.Subscription;

public class SearchCircleActivity extends BaseStateListActivity {

    /**
     * Divider margins for the result list, converted from 13dp and 5dp once per instance and used
     * only by createItemDecoration.
     */
    private int horizontalSpacing = (int) AppUtils.dpToPx(13f);
    private int verticalSpacing = (int) AppUtils.dpToPx(5f);

    /**
     * Backing list handed to CircleSearchAdapter by reference, so loadPage mutates it in place and
     * then notifies the adapter.
     */
    private ArrayList<CircleBasicInformationBean> circles = new ArrayList<>();

    private EditText searchEditText;

    /**
     * One-based index of the last requested page. loadPage sets it before the request completes,
     * and onError puts the old value back.
     */
    private int page = 1;

    private TextView hintView;

    private View fadeView;
    private View cancelButton;
    /**
     * Current search request, kept so a newer loadPage call can unsubscribe it before starting its
     * own.
     */
    private Subscription subscription;

    /**
     * Pushes the status view's retry button up with 150dp of bottom padding. If the status view or
     * retry view is missing, the resulting exception is swallowed and nothing changes.
     */
    private void adjustRetryPadding() {
        // 调整下重试按钮
        try {
            getStatusView()
                    .findViewById(R.id.retry_view)
                    .setPadding(0, 0, 0, (int) AppUtils.dpToPx(150f));
        } catch (Exception ignored) {
            // nothing to do
        }
    }

    private void startFadeAnimation() {
        // Posted so the overlay has been attached and laid out before its layout params are read
        // and the animation starts.
        fadeView.post(() -> {
            float right = (UiUtils.getScreenWidth() - fadeView.getLayoutParams().width) / 2
                    - AppUtils.dpToPx(17f)
                    - searchEditText.getPaddingStart();

            // Fades the overlay from fully opaque to transparent over 400ms. The overlay is made
            // visible on start and set to GONE on end, which is also when the search field gets
            // its icon, hint and focus.
            ObjectAnimator animator = ObjectAnimator.ofFloat(fadeView, "alpha", 1, 0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    fadeView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    searchEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            R.drawable.ic_search_edit, 0, 0, 0
                    );
                    searchEditText.setHint("搜索圈子");
                    searchEditText.requestFocus();
                    searchEditText.requestLayout();

                    fadeView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.setDuration(400);
            animator.start();
        });
    }

    private void loadPage(int targetPage, String keyword) {
        // Cancels a still-running request so its late result cannot overwrite the new one, and
        // drops it from the base class's tracked subscriptions.
        if (this.subscription != null && !this.subscription.isUnsubscribed()) {
            this.subscription.unsubscribe();
            removeSubscription(subscription);
        }

        // Stored before the request so the Enter handler's duplicate check compares against the
        // last keyword sent, even if that request fails.
        this.keyword = keyword;
        hintView.setVisibility(View.GONE);

        // Old page is captured for rollback. For example, with page 2, onLoadMore calls
        // loadPage(3) and page becomes 3 at once; if the call fails, onError resets it to 2, so
        // the next load-more asks for page 3 again.
        final int page = this.page;
        this.page = targetPage;

        this.subscription = HairballApi.searchDiscover(keyword, "group", this.page, 10,
                new ErrorHandlingSubscriber(self) {
                    public void handleResponse(DiscoverDetailsResponse response) {
                        super.onNext(response);

                        // A response with no circle section counts as a finished, non-error load
                        // with the load-more footer hidden, whichever page was asked for.
                        if (response.getCircle() == null) {
                            onLoadFinished(false);

                            ((CircleSearchAdapter) adapter).hideLoadMore();

                            adjustRetryPadding();

                            return;
                        }

                        ArrayList<CircleBasicInformationBean> list = response.getCircle().getList();

                        // The first page replaces the whole list and later pages are merged onto
                        // the end. An empty later page shows the end-of-list message without
                        // touching the data.
                        if (targetPage == 1) {
                            onLoadFinished(false);

                            circles.clear();
                            circles.addAll(list);

                            ((CircleSearchAdapter) adapter).hideLoadMore();
                            ((CircleSearchAdapter) adapter).notifyDataSetChanged();

                            adjustRetryPadding();
                        } else {
                            if (list.isEmpty()) {
                                ((CircleSearchAdapter) adapter).showEndMessage("没有更多内容");
                            } else {
                                ((CircleSearchAdapter) adapter).resetLoadMore();

                                ListUtils.mergeList(circles, list, false, null);
                                ((CircleSearchAdapter) adapter).notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);

                        // Restores the page number from before this call, undoing the early
                        // assignment in loadPage.
                        SearchCircleActivity.this.page = page;

                        // A failed first page clears the old results and reports an error state. A
                        // failed later page keeps them and offers tap-to-retry in the footer.
                        if (targetPage == 1) {
                            onLoadFinished(true);

                            circles.clear();
                            ((CircleSearchAdapter) adapter).notifyDataSetChanged();
                        } else {
                            ((CircleSearchAdapter) adapter).showClickToLoad();
                        }

                        adjustRetryPadding();
                    }

                    // hands each emitted item to the typed handler
                    @Override
                    public void onNext(Object o) {
                        // Casts each emitted item to DiscoverDetailsResponse before handling it;
                        // any other type would throw ClassCastException here.
                        handleResponse((DiscoverDetailsResponse) o);
                    }
                });

        addSubscription(subscription);
    }

    /**
     * Does nothing when given null; otherwise opens the screen and plays the fade-in-from-right
     * transition.
     */
    public static void start(BaseActivity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SearchCircleActivity.class));
            activity.animateFadeRightIn();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        if (UiUtils.supportsTranslucentStatusBar(this)) {
            StatusBarUtils.adjustViewForStatusBar(self, findViewCached(R.id.layout_search));
            StatusBarUtils.adjustViewForStatusBar(self, findViewCached(R.id.tv_fade));
            StatusBarUtils.setTransparentStatusBar(this);
        }

        BlurBgView blurBgView = findViewCached(R.id.view_blur);
        // Blurs the activity below this one in the task manager's stack and uses it as this
        // screen's background.
        blurBgView.blurActivity(AppTaskManager.getInstance().getPreviousActivity(), false);

        cancelButton = findViewCached(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> onBackPressed());

        // Starts a delayed transition on the cancel button's parent so the visibility change just
        // below is animated instead of instant.
        TransitionManager.beginDelayedTransition((ViewGroup) cancelButton.getParent());

        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("换个关键词再试试", "", -1);
        // Error and no-network states share the same text and image.
        statusView.setErrorContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
        statusView.setNoNetworkContent(getString(R.string.state_hint_adapter_no_net), "", R.drawable.ic_image_failed);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void fetchData() {
        // Always restarts from page 1 with the current field text.
        loadPage(1, searchEditText.getText().toString());
    }

    @Override
    public void onLoadMore() {
        // Requests the page after the current one; if the request fails, onError's rollback leaves
        // page unchanged.
        loadPage(page + 1, searchEditText.getText().toString());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_circle;
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();

        // Fades the blurred background in on a hardware layer.
        findViewCached(R.id.view_blur).animate().alpha(1).withLayer();

        searchEditText = findViewCached(R.id.et_discover_search);
        fadeView = findViewCached(R.id.tv_fade);
        hintView = findViewCached(R.id.tv_friendly_hint);

        EditTextUtils.bindClearButton(searchEditText);

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-up of Enter. Enter key-down and all other keys return false
                // and pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

                    String text = searchEditText.getText().toString();
                    if (!NetworkStateUtils.isNetworkAvailable(self)) {
                        ToastUtils.showError(self.getString(R.string.no_net));
                    } else if (CommonUtils.isBlank(text)) {
                        ToastUtils.showError("输入点文字再试试");
                    } else if (TextUtils.equals(text, keyword) && page == 1) {
                        ToastUtils.showError("重复搜索!!");
                    } else {
                        searchEditText.clearFocus();
                        KeyboardHelper.hideKeyboard(searchEditText);
                        loadData();
                    }
                    // Enter key-up is consumed even when one of the checks above blocked the
                    // search.
                    return true;
                }
                return false;
            }
        });

        // Posted so focus is requested after the field has been laid out.
        searchEditText.post(() -> {
            searchEditText.requestFocus();
            searchEditText.requestLayout();
        });

        startFadeAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Plays the closing transition after the base class has handled back.
        animateFadeLeftIn();
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // One-dp divider using the 13dp horizontal and 5dp vertical margins from the fields.
        return new DividerDecoration.Builder(self)
                .setHeight((int) AppUtils.dpToPx(self, 1))
                .setColor(0x16ffffff)
                .setMargin(horizontalSpacing, verticalSpacing)
                .build();
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getCircleAdapter();
    }

    /**
     * Keyword of the most recent loadPage call; empty until the first search.
     */
    private String keyword = "";

    /**
     * Creates the adapter on the first call, bound to the shared circles list, and reuses it
     * afterwards. createAdapter goes through here.
     */
    protected CircleSearchAdapter getCircleAdapter() {
        if (adapter == null) {
            adapter = new CircleSearchAdapter(this, circles, getRecyclerView());
        }

        return (CircleSearchAdapter) adapter;
    }
}
