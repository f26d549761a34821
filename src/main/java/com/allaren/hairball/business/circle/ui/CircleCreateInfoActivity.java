/*
 * Collects a new circle's picture, name and description, checks them and sends the creation
 * request. initView reads the create type from the launching intent and sets up input filters,
 * live remaining-character counters and the clickable agreement text. Tapping the picture area
 * opens PictureActivity with request code 2; its result reaches onActivityResult and then
 * uploadAvatar. The upload sets avatarUploading and, on success, puts the server path in
 * publishMedia, and checkAndCreate tests both before createCircle runs. A successful creation
 * opens CircleDetailActivity, leaves this screen and posts a CircleInfoChangeEvent on RxBus.
 */
package com.allaren.hairball.business.circle.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import com.allaren.base.util.RxBus;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.filter.SpannedCleanInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.check.SmoothCheckBox;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.Locale;

/**
 * 创建兽圈信息填写
 */
public class CircleCreateInfoActivity extends BaseActivity implements View.OnClickListener {

    private EditText circleDescEdit;
    private EditText circleNameEdit;
    private TextView nameCountView;
    private TextView descCountView;
    private SmoothCheckBox agreeCheckBox;
    private TextView createButton;
    private TextView agreeTextView;
    private AdoreImageView avatarView;
    /**
     * Holds the picture to submit. It is replaced by the picked media only after that media's
     * upload succeeds, and its URL is what createCircle sends as the icon.
     */
    private PublishMediaBean publishMedia;

    /**
     * True from the start of an upload until either upload callback returns; checkAndCreate
     * refuses to create while it is set.
     */
    private boolean avatarUploading;

    /**
     * 1 when started as a free creation, 2 otherwise; sent as the first argument of
     * HairballApi.createCircle.
     */
    private int circleType;

    /**
     * Read from a resource in initView; it caps the name input and drives the name's
     * remaining-character counter.
     */
    private int nameMaxLength;

    /**
     * The boolean travels as the "type" extra, which initView maps to circleType. Callers of the
     * base activity type also get the fade-in-from-right transition.
     */
    public static void start(Activity activity, boolean isFreeCreate) {
        Intent intent = new Intent(activity, CircleCreateInfoActivity.class);
        intent.putExtra("type", isFreeCreate);
        activity.startActivity(intent);
        if (activity instanceof com.allaren.base.ui.BaseActivity) {
            ((com.allaren.base.ui.BaseActivity) activity).animateFadeRightIn();
        }
    }

    /**
     * Checks run in a fixed order, so only the first failure is shown: an upload still running,
     * then no uploaded picture URL, then a blank name, then the unticked agreement. The
     * description is not checked and may be empty.
     */
    private void checkAndCreate() {
        if (avatarUploading) {
            ToastUtils.showToast(getResources().getString(R.string.toast_login_avatar_uploading));
        } else if (TextUtils.isEmpty(publishMedia.getUrl())) {
            ToastUtils.showToast("请选择一张圈子图片");
        } else {
            if (CommonUtils.isBlank(circleNameEdit.getText()
                                                  .toString())) {
                ToastUtils.showToast("圈子名称不能为空");
            } else if (!agreeCheckBox.isChecked()) {
                ToastUtils.showToast("请勾选圈子协议");
            } else {
                createCircle();
            }
        }
    }

