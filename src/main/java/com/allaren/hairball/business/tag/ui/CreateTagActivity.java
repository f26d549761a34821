/*
 * Searches server labels as the user types and returns one to the caller, offering to create a new
 * label when the typed keyword is not among the results. Each text change removes the pending
 * search, then clears the list on empty input or calls searchLabels with the trimmed text. The
 * reply is written into the activity's labels list through the adapter, with a placeholder bean of
 * id -1 carrying the keyword put first. Clicking the placeholder creates the label on the server
 * and clicking an existing one returns it at once; both set it as the "data" extra with RESULT_OK
 * and close.
 */
package com.allaren.hairball.business.tag.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.EditText;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.tag.adapter.TagAdapter;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.header.CircleHeaderAutoHide;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class CreateTagActivity extends BaseRefreshStateListActivity implements View.OnClickListener, KeyboardVisibilityWatcher.KeyboardListener {

    private EditText addTagInput;

    /**
     * Same list instance the TagAdapter displays; setTags and clearTags rewrite it in place.
     */
    private ArrayList<LabelBean> labels = new ArrayList<>();//标签

    private Subscription subscription;

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return getTagAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        //设置标签
        getSwipeRefreshLayout().setHeaderView(new CircleHeaderAutoHide(this, false));
        // Pull-to-refresh stays off and onRefresh does nothing; the list only changes through
        // typing.
        setRefreshEnabled(false);

        //绑定编辑框
        addTagInput = findViewById(R.id.et_add_tag);
        addTagInput.addFilter(new StringCleanInputFilter());
        addTagInput.addFilter(new LengthLimitInputFilter(10));
        addTagInput.addFilter(new TrimInputFilter());

        //绑定 点击监听器
        setClickListeners(this, R.id.btn_cancel);

        //绑定自动清除
        EditTextUtils.bindClearButton(addTagInput);

        //绑定监听文字变化
        addTagInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Removes the search started for the previous text if it is still pending;
                // completed searches set the field back to null, so only an in-flight one is
                // removed here.
                if (subscription != null) {//尝试移除上一个请求
                    removeSubscription(subscription);
                }

                // Empty input shows an empty list instead of querying with an empty keyword.
                if (length == 0) {
                    ((TagAdapter) adapter).clearTags();
                } else {
                    searchLabels(CommonUtils.trimWhitespace(s.toString()));
                }
            }
        });

        //沉浸式状态栏
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            // Extends the title bar under the transparent status bar: its top padding and its
            // height both grow by the status bar height, e.g. a 48px bar with 0 padding and a 24px
            // status bar becomes 72px tall with 24px padding, so its content keeps its place below
            // the status bar.
            View statusBarView = findViewCached(R.id.layout_title_bar);
            //padding 增加状态栏高度
            statusBarView.setPadding(statusBarView.getPaddingLeft(), statusBarView.getPaddingTop() + StatusBarUtils.getStatusBarHeight(App.appContext), statusBarView.getPaddingRight(), statusBarView.getPaddingBottom());
            //重设高度为增加状态栏高度
            statusBarView.getLayoutParams().height += StatusBarUtils.getStatusBarHeight(App.appContext);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_tag;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {

    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View view) {
        UiUtils.isFastClick(view);
        switch (view.getId()) {
            case R.id.btn_cancel:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    // 获取标签列表适配器
    protected TagAdapter getTagAdapter() {
        // Created on first use and kept in the base class's adapter field, so createAdapter and
        // the search callback share one instance bound to labels.
        if (adapter != null) return (TagAdapter) adapter;
        adapter = new TagAdapter(labels, new TagClickHandler(), this, getRecyclerView());
        return (TagAdapter) adapter;
    }

    // 网络请求 标签
    public void searchLabels(final String keyword) {
        // The field keeps the current request so the next keystroke can remove it; both callbacks
        // reset it to null once the request ends.
        subscription = HairballApi.getLabelsByTag(keyword,
                new ErrorHandlingSubscriber<List<LabelBean>>(this) {
                    @Override
                    public void onNext(List<LabelBean> labels) {
                        super.onNext(labels);
                        // Placeholder for creating the typed keyword as a new label; id -1 is what
                        // TagClickHandler checks to choose between creating and returning.
                        LabelBean newTag = new LabelBean();
                        newTag.setName(keyword);
                        newTag.setId(-1);

                        // The placeholder goes first unless the results already contain it by
                        // LabelBean's equals; e.g. typing "cat" with results [cats, catnip] shows
                        // [cat, cats, catnip]. A null or empty reply still yields a one-item list
                        // holding only the placeholder.
                        if (labels == null || labels.size() == 0 || !labels.contains(newTag)) {
                            if (labels == null) {
                                labels = new ArrayList<>();
                            }
                            labels.add(0, newTag);
                        }

                        getTagAdapter().setTags(labels);
                        setRefreshEnabled(false);
                        subscription = null;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        setRefreshEnabled(false);
                        subscription = null;
                    }
                });

        addSubscription(subscription);

    }

    public class TagClickHandler implements TagAdapter.OnTagClickListener {
        @Override
        public void onTagClick(LabelBean tag) {
            // A bean without a name is ignored, so nothing is created or returned.
            if (TextUtils.isEmpty(tag.getName())) {
                return;
            }
            if (tag.getId() == -1) {//创建标签
                //判断网络状态
                if (!NetworkMonitor.getInstance().isConnected()) {
                    ToastUtils.showError(R.string.toast_network_non);
                } else {
                    // Creates the label on the server; only a non-null reply is returned to the
                    // caller, otherwise the screen stays open.
                    HairballApi.addLabel(tag.getName(),
                            new LoadingSubscriber<LabelBean>(self, true) {
                                @Override
                                public void onNext(LabelBean label) {
                                    super.onNext(label);
                                    if (label != null) {
                                        //返回值
                                        Intent intent = getIntent();
                                        intent.putExtra("data", label);
                                        setResult(RESULT_OK, intent);

                                        onBackPressed();
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    super.onError(throwable);
                                }
                            });
                }
            } else {
                //点击已有标签 不请求服务器 直接返回该标签
                Intent intent = getIntent();
                intent.putExtra("data", tag);
                setResult(RESULT_OK, intent);

                onBackPressed();
            }
        }

    }
}
