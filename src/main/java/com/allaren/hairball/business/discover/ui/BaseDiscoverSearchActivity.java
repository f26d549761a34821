/*
 * Provides the shared discover-search screen: a single-line search box, a keyword suggestion list,
 * a result area the subclass fills, an empty or no-result message, and a network-error layout.
 * Typing non-empty text fetches suggestions and shows the ASSOCIATION state. Pressing the IME
 * search key or tapping a suggestion switches to HAS_DATA and passes the keyword to the subclass's
 * onSearch. Every visibility change goes through showState, and the int state field it keeps is
 * also read by the retry handler and by subclasses. initData calls the subclass hook
 * initResultView before it attaches the text watcher, so text set in that hook starts no
 * suggestion request.
 */
package com.allaren.hairball.business.discover.ui;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.EditText;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.discover.adapter.KeywordSearchAdapter;
import com.allaren.hairball.model.response.DiscoverKeyWordResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;
import com.allaren.hairball.widget.blur.BlurBgView;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import rx.Subscription;

/**
 * Subclasses supply the result layout and onSearch. Clicks on the four ids registered in initView
 * arrive in onClick, so overriding subclasses call super.onClick to keep the retry and empty-view
 * handling.
 */
public abstract class BaseDiscoverSearchActivity extends BaseActivity implements View.OnClickListener, KeyboardVisibilityWatcher.KeyboardListener {

