/*
 * Lets a group's creator edit the avatar, name and introduction of the group passed in by start.
 * isCreateAllowed refuses the screen unless that data is present and its role reports the creator.
 * onClick opens a picker or a text editor, and onActivityResult applies what comes back. A new
 * avatar goes to uploadAvatar, which uploads it and then calls saveCircleInfo. A new intro is
 * saved at once, while a new name is only stored in circleInfo and shown. finish always returns
 * circleInfo to the caller with RESULT_OK.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.circle.view.SingleSeparateTextView;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CircleBasicInfoEditActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * The group being edited. Every edit is applied here, and finish hands it back to the caller.
     */
    private CircleBasicInformationBean circleInfo;
    private CircleBasicInformationBean backupInfo = new CircleBasicInformationBean();

    //头像展示
    private AdoreImageView avatarView;
    private SingleSeparateTextView nameView;
    private SingleSeparateTextView introView;

    private String defaultDesc;

    /**
     * Started for a result with request code 22. The caller receives the edited bean under "data"
     * in finish.
     */
    public static void start(com.allaren.base.ui.BaseActivity activity, CircleBasicInformationBean data)
    {
        if (activity != null)
        {
            Intent intent = new Intent(activity, CircleBasicInfoEditActivity.class);
            intent.putExtra("data", data);
            activity.startActivityForResult(intent, 22);
            activity.animateFadeRightIn();
        }
    }

    private void saveCircleInfo()
    {
        // Sends id, name, intro, image and audit flag from circleInfo in a single update. On
        // failure, the error callback calls backupInfo.cloneThis(circleInfo) and redraws the views
        // from circleInfo.
        addSubscription(HairballApi.updateCircle(circleInfo.getId(), circleInfo.getName(), circleInfo.getIntro(), circleInfo.getImg(), circleInfo.isAudit(),
                new ErrorHandlingSubscriber<String>(App.appContext)
                {

                    @Override
                    public void onNext(String s)
                    {
                        super.onNext(s);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        super.onError(e);
                        backupInfo.cloneThis(circleInfo);
                        refreshInfoViews();
                    }
                }));
    }

    private void refreshInfoViews()
    {
        avatarView.displayImage(circleInfo.getImgMediaBean(), true);
        nameView.setText(circleInfo.getName());

        String intro = circleInfo.getIntro();
        // Intros longer than 12 characters are cut to their first 12 plus "..". For example, a
        // 15-character intro shows 12 characters and then "..". Null or empty intros are passed
        // through unchanged.
        if (!TextUtils.isEmpty(intro) && intro.length() > 12)
        {
            intro = intro.substring(0, 12) + "..";
        }
        introView.setText(intro);
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        defaultDesc = getString(R.string.circle_normal_des);

        // On screens 640px wide or narrower, the last two characters of the hint are dropped when
        // it has more than two. For example, a 10-character hint becomes 8 characters.
        if (UiUtils.getScreenWidth() <= 640)
        {
            if (defaultDesc.length() > 2)
            {
                defaultDesc = defaultDesc.substring(0, defaultDesc.length() - 2);
            }
        }

        avatarView = findViewCached(R.id.iv_avatar);
        nameView = findViewCached(R.id.tv_circle_name);
        introView = findViewCached(R.id.tv_circle_description);
        introView.setHint(defaultDesc);

        ((TextView) findViewCached(R.id.tv_title)).setText("圈子资料");
        ViewGroup.LayoutParams params = avatarView.getLayoutParams();
        avatarView.setOptionsByName(ImageStyle.CIRCLE);
        // Sizes the avatar decode to the view's layout width and height, in circular style, with
        // low-quality thumbnail decoding.
        avatarView.getOptions().setDisplayer(ImageLoaderConfig.defaultTransformation).setResize(params.width, params.height).setMaxSize(params.width, params.height)
                .setDecodeGifImage(true).setLowQualityImage(true).setThumbnailMode(true);

        setClickListeners(this, R.id.iv_avatar, R.id.tv_circle_name, R.id.tv_circle_description);

        refreshInfoViews();
    }

    public void uploadAvatar(final PublishMediaBean media)
    {
        // Without a connection, the upload is not started and only an error toast is shown.
        if (!NetworkMonitor.getInstance().isConnected())
        {
            ToastUtils.showError(R.string.toast_network_non);
            return;
        }
        showLoading();

        //本质还是上传图片
        UploadDispatcher.getInstance().upload(media, new UploadDispatcher.UploadCallback()
        {
            @Override
            public void onSuccess(LoadResult result)
            {
                // Upload callbacks can come back after the screen is gone, so views and state are
                // touched only while the activity is not destroyed.
                if (!destroyed)
                {
                    // Shows the locally cached file instead of loading the uploaded image again,
                    // then records the server path before saving.
                    avatarView.displayPath(media.getCacheFilePath());
                    circleInfo.cloneThis(backupInfo);
                    circleInfo.setImg(result.getPath());
                    saveCircleInfo();
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                if (!destroyed)
                {
                    ToastUtils.showError(R.string.toast_login_avatar_upload_err);
                    hideLoading();
                }
            }

            @Override
            public void onProgress(int percentage)
            {

            }
        });
    }

    @Override
    protected boolean isCreateAllowed()
    {
        Parcelable param = getIntent().getParcelableExtra("data");
        if (param instanceof CircleBasicInformationBean)
        {
            circleInfo = (CircleBasicInformationBean) param;
        }
        // Rejects the screen when "data" is missing or is not a CircleBasicInformationBean, or
        // when its role is not creator.
        return circleInfo != null && circleInfo.getRoleEntity().isCreator();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_basic_info_edit;
    }

    @Override
    public void finish()
    {
        // Puts the current circleInfo back into the launching intent, so the caller gets any edits
        // even when no save ran.
        Intent intent = getIntent();
        intent.putExtra("data", circleInfo);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
            // Request code 2 matches the one passed to PictureActivity.startPicker in onClick.
            case 2:
                PublishMediaBean avatarBean = data.getParcelableExtra("imageUrl");
                if (avatarBean != null)
                {
                    uploadAvatar(avatarBean);
                }
                break;
            // The name is applied locally only. No save request is made here, so it reaches the
            // server only with a later save, such as an intro or avatar change.
            case CircleTextEditActivity.CIRCLE_TEXT_EDIT_NAME:
                String name = data.getStringExtra("data");
                nameView.setText(name);
                circleInfo.setName(name);
                break;
            case CircleTextEditActivity.CIRCLE_TEXT_EDIT_INTRO:
                String intro = data.getStringExtra("data");
                circleInfo.setIntro(intro);
                refreshInfoViews();
                saveCircleInfo();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_avatar:
                PictureActivity.startPicker(this, 2);
                break;
            case R.id.tv_circle_name:
                CircleTextEditActivity.startForCircle(circleInfo, this);
                break;
            case R.id.tv_circle_description:
                CircleTextEditActivity.startForType(CircleTextEditActivity.TEXT_TYPE_INTRO, circleInfo.getIntro(), this);
                break;
        }
    }
}
