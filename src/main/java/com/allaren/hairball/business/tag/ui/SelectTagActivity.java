/*
 * Lets the user assemble up to 8 labels from three sources: history read from UserSettings,
 * recommendations loaded from DiskCache and then the server, and new labels made in
 * CreateTagActivity under request code 10. The starting selection comes from the launching
 * intent's "data" list in isCreateAllowed; initData renders cached recommendations, the selection,
 * history and network recommendations, then wires clicks. Each addition or removal updates
 * selectedTags, the selected layout, the count text and the empty view, and passes the label to
 * toggleLabelSelection of the history and recommend layouts. finish always returns selectedTags as
 * "data" with RESULT_OK.
 */
package com.allaren.hairball.business.tag.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UserSettings;
import com.allaren.hairball.widget.layout.AutoLineFeedLayout;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectTagActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Current selection, newest first; addTag stops at 8, but a longer list from the launching
     * intent is kept as given.
     */
    private ArrayList<LabelBean> selectedTags = new ArrayList<>();
    private ArrayList<LabelBean> historyTags = new ArrayList<>();
    /**
     * Every recommended label shown so far, from cache and network, used to skip duplicates when
     * the network reply arrives.
     */
    private ArrayList<LabelBean> recommendTags = new ArrayList<>();
    private TextView countView;
    private AutoLineFeedLayout selectedLayout;
    private AutoLineFeedLayout historyLayout;
    private AutoLineFeedLayout recommendLayout;

    private View historyParent;
    private View emptyView;
    private View recommendTitle;

    @SuppressLint("DefaultLocale")
    private void updateCountText() {
        // Shows the size capped at 8, so 3 tags read "(3/8)" and a 10-tag incoming list still
        // reads "(8/8)".
        countView.setText(String.format("已选标签 (%d/%d)", selectedTags.size() > 8 ? 8 : selectedTags.size(), 8));
    }

    private void bindListeners() {
        //点击已选标签 移除
        selectedLayout.setTagClickListener((tagView, tagBean) -> {
            // Removal matches by LabelBean's equals; the bean is unmarked before both other
            // layouts toggle it, so they see it as no longer selected.
            selectedTags.remove(tagBean);
            selectedLayout.removeView(tagView);
            tagBean.setSelect(false);
            historyLayout.toggleLabelSelection(tagBean);
            recommendLayout.toggleLabelSelection(tagBean);
            updateCountText();
            emptyView.setVisibility(selectedTags.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        });
        //点击 历史标签
        historyLayout.setTagClickListener((tagView, tagBean) -> addTag(tagBean));
        //点击 “推荐”标签
        recommendLayout.setTagClickListener((tagView, tagBean) -> addTag(tagBean));
    }

    //网络请求，获取推荐标签列表
    private void fetchRecommendTags() {
        addSubscription(HairballApi.getLabelList(new ErrorHandlingSubscriber<List<LabelBean>>(this) {

            @Override
            public void onNext(List<LabelBean> labels) {
                super.onNext(labels);
                if (labels != null) {
                    for (int i = 0; i < labels.size(); i++) {
                        //去重
                        LabelBean item = labels.get(i);
                        // Network labels already present, for example from the disk cache loaded
                        // earlier in initData, are skipped; new ones are appended after them.
                        if (!recommendTags.contains(item)) {
                            recommendTags.add(item);
                            recommendLayout.addLabel(item, false, false);
                        }
                    }
                    // Runs after the additions so newly shown recommendations that are already
                    // selected get their selected state.
                    recommendLayout.toggleLabelsSelection(selectedTags);//设置已经选了的标签
                }
                // The section title is hidden only when neither cache nor network produced a
                // recommendation; onError applies the same rule.
                if (recommendTags.isEmpty()) {
                    recommendTitle.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                if (recommendTags.isEmpty()) {
                    recommendTitle.setVisibility(View.GONE);
                }
            }
        }));
    }

    //Toast提示  最多选择8个标签
    @SuppressLint("DefaultLocale")
    private void showMaxTagToast() {
        ToastUtils.showError(R.string.toast_post_content_max_tag);
    }

    //推荐标签的缓存键
    public static String getLabelsUrl() {
        return "label/getLabels";
    }

    //推荐标签的缓存
    private void loadCachedTags() {
        List<LabelBean> cachedTags = DiskCache.getInstance().getList(getLabelsUrl(), LabelBean.class);
        if (cachedTags != null && cachedTags.size() > 0) {

            recommendTags.addAll(cachedTags);
            recommendLayout.populateLabels(cachedTags, false, false, false);
            recommendLayout.toggleLabelsSelection(selectedTags);
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        countView = findViewCached(R.id.tv_label_select_count);

        selectedLayout = findViewCached(R.id.layout_label_select);
        historyLayout = findViewCached(R.id.layout_label_history);
        recommendLayout = findViewCached(R.id.layout_label_recommend);

        historyParent = findViewCached(R.id.layout_history_parent);
        emptyView = findViewCached(R.id.view_empty);
        recommendTitle = findViewCached(R.id.tv_recommend);

        setClickListeners(this, R.id.layout_add_tag, R.id.btn_save);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Loaded before fetchRecommendTags so cached labels are already in recommendTags when the
        // network reply is deduplicated.
        loadCachedTags();//推荐标签的缓存

        //沉浸式状态栏
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            View statusBarView = findViewCached(R.id.layout_title_bar);
            //padding 增加状态栏高度
            statusBarView.setPadding(statusBarView.getPaddingLeft(), statusBarView.getPaddingTop() + StatusBarUtils.getStatusBarHeight(App.appContext), statusBarView.getPaddingRight(), statusBarView.getPaddingBottom());
            //重设高度为增加状态栏高度
            statusBarView.getLayoutParams().height += StatusBarUtils.getStatusBarHeight(App.appContext);
        }

        refreshSelectedTags();//设置选择了的标签

        loadHistoryTags();//获取历史标签

        fetchRecommendTags();//网络请求，获取推荐标签列表

        bindListeners();//绑定监听器
    }

    @Override
    protected boolean isCreateAllowed() {
        ArrayList<LabelBean> list = getIntent().getParcelableArrayListExtra("data");
        // Without the extra the selection starts empty.
        if (list != null) {
            selectedTags.addAll(list);
        }
        return super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chose_tag;
    }

    @Override
    public void finish() {
        // Every exit, back key included, returns RESULT_OK with the current selection; only the
        // save button refuses an empty list.
        Intent intent = getIntent();
        intent.putParcelableArrayListExtra("data", selectedTags);
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Matches the request code used when opening CreateTagActivity; the returned label
                // is marked selected and goes through addTag, so the limit and duplicate check
                // still apply, and super is skipped for this case.
                case 10: {
                    LabelBean tag = data.getParcelableExtra("data");
                    if (tag != null) {
                        tag.setSelect(true);
                        addTag(tag);
                    }
                    return;
                }
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View view) {
        UiUtils.isFastClick(view);
        switch (view.getId()) {
            //点击 添加新标签
            case R.id.layout_add_tag:
                // At the limit the creator is not opened, since addTag would refuse whatever it
                // returned.
                if (selectedTags.size() >= 8) {
                    ToastUtils.showError(R.string.toast_post_content_max_tag);
                } else {//添加新标签页
                    startActivityForResult(new Intent(self, CreateTagActivity.class), 10);
                    animateFadeRightIn();
                }
                break;
            //点击 保存 退出
            case R.id.btn_save:
                // An empty selection cannot be saved; otherwise onBackPressed closes the screen
                // and finish returns the selection.
                if (selectedTags.size() == 0) {
                    ToastUtils.showError("最少选择一个标签");
                } else {
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    // 设置选择了的标签
    @SuppressLint("DefaultLocale")
    public void refreshSelectedTags() {
        if (selectedTags != null) {
            // Rebuilds the selected layout from scratch and resyncs both other layouts, which is
            // how the list from the intent is first shown.
            selectedLayout.removeAllViews();
            selectedLayout.populateLabels(selectedTags, false, false, true);
            emptyView.setVisibility(selectedTags.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            updateCountText();
            recommendLayout.toggleLabelsSelection(selectedTags);
            historyLayout.toggleLabelsSelection(selectedTags);
        }
    }

    // 获取历史标签并显示
    public void loadHistoryTags() {
        List<LabelBean> history = UserSettings.getLabelHistory();
        // A null history hides the whole section; an empty list still shows it, with no labels.
        if (history != null) {
            historyParent.setVisibility(View.VISIBLE);
            historyTags.clear();
            historyTags.addAll(history);
            historyLayout.populateLabels(history, false, false, false);
            historyLayout.toggleLabelsSelection(selectedTags);
        } else {
            historyParent.setVisibility(View.GONE);
        }
    }

    public void addTag(LabelBean tag) {
        if (tag == null) return;

        // The limit check comes before the duplicate check, so at 8 tags even an already selected
        // one triggers the toast.
        if (selectedTags.size() >= 8) {
            showMaxTagToast();
        } else {
            if (selectedTags.contains(tag)) return;//判断是否存在于已选标签列表中
            // The object from newInstance, marked selected, is what the list and layouts receive;
            // inserting at index 0 shows the latest pick first, and the empty view is always
            // hidden afterwards.
            LabelBean item = tag.newInstance();
            item.setSelect(true);

            selectedTags.add(0, item);
            emptyView.setVisibility(selectedTags.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            updateCountText();
            selectedLayout.addLabel(item, true, true);
            recommendLayout.toggleLabelSelection(item);
            historyLayout.toggleLabelSelection(item);
        }
    }
}