    /**
     * Swipe-back is off for the base screen; the detail subclass turns it back on.
     */
    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_discover;
    }

    /**
     * Exposed so subclasses can set text, hints and visibility once initView has assigned them.
     */
    protected EditText searchEditText;
    protected View closeButton;
    protected View cancelButton;
    private SkinCompatRecyclerView keywordList;

    private KeywordSearchAdapter keywordAdapter;
    /**
     * Rows shown by the suggestion adapter: searchKeyword puts the typed text first and then
     * appends the server's results.
     */
    private ArrayList<String> keywords = new ArrayList<>();

    private FrameLayout resultContainer;
    private TextView emptyView;
    /**
     * Original text of the empty view, kept so the EMPTY state can restore it after NO_DATA has
     * replaced it.
     */
    private CharSequence emptyText;
    private View netErrorLayout;

    /**
     * Unfinished suggestion request. Its own callbacks set it back to null, and it is passed to
     * removeSubscription when the text changes again before it finishes.
     */
    private Subscription searchSubscription;

    /**
     * Current search term: "" while the box is empty, otherwise the latest text or the tapped
     * suggestion. Subclasses read it when searching.
     */
    protected String keyword = "";

    /**
     * Called after the keyboard is hidden and the state is already HAS_DATA; the subclass fetches
     * and shows results for the keyword.
     */
    protected abstract void onSearch(String keyword);

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((BlurBgView) findViewCached(R.id.view_blur)).blurActivity(AppTaskManager.getInstance().getCurrentActivity(), false);
        emptyView = findViewCached(R.id.tv_empty_view);
        // Captured before any state change can overwrite the view's text.
        emptyText = emptyView.getText();
        initSearchView();
        resultContainer = findViewCached(R.id.layout_final_result);
        closeButton = findViewCached(R.id.btn_close);
        cancelButton = findViewCached(R.id.btn_cancel);
        netErrorLayout = findViewCached(R.id.layout_state_notnet);
        // Only these four ids are routed to onClick here; subclasses may register more.
        setClickListeners(this, R.id.btn_cancel, R.id.btn_close, R.id.retry_view, R.id.tv_empty_view);
        initKeywordList();
        // The subclass supplies the result layout through getResultLayoutId, and it is inflated into
        // the result container once.
        final View view = getLayoutInflater().inflate(getResultLayoutId(), null);
        // Inflated without a parent, so the FrameLayout's default layout params are used instead
        // of the root's layout_ attributes.
        resultContainer.addView(view);
    }

    @LayoutRes
    protected abstract int getResultLayoutId();

    /**
     * 可在 initView 和 initData 里面找到初始化时机
     */
    protected void initResultView() {

    }

    /**
     * Builds the suggestion list. A tap on a row writes the word into the box, hides the keyboard,
     * switches to HAS_DATA and runs onSearch with that word.
     */
    private void initKeywordList() {
        keywordList = findViewById(R.id.rv_search_list);
        keywordAdapter = new KeywordSearchAdapter(keywords, this, keywordList);
        keywordList.setLayoutManager(new LinearLayoutManager(this));
        keywordList.setAdapter(keywordAdapter);
        keywordAdapter.setOnItemClickListener((data, view, position) -> {
            String key = (String) data;
            // Set before setText so that the text watcher skips exactly this change and starts no
            // new suggestion request for the chosen word.
            ignoreTextChange = true;
            keyword = key;
            searchEditText.setText(key);
            searchEditText.setSelection(searchEditText.length());
            KeyboardHelper.hideKeyboard(searchEditText);
            // 3 is HAS_DATA. Switching before onSearch lets a subclass's failure handling move on
            // to NO_DATA afterwards.
            showState(3);
            onSearch(key);
        });
    }

    private void initSearchView() {
        searchEditText = findViewById(R.id.et_discover_search);
        EditTextUtils.bindClearButton(searchEditText);
        searchEditText.setSingleLine();
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setEnabled(true);
        searchEditText.setClickable(true);
        searchEditText.setLongClickable(true);
        // Focus is requested through TaskScheduler, not inline with the setup calls.
        TaskScheduler.schedule(() -> {
            searchEditText.requestFocus();
            searchEditText.requestLayout();
        });
        searchEditText.addFilter(new StringCleanInputFilter());
        // Entered text is capped by the length filter at 40.
        searchEditText.addFilter(new LengthLimitInputFilter(40));
        searchEditText.addFilter(new TrimInputFilter());
        // Handles only the IME search action; any other action returns false and is left to
        // default handling.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimmed, so text made only of spaces counts as empty and just shows the toast.
                String key = searchEditText.getText().toString().trim();
                if (TextUtils.isEmpty(key)) {
                    ToastUtils.showToast("请先输入关键字");
                } else {
                    KeyboardHelper.hideKeyboard(searchEditText);
                    showState(3);
                    onSearch(key);
                }
                handled = true;
            }
            return handled;
        });
    }

    /**
     * One-shot flag: when true, the next afterTextChanged call resets it and returns at once.
     */
    private boolean ignoreTextChange = false;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initResultView runs before the watcher is added, so text a subclass puts into the box
        // there causes no suggestion search.
        initResultView();
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                if (ignoreTextChange) {
                    ignoreTextChange = false;
                    return;
                }
                // Any unfinished suggestion request is handed to removeSubscription before the
                // next one can start.
                if (searchSubscription != null) {
                    removeSubscription(searchSubscription);
                }
                // An empty box returns to the EMPTY hint. Any other text, for example "ca",
                // becomes the keyword and fetches suggestions for "ca".
                if (len == 0) {
                    keyword = "";
                    showState(STATE_VIEW_CHECK.EMPTY);
                } else {
                    keyword = s.toString();
                    searchKeyword(keyword);
                    showState(STATE_VIEW_CHECK.ASSOCIATION);
                }
            }
        });
    }

    /**
     * Resets the suggestion list to the key alone and requests page 1 of suggestions. On success
     * the server's words are appended after the key.
     */
    public void searchKeyword(String key) {
        showState(STATE_VIEW_CHECK.ASSOCIATION);
        keywords.clear();
        // The typed text is always the first row, so it can be searched even when the server
        // returns no suggestions.
        keywords.add(key);
        keywordAdapter.notifyDataSetChanged();
        searchSubscription = HairballApi.searchKeyword(key, 1, new ErrorHandlingSubscriber(self) {

            public void onResponse(DiscoverKeyWordResponse response) {
                super.onNext(response);
                final ArrayList<String> res = response.getKeywords();
                if (res != null && response.getKeywords().size() > 0) {
                    // Drops the server's copy of the typed text so it is not listed twice. For key
                    // "cat" and result [cat, cats], the rows become [cat, cats]. ArrayList.remove
                    // drops only the first match.
                    if (res.contains(key)) {
                        res.remove(key);
                    }
                    keywords.addAll(res);
                    keywordAdapter.notifyDataSetChanged();
                }
                // Cleared on success and on error, so the next text change has no finished request
                // to remove.
                searchSubscription = null;
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                searchSubscription = null;
            }

            @Override
            public void onNext(Object o) {
                // Routes each emission to onResponse and casts it without a check.
                onResponse((DiscoverKeyWordResponse) o);
            }
        });
        addSubscription(searchSubscription);
    }

    @Override
    public void onKeyboardShown(int offset) {

    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
        // Fades the blurred background in once the screen is first visible.
        findViewCached(R.id.view_blur).animate().alpha(1f).withLayer();
    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade animation is applied after the default back handling.
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        // Blocks repeated taps on the same view for a short time before handling this one.
        UiUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.retry_view:
                KeyboardHelper.hideKeyboard(searchEditText);
                // checkNetwork also restores the normal views if the error layout was showing.
                if (checkNetwork()) {
                    // ASSOCIATION or NO_DATA repeats the suggestion request, HAS_DATA reruns the
                    // subclass search, and EMPTY or FAILED do nothing.
                    if (state == STATE_VIEW_CHECK.ASSOCIATION || state == STATE_VIEW_CHECK.NO_DATA) {
                        searchKeyword(searchEditText.getEditableText().toString());
                    } else if (state == STATE_VIEW_CHECK.HAS_DATA) {
                        onSearch(searchEditText.getEditableText().toString());
                    }
                } else {
                    ToastUtils.showError(getResources().getString(R.string.toast_network_non));
                }
                break;
            case R.id.tv_empty_view:
                // Tapping the hint leaves the screen only in EMPTY; in NO_DATA the same view
                // ignores taps.
                if (state == STATE_VIEW_CHECK.EMPTY) {
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * Int constants for the state field; source retention means the annotation leaves no runtime
     * trace.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface STATE_VIEW_CHECK {
        int HAS_DATA = 3;
        int ASSOCIATION = 2;
        int NO_DATA = 4;
        int EMPTY = 1;
        int FAILED = 5;
    }

    /**
     * Starts at EMPTY, so a first showState(EMPTY) changes no views and only runs the network
     * check.
     */
    public int state = STATE_VIEW_CHECK.EMPTY;

    /**
     * Sets visibility for the requested state, but only when it differs from the current one, and
     * then always runs the network check. Asking for the current state again therefore touches
     * only the network layout.
     */
    protected void showState(int state) {
        if (state != this.state) {
            switch (state) {
                case STATE_VIEW_CHECK.HAS_DATA:
                    resultContainer.setVisibility(View.VISIBLE);
                    keywordList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    break;
                case STATE_VIEW_CHECK.ASSOCIATION:
                    keywordList.setVisibility(View.VISIBLE);
                    resultContainer.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    break;
                case STATE_VIEW_CHECK.NO_DATA:
                    emptyView.setVisibility(View.VISIBLE);
                    keywordList.setVisibility(View.GONE);
                    resultContainer.setVisibility(View.GONE);
                    // NO_DATA replaces the hint text; EMPTY puts emptyText back.
                    emptyView.setText("诶? 简单点再试试");
                    break;
                case STATE_VIEW_CHECK.EMPTY:
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(emptyText);
                    keywordList.setVisibility(View.GONE);
                    resultContainer.setVisibility(View.GONE);
                    break;
                // FAILED records the state without touching views and returns before the network
                // check. checkNetwork uses it as a stepping stone so that the next showState call
                // sees a change.
                case STATE_VIEW_CHECK.FAILED:
                    this.state = state;
                    return;
            }
            this.state = state;
        }
        // Runs after every switch, so a missing connection overrides whatever the switch has just
        // shown.
        checkNetwork();
    }

    /**
     * @return 网络正常 true
     */
    protected boolean checkNetwork() {
        // When offline, the error layout replaces all three areas and false is returned. When
        // online with the error layout already gone, it returns true with no changes. Otherwise it
        // hides the error layout and reapplies the saved state.
        final boolean isNetConnected = NetworkMonitor.getInstance().isConnected();
        if (!isNetConnected) {
            netErrorLayout.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.GONE);
            keywordList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            if ((netErrorLayout.getVisibility() == View.GONE)) {
                return true;
            }
            netErrorLayout.setVisibility(View.GONE);
            final int preState = state;
            // 先切到 FAILED 再切回原状态, 强制刷新各视图的显示
            showState(STATE_VIEW_CHECK.FAILED);
            // The nested showState calls checkNetwork again, which now finds the error layout gone
            // and returns at once, so the recursion stops after one level.
            showState(preState);
        }
        return isNetConnected;
    }
}
