/*
 * Shows a user's business card. The User parcelable arrives under "data", and that key is also
 * used for saved state. initView looks up the views, sizes them from screen-width ratios in
 * layoutCardViews, and then fills the text, avatar and QR code in bindUserInfo. The save and share
 * buttons all go through shareCard. It renders cardContainer to a JPEG in the cache directory,
 * named by User.getBusinessCardFileName, and reuses that file on later clicks. It then either
 * copies the file to a public folder once storage permission is granted, or passes it to
 * ShareClient.
 */
package com.allaren.hairball.business.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allaren.hairball.data.UserSession;

import com.allaren.base.util.StatusBarUtils;

import com.allaren.hairball.utils.QrCodeUtil;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.share.ShareBuild;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.DialogUtil;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.yanzhenjie.permission.AndPermission;

import com.allaren.hairball.utils.StorageUtil;

import com.allaren.hairball.widget.toast.ToastUtils;

import com.allaren.base.util.Dispatcher;

import java.io.File;

public class BusinessCardActivity extends SampleActivity implements View.OnClickListener
{
    /**
     * Except for SCREEN_WIDTH_RATIO, which applies to screen width, and CARD_ASPECT_RATIO, which
     * divides card width, every ratio below multiplies the card height. For a 1080 px screen: card
     * width (int)(1080*0.72) = 777, card height (int)(777/0.543) = 1430, avatar (int)(1430*0.112)
     * = 160, QR (int)(1430*0.124) = 177.
     */
    private static final float SCREEN_WIDTH_RATIO           = 0.72f;
    private static final float CARD_ASPECT_RATIO            = 0.543f;
    private static final float AVATAR_SIZE_RATIO            = 0.112f;
    private static final float AVATAR_TOP_MARGIN_RATIO      = 0.06f;
    private static final float NICK_HEIGHT_RATIO            = 0.094f;
    private static final float ADDRESS_HEIGHT_RATIO         = 0.07f;
    private static final float DURATION_HEIGHT_RATIO        = 0.094f;
    private static final float PADDING_RATIO                = 0.01f;
    private static final float JOIN_CIRCLE_HEIGHT_RATIO     = 0.08f;
    private static final float ZERO_MARGIN_RATIO            = 0.0f;
    private static final float QR_SIZE_RATIO                = 0.124f;
    private static final float QR_TOP_MARGIN_RATIO          = 0.055f;
    private static final float QR_BOTTOM_MARGIN_RATIO       = 0.05f;
    private static final float CARD_HEIGHT_RATIO            = 0.167f;
    private static final float WAVE_HEIGHT_RATIO            = 0.11f;

    private User            user;
    private TextView        nickText;
    private TextView        addressText;
    private TextView        inviteCodeText;
    private TextView        joinDurationText;
    private TextView        publishCountText;
    private TextView        commentCountText;
    private TextView        joinCircleCountText;
    private TextView        awardText;
    private ImageView       waveImage;
    private AdoreImageView qrCodeImage;
    private AdoreImageView  avatarImage;
    private View            cardContainer;
    private View            clickRangeView;

    @Override
    protected boolean isCreateAllowed()
    {
        // Creation is refused when the intent carries no User under "data", which is the key
        // openCard writes. So later methods can expect user to be set on a normal launch.
        user = getIntent().getParcelableExtra("data");
        return user != null && super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.dialog_business_card;
    }

