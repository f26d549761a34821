/*
 * Shows a circle's profile, built from a CircleBasicInformationBean passed in the "entity" extra
 * and then refreshed from the server. The user's role decides which rows are shown, which carry
 * edit icons and which respond to clicks. Edits are made in child activities whose results arrive
 * in onActivityResult. That method snapshots circleInfo into originalInfo, applies the change, and
 * may call saveCircleInfo; if the save fails, the snapshot is copied back and the views are
 * redrawn. On back, the current circleInfo is posted on RxBus as a CircleInfoChangeEvent.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.RxBus;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.circle.view.SingleSeparateTextView;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CircleInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Puts the bean under "entity", the key isCreateAllowed reads back, and plays a fade-right
     * animation that onBackPressed pairs with animateFadeLeftIn.
     */
    public static void start(com.allaren.base.ui.BaseActivity context, CircleBasicInformationBean entity) {
        Intent intent = new Intent();
        intent.putExtra("entity", entity);
        intent.setClass(context, CircleInfoActivity.class);
        context.startActivity(intent);
        context.animateFadeRightIn();
    }

    private AdoreImageView avatarView;
    private TextView bossNameView;
    private TextView circleNameView;
    private TextView descriptionView;
    private SingleSeparateTextView memberCountView;
    private SingleSeparateTextView applyCountView;
    private SingleSeparateTextView conditionView;
    private SingleSeparateTextView earningsView;
    private SingleSeparateTextView operationLogView;
    private View basicInfoLayout;
    private View editHintView;

    /**
     * Live copy that every view is drawn from and every save sends; fetchCircleInfo, case 22 and
     * state restore replace it with a new object.
     */
    private CircleBasicInformationBean circleInfo;
    /**
     * Holds the state from before the latest edit and starts as an empty bean, so cloneThis always
     * has a target; the error path of saveCircleInfo copies it back into circleInfo.
     */
    private CircleBasicInformationBean originalInfo = new CircleBasicInformationBean();

    private boolean dirty = false;

    /**
     * Swaps in the server's bean and redraws. A null payload keeps the intent copy, and errors get
     * only the subscriber's default handling.
     */
    private void fetchCircleInfo() {
        addSubscription(HairballApi.getCircleBasic(circleInfo.getId(), new ErrorHandlingSubscriber<CircleBasicInformationBean>(App.appContext) {
            @Override
            public void onNext(CircleBasicInformationBean entity) {
                super.onNext(entity);
                if (entity != null) {
                    CircleInfoActivity.this.circleInfo = entity;
                    refreshInfoViews();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        }));
    }

    /**
     * Redraws every field from circleInfo. When the bean has no image media, the avatar is left as
     * it was. The two counts are formatted with %d, so 12 members shows as "12".
     */
    private void refreshInfoViews() {
        updateEditVisibility();

        MediaBean bean = circleInfo.getImgMediaBean();
        if (bean != null) {
            avatarView.displayImage(bean, true);
        }

        bossNameView.setText(circleInfo.getNickName());
        applyCountView.setText(String.format("%d", circleInfo.getAuditCount()));
        conditionView.setText(circleInfo.isAudit() ? "需要验证" : "不需要验证");
        earningsView.setText(NumFormatUtils.formatMqt(circleInfo.getAward()));
        memberCountView.setText(String.format("%d", circleInfo.getUserNum()));
        circleNameView.setText(circleInfo.getName());
        descriptionView.setText(circleInfo.getIntro());
    }

    /**
     * The creator sees the edit hint, and the member row always shows an edit icon. The apply row
     * needs both edit rights and audit on: with canEdit true and isAudit false it is GONE.
     */
    private void updateEditVisibility() {
        boolean isMaster = circleInfo.getRoleEntity().isCreator();
        boolean canEdit = circleInfo.getRoleEntity().isEditCircleRole();

        editHintView.setVisibility(isMaster ? View.VISIBLE : View.INVISIBLE);

        memberCountView.setEditIcon(true);
        earningsView.setEditIcon(canEdit);
        conditionView.setEditIcon(isMaster);
        operationLogView.setEditIcon(canEdit);
        applyCountView.setVisibility(canEdit && circleInfo.isAudit() ? View.VISIBLE : View.GONE);
        applyCountView.setEditIcon(canEdit);
    }

    /**
     * Sends name, intro, image path and audit flag from circleInfo, so callers must set the
     * changed field before calling. Success adds nothing beyond the default subscriber.
     */
    private void saveCircleInfo() {
        addSubscription(HairballApi.updateCircle(circleInfo.getId(), circleInfo.getName(), circleInfo.getIntro(), circleInfo.getImg(), circleInfo.isAudit(), new ErrorHandlingSubscriber<String>(App.appContext) {
            @Override
            public void onNext(String result) {
                super.onNext(result);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // restore the state saved before the edit
                originalInfo.cloneThis(circleInfo);
                refreshInfoViews();
            }
        }));
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_circle_info;
    }

    @Override
    protected boolean isCreateAllowed() {
        // The instanceof test also rejects null. Without a usable bean it returns false without
        // consulting super; with one it snapshots the bean into originalInfo first.
        Parcelable obj = getIntent().getParcelableExtra("entity");
        if (obj != null && obj instanceof CircleBasicInformationBean) {
            circleInfo = (CircleBasicInformationBean) obj;
            circleInfo.cloneThis(originalInfo);

            return super.isCreateAllowed();
        }

        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        ((TextView) findViewCached(R.id.tv_title)).setText("圈子资料");

        // init field
        avatarView = findViewCached(R.id.iv_avatar);
        bossNameView = findViewCached(R.id.tv_circle_boss);
        memberCountView = findViewCached(R.id.tv_circle_member);
        applyCountView = findViewCached(R.id.tv_circle_apply);
        circleNameView = findViewCached(R.id.tv_circle_name);
        earningsView = findViewCached(R.id.tv_circle_earnings);
        conditionView = findViewCached(R.id.tv_circle_condition);
        operationLogView = findViewCached(R.id.tv_circle_operation_log);
        editHintView = findViewCached(R.id.iv_basic_edit_hint);
        descriptionView = findViewCached(R.id.tv_circle_description);
        basicInfoLayout = findViewCached(R.id.layout_circle_basic_info);

        // Creators get the master description layout, which is wired for intro editing, plus the
        // edit hint. Other editors and plain members get the normal layout, and only editors see
        // the operation log row.
        if (circleInfo.getRoleEntity().isEditCircleRole()) {
            if (circleInfo.getRoleEntity().isCreator()) {
                findViewCached(R.id.layout_des_normal).setVisibility(View.GONE);
                findViewCached(R.id.layout_des_master).setVisibility(View.VISIBLE);
                editHintView.setVisibility(View.VISIBLE);
            } else {
                findViewCached(R.id.layout_des_normal).setVisibility(View.VISIBLE);
                editHintView.setVisibility(View.GONE);
            }
            operationLogView.setVisibility(View.VISIBLE);
        } else {
            findViewCached(R.id.layout_des_normal).setVisibility(View.VISIBLE);
            operationLogView.setVisibility(View.GONE);
        }

        // The avatar's laid-out width and height serve as both the resize and the maximum decode
        // size, so the image is decoded no larger than its slot.
        final ViewGroup.LayoutParams params = avatarView.getLayoutParams();
        avatarView.setOptionsByName(ImageStyle.CIRCLE);
        avatarView.getOptions().setDisplayer(ImageLoaderConfig.defaultTransformation)
                .setResize(params.width, params.height).setMaxSize(params.width, params.height)
                .setDecodeGifImage(true).setLowQualityImage(true).setThumbnailMode(true);

        // Editors get every row wired. Other members can only open the member list and invite
        // friends, so the other cases in onClick are not reached for them.
        if (circleInfo.getRoleEntity().isEditCircleRole()) {
            setClickListeners(this,
                    R.id.layout_circle_basic_info,
                    R.id.tv_circle_member,
                    R.id.tv_circle_apply,
                    R.id.tv_circle_earnings,
                    R.id.tv_circle_condition,
                    R.id.tv_circle_invitation_friend,
                    R.id.layout_des_master,
                    R.id.tv_circle_operation_log);
        } else {
            setClickListeners(this,
                    R.id.tv_circle_invitation_friend,
                    R.id.tv_circle_member);
        }

        // Draws the intent data at once, then asks the server; fetchCircleInfo redraws when the
        // reply arrives.
        refreshInfoViews();
        fetchCircleInfo();
    }

    @Override
    public void onClick(View v) {
        // Guard against a missing bean; every branch below reads circleInfo.
        if (circleInfo == null) {
            ToastUtils.showToast("数据处理失败");
            return;
        }
        switch (v.getId()) {
            case R.id.iv_avatar:
                // Request code 2 comes back to case 2 in onActivityResult, which uploads the
                // picked image.
                PictureActivity.startPicker(this, 2);
                break;
            case R.id.tv_circle_name:
                CircleTextEditActivity.startForCircle(circleInfo, this);
                break;
            case R.id.layout_circle_basic_info:
                CircleBasicInfoEditActivity.start(this, circleInfo);
                break;
            case R.id.tv_circle_operation_log:
                CircleOperationLogActivity.start(this, circleInfo.getName(), circleInfo.getId());
                break;
            case R.id.tv_circle_member:
                CircleMemberActivity.start(1, circleInfo.getId(), circleInfo.getRoleEntity(), this);
                break;
            case R.id.tv_circle_apply:
                CircleMemberActivity.start(2, circleInfo.getId(), circleInfo.getRoleEntity(), this);
                break;
            case R.id.tv_circle_earnings:
                AwardHistoryActivity.start(this, circleInfo);
                break;
            case R.id.tv_circle_condition:
                // The listener is attached for all editors, but only the creator may open the
                // join-rule editor.
                if (circleInfo.getRoleEntity().isCreator()) {
                    CircleRuleEditActivity.start(circleInfo, this);
                }
                break;
            case R.id.layout_des_master:
                // Passes the text currently on screen as the editor's starting value.
                final String des = descriptionView.getText().toString();
                CircleTextEditActivity.startForType(CircleTextEditActivity.TEXT_TYPE_INTRO, des, this);
                break;
            case R.id.tv_circle_invitation_friend:
                // Sharing needs the group info URL. The second check covers fromCircle returning
                // null for data it cannot build a share from.
                if (circleInfo == null || TextUtils.isEmpty(circleInfo.getGroupInfoUrl())) {
                    ToastUtils.showToast("分享地址获取失败");
                    return;
                }
                //to share
                final ShareDialogHelper.ShareParams share = ShareDialogHelper.ShareParams.fromCircle(circleInfo);
                if (null == share) {
                    ToastUtils.showToast("分享数据错误");
                    return;
                }
                ShareDialogHelper.getInstance().createShareDialog(this, share, new NoOpShareListener());
                break;
        }
    }

    /**
     * Checks connectivity before starting, then shows the loading state for the upload. On success
     * it shows the local cached file at once, snapshots the state, stores the server path as the
     * image and saves. Each callback checks destroyed, so views are not touched after the activity
     * is gone; hideLoading runs only in that case too.
     */
    public void uploadAvatar(PublishMediaBean media) {
        if (!NetworkMonitor.getInstance().isConnected()) {
            ToastUtils.showError(R.string.toast_network_non);
        } else {
            showLoading();

            UploadDispatcher.getInstance().upload(media, new UploadDispatcher.UploadCallback() {
                @Override
                public void onSuccess(LoadResult upload) {
                    if (!destroyed) {
                        avatarView.displayPath(media.getCacheFilePath());
                        circleInfo.cloneThis(originalInfo);
                        circleInfo.setImg(upload.getPath());
                        saveCircleInfo();
                        hideLoading();
                    }
                }

                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (!destroyed) {
                        ToastUtils.showError(R.string.toast_login_avatar_upload_err);
                        hideLoading();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped, including unknown request codes. The snapshot
        // is taken before any case changes circleInfo, so a failed save reverts exactly one edit.
        if (resultCode == RESULT_OK) {
            circleInfo.cloneThis(originalInfo);

            switch (requestCode) {
                case CircleTextEditActivity.CIRCLE_TEXT_EDIT_INTRO: // intro edited
                    final String intro = data.getStringExtra("data");
                    descriptionView.setText(intro);

                    circleInfo.setIntro(intro);
                    saveCircleInfo();
                    break;
                case CircleTextEditActivity.CIRCLE_TEXT_EDIT_NAME: // name edited
                    final String name = data.getStringExtra("data");
                    circleNameView.setText(name);

                    circleInfo.setName(name);
                    break;
                case 2: // avatar picked
                    final PublishMediaBean media = data.getParcelableExtra("imageUrl");
                    if (media != null) {
                        uploadAvatar(media);
                    }
                    break;
                case 18: // join condition toggled
                    // Flips the join condition and zeroes the pending count. Redrawing before
                    // saving shows or hides the apply row at once, based on the new flag.
                    circleInfo.setAudit(!circleInfo.isAudit());
                    circleInfo.setAuditCount(0);
                    refreshInfoViews();
                    saveCircleInfo();
                    break;
                case 22: // basic info edited
                    // Takes the edited bean whole in place of circleInfo; no save is made here.
                    final Parcelable bean = data.getParcelableExtra("data");
                    if (bean instanceof CircleBasicInformationBean) {
                        circleInfo = (CircleBasicInformationBean) bean;
                        refreshInfoViews();
                    }
                    break;
                case 23: // members removed
                    // -1 marks a missing extra. For example, 20 members with 3 removed leaves 17.
                    final int removed = data.getIntExtra("data", -1);
                    if (removed > -1) {
                        circleInfo.setUserNum(circleInfo.getUserNum() - removed);
                        refreshInfoViews();
                    }
                    break;
                case 19: // applications handled
                    final int now = data.getIntExtra("data", -1);
                    final int remove = data.getIntExtra("data_sub", -1);
                    // now counts approved applicants and remove counts the others. With 5 pending,
                    // now 2 and remove 1, pending becomes 5 - 2 - 1 = 2 and members go from 10 to
                    // 12.
                    if (now > -1 || remove > 0) {
                        circleInfo.setAuditCount(circleInfo.getAuditCount() - now - remove);
                        circleInfo.setUserNum(now + circleInfo.getUserNum());
                        refreshInfoViews();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Posted before super.onBackPressed finishes the activity, carrying circleInfo with all
        // edits made so far.
        RxBus.getInstance().post(new CircleInfoChangeEvent(1, circleInfo, CircleInfoActivity.class.getName()));

        super.onBackPressed();

        animateFadeLeftIn();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "data", which onRestoreInstanceState reads back.
        outState.putParcelable("data", circleInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored bean replaces the one that isCreateAllowed took from the intent.
        Parcelable obj = savedInstanceState.getParcelable("data");
        if (obj instanceof CircleBasicInformationBean) {
            circleInfo = (CircleBasicInformationBean) obj;
        }
    }
}
