/*
 * Lets the signed-in user edit avatar, nickname, sex, signature and province/city, then saves them
 * to the server and updates the session user. isCreateAllowed loads the session user, initView
 * wires the views, and initData fills them and loads the area tree from a JSON asset. A picked
 * image comes back through onActivityResult and is uploaded. If Save is tapped while that upload
 * runs, submitPending defers submitInfo until the upload callback. After a successful save, the
 * request values are copied onto the session user and the screen closes with RESULT_OK.
 */
package com.allaren.hairball.business.user.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.AreaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.model.request.UserInformationRequestBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 编辑个人信息
 */

public class EditInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the current avatar from its URL, and later the local cache file of a newly uploaded
     * one.
     */
    private AdoreImageView avatarView;
    /**
     * Assigned in isCreateAllowed; initData and submitInfo read it without a null check.
     */
    private User user;
    private EditText nicknameInput;
    private EditText signatureInput;
    private TextView sexView;
    private TextView areaView;
    /**
     * 1 or 2 from the user or from the sex dialog; sent as-is in the update request.
     */
    private int sex = 0;
    /**
     * Holds the avatar URL sent on save: the user's existing URL at first, replaced by the
     * uploaded URL after a successful upload.
     */
    private PublishMediaBean avatarMedia;
    private View saveButton;
    private String userId;
    /**
     * Maps each province name to its list of city names for the area dialog. Built with
     * provinceNames in one loop, so a repeated province name would overwrite the earlier entry.
     */
    private Map<String, List<String>> areaChildren = new HashMap<>();
    private List<String> provinceNames = new ArrayList<>();
    /**
     * Both indexes stay -1 until the area dialog picks something. submitInfo uses -1/-1 to mean
     * keep the user's stored province and city; otherwise they index into areaList and that
     * province's child list.
     */
    private int provinceIndex = -1;
    private int cityIndex = -1;
    private TextView nicknameCountView;
    private TextView signatureCountView;
    private List<AreaBean> areaList;
    /**
     * True between the start and the end of an avatar upload; Save checks it to decide whether to
     * defer submitInfo.
     */
    private boolean avatarUploading = false;
    /**
     * Set when Save is tapped during an upload, so the upload callback either submits or restores
     * the Save button.
     */
    private boolean submitPending = false;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        avatarView = findViewCached(R.id.iv_avatar);

        nicknameInput = findViewCached(R.id.tv_nike);
        // Both filters go on both text fields, trimming and cleaning input before it becomes the
        // text that is validated and submitted.
        nicknameInput.addFilter(new TrimInputFilter());
        nicknameInput.addFilter(new StringCleanInputFilter());
        sexView = findViewCached(R.id.tv_sex);
        areaView = findViewCached(R.id.tv_area);
        saveButton = findViewCached(R.id.tv_save);
        signatureInput = findViewCached(R.id.tv_signature);
        signatureInput.addFilter(new TrimInputFilter());
        signatureInput.addFilter(new StringCleanInputFilter());

        avatarView.setOptionsByName(ImageStyle.CIRCLE);
        avatarView.getOptions().setErrorImage(R.drawable.ic_default_head_big);

        nicknameCountView = findViewCached(R.id.tv_nike_num_hint);
        signatureCountView = findViewCached(R.id.tv_signature_num_hint);

        setClickListeners(this, R.id.iv_back, R.id.tv_save, R.id.rl_set_head,
                R.id.tv_sex, R.id.iv_sex_icon, R.id.tv_area, R.id.iv_region_icon);
        setupTextCounters();

        // The status bar is made transparent, and the title bar grows by the status bar height
        // with the same top padding, so its content sits below the status bar.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            findViewCached(R.id.layout_title_bar).getLayoutParams().height += StatusBarUtils.getStatusBarHeight(App.appContext);
            findViewCached(R.id.layout_title_bar).setPadding(0, StatusBarUtils.getStatusBarHeight(App.appContext), 0, 0);
        }
    }

    private void setupTextCounters() {
        // Each remaining-characters hint is shown only while its field has focus.
        nicknameInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                nicknameCountView.setVisibility(View.VISIBLE);
            } else {
                nicknameCountView.setVisibility(View.INVISIBLE);
            }
        });

        nicknameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Counts down from 10 and never shows a negative number. For example, 4 characters
                // show 6, and 12 characters show 0.
                int count = 10 - s.length();
                nicknameCountView.setText(String.format(Locale.getDefault(), "%d", Math.max(count, 0)));
            }
        });

        signatureInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                signatureCountView.setVisibility(View.VISIBLE);
            } else {
                signatureCountView.setVisibility(View.INVISIBLE);
            }
        });

        signatureInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Same countdown as the nickname, from 50.
                int count = 50 - s.length();
                signatureCountView.setText(String.format(Locale.getDefault(), "%d", Math.max(count, 0)));
            }
        });
    }

    public void uploadAvatar(PublishMediaBean media) {
        // With no network the upload is not started and avatarUploading stays false, so a later
        // Save submits with the previous avatar URL.
        if (!NetworkMonitor.getInstance().isConnected()) {
            ToastUtils.showError(R.string.toast_network_non);
            return;
        }

        avatarUploading = true;
        UploadDispatcher.getInstance().upload(media, new UploadDispatcher.UploadCallback() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(LoadResult result) {
                // The uploaded URL is stored on the picked media, which then becomes the avatar
                // sent on save. The preview uses the local cache file.
                avatarUploading = false;
                avatarMedia = media;
                avatarMedia.setUrl(result.getPath());
                avatarView.displayImage(avatarMedia.getCacheFilePath());

                // A Save tapped during the upload runs now, with loading and the disabled button
                // still in place from onClick.
                if (submitPending) {
                    submitInfo();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                avatarUploading = false;
                // A deferred save is dropped and the UI unlocked. A direct Save after this sends
                // the previous avatar URL.
                if (submitPending) {
                    submitPending = false;
                    hideLoading();
                    saveButton.setEnabled(true);
                }
                ToastUtils.showError(R.string.toast_login_avatar_upload_err);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        avatarMedia = new PublishMediaBean();
        userId = user.getId();

        String url = user.getHeadUrl();
        if (!TextUtils.isEmpty(url)) {
            // The stored URL is turned into a square thumbnail 52dp wide for display. The full URL
            // is what goes into avatarMedia.
            url = CommonUtils.getSquareThumbUrl(url, (int) AppUtils.dpToPx(52.0F));
            avatarView.displayImage(url);
        }
        avatarMedia.setUrl(user.getHeadUrl());
        String name = user.getNickName();
        if (!TextUtils.isEmpty(name)) {
            nicknameInput.setText(name);
            nicknameInput.setSelection(nicknameInput.getText().length());
        }
        sex = user.getSex();
        // Only 1 and 2 set text. Any other value leaves the sex view empty, which then blocks
        // saving until a sex is chosen.
        switch (sex) {
            case 1:
                sexView.setText("男");
                break;
            case 2:
                sexView.setText("女");
                break;
        }

        String signature = user.getSignature();
        if (!TextUtils.isEmpty(signature)) {
            signatureInput.setText(signature);
        }
        String city = user.getCityName();
        String province = user.getProvinceName();
        if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(province)) {
            // Written as "province city" with one space; showAreaDialog splits on that space
            // to preselect.
            areaView.setText(String.format("%s %s", province == null ? "" : province, city == null ? "" : city));
        }
        //加载省份数据
        TaskScheduler.runNowIfBackground(() -> {
            // Each province's name is added to provinceNames and its city names go under that name
            // in areaChildren. The index order matches areaList, which submitInfo relies on when
            // it reads provinceIndex and cityIndex.
            areaList = (List<AreaBean>) AppUtils.loadJsonAsset("area.json", this, AreaBean.class);
            provinceNames = new ArrayList<>();
            if (areaList != null) {
                AreaBean areaBean;
                for (int i = 0; i < areaList.size(); i++) {
                    areaBean = areaList.get(i);
                    String provinceName = areaBean.getName();
                    provinceNames.add(areaList.get(i).getName());
                    List<String> cityNames = new ArrayList<String>();
                    for (int j = 0; j < areaList.get(i).getChildList().size(); j++) {
                        cityNames.add(areaList.get(i).getChildList().get(j).getName());
                    }
                    areaChildren.put(provinceName, cityNames);
                }
            }
        });
    }

    @Override
    protected boolean isCreateAllowed() {
        // Loads the session user before the rest of setup. Without one, creation is refused and an
        // error toast is shown.
        user = UserSession.getCurrentUser();

        if (user == null) {
            ToastUtils.showError(R.string.toast_login_invalid);
            return false;
        }
        return super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_info;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 2 is the one passed to PictureActivity.startPicker for the avatar.
                case 2:
                    PublishMediaBean m = data.getParcelableExtra("imageUrl");
                    if (m != null) {
                        uploadAvatar(m);
                    }
                    break;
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
        // Hides the keyboard on every click before acting.
        UiUtils.hideSoftInput(v);

        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            // Validation stops at the first empty field: nickname, then sex text, then area text.
            case R.id.tv_save:
                //保存
                if (TextUtils.isEmpty(nicknameInput.getText().toString())) {
                    UiUtils.setErrorRes(nicknameInput, R.string.toast_login_empty_name);
                } else if (TextUtils.isEmpty(sexView.getText().toString())) {
                    ToastUtils.showError(R.string.toast_login_empty_sex);
                } else if (TextUtils.isEmpty(areaView.getText().toString())) {
                    ToastUtils.showError(R.string.toast_login_empty_area);
                } else {
                    // The button is locked and loading shown before the upload check, so a
                    // deferred save keeps them until the upload callback unlocks or submits.
                    saveButton.setEnabled(false);
                    showLoading();
                    if (avatarUploading) {
                        submitPending = true;
                        ToastUtils.showError(R.string.toast_login_avatar_uploading);
                        return;
                    }
                    submitInfo();
                }
                break;
            case R.id.rl_set_head:
                PictureActivity.startPicker(this, 2);
                break;
            case R.id.tv_sex:
            case R.id.iv_sex_icon:
                //选择性别
                showSexDialog();
                break;
            case R.id.tv_area:
            case R.id.iv_region_icon:
                showAreaDialog();
                break;
        }
    }

    /**
     * 选择性别
     */
    public void showSexDialog() {
        // The dialog is given the current sex text, and a pick sets both the label and the numeric
        // sex.
        Dialog dialog = DialogFactory.createDialog(DialogFactory.DIALOG_LIST, new DialogFactory.ListDialogConfig(self, sexView.getText().toString()), new DialogFactory.ListSelectListener() {
            @Override
            public void onPicked(@NonNull ArrayList<String> selectedValues, @NonNull ArrayList<Integer> selectedIndexes) {
                if (selectedValues.size() > 0 && selectedIndexes.size() > 0) {
                    String value = selectedValues.get(0);
                    sexView.setText(value);

                    // Any value other than "男" is stored as 2.
                    if ("男".equals(value)) {
                        sex = 1;
                    } else {
                        sex = 2;
                    }
                }
            }
        });
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * 选择地区
     */
    public void showAreaDialog() {
        // Splits the area label on single spaces to get the preselected province and city. The
        // label is always written as "province city" by initData and this dialog.
        List<String> values = Arrays.asList(areaView.getText().toString().split(" "));
        Dialog dialog = DialogFactory.createDialog(DialogFactory.DIALOG_LIST,
                new DialogFactory.ListDialogConfig(self, provinceNames, areaChildren, values),
                new DialogFactory.ListSelectListener() {
                    @Override
                    public void onPicked(@NonNull ArrayList<String> selectedValues, @NonNull ArrayList<Integer> selectedIndexes) {
                        // A pick needs both a province and a city. A partial or empty pick leaves
                        // the label and indexes unchanged.
                        if (selectedValues.size() > 1 && selectedIndexes.size() > 1) {
                            String provinceName = selectedValues.get(0);
                            String cityName = selectedValues.get(1);
                            if (!TextUtils.isEmpty(provinceName) && !TextUtils.isEmpty(cityName)) {
                                provinceIndex = selectedIndexes.get(0);
                                cityIndex = selectedIndexes.get(1);
                                areaView.setText(String.format("%s %s", provinceName, cityName));
                            }
                        }
                    }
                });

        if (dialog != null) {
            dialog.show();
        }
    }

    public void submitInfo() {
        // Without a network, the loading state and Save button are restored here, since both
        // callers lock them before calling.
        if (!NetworkMonitor.getInstance().isConnected()) {
            ToastUtils.showError(R.string.network_non);
            hideLoading();
            saveButton.setEnabled(true);
            return;
        }

        int city;
        int province;
        String cityName;
        String provinceName;

        // The user's stored ids and names are used unless the area dialog has set the indexes.
        // Otherwise the ids and names come from areaList at those indexes.
        if (provinceIndex == -1 && cityIndex == -1) {
            province = user.getProvince();
            city = user.getCity();
            provinceName = user.getProvinceName();
            cityName = user.getCityName();
        } else {
            AreaBean provinceArea = areaList.get(provinceIndex);
            AreaBean cityArea = provinceArea.getChildList().get(cityIndex);
            province = provinceArea.getId();
            city = cityArea.getId();
            provinceName = provinceArea.getName();
            cityName = cityArea.getName();
        }

        UserInformationRequestBean request = new UserInformationRequestBean();
        request.setId(userId);
        request.setNickName(nicknameInput.getText().toString());
        request.setSex(sex);
        request.setHeadUrl(avatarMedia.getUrl());
        request.setSignature(signatureInput.getText().toString());
        request.setProvince(province);
        request.setCity(city);

        // Sends the request. The province and city names are not in the request; they are captured
        // locally so the success handler can store them on the session user.
        addSubscription(HairballApi.updateUserInfo(request, new ErrorHandlingSubscriber<String>(this, true) {
            @Override
            public void onNext(String s) {
                super.onNext(s);

                saveButton.setEnabled(true);
                submitPending = false;

                // Updates the session user from the request values, not from the server reply,
                // then stores it back.
                User u = UserSession.getCurrentUser();
                if (u != null) {
                    u.setCity(request.getCity());
                    u.setProvince(request.getProvince());
                    u.setSignature(request.getSignature());
                    u.setSex(request.getSex());
                    u.setNickName(request.getNickName());
                    u.setHeadUrl(request.getHeadUrl());
                    u.setCityName(cityName);
                    u.setProvinceName(provinceName);

                    UserSession.setCurrentUser(u);
                }
                setResult(RESULT_OK);
                onBackPressed();
            }

            @Override
            public void onError(Throwable throwable) {
                // Clears any deferred save and unlocks the screen so the user can try again.
                super.onError(throwable);

                submitPending = false;
                saveButton.setEnabled(true);
                hideLoading();
            }
        }));
    }
}
