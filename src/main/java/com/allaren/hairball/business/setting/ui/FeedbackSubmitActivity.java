/*
 * Screen for writing one feedback message, with a contact field, a type choice (0, 1 or 2) and at
 * most one photo picked through PictureActivity. The `media` field holds the picked photo:
 * `onActivityResult` sets it, the delete button clears it, the upload fills in its server URL and
 * `submitFeedback` reads that URL. The commit button is enabled only while the question holds
 * non-blank text. A commit first checks the network, then `uploadPhotoAndSubmit` uploads any photo
 * before `submitFeedback` posts the request and closes the screen on success.
 */
package com.allaren.hairball.business.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.request.FeedBackSubmitBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.regex.Matcher;

public class FeedbackSubmitActivity extends BaseActivity implements View.OnClickListener {

    private EditText questionEdit;
    private EditText phoneEdit;
    private ImageView bugTypeIcon;
    private ImageView suggestTypeIcon;
    private ImageView helpTypeIcon;
    private TextView bugTypeText;
    private TextView suggestTypeText;
    private TextView helpTypeText;
    /**
     * Picked photo, or null when none is attached. While it is non-null a commit uploads it before
     * submitting.
     */
    private PublishMediaBean media;
    private AdoreImageView photoView;
    private View deletePhotoView;
    private TextView commitView;
    /**
     * Starts at 0, the code used by the bug option, so a commit without any type tap sends type
     * "0".
     */
    private int feedbackType = 0;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        questionEdit = findViewCached(R.id.et_question);
        // The question is capped at 200 characters by the input filter.
        questionEdit.addFilter(new LengthLimitInputFilter(200));
        phoneEdit = findViewCached(R.id.et_phone);
        bugTypeIcon = findViewCached(R.id.iv_feed_type_bug);
        bugTypeText = findViewCached(R.id.tv_feed_type_bug);
        helpTypeIcon = findViewCached(R.id.iv_feed_type_help);
        helpTypeText = findViewCached(R.id.tv_feed_type_help);
        suggestTypeIcon = findViewCached(R.id.iv_feed_type_suggest);
        suggestTypeText = findViewCached(R.id.tv_feed_type_suggest);
        photoView = findViewCached(R.id.aiv_add_photo);
        photoView.setOptionsByName(ImageStyle.RECT);
        photoView.getOptions().setThumbnailMode(true).setCacheProcessedImageInDisk(true);
        deletePhotoView = findViewCached(R.id.iv_delete_photo);
        commitView = findViewCached(R.id.tv_commit);
        // The delete button stays hidden until `onActivityResult` receives a photo.
        deletePhotoView.setVisibility(View.GONE);
        setClickListeners(this, R.id.tv_commit, R.id.iv_back, R.id.fl_feed_type_bug, R.id.fl_feed_type_help, R.id.fl_feed_type_suggest, R.id.aiv_add_photo, R.id.iv_delete_photo);
        // Commit starts disabled and is switched by the watcher below as the question text
        // changes.
        commitView.setEnabled(false);
        questionEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps whitespace-only input from enabling commit, e.g. "   " trims to
                // length 0.
                int length = s.toString().trim().length();
                commitView.setEnabled(length > 0);
            }
        });

        TextView noticeView = findViewCached(R.id.tv_notice);
        noticeView.setText(getString(R.string.feedback_notice));

        // every number in the notice becomes a clickable span that copies it
        Matcher matcher = CommonUtils.numberPattern.matcher(noticeView.getText());

        // Each match gets its own span; `numberStr` is a new local per iteration, so each span
        // copies its own number.
        while (matcher.find()) {
            String numberStr = matcher.group();
            noticeView.setClickSpan(v -> {
                UiUtils.disableClickTemporarily(v);
                copyText(numberStr);
            }, matcher.start(), matcher.end(), 0xFF6984B0);
        }
    }

    /**
     * Copies the string to the clipboard and reports success or failure with a toast.
     */
    private void copyText(String str) {
        if (CommonUtils.copyToClipboard(this, str)) {
            ToastUtils.showToast(R.string.toast_comment_copy_success);
        } else {
            ToastUtils.showError(R.string.toast_comment_copy_err);
        }
    }

    /**
     * Stores the type, resets all three options to unselected, then highlights the one that
     * matches. Any value other than 0, 1 or 2 is still stored but leaves every option
     * unhighlighted.
     */
    public void selectFeedbackType(int type) {
        feedbackType = type;
        resetFeedbackTypeViews();
        switch (type) {
            case 0:
                bugTypeIcon.setImageResource(R.drawable.ic_feedback_se);
                bugTypeText.setTextColor(getResources().getColor(R.color.theme_text_clickable));
                break;
            case 1:
                suggestTypeIcon.setImageResource(R.drawable.ic_feedback_se);
                suggestTypeText.setTextColor(getResources().getColor(R.color.theme_text_clickable));
                break;
            case 2:
                helpTypeIcon.setImageResource(R.drawable.ic_feedback_se);
                helpTypeText.setTextColor(getResources().getColor(R.color.theme_text_clickable));
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback_submit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the one passed to `PictureActivity.startSingleChoice` in
        // `onClick`.
        if (resultCode == RESULT_OK && requestCode == 2) {
            media = data.getParcelableExtra("imageUrl");
            if (media != null) {
                // The preview is loaded from the photo's local cache path, because no server URL
                // exists until upload.
                photoView.displayImage(media.getCacheFilePath());
                deletePhotoView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        // Blocks the tapped view briefly so a double tap can't start two submissions or two
        // pickers.
        UiUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_commit:
                if (NetworkMonitor.getInstance().isConnected()) {
                    // Second guard on the body. It tests the untrimmed text, while the watcher
                    // already keeps commit disabled for blank input.
                    if (TextUtils.isEmpty(questionEdit.getText().toString())) {
                        ToastUtils.showError(R.string.toast_feed_empty_body);
                    } else {
                        uploadPhotoAndSubmit();
                    }
                } else {
                    ToastUtils.showError(R.string.network_non);
                }
                break;
            case R.id.fl_feed_type_bug:
                selectFeedbackType(0);
                break;
            case R.id.fl_feed_type_suggest:
                selectFeedbackType(1);
                break;
            case R.id.fl_feed_type_help:
                selectFeedbackType(2);
                break;
            case R.id.aiv_add_photo:
                PictureActivity.startSingleChoice(this, 2);
                break;
            case R.id.iv_delete_photo:
                // Restores the add-photo placeholder, hides the delete button (`v` is that button)
                // and drops `media`, so the next commit skips the upload.
                photoView.setImageResource(R.drawable.ic_feed_back_add_photo);
                v.setVisibility(View.GONE);
                media = null;
                break;
        }
    }

    public void resetFeedbackTypeViews() {
        bugTypeIcon.setImageResource(R.drawable.ic_feedback_no_se);
        bugTypeText.setTextColor(getResources().getColor(R.color.global_text_color_normal));
        helpTypeIcon.setImageResource(R.drawable.ic_feedback_no_se);
        helpTypeText.setTextColor(getResources().getColor(R.color.global_text_color_normal));
        suggestTypeIcon.setImageResource(R.drawable.ic_feedback_no_se);
        suggestTypeText.setTextColor(getResources().getColor(R.color.global_text_color_normal));
    }

    /**
     * The photo is uploaded first, so its server URL can go into the request. If the upload fails,
     * the loading dialog closes, a toast is shown and no feedback is submitted.
     */
    public void uploadPhotoAndSubmit() {
        showLoading();
        if (media != null) {
            UploadDispatcher.getInstance().upload(media, new UploadDispatcher.UploadCallback() {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onSuccess(LoadResult loadResult) {
                    // The server path is stored on `media`, where `submitFeedback` reads it as the
                    // image URL.
                    media.setUrl(loadResult.getPath());
                    submitFeedback();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hideLoading();
                    ToastUtils.showError("图片上传失败");
                }
            });
        } else {
            submitFeedback();
        }


    }

    /**
     * Builds the request from the contact text, the untrimmed question, the optional image URL,
     * the type and the device info. It then registers the API call through `addSubscription`.
     */
    private void submitFeedback() {
        FeedBackSubmitBean feedBackSubmitBean = new FeedBackSubmitBean();
        feedBackSubmitBean.setContact(phoneEdit.getText().toString());
        feedBackSubmitBean.setDescribe(questionEdit.getText().toString());
        // The image is sent only when an upload has set a non-empty URL.
        if (media != null && !TextUtils.isEmpty(media.getUrl())) {
            feedBackSubmitBean.setImg(media.getUrl());
        }
        // The type goes out as a string, e.g. type 2 becomes "2".
        feedBackSubmitBean.setType("" + feedbackType);
        feedBackSubmitBean.setDetails(AppUtils.getDeviceInfo());
        addSubscription(HairballApi.submitFeedback(feedBackSubmitBean, new LoadingSubscriber<String>(self) {
            @Override
            public void onNext(String str) {
                super.onNext(str);
                ToastUtils.showToast(R.string.toast_feed_commit_success);
                // Leaving through `onBackPressed` closes the screen with the same fade animation
                // as the back button.
                onBackPressed();
            }
        }));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
