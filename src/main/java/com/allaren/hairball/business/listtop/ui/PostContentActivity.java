/*
 * Edits a post's title, labels and media, then either returns the result to the caller or saves it
 * as a draft keyed by the "id" extra. Picker and editor screens report back through
 * onActivityResult under request codes 2, 3, 14, 15, 20 and 21, and each result is written into
 * PostContentAdapter. Adapter callbacks, keyboard visibility, foreground changes and ToggleEvent
 * bus events all lead back to updateMediaButtons and updateCommitColor, which re-derive their
 * state from the adapter's first media item. The shared destroyed flag and
 * zoomLayout.isAnimating() together decide whether back presses and touches are acted on while the
 * exit zoom runs.
 */
package com.allaren.hairball.business.listtop.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.business.listtop.detail.PostContentAdapter;
import com.allaren.hairball.data.CorrelationGuide;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.utils.status.PublishTask;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.layout.ZoomAnimRelativeLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑及发布帖子内容，单个视频、单个音乐/H5链接以及多个图片三者只能选其一
 * <p>
 * 可根据传入的 "type" 参数决定是否直接打开对应的媒体选择页面，跳转到{@link PictureActivity}
 *
 * @see PictureActivity
 * @see PostContentAdapter
 */
public class PostContentActivity extends BaseActivity implements View.OnClickListener, AppTaskManager.ForegroundListener, PostContentAdapter.PostContentListener, KeyboardVisibilityWatcher.KeyboardListener {

    /**
     * Read from the "key_location" extra; when it is null, finishWithAnimation skips the zoom and
     * exits through onBackPressed.
     */
    private RectF sourceRect;
    private ZoomAnimRelativeLayout zoomLayout;

    private RecyclerView recyclerView;
    private PostContentAdapter adapter;
    private TextView commitText;

    private View hideSoftButton;
    private View normalButtonLayout;
    private View softButtonLayout;

    private View addPictureButton;
    private View addVideoButton;
    private View addMusicButton;

    private TextView bigPictureButton;
    private TextView bigVideoButton;
    private TextView bigMusicButton;

    /**
     * Both animators are stopped by cancelAnimators before a new keyboard transition starts, so
     * two fades never write the same layouts at once.
     */
    private ValueAnimator hideAnimator;
    private ValueAnimator showAnimator;

    private PostContentEntity postEntity;
    private int postId;
    /**
     * Adapter position reported by onInsertPhoto where the next picked pictures are inserted; -1
     * means append, and an insert resets it to -1.
     */
    private int selectedIndex = -1;

    private View rootView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setClickListeners(this, R.id.iv_add_picture, R.id.iv_back, R.id.tv_commit, R.id.iv_hide_soft
                , R.id.iv_add_music, R.id.iv_add_video
                , R.id.btn_add_picture_big, R.id.btn_add_video_big, R.id.btn_add_music_big);
        recyclerView = findViewCached(R.id.recycler_main);
        recyclerView.clearFocus();
        hideSoftButton = findViewCached(R.id.iv_hide_soft);

        // The list starts with an empty media list; loadDraft or a picker result fills it later in
        // initData or onActivityResult.
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new PostContentAdapter(new ArrayList<>(), self, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
        commitText = findViewCached(R.id.tv_commit);
        addPictureButton = findViewCached(R.id.iv_add_picture);
        addVideoButton = findViewCached(R.id.iv_add_video);
        addMusicButton = findViewCached(R.id.iv_add_music);

        bigPictureButton = findViewCached(R.id.btn_add_picture_big);
        bigVideoButton = findViewCached(R.id.btn_add_video_big);
        bigMusicButton = findViewCached(R.id.btn_add_music_big);

        normalButtonLayout = findViewCached(R.id.layout_normal_btn);
        softButtonLayout = findViewCached(R.id.layout_soft_btn);

        // Only the small music button is hidden when links are unsupported; the big music button
        // keeps its own enabled state.
        addMusicButton.setVisibility(CorrelationGuide.isSupported() ? View.VISIBLE : View.GONE);

        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }

        // A true flag redraws the list only when the first media item exists and has not parsed
        // successfully.
        addSubscription(RxBus.getInstance().toObservable(ToggleEvent.class).subscribe(event -> {
            refreshIfParsed(event.flag);
        }));
        zoomLayout = findViewCached(R.id.layout_zoom);
        rootView = findViewCached(R.id.ll_root);
    }

    @Override
    protected boolean isCreateAllowed() {
        // Creation is refused without an intent or without an "id" of at least 1; a missing extra
        // reads as -1, so it is refused too.
        Intent intent = getIntent();
        if (intent != null) {
            int id = intent.getIntExtra("id", -1);
            if (id >= 1) {
                postId = id;
            } else {
                return false;
            }
            // sourceRect is read before deferring to the base check, so it is set whenever
            // creation goes ahead.
            sourceRect = intent.getParcelableExtra("key_location");
            return super.isCreateAllowed();
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_content;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A missing "type" (-1) restores the draft; 1, 2 and 3 open the picture, video and link
        // pickers; any other value opens nothing.
        int type = getIntent().getIntExtra("type", -1);

        if (type == -1) {
            loadDraft();
        } else {
            pickMedia(type);
        }

        // postEntity is only assigned in loadDraft, so a title is restored only from a draft and
        // never when a picker is opened directly.
        if (postEntity != null) {
            adapter.setTitle(postEntity.getTitle());
        }

        updateCommitColor();

        // Unregistered in onDestroy.
        AppTaskManager.getInstance().addListener(this);
    }

    private void loadDraft() {
        // Returns null when no draft exists for postId; the adapter then stays empty.
        PostContentEntity entity = PublishTask.loadDraft(postId);

        if (entity != null) {
            List<LabelBean> labels = entity.getLabels();
            adapter.setLabels((ArrayList<LabelBean>) labels);

            postEntity = entity;
            List<PublishMediaBean> imgs = entity.getImgs();
            // Cached media are removed before the first item's type is read, so the type check
            // sees the list as it is after removal.
            PublishTask.removeCachedMedia(imgs);

            // The first item decides how the whole list is loaded: audio or HTML replaces the
            // media, video becomes the single media item, and anything else appends every item as
            // a picture.
            if (imgs.size() > 0) {
                PublishMediaBean bean = imgs.get(0);
                if (bean.isAudio() || bean.isHtml()) {
                    adapter.resetMedia(bean);
                } else if (bean.isVideo()) {
                    adapter.setSingleMedia(bean);
                } else {
                    adapter.appendMedia(imgs);
                }
            }
        }

        // Runs even without a draft, so the buttons start enabled for an empty post.
        updateMediaButtons();
    }

    /**
     * Enables only the buttons compatible with the first media item: none gives all three, a video
     * gives only video, audio or HTML gives only link, and any other item gives only picture.
     */
    private void updateMediaButtons() {
        PublishMediaBean bean = adapter.getFirstMedia();
        if (bean == null) {
            addPictureButton.setEnabled(true);
            addMusicButton.setEnabled(true);
            addVideoButton.setEnabled(true);

            setButtonState(bigPictureButton, true, R.drawable.ic_post_photo_enable_theme);
            setButtonState(bigVideoButton, true, R.drawable.ic_post_video_enable_theme);
            setButtonState(bigMusicButton, true, R.drawable.ic_post_link_enable_theme);
        } else {
            if (bean.isVideo()) {
                setButtonState(bigPictureButton, false, R.drawable.ic_post_photo_disable);
                setButtonState(bigVideoButton, true, R.drawable.ic_post_video_enable_theme);
                setButtonState(bigMusicButton, false, R.drawable.ic_post_link_disable);
            } else if (bean.isAudio() || bean.isHtml()) {
                setButtonState(bigPictureButton, false, R.drawable.ic_post_photo_disable);
                setButtonState(bigVideoButton, false, R.drawable.ic_post_video_disable);
                setButtonState(bigMusicButton, true, R.drawable.ic_post_link_enable_theme);
            } else {
                setButtonState(bigPictureButton, true, R.drawable.ic_post_photo_enable_theme);
                setButtonState(bigVideoButton, false, R.drawable.ic_post_video_disable);
                setButtonState(bigMusicButton, false, R.drawable.ic_post_link_disable);
            }

            // The small buttons follow the same rule as the big ones, but without icon or color
            // changes.
            addVideoButton.setEnabled(bean.isVideo());
            addMusicButton.setEnabled(bean.isAudio() || bean.isHtml());
            addPictureButton.setEnabled(!(bean.isAudio() || bean.isVideo() || bean.isHtml()));
        }
    }

    @SuppressWarnings("deprecation")
    private void setButtonState(TextView button, boolean enable, @DrawableRes int smallIconId) {
        // Acts only when the enabled state actually changes; asking for the current state leaves
        // the text color and icon as they are.
        if (enable && !button.isEnabled()) {
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.theme_main_color));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, smallIconId, 0, 0);
        } else if (!enable && button.isEnabled()) {
            button.setEnabled(false);
            button.setTextColor(0xff4a4a4a);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, smallIconId, 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consumes the back key so handleBack can offer the draft dialog instead of closing at
            // once.
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAudioClosed() {
        updateCommitColor();
        updateMediaButtons();
    }

    private void refreshIfParsed(boolean toggleStatus) {
        if (toggleStatus) {
            PublishMediaBean bean = adapter.getFirstMedia();
            // Nothing to redraw without media or once parsing has already succeeded.
            if (bean == null || bean.isParseSuccess()) {
                return;
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEditCover() {
        // The chosen cover comes back under request code 21, where it is uploaded.
        PictureActivity.startSingleChoice(this, 21);
    }

    public void pickMedia(int type) {
        switch (type) {
            case 1:
                // Picture results arrive under code 2; the current media count is passed to the
                // picker.
                PictureActivity.startPicker(this, 2, adapter.getMediaList().size());
                break;
            case 2:
                PictureActivity.startVideoChoice(this, 14);
                break;
            case 3:
                PublishMediaBean bean = adapter.getFirstMedia();
                // Pre-fills the link screen only when the current media is audio or HTML;
                // otherwise it gets null.
                String link = bean != null && (bean.isAudio() || bean.isHtml()) ? bean.getLink() : null;
                recyclerView.clearFocus();
                AddLinkActivity.start(this, 15, link);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEditDescription(String content, String subContent) {
        // The edited text returns under request code 20.
        PostContentChangeLinkDes.launch(this, content, subContent);
    }

    @Override
    public void onInsertPhoto(int position) {
        // Only records where to insert; the pictures are inserted later, when the request code 2
        // result arrives.
        selectedIndex = position;
        updateCommitColor();
    }

    @Override
    public void onForegroundChanged(boolean foreground) {
        if (!foreground) {
            return;
        }
        // Refreshes only when removeCachedMedia reports a change, and never once finishing has
        // begun.
        if (!destroyed && PublishTask.removeCachedMedia(adapter.getMediaList())) {
            adapter.notifyDataSetChanged();
            updateMediaButtons();
        }
    }

    @Override
    public void onMediaDeleted(int position) {
        updateCommitColor();
        updateMediaButtons();
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only RESULT_OK results are handled. Codes: 3 labels, 2 pictures, 14 video, 15 link, 20
     * description, 21 cover. The early returns below skip the final updateCommitColor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    // Label results replace the adapter's labels and scroll back to the top.
                    ArrayList labels = data.getParcelableArrayListExtra("data");
                    adapter.setLabels(labels);
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                    break;
                case 2:
                    List<PublishMediaBean> mediaList = PublishMediaBean.createPublishMediaBean(data.getParcelableArrayListExtra("imageUrls"));

                    // Appending to an empty list scrolls to the top: with a previous size of 0,
                    // three new pictures leave the view at position 0.
                    if (selectedIndex == -1) {
                        int size = adapter.getMediaList().size();
                        adapter.appendMedia(mediaList);
                        if (size == 0) {
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                        }
                    } else {
                        adapter.insertMedia(mediaList, selectedIndex);
                        selectedIndex = -1;
                    }

                    updateMediaButtons();

                    break;
                case 14:
                    List<PublishMediaBean> videos = data.getParcelableArrayListExtra("imageUrls");
                    // Exactly one video is accepted; an empty, null or multi-item result only
                    // shows an error.
                    if (videos != null && videos.size() == 1) {
                        adapter.setSingleMedia(videos.get(0));
                        updateMediaButtons();
                    } else {
                        ToastUtils.showError("视频插入失败");
                    }
                    // 不中断，继续按链接结果处理
                case 15:
                    // Code 14 falls through to this branch, so a video result that also carried a
                    // "data" string would have the link replace the video.
                    String link = data.getStringExtra("data");
                    if (link != null) {
                        PublishMediaBean bean = adapter.getFirstMedia();
                        // Picking the same link again keeps the existing parsed HTML item and its
                        // parse state instead of rebuilding it.
                        if (bean != null && bean.isHtml() && bean.isParseSuccess() && TextUtils.equals(bean.getLink(), link)) {
                            return;
                        }
                        // A new "link" item replaces whatever media was there before, whether
                        // pictures, video or audio.
                        bean = new PublishMediaBean();
                        bean.setFileType("link");
                        bean.setLink(link);
                        adapter.resetMedia(bean);

                        updateMediaButtons();
                    }
                    break;
                case 20:
                    // The description result reuses the link variable and stores the text as the
                    // adapter's description.
                    link = data.getStringExtra("data");
                    adapter.updateDescription(link);
                    break;
                case 21:
                    // The cover is uploaded only when an item was returned and the network is
                    // available; each failure shows an error and returns.
                    final PublishMediaBean media = data.getParcelableExtra("imageUrl");

                    if (media == null) {
                        ToastUtils.showError("选择失败");
                        return;
                    }

                    if (!NetworkStateUtils.isNetworkAvailable(this)) {
                        ToastUtils.showError("无网络, 修改封面失败");
                        return;
                    }

                    showDialog(false);
                    UploadDispatcher.getInstance().upload(media, new UploadDispatcher.UploadCallback() {
                        @Override
                        public void onProgress(int percent) {
                        }

                        @Override
                        public void onSuccess(LoadResult result) {
                            // The upload can finish after the screen is gone, so both callbacks
                            // check isDestroyed before touching views. On success the uploaded
                            // path becomes both the item's url and its cover.
                            if (!isDestroyed()) {
                                hideLoading();
                                media.setUrl(result.getPath());
                                media.setCover(result.getPath());
                                adapter.updateCover(media);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            if (!PostContentActivity.this.isDestroyed()) {
                                hideLoading();
                                ToastUtils.showError("封面上传失败");
                            }
                        }
                    });

                    break;
            }

            // Reached only when no branch returned early.
            updateCommitColor();
        }
    }

    @Override
    public void onBackPressed() {
        // While the zoom animation runs, back is ignored unless destroyed is already set, so
        // finishWithAnimation's own calls still get through. Animators are cancelled first so
        // keyboard fades stop before the screen closes.
        if (destroyed || !zoomLayout.isAnimating()) {
            cancelAnimators();
            super.onBackPressed();
            animateFadeDownOut();
        }
    }

    private void handleBack() {
        if (destroyed || !zoomLayout.isAnimating()) {
            // A post with no media, an empty title and no labels has nothing worth keeping, so its
            // draft is deleted without asking.
            if (adapter.getMediaList().size() == 0 && TextUtils.isEmpty(adapter.getTitle()) && adapter.getLabels().size() == 0) {
                PublishTask.deleteDraft(postId);
                onBackPressed();
            } else {
                showSaveDraftDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including hiding the keyboard, first goes through the rapid-click guard.
        UiUtils.ignoreRapidClick(v);

        switch (v.getId()) {
            case R.id.iv_back:
                handleBack();
                break;
            case R.id.tv_commit:

                // Checks run in a fixed order: a first media item still parsing blocks everything.
                // The title is then required unless the two flags, set from isHtml and isAudio,
                // are true. After that labels are required, and finally some media.
                boolean hasParseTask = false;
                boolean parsed = false;
                PublishMediaBean bean = adapter.getFirstMedia();
                if (bean != null) {
                    parsed = bean.isHtml();
                    hasParseTask = bean.isAudio();
                    if (bean.isParsing()) {
                        ToastUtils.showError(R.string.toast_post_content_parsing);
                        return;
                    }
                }
                if (!hasParseTask && !parsed && TextUtils.isEmpty(adapter.getTitle())) {
                    ToastUtils.showError(R.string.toast_post_content_empty_title);
                    return;
                }
                if (adapter.getLabels().size() == 0) {
                    ToastUtils.showError(R.string.toast_post_content_empty_tag);
                    return;
                }

                if (bean == null) {
                    if (CorrelationGuide.isSupported()) {
                        ToastUtils.showError(R.string.toast_post_content_empty);
                    } else {
                        ToastUtils.showError(R.string.toast_post_content_empty_non_link);
                    }
                    return;
                }
                // Disabling the commit button stops a second tap from returning the entity twice.
                v.setEnabled(false);
                saveEntity(true);
                break;
            case R.id.btn_add_picture_big:
            case R.id.iv_add_picture:
                // The limit counts every media item, whatever its type.
                if (adapter.getMediaList().size() >= 9) {
                    ToastUtils.showError(R.string.toast_post_content_max_picture);
                    return;
                }
                pickMedia(1);
                break;
            case R.id.btn_add_video_big:
            case R.id.iv_add_video:
                pickMedia(2);
                break;
            case R.id.btn_add_music_big:
            case R.id.iv_add_music:
                pickMedia(3);
                break;
            case R.id.iv_hide_soft:
                KeyboardHelper.hideKeyboard(v);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppTaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onKeyboardShown(final int keyboardHeight) {
        cancelAnimators();
        // The bottom padding is the keyboard height plus 41dp, so the last rows can scroll above
        // the keyboard and the button bar resting on it; for example, 800px at density 3 gives
        // 923px.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), (int) (keyboardHeight + AppUtils.dpToPx(41.0f)));
        hideSoftButton.setVisibility(View.VISIBLE);

        normalButtonLayout.setVisibility(View.GONE);
        softButtonLayout.setVisibility(View.VISIBLE);
        softButtonLayout.setAlpha(0f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) softButtonLayout.getLayoutParams();
        if (params != null) {
            // The bottom margin puts the soft button bar directly above the keyboard.
            params.setMargins(0, 0, 0, keyboardHeight);
            softButtonLayout.setLayoutParams(params);
        }

        // A single-value animator is used only for its fraction, which fades the bar from 0 to 1
        // over 500ms.
        showAnimator = ValueAnimator.ofFloat(1.0f);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float fraction = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = animation.getAnimatedFraction();

                softButtonLayout.setAlpha(fraction);
            }
        });
        showAnimator.setDuration(500L);
        showAnimator.start();
    }

    @Override
    public void onKeyboardHidden() {
        cancelAnimators();

        // All four sides go to zero rather than back to the padding the list had before.
        recyclerView.setPadding(0, 0, 0, 0);
        softButtonLayout.setAlpha(1.0f);
        softButtonLayout.setVisibility(View.GONE);

        // The normal bar fades in by fraction. A visible soft bar would fade twice as fast: at
        // fraction 0.25 its alpha is 0.5, and at 0.5 it is hidden and its alpha reset to 1.
        hideAnimator = ValueAnimator.ofFloat(1.0f);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float fraction = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = animation.getAnimatedFraction();

                normalButtonLayout.setAlpha(fraction);
                if (softButtonLayout.getVisibility() != View.GONE) {
                    float alpha = 1 - fraction * 2;
                    if (alpha <= 0) {
                        softButtonLayout.setVisibility(View.GONE);
                        softButtonLayout.setAlpha(1.0f);
                    } else {
                        softButtonLayout.setAlpha(alpha);
                    }

                }
            }
        });
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Alpha is set to 0 before the bar becomes visible, so it never shows at full
                // opacity before the first update.
                normalButtonLayout.setAlpha(0);
                normalButtonLayout.setVisibility(View.VISIBLE);
            }
        });
        hideAnimator.setDuration(500L);
        hideAnimator.start();
    }

    /**
     * Update listeners are removed before cancelling, so a cancelled animator writes no more alpha
     * values. The hide animator's start listener is left attached.
     */
    private void cancelAnimators() {
        if (hideAnimator != null) {
            hideAnimator.removeAllUpdateListeners();
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
        }
        if (showAnimator != null) {
            showAnimator.removeAllUpdateListeners();
            if (showAnimator.isRunning()) {
                showAnimator.cancel();
            }
        }
    }

    @Override
    public void onParseStateChanged(boolean changed) {
        updateCommitColor();
    }

    @Override
    public void onTitleLengthChanged(int length) {
        updateCommitColor();
    }

    public void updateCommitColor() {
        // Only sets the color; commit does its own checks in onClick. With media and labels, the
        // text is clickable when the first item is audio or HTML and not parsing, or when the
        // title is non-empty. For example, one picture, labels and an empty title stay
        // unclickable.
        if (adapter.getMediaList() == null || adapter.getMediaList().size() == 0 || adapter.getLabels() == null || adapter.getLabels().size() == 0) {
            commitText.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_unclickable_grounding));
        } else {
            PublishMediaBean bean = adapter.getMediaList().get(0);
            if (!bean.isAudio() && !bean.isHtml() || bean.isParsing()) {
                if (!TextUtils.isEmpty(adapter.getTitle())) {
                    commitText.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
                } else {
                    commitText.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_unclickable_grounding));
                }
            } else {
                commitText.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
            }
        }
    }

    private void saveEntity(boolean publish) {
        // The entity is built from the adapter's current state, with postId as its group id.
        PostContentEntity entity = new PostContentEntity();
        entity.setLabels(adapter.getLabels());
        entity.setToken(UserSession.getToken());
        entity.setTitle(adapter.getTitle());
        entity.setImgs(adapter.getMediaList());
        entity.setGroupId(postId);
        entity.setTranspond(adapter.isPrivateMode());
        if (publish) {
            Intent intent = getIntent();
            // The entity is added to the launching intent and returned with RESULT_OK; drafts are
            // saved through PublishTask instead.
            intent.putExtra("send_entity", entity);
            setResult(RESULT_OK, intent);
            finishWithAnimation();
        } else {
            PublishTask.saveDraft(entity);
        }
    }

    public void showSaveDraftDialog() {
        DialogFactory.TypeDialogConfig config = new DialogFactory.TypeDialogConfig(1, this);
        // Primary discards the draft and secondary saves it; both then close through
        // onBackPressed.
        DialogFactory.TwoActionListener listener = new DialogFactory.TwoActionListener() {

            @Override
            public void onPrimaryAction() {
                PublishTask.deleteDraft(postId);
                onBackPressed();
            }

            @Override
            public void onSecondaryAction() {
                saveEntity(false);
                onBackPressed();
            }
        };

        Dialog dialog = DialogFactory.createDialog(DialogFactory.DIALOG_SAVE_OR_CLEAR, config, listener);
        if (dialog != null) {
            dialog.show();
        }
    }

    protected void finishWithAnimation() {
        // A repeat call after finishing has started only backs out once no zoom is running.
        if (destroyed) {
            if (!zoomLayout.isAnimating()) {
                onBackPressed();
            }
        } else {
            // Set before anything else, so touches, back presses and foreground refreshes are
            // ignored from here on.
            destroyed = true;

            KeyboardHelper.hideKeyboard(recyclerView);

            if (sourceRect == null) {
                onBackPressed();
            } else {
                cancelAnimators();

                // A zero-duration zoom sets the start state before the layout is configured; the
                // 500ms zoom from sourceRect to the screen minus the navigation bar follows.
                zoomLayout.zoomBetween(new RectF(), new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(this)), 0, false);
                zoomLayout.setBackdropColor(getResources().getColor(R.color.theme_first_color))
                        .setAlignTop(false)
                        .setCircleClip(true)
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The animated value drives the root view's alpha, and the
                                // overlay's alpha is 1 minus that value, so the overlay
                                // strengthens as the content fades.
                                float alpha = (float) animation.getAnimatedValue();

                                rootView.setAlpha(alpha);
                                zoomLayout.setOverlayColor(UiUtils.withAlpha(0xff885dbc, 1f - alpha));
                            }
                        })
                        .setAnimatorListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // The activity finishes only when the zoom ends.
                                finish();
                                clearTransition();
                            }
                        });

                zoomLayout.zoomBetween(sourceRect, new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(this)), 500L, true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are swallowed while the zoom runs and after finishing has started.
        if (zoomLayout.isAnimating() || destroyed) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
