/*
 * Lets a newly registered user fill in a profile (nickname, sex, province and city, an optional
 * signature and an optional avatar) and submit it. The user and password arrive as intent extras
 * from start and are checked and stored in isCreateAllowed. The province and city lists are built
 * from the area.json asset when the screen first becomes visible, and the area dialog's picks are
 * kept as indices into that list. On submit, a picked avatar is uploaded first and the upload
 * callback then calls saveUserInfo. saveUserInfo sends the profile update, then logs in with the
 * phone and stored password, sets the session and leaves the screen. The next button's loading
 * state guards against repeated submits, and its selected state shows whether nickname, area and
 * sex are all filled.
 */
package com.allaren.hairball.business.login.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.push.PushManager;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.AreaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.model.request.UserInformationRequestBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.button.LoadingButton;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;

/**
 * 完善信息界面
 */
public class RegisterInfoActivity extends BaseActivity implements View.OnClickListener {

    private EditText nicknameInput;
    private EditText signatureInput;
    private ImageView headIconView;
    private AdoreImageView headView;
    private TextView areaView;
    private TextView sexView;
    private LoadingButton nextButton;
    private TextView nicknameCountHint;
    private TextView signatureCountHint;

    /**
     * pickedMedia is set by the picker result and stays set, so every later submit uploads it
     * again; headMedia is the media currently being uploaded, and its URL is filled in on success
     * and read by saveUserInfo.
     */
    private PublishMediaBean pickedMedia;
    private PublishMediaBean headMedia;
    /**
     * Stays 0 until the sex dialog sets 1 for "男" or 2 for any other choice.
     */
    private int sex = 0;
    /**
     * Both indices are written only by the area dialog; saveUserInfo uses them to look up ids in
     * areaList, and submit is blocked until an area has been picked.
     */
    private int provinceIndex;
    private int cityIndex;
    private List<AreaBean> areaList;
    /**
     * City names keyed by province name, paired with provinceNames (which follows areaList order);
     * both feed the area dialog.
     */
    private Map<String, List<String>> cityMap = new HashMap<>();
    private List<String> provinceNames = new ArrayList<>();
    /**
     * Holds the user passed in the intent; its token is used for the avatar upload and its phone
     * for the follow-up login.
     */
    private UserInformationRequestBean userRequest = new UserInformationRequestBean();
    /**
     * Kept only to log in again once the profile update succeeds.
     */
    private String password;

    /**
     * Shows an error toast and opens nothing when the user is null or the password is empty; the
     * extra keys "data" and "pwd" must match what isCreateAllowed reads.
     */
    public static void start(com.allaren.base.ui.BaseActivity from, User user, String pwd) {
        if (user == null || TextUtils.isEmpty(pwd)) {
            ToastUtils.showError("发生错误, 稍后重试");
            return;
        }

        Intent intent = new Intent(from, RegisterInfoActivity.class);
        intent.putExtra("data", user);
        intent.putExtra("pwd", pwd);
        from.startActivity(intent);
        from.animateFadeRightIn();
    }