    private void createCircle() {
        // Disabled so a second tap cannot send a duplicate request. Only onError re-enables it,
        // because success leaves the screen.
        createButton.setEnabled(false);

        String circleDesc = circleDescEdit.getText()
                                          .toString();
        String circleName = circleNameEdit.getText()
                                          .toString();
        // checkAndCreate has already rejected an empty URL. The fallback only keeps a null URL
        // from being sent as null.
        String icon = !TextUtils.isEmpty(publishMedia.getUrl()) ? publishMedia.getUrl() : "";
        addSubscription(HairballApi.createCircle(circleType,
                circleName,
                circleDesc,
                false,
                icon,
                new LoadingSubscriber<CircleBasicInformationBean>(App.appContext) {

                    // Order on success: open the new circle's detail with firstCreate true, close
                    // this screen, then broadcast the change.
                    @Override
                    public void onNext(CircleBasicInformationBean circleBasicInformationBean) {
                        super.onNext(circleBasicInformationBean);
                        CircleDetailActivity.startWithFirstCreate(CircleCreateInfoActivity.this, circleBasicInformationBean, true);
                        onBackPressed();
                        // Posts change type 6 with this class name as the message.
                        // CircleDetailActivity only reacts to type 1 events from other senders, so
                        // this event does not touch its title.
                        RxBus.getInstance()
                             .post(new CircleInfoChangeEvent(6,
                                     circleBasicInformationBean,
                                     CircleCreateInfoActivity.class.getName()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Runs the base error handling first, then re-enables the button so the
                        // user can retry.
                        super.onError(e);
                        createButton.setEnabled(true);
                    }

                }));
    }

    @Override
    protected boolean isTitleBarEnabled() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // A missing extra counts as true, so a launch without it becomes a free creation (type 1).
        circleType = getIntent().getBooleanExtra("type", true) ? 1 : 2;

        nameMaxLength = getResources().getInteger(R.integer.circle_name_length);
        ((TextView) findViewCached(R.id.tv_title)).setText("创建圈子");

        circleNameEdit = findViewCached(R.id.tv_circle_create_name);
        circleDescEdit = findViewCached(R.id.tv_circle_create_des);
        nameCountView = findViewCached(R.id.tv_name_count);
        descCountView = findViewCached(R.id.tv_count_des);
        agreeCheckBox = findViewCached(R.id.check_agree);
        createButton = findViewCached(R.id.btn_circle_create);
        agreeTextView = findViewCached(R.id.tv_agree);
        // A transparent highlight hides the tap flash, and LinkMovementMethod is what lets the
        // ClickableSpan below receive taps.
        agreeTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(CircleCreateInfoActivity.this, "http://circle-app.example/statics/group_notice.html", "圈主须知");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Only the colour is set and super is not called, so the link is drawn in the link
                // colour without the default underline.
                ds.setColor(ds.linkColor); // 使用链接颜色
            }
        };
        String userHint = "我已阅读和同意《圈主须知》，了解不符合社区运营规范的圈子将被关闭";
        SpannableStringBuilder agreeHint = new SpannableStringBuilder(userHint);
        // Characters 7 to 12 of userHint (end index 13 is exclusive) are 《圈主须知》 with both
        // brackets, so only that title opens the web page.
        agreeHint.setSpan(clickableSpan, 7, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreeTextView.setText(agreeHint);

        avatarView = findViewCached(R.id.iv_avatar);
        // The avatar is drawn as a circle and decoded and resized to 60 dp square, with
        // ic_fill_info shown when loading fails.
        avatarView.setOptionsByName(ImageStyle.CIRCLE);
        avatarView.getOptions()
                  .setDisplayer(ImageLoaderConfig.defaultTransformation)
                  .setMaxSize((int) AppUtils.dpToPx(60.0F), (int) AppUtils.dpToPx(60.0F))
                  .setResize((int) AppUtils.dpToPx(60.0F), (int) AppUtils.dpToPx(60.0F))
                  .setDecodeGifImage(true)
                  .setErrorImage(R.drawable.ic_fill_info);

        // The name is capped at nameMaxLength by a filter. The description gets cleaning and
        // trimming filters, and its count of 100 appears in its counter below.
        circleNameEdit.addFilter(new LengthLimitInputFilter(nameMaxLength));
        circleNameEdit.addFilter(new SpannedCleanInputFilter());
        circleDescEdit.addFilter(new StringCleanInputFilter());
        circleDescEdit.addFilter(new TrimInputFilter());
        // tv_agree is also a click target: a tap on its plain text goes through onClick and
        // toggles the checkbox.
        setClickListeners(this, R.id.btn_circle_create, R.id.layout_set_head, R.id.tv_agree);
        // Created here so that checkAndCreate and createCircle can call getUrl before any picture
        // has been picked.
        publishMedia = new PublishMediaBean();
        // Each counter shows only while its field has focus; INVISIBLE rather than GONE keeps the
        // layout from shifting.
        circleNameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                nameCountView.setVisibility(View.VISIBLE);
            } else {
                nameCountView.setVisibility(View.INVISIBLE);
            }
        });

        circleNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left, never below zero: with nameMaxLength 20 and 5
                // characters typed, it shows 15.
                nameCountView.setText(String.format(Locale.getDefault(), "%d", Math.max((nameMaxLength - s.length()), 0)));
            }
        });


        circleDescEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                descCountView.setVisibility(View.VISIBLE);
            } else {
                descCountView.setVisibility(View.INVISIBLE);
            }
        });
        circleDescEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Counts down the same way from a fixed 100: 130 characters show 0, not -30.
                descCountView.setText(String.format(Locale.getDefault(), "%d", Math.max((100 - s.length()), 0)));
            }
        });
    }

    /**
     * When offline, this only shows a network error. Otherwise it marks the upload as running.
     * Success swaps in the new media, with the server path as its URL, and displays the local
     * cached file. Failure keeps the previous publishMedia, so a picture uploaded earlier still
     * counts.
     */
    public void uploadAvatar(PublishMediaBean media) {
        if (NetworkMonitor.getInstance()
                          .isConnected()) {
            avatarUploading = true;
            UploadDispatcher.getInstance()
                            .upload(media, new UploadDispatcher.UploadCallback() {
                                @Override
                                public void onProgress(int progress) {
                                    // 没有进度条
                                }

                                @Override
                                public void onSuccess(LoadResult loadResult) {
                                    avatarUploading = false;

                                    publishMedia = media;
                                    publishMedia.setUrl(loadResult.getPath());
                                    avatarView.displayPath(publishMedia.getCacheFilePath());
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    avatarUploading = false;
                                    ToastUtils.showError(R.string.toast_login_avatar_upload_err);
                                }
                            });
        } else {
            ToastUtils.showError(R.string.toast_network_non);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_circle_create_info;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one onClick passes to PictureActivity.startPicker. The picked
        // media arrives as the "imageUrl" extra, and a null extra is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:

                    PublishMediaBean publishMediaBean = (PublishMediaBean) data.getParcelableExtra("imageUrl");
                    if (publishMediaBean != null) {
                        uploadAvatar(publishMediaBean);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the fade-from-left transition after the back handling; onNext also leaves through
        // this method.
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        UiUtils.ignoreFastClick(v);
        switch (v.getId()) {
            case R.id.layout_set_head:
                PictureActivity.startPicker(this, 2);
                break;

            case R.id.tv_agree:
                // Toggles the agreement box, whose checked state checkAndCreate requires.
                agreeCheckBox.toggle();
                break;

            case R.id.btn_circle_create:
                checkAndCreate();
                break;
        }
    }
}