    private void setupWindow(Bundle savedInstanceState)
    {
        if (UiUtils.hasNotch(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.setTopPaddingForStatusBar(
                    this, findViewCached(R.id.layout_root));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same "data" key the intent uses, so onRestoreInstanceState puts the
        // same object back into user.
        outState.putParcelable("data", user);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        user = savedInstanceState.getParcelable("data");
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);
        // savedInstanceState is not used here. Only devices with a notch get a transparent status
        // bar and top padding on the root layout.
        setupWindow(savedInstanceState);
        nickText = findViewById(R.id.tv_nick);
        addressText = findViewById(R.id.tv_address);
        inviteCodeText = findViewById(R.id.tv_invite_code);
        joinDurationText = findViewById(R.id.tv_join_duration);
        publishCountText = findViewById(R.id.tv_publish_count);
        commentCountText = findViewById(R.id.tv_comment_count);
        joinCircleCountText = findViewById(R.id.tv_join_circle_count);
        awardText = findViewById(R.id.tv_get_award);
        waveImage = findViewById(R.id.iv_wave);
        qrCodeImage = findViewById(R.id.iv_qr_code);
        cardContainer = findViewById(R.id.container_card);
        avatarImage = findViewById(R.id.iv_avatar);
        avatarImage.setOptionsByName(ImageStyle.CIRCLE);
        avatarImage.setCircleCrop(true);
        avatarImage.getOptions().setLoadingImage(R.drawable.ic_avatar_comment_huge);
        clickRangeView = findViewById(R.id.layout_click_range);

        // Layout must come after every findViewById above, because it casts and edits the layout
        // params of these views. It also runs before bindUserInfo fills them.
        layoutCardViews();
        bindUserInfo();

        qrCodeImage = findViewById(R.id.iv_qr_code);


        // All five buttons go to onClick, which turns the id into a share type code from 0 to 3.
        setClickListeners(
                this, R.id.btn_close, R.id.btn_load, R.id.btn_share_wx_friend, R.id.btn_share_wx_circle, R.id.btn_share_qq);
    }



    @SuppressLint("DefaultLocale")
    private void bindUserInfo()
    {
        // With no user, the action area is hidden so none of the save or share buttons can be
        // reached.
        if (user == null) {
            clickRangeView.setVisibility(View.GONE);
            ToastUtils.showToast("获取用户信息失败");
        } else {
            String userId = UserSession.getUserId();
            //检查是否是自己的名片
            if (TextUtils.isEmpty(userId) || !userId.equals(user.getId())) {
                //不是自己的名片：隐藏操作区域，底部边距设为0
                clickRangeView.setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewCached(
                        R.id.layout_scroll)
                        .getLayoutParams();
                layoutParams.bottomMargin = 0;
            } else {
                clickRangeView.setVisibility(View.VISIBLE);
            }

            avatarImage.displayImage(MediaBean.parseMediaUrl(user.getHeadUrl()), true);
            nickText.setText(user.getNickName());
            // A null province or city becomes "". Both null gives a single space, and one null
            // leaves a leading or trailing space.
            addressText.setText(String.format("%s %s", user.getProvinceName() == null ? "" : user.getProvinceName(), user.getCityName() == null ? "" : user.getCityName()));
            nickText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, user.getSex() == 1 ? R.drawable.ic_sex_boy : R.drawable.ic_sex_girl, 0);
            // The creation time is treated as milliseconds, since it is subtracted from
            // currentTimeMillis. Integer division floors to whole days, and the +1 makes the first
            // day read 1. For example, 36 hours gives 129600000/86400000 = 1, which displays as
            // 2天.
            long day = (System.currentTimeMillis() - user.getCreateTimeUnix()) / 1000 / 60 / 60 / 24;
            int joinDay = (int) (day + 1);
            joinDurationText.setText(String.format("%d天", joinDay));
            publishCountText.setText(String.format("%d次", user.getContentCount()));
            joinCircleCountText.setText(String.format("%d个", user.getGroupCount()));
            commentCountText.setText(String.format("%d次", user.getCommentCount()));
            // The award is never shown as a number. It is bucketed at the 100000 threshold, where
            // an award of exactly 100000 counts as 可观.
            awardText.setText(user.getAward() >= 100000.0f ? "可观" : "较少");
            inviteCodeText.setText(String.format("邀请码: %s", user.getInviteCode()));
            String inviteUrl = user.getInviteUrl();
            // An empty or null invite URL falls back to a fixed dashboard URL, so the QR code is
            // always generated.
            if (TextUtils.isEmpty(inviteUrl)) {
                inviteUrl = "http://www.app.example/dashboard";
            }
            // This is twice the on-screen QR size, computed in float without the intermediate int
            // truncation used in layoutCardViews. For 1080 px: 1080*0.72/0.543*0.124*2 ≈ 355.1,
            // which becomes 355. The bitmap is then shown in the 177 px view.
            int qrCodeSize = (int) (UiUtils.getScreenWidth(self) * SCREEN_WIDTH_RATIO / CARD_ASPECT_RATIO * QR_SIZE_RATIO * 2);

            // The QR bitmap is built with charset, error-correction level H, dark and theme
            // colours, and the app logo bitmap with 0.3f. It is generated on every bind rather
            // than cached.
            Bitmap zoomImage = QrCodeUtil.createQrCode(inviteUrl,
                    qrCodeSize,
                    "UTF-8",
                    "H",
                    "0",
                    Color.rgb(11, 11, 13),
                    getResources().getColor(R.color.theme_main_color),
                    null,
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_84),
                    0.3f);
            qrCodeImage.setImageBitmap(zoomImage);
        }
    }

    private void layoutCardViews()
    {
        // 卡片的大小：宽 = 屏幕宽 * SCREEN_WIDTH_RATIO，高 = 宽 / CARD_ASPECT_RATIO
        // 头像宽高 = 卡片高 * AVATAR_SIZE_RATIO
        // 头像顶部边距 = 卡片高 * AVATAR_TOP_MARGIN_RATIO
        // 地区高度 = 卡片高 * ADDRESS_HEIGHT_RATIO
        // 底部数字等控件高度 = 卡片高 * DURATION_HEIGHT_RATIO

        int cardWidth = (int) (UiUtils.getScreenWidth(self) * SCREEN_WIDTH_RATIO);
        // The height comes from the truncated width, not the raw screen width, so both stay
        // consistent with the container width set at the end.
        int cardHeight = (int) (cardWidth / CARD_ASPECT_RATIO);

        // 头像
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) avatarImage.getLayoutParams();
        // Square avatar. The top margin replaces all four margins, with left, right and bottom set
        // to 0.
        layoutParams.height = layoutParams.width = (int) (cardHeight * AVATAR_SIZE_RATIO);
        layoutParams.setMargins(0, (int) (cardHeight * AVATAR_TOP_MARGIN_RATIO), 0, 0);
        // 昵称
        layoutParams = (LinearLayout.LayoutParams) nickText.getLayoutParams();
        layoutParams.height = (int) (cardHeight * NICK_HEIGHT_RATIO);
        // 地区
        layoutParams = (LinearLayout.LayoutParams) addressText.getLayoutParams();
        layoutParams.height = (int) (cardHeight * ADDRESS_HEIGHT_RATIO);
        // 底部数字等
        layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) joinDurationText.getParent()).getLayoutParams();
        layoutParams.height = (int) (cardHeight * DURATION_HEIGHT_RATIO);
        // 底部数字等的Padding
        ((LinearLayout) joinDurationText.getParent()).setPadding(0, (int) (cardHeight * PADDING_RATIO), 0, 0);
        // 加入圈子数量
        layoutParams = (LinearLayout.LayoutParams) joinCircleCountText.getLayoutParams();
        layoutParams.height = (int) (cardHeight * JOIN_CIRCLE_HEIGHT_RATIO);
        // ZERO_MARGIN_RATIO makes this top padding 0 for any card height.
        joinCircleCountText.setPaddingFloat(0, cardHeight * ZERO_MARGIN_RATIO, 0, 0);
        // 二维码
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) qrCodeImage.getLayoutParams();
        // The QR view is square. Its parent row gets the same height, and only its top and bottom
        // margins change, keeping the existing start and end margins.
        rlp.height = rlp.width = (int) (cardHeight * QR_SIZE_RATIO);
        layoutParams = (LinearLayout.LayoutParams) ((View) qrCodeImage.getParent()).getLayoutParams();
        layoutParams.height = rlp.height;
        layoutParams.setMargins(
                layoutParams.getMarginStart(),
                (int) (cardHeight * QR_TOP_MARGIN_RATIO),
                layoutParams.getMarginEnd(),
                (int) (cardHeight * QR_BOTTOM_MARGIN_RATIO));

        // view_point 的宽度与说明文字的宽度一致
        TextView codeDesText = findViewById(R.id.tv_code_des);
        TextPaint paint = codeDesText.getPaint();
        if (paint != null) {
            // The width is measured from a fixed literal using the description view's paint, not
            // from whatever text the view displays. The marker therefore matches that phrase.
            int textWidth = (int) paint.measureText("扫码获得邀请红包");
            RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) findViewById(R.id.view_point)
                    .getLayoutParams();
            pointParams.width = textWidth;
        }

        // 邀请码的下边距 = 35dp 减去文字高度
        TextPaint textPaint = inviteCodeText.getPaint();
        if (textPaint != null) {
            // descent minus ascent is the full line height, because ascent is negative. The bottom
            // padding is therefore whatever is left of 35dp after one line of text, and it goes
            // negative if the font is taller than 35dp.
            float padding = AppUtils.dpToPx(35.0f) - (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
            inviteCodeText.setPaddingFloat(0, 0, 0, padding);
        }

        layoutParams = (LinearLayout.LayoutParams) waveImage.getLayoutParams();
        layoutParams.height = (int) (cardHeight * WAVE_HEIGHT_RATIO);

        // 卡片容器
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
        frameLayoutParams.width = cardWidth;
        // The container spans the full screen height at card width. This makes the bitmap rendered
        // later in createCardBitmap card-wide and screen-tall.
        frameLayoutParams.height = UiUtils.getScreenHeight();
        cardContainer.setLayoutParams(frameLayoutParams);
        // Equal left and right padding lines the action area up under the centred card. For 1080
        // px: (1080-777)/2 = 151.
        int hpadding = (UiUtils.getScreenWidth() - cardWidth) / 2;
        clickRangeView.setPadding(hpadding, 0, hpadding, 0);//操作区域两端空出来
    }



    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The fade animation is started after super.onBackPressed has begun finishing the
        // activity.
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case R.id.btn_close:
            onBackPressed();
            break;
        case R.id.btn_load:
            // Type codes: 0 saves to the gallery, 1 shares to a WeChat friend, 2 to WeChat
            // moments, and 3 to QQ. shareToPlatform treats any code other than 1 or 2 as QQ.
            shareCard(user, 0);
            break;
        case R.id.btn_share_wx_friend:
            shareCard(user, 1);
            break;
        case R.id.btn_share_wx_circle:
            shareCard(user, 2);
            break;
        case R.id.btn_share_qq:
            shareCard(user, 3);
            break;
        }
    }

    private void shareCard(User user, int type)
    {
        // A non-empty file already in the cache directory is reused. Otherwise the card is
        // rendered from the live container and written there.
        String imagePath = getCachedCardPath(user);
        boolean cached = !TextUtils.isEmpty(imagePath);
        if (!cached) {
            // The loading dialog is shown before the synchronous render and save, and it cannot be
            // cancelled by the user.
            showDialog(false);//不需要用户取消
            Dispatcher.debug("本地无缓存");
            long s = System.currentTimeMillis();
            Bitmap card = createCardBitmap();
            imagePath = saveCardBitmap(this, this.user, card);
            Dispatcher.debug("     生成图片所花费的时间: " + (System.currentTimeMillis() - s));
            // saveCardBitmap returns "" when the user is null and null when writing fails.
            // TextUtils.isEmpty catches both cases.
            if (TextUtils.isEmpty(imagePath)) {
                hideLoading();
                ToastUtils.showToast("生成图片失败");
                return;
            }
        } else {
            Dispatcher.debug("本地有缓存");
        }

        if (type == 0) {
            // The dialog is shown here only on the cached path, because the uncached path has
            // already shown it above.
            if (cached) {
                showDialog(false);
            }
            saveCardWithPermission(imagePath);
        } else {
            shareToPlatform(type, imagePath, BusinessCardActivity.this);
        }

        // Both branches, and only them, reach this point. The dialog is closed once the permission
        // request or the share has been started.
        hideLoading();
    }

    private void saveCardWithPermission(String imagePath)
    {
        // Both read and write storage are requested. If the request is denied, the settings dialog
        // is offered only when a permission is permanently denied; otherwise a toast is shown. The
        // copy happens only in onGranted.
        AndPermission.with(this)
           .runtime()
           .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
           .rationale((context, permissions, executor) -> DialogUtil.showRationale(this, "需要存储卡读取权限才能保存", executor))
           .onDenied(permissions -> {
                if (AndPermission.hasAlwaysDeniedPermission(self, permissions)) {
                    DialogUtil.showSettingsDialog(self, "需要存储卡权限才能保存，去设置一下？",false);
                } else {
                    ToastUtils.showToast("需要存储卡权限才能保存！");
                }
           })
           .onGranted(permissions -> saveImageToGallery(imagePath))
           .start();
    }
    public void saveImageToGallery(String path) {
        // The new path is made by plain string concatenation of the directory and the cached
        // file's name. The name is the same for every save of the same user.
        String newPath = StorageUtil.getDir("hairball") + new File(path).getName();
        // The cached file is copied, not moved, so it stays available for later shares.
        boolean copyFile = FileUtils.copyFile(new File(path), new File(newPath));
        if (copyFile) {
            // The media scan makes the copied file show up in gallery apps. The success toast adds
            // the full path to the message.
            MediaScannerConnection.scanFile(App.appContext, new String[]{newPath}, null, null);
            ToastUtils.showSuccess(getResources().getString(R.string.toast_load_success)+newPath);
        } else {
            ToastUtils.showToast(R.string.toast_picture_save_fail);//保存图片失败
        }
    }




    @Nullable
    private String getCachedCardPath(User user)
    {
        // 检查缓存的电子卡
        File cache = StorageUtil.getCacheDir(self);
        File path = new File(cache, User.getBusinessCardFileName(user));
        // A zero-length file counts as missing, so an empty leftover from a failed write leads to
        // a fresh render instead of being shared.
        boolean cached = path.exists() && path.length() > 0L;
        return cached ? path.getAbsolutePath() : null;
    }

    private Bitmap createCardBitmap()
    {
        // 将cardContainer控件转成一张图片
        Bitmap bitmap = Bitmap.createBitmap(cardContainer.getWidth(), cardContainer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bg = cardContainer.getBackground();
        if (bg != null) {
            bg.draw(canvas);
        } else {
            // A white fill gives the JPEG an opaque base, since JPEG has no alpha channel, before
            // the view draws itself on top.
            canvas.drawColor(Color.WHITE);
        }
        cardContainer.draw(canvas);
        return bitmap;
    }

    private Bitmap scaleBitmap(Bitmap src, int newWidth)
    {
        if (src == null) {
            return null;
        }

        int oldHeight = src.getHeight();
        int oldWidth = src.getWidth();
        // The scale is uniform and set by width alone, so the aspect ratio is kept. For example,
        // 777 to 388 gives about 0.4994 on both axes.
        float ratio = (float) newWidth / (float) oldWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        Bitmap target = Bitmap.createBitmap(src, 0, 0, oldWidth, oldHeight, matrix, false);
        if (!src.isRecycled()) {
            // The source is recycled after copying, so callers must not use src again.
            src.recycle();
        }
        return target;
    }

    private static String saveCardBitmap(BaseActivity activity, User user, Bitmap src)
    {
        if (user == null) {
            return "";
        }

        File cache = StorageUtil.getCacheDir(activity);
        File path = new File(cache, User.getBusinessCardFileName(user));
        // The image is saved as a JPEG at quality 100 to the same cache path that
        // getCachedCardPath checks.
        boolean success = BitmapUtils.saveBitmap(src, path, Bitmap.CompressFormat.JPEG, 100);
        return success ? path.getAbsolutePath() : null;
    }



    private static void shareToPlatform(int type, String imagePath, Activity activity)
    {
        ShareBuild params;
        // Both WeChat targets get a 130-size thumbnail built from the saved file along with the
        // local path. The QQ branch passes only the local file and an empty title.
        if (type == 1) {
            //WEIXIN_FRIEND
            params = new ShareBuild(3);
            params.setImgUrls(new String[]{""})
                  .setBitmap(BitmapUtils.createThumbnail(imagePath, 130))//缩略图
                  .setCallback(null)
                  .setActivity(activity)
                  .setLocalFile(imagePath);
        } else if (type == 2) {
            //WEIXIN_CIRCLE
            params = new ShareBuild(4);
            params.setImgUrls(new String[]{""})
                  .setBitmap(BitmapUtils.createThumbnail(imagePath, 130))//缩略图
                  .setCallback(null)
                  .setActivity(activity)
                  .setLocalFile(imagePath);
        } else {
            //QQ
            params = new ShareBuild(1);
            params.setTitle("")
                  .setImgUrls(new String[]{""})
                  .setLocalFile(imagePath)
                  .setActivity(activity)
                  .setCallback(null);
        }

        ShareClient.getInstance(App.appContext).share(params);
        // The share analytics event is reported right after share is called, for every target.
        EventReporter.report(App.appContext, AnalyticsEvent.SHARE_IMAGE);

    }

    public static void openCard(User u, BaseActivity activity)
    {
        // If either argument is null, a toast is shown and nothing else happens. The caller is not
        // finished.
        if (u == null || activity == null) {
            ToastUtils.showToast("打开失败");
            return;
        }

        Intent intent = new Intent(activity, BusinessCardActivity.class);
        // This key is the one isCreateAllowed reads. The caller is then finished, so the card
        // replaces it instead of stacking on top of it.
        intent.putExtra("data", u);
        activity.startActivity(intent);
        activity.finish();
        activity.animateFadeRightIn();
    }
}