    /**
     * Returns true only when both extras are present, and only then stores the password and puts
     * the user into userRequest, which later steps depend on.
     */
    @Override
    protected boolean isCreateAllowed() {
        String pwd = getIntent().getStringExtra("pwd");
        User user = getIntent().getParcelableExtra("data");
        if (!TextUtils.isEmpty(pwd) && user != null) {
            this.password = pwd;
            userRequest.setUser(user);
            return true;
        }

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_info;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        nicknameInput = findViewById(R.id.et_nike_name);
        // Both text inputs get the same trim and clean filters, so the length counters count only
        // the text that is left after filtering.
        nicknameInput.addFilter(new TrimInputFilter());
        nicknameInput.addFilter(new StringCleanInputFilter());
        sexView = findViewById(R.id.tv_sex);
        areaView = findViewById(R.id.tv_area);
        signatureInput = findViewById(R.id.tv_signature);
        signatureInput.addFilter(new TrimInputFilter());
        signatureInput.addFilter(new StringCleanInputFilter());
        headView = findViewById(R.id.iv_user_head);
        headIconView = findViewById(R.id.iv_user_head_icon);
        nextButton = findViewById(R.id.btn_next);
        // The selected state stays off until nickname, area and sex all have text; the submit
        // handler still validates each field itself.
        nextButton.setSelected(false);
        nicknameCountHint = findViewById(R.id.tv_nike_num_hint);
        signatureCountHint = findViewById(R.id.tv_signature_num_hint);

        headIconView.setOnClickListener(this);
        headView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        findViewById(R.id.iv_region_icon).setOnClickListener(this);
        findViewById(R.id.iv_sex_icon).setOnClickListener(this);
        sexView.setOnClickListener(this);
        areaView.setOnClickListener(this);

        setupListeners();

        // While loading, every input and the button itself are disabled, and they are enabled
        // again when loading ends.
        nextButton.setOnStateChangeListener((button, loading) -> {
            button.setEnabled(!loading);
            nicknameInput.setEnabled(!loading);
            signatureInput.setEnabled(!loading);
            headView.setEnabled(!loading);
            headIconView.setEnabled(!loading);
            sexView.setEnabled(!loading);
            areaView.setEnabled(!loading);

            if (loading) {
                ((View) button.getParent()).requestFocus();
                KeyboardHelper.hideKeyboard(button);
            }
        });
    }

    private void setupListeners() {
        // The remaining-character hint is shown only while the field has focus.
        nicknameInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                nicknameCountHint.setVisibility(View.VISIBLE);
            } else {
                nicknameCountHint.setVisibility(View.INVISIBLE);
            }
        });

        nicknameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                // Shows how many of 10 characters are left, clamped at zero: 4 typed shows "6",
                // and 12 typed shows "0".
                nicknameCountHint.setText(String.format(Locale.getDefault(), "%d", Math.max(10 - len, 0)));
                // Emptying the nickname clears the selected state; a non-empty nickname sets it
                // only if area and sex text are already present.
                if (len == 0) {
                    nextButton.setSelected(false);
                } else {
                    if (!nextButton.isSelected()) {
                        if (!TextUtils.isEmpty(areaView.getText().toString())
                                && !TextUtils.isEmpty(sexView.getText().toString())) {
                            nextButton.setSelected(true);
                        }
                    }
                }
            }
        });

        signatureInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                signatureCountHint.setVisibility(View.VISIBLE);
            } else {
                signatureCountHint.setVisibility(View.INVISIBLE);
            }
        });

        signatureInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                // Same counter with a limit of 50; the signature is optional and does not affect
                // the button's selected state.
                signatureCountHint.setText(String.format(Locale.getDefault(), "%d", Math.max(50 - len, 0)));
            }
        });
    }

    /**
     * Returns at once if a request is already loading, so repeated taps do not start a second
     * upload.
     */
    public void uploadHead(PublishMediaBean media) {
        if (nextButton.isLoading()) {
            return;
        }

        nextButton.showLoading();

        headMedia = media;

        UploadDispatcher.getInstance().uploadWithName(headMedia, userRequest.getToken(), new UploadDispatcher
                .UploadCallback() {

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(LoadResult result) {
                if (nextButton != null) {
                    // Loading must be cleared before saveUserInfo runs, because saveUserInfo
                    // returns early while the button is still loading and the profile would never
                    // be saved.
                    nextButton.hideLoading();
                }
                // Records the uploaded path on headMedia; saveUserInfo reads it from there.
                headMedia.setUrl(result.getPath());
                saveUserInfo();
            }

            @Override
            public void onFailure(Throwable e) {
                // On failure the profile is not saved; pickedMedia is kept, so the next submit
                // tries the upload again.
                if (nextButton != null) {
                    nextButton.hideLoading();
                }
                ToastUtils.showError(getResources().getString(R.string.toast_hint_upload_err));
            }
        });
    }

    /**
     * 显示头像
     */
    public void showHead(String url) {
        // Shows the image cropped to a circle, with the default large head as the error image.
        headView.setOptionsByName(ImageStyle.CIRCLE);
        headView.getOptions().setErrorImage(R.drawable.ic_default_head_big);
        headView.displayImage(url);
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();

        // The loading indicator covers the building of the area lists, and hideLoading is called
        // at the end of the same block.
        showLoading();

        TaskScheduler.runNowIfBackground(() -> {
            // Each entry in the asset is a province whose child list holds its cities.
            areaList = (List) AppUtils.loadJsonAsset("area.json", self, AreaBean.class);
            // 一级省市
            provinceNames = new ArrayList<>();
            // 二级省市数据
            for (int i = 0; i < areaList.size(); i++) {
                String provinceName = areaList.get(i).getName();
                provinceNames.add(areaList.get(i).getName());
                List<String> cities = new ArrayList<>();
                for (int j = 0; j < areaList.get(i).getChildList().size(); j++) {
                    cities.add(areaList.get(i).getChildList().get(j).getName());
                }

                // Keyed by name, so the dialog can find a province's cities from the name it
                // picks.
                cityMap.put(provinceName, cities);
            }

            hideLoading();
        });
    }

    /*
        返回选择的头像
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so an earlier pick stays in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 2 matches the one passed to PictureActivity.startPicker in onClick.
                case 2:
                    pickedMedia = data.getParcelableExtra("imageUrl");
                    if (pickedMedia != null) {
                        // Only the local cached file is previewed here; the upload waits until
                        // submit.
                        showHead(pickedMedia.getCacheFilePath());
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also used after a successful login to leave this screen with the same fade animation.
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View view) {
        UiUtils.handleClick(view);
        switch (view.getId()) {
            //------------------------------------- 性别选择 ---------------------------------------------------
            case R.id.tv_sex:
            case R.id.iv_sex_icon:
                showSexDialog();
                break;
            // ---------------------------------- 地址选择 -----------------------------------------------
            case R.id.tv_area:
            case R.id.iv_region_icon:
                showAreaDialog();
                break;
            //-------------------------------------- 选择照片 -----------------------------------------------
            case R.id.iv_user_head:
            case R.id.iv_user_head_icon:
                PictureActivity.startPicker(this, 2);
                break;
            //-------------------------------------- 提交信息 -----------------------------------------------
            case R.id.btn_next:
                if (TextUtils.isEmpty(nicknameInput.getText().toString())) {
                    UiUtils.setErrorRes(nicknameInput, R.string.toast_login_empty_name);
                    break;
                }
                if (TextUtils.isEmpty(areaView.getText().toString())) {
                    ToastUtils.showError(R.string.toast_login_empty_area);
                    break;
                }
                if (TextUtils.isEmpty(sexView.getText().toString())) {
                    ToastUtils.showError(R.string.toast_login_empty_sex);
                    break;
                }
                // With a picked image the save happens from the upload success callback, so the
                // avatar URL is ready before the request is built.
                if (pickedMedia != null) {
                    uploadHead(pickedMedia);
                } else {
                    saveUserInfo();
                }

                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled here and keeps it from the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
        保存用户信息
     */
    public void saveUserInfo() {
        // Same loading guard as uploadHead, and the reason the upload callback clears loading
        // before calling this.
        if (nextButton.isLoading()) {
            return;
        }

        nextButton.showLoading();

        // The head URL is set only after a successful upload that returned a path.
        if (headMedia != null && !TextUtils.isEmpty(headMedia.getUrl())) {
            userRequest.setHeadUrl(headMedia.getUrl());
        }

        userRequest.setNickName(nicknameInput.getText().toString());
        userRequest.setSex(sex);
        userRequest.setSignature(signatureInput.getText().toString());
        // Turns the stored indices into ids: provinceIndex picks the entry in areaList, and
        // cityIndex picks within that entry's child list.
        userRequest.setProvince(areaList.get(provinceIndex).getId());
        userRequest.setCity(areaList.get(provinceIndex).getChildList().get(cityIndex).getId());

        // A successful update triggers a login with the phone and stored password; when the login
        // returns a user, it sets the session, posts FlagEvent(true), starts push for that user id
        // and goes back.
        addSubscription(HairballApi.updateUserInfo(userRequest, new ErrorHandlingSubscriber<String>(self, true) {
            @Override
            public void onNext(String userResult) {
                super.onNext(userResult);
                addSubscription(HairballApi.login(userRequest.getPhone(), password, new ErrorHandlingSubscriber<User>(self, true) {
                            @Override
                            public void onNext(User user) {
                                super.onNext(user);
                                if (user != null) {
                                    UserSession.setCurrentUser(user);
                                    RxBus.getInstance().post(new FlagEvent(true));
                                    PushManager.getInstance().startPush(self, user.getId());
                                    onBackPressed();
                                }
                            }

                            @Override
                            protected void onSubscribe(Subscriber subscription) {
                                super.onSubscribe(subscription);
                                if (nextButton == null) {
                                    return;
                                }
                                nextButton.hideLoading();
                                nextButton.setEnabled(true);
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }
                        }
                ));

            }

            // A failed update clears loading and re-enables the button so the user can submit
            // again.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (nextButton == null) {
                    return;
                }

                nextButton.hideLoading();
                nextButton.setEnabled(true);
            }
        }));
    }

    /*
        显示地区选择
     */
    public void showAreaDialog() {
        // The current area text is split on spaces to preselect the previous choice, for example
        // "A B" becomes [A, B].
        Dialog dialog = DialogFactory.createDialog(
                DialogFactory.DIALOG_LIST,
                new DialogFactory.ListDialogConfig(
                        self
                        , provinceNames
                        , cityMap
                        , Arrays.asList(areaView.getText()
                        .toString()
                        .split(" ")))
                , new DialogFactory.ListSelectListener() { @Override public void onPicked(@NonNull ArrayList<String> names, @NonNull ArrayList<Integer> indices) {
                    // Both a province and a city must come back; a single-level result is ignored.
                    if (names.size() <= 1 || indices.size() <= 1) {
                        return;
                    }
                    String provinceName = names.get(0);
                    String cityName = names.get(1);
                    if (!TextUtils.isEmpty(provinceName) && !TextUtils.isEmpty(cityName)) {
                        provinceIndex = indices.get(0);
                        cityIndex = indices.get(1);
                        // Stored as "province city" with one space, which is the format the split
                        // above reads back.
                        areaView.setText(String.format("%s %s", provinceName, cityName));
                    }

                    // Picking an area completes the form when sex and nickname already have text,
                    // so the button becomes selected.
                    if (!TextUtils.isEmpty(sexView.getText().toString())
                            && !TextUtils.isEmpty(nicknameInput.getText().toString())
                            && !nextButton.isSelected()) {
                        nextButton.setSelected(true);
                    }
                }}
        );
        if (dialog != null) {
            dialog.show();
        }
    }

    /*
        显示性别弹出框
     */
    public void showSexDialog() {
        // The current sex text is passed to the dialog as its existing value.
        Dialog dialog = DialogFactory.createDialog(
                DialogFactory.DIALOG_LIST,
                new DialogFactory.ListDialogConfig(
                        self
                        , sexView.getText().toString())
                , new DialogFactory.ListSelectListener() { @Override public void onPicked(@NonNull ArrayList<String> names, @NonNull ArrayList<Integer> indices) {
                    if (names.size() > 0 && indices.size() > 0) {
                        String sexString = names.get(0);
                        sexView.setText(sexString);
                        // Only the exact string "男" maps to 1; any other picked name maps to 2.
                        if ("男".equals(sexString)) {
                            sex = 1;
                        } else {
                            sex = 2;
                        }

                        // As in the area dialog, the button becomes selected once area and
                        // nickname are also filled.
                        if (!TextUtils.isEmpty(areaView.getText().toString())
                                && !TextUtils.isEmpty(nicknameInput.getText().toString())
                                && !nextButton.isSelected()) {
                            nextButton.setSelected(true);
                        }
                    }

                }}
        );
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
