/*
 * Builds and shows the bottom share sheet and turns each button press into a share request or a
 * follow-up action. createShareDialog copies a ShareParams into a ShareDialog builder, starts an
 * optional cover image load and shows the dialog. Only then does it install the listener whose
 * callbacks cancel the dialog and then hand a ShareBuild to ShareClient, copy text, or open the
 * list of reasons for hiding content. ShareParams is built only through its static factories,
 * which fill its package-private fields from favorites, list-top items, circles, circle invites or
 * media. Several factories return null when required data is missing.
 */
package com.allaren.hairball.component.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.response.CircleInviteResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.share.ShareBuild;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.share.callback.ShareCallback;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.helper.EmptyImageListener;
import com.allaren.hairball.widget.dialog.old.LinearListDialog;
import com.allaren.hairball.widget.dialog.old.ShareDialog;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.ImageLoader;
import com.allaren.image.request.ImageResult;

import java.util.ArrayList;

public class ShareDialogHelper
{

    /**
     * Holds the single instance once getInstance has run; the helper has no other state.
     */
    private static ShareDialogHelper instance;

    private ShareDialogHelper()
    {
    }

    /**
     * Double-checked lazy creation: the unlocked check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing threads from each creating one.
     */
    public static ShareDialogHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (ShareDialogHelper.class)
            {
                if (instance == null)
                {
                    instance = new ShareDialogHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the dialog already showing; the builder and dialog created here stay captured by the
     * image callback and the listener after this method returns.
     */
    public Dialog createShareDialog(Activity activity, ShareParams shareParams, ShareCallback shareCallback)
    {
        Context appContext = activity.getApplicationContext();
        ShareDialog.ShareDialogBuilder builder = new ShareDialog.ShareDialogBuilder(activity);
        // The cancel flag is written straight into the builder's compactLayout field before
        // create() is called.
        builder.compactLayout = shareParams.showCancel;

        // Computed once and captured by every share callback below as the title-only flag; only
        // the "onlyText" share type sets it.
        boolean isTextOnly = "onlyText".equals(shareParams.shareType);

        // A null or empty imageUrl becomes an empty string here; any real bitmap arrives later
        // through builder.setImage.
        ShareDialog dialog = builder.setTitleText(shareParams.title)
                .setImageUrl(TextUtils.isEmpty(shareParams.imageUrl) ? "" : shareParams.imageUrl)
                .setShareText(shareParams.content)
                .setLinkUrl(shareParams.url)
                .setScrollable(shareParams.showCover)
                .setShareUrl(shareParams.audioUrl)
                .setTextOnly(isTextOnly)
                .setShowSecondLine(shareParams.mediaShare)
                .setTopBean(shareParams.topBean)
                .setReportTargetId(shareParams.circleId)
                .setHideSinaButton(shareParams.webShare)
                .create();

        if (!TextUtils.isEmpty(shareParams.imageUrl))
        {
            // The load finishes asynchronously, so the bitmap reaches the builder after create();
            // a null or recycled bitmap is ignored.
            ImageLoader.with(appContext).load(shareParams.imageUrl, new EmptyImageListener()
            {
                @Override
                public void onCompleted(ImageResult result)
                {
                    Bitmap bitmap = result.getBitmap();
                    boolean show = bitmap != null && !bitmap.isRecycled();
                    if (show)
                    {
                        builder.setImage(bitmap);
                    }
                }
            }).commit();
        }

        // Gravity and animation are set before show(), so the first appearance already slides in
        // from the bottom.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_anim);

        dialog.show();

        // Every callback captures dialog, appContext, isTextOnly and shareCallback from this call;
        // each share path cancels the dialog before building its request.
        builder.setListener(new ShareDialog.ShareListener()
        {
            @Override
            public void onDismiss()
            {
                dialog.cancel();
            }

            @Override
            public void onRemove(Activity activity, ListTopBean topBean)
            {
                // A null item shows an error and leaves the share dialog open.
                if (topBean == null)
                {
                    ToastUtils.showError("内部错误");
                    return;
                }

                dialog.cancel();

                ArrayList<String> reasons = new ArrayList<>();
                reasons.add("内容太水");
                reasons.add("涉嫌广告,低俗,色情等");
                reasons.add("其他理由");
                LinearListDialog.Builder listBuilder = new LinearListDialog.Builder(reasons, activity);
                listBuilder.setShowCancel(true)
                        .setGravityMode(Gravity.CENTER_HORIZONTAL);
                // position is zero-based and the server value is position + 1: the first reason
                // sends 1 and the third sends 3.
                listBuilder.setOnItemClickListener((position, itemText, data) ->
                {
                    HairballApi.hideCircleContent(topBean.getId(), position + 1, new LoadingSubscriber<String>(App.appContext, true)
                    {
                        @Override
                        public void onNext(String res)
                        {
                            super.onNext(res);
                            // On success an event carrying 5, the item's group id, the item and
                            // LinearListDialog's class name as sender is posted on RxBus for
                            // subscribers.
                            RxBus.getInstance().post(new CircleInfoChangeEvent(5, topBean.getGroupId(), topBean, LinearListDialog.class.getName()));
                        }
                    });
                });
                listBuilder.build().show();
            }

            @Override
            public void onCopy(String text)
            {
                dialog.cancel();
                // Uses the application context of the activity passed to createShareDialog, not
                // the callback's.
                ClipboardManager clipboardManager = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));

                // The clip is read back only to log it; the success toast is shown either way.
                if (clipboardManager.hasPrimaryClip())
                {
                    String content = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                    Dispatcher.log(content);
                }

                ToastUtils.showToast(R.string.toast_comment_copy_success);
            }

            @Override
            public void onSinaShare(String title, String targetUrl, String description, Bitmap bitmap)
            {
                dialog.cancel();

                // Unlike the WeChat and QQ paths, Weibo sharing runs without an installed-app
                // check.
                ShareBuild shareBuild = new ShareBuild(ShareClient.SHARE_SINA_WEIBO);
                shareBuild.setTitle(title)
                        .setTargetUrl(targetUrl)
                        .setActivity(activity)
                        .setDescription(description)
                        .setBitmap(bitmap)
                        .setTitleOnly(isTextOnly)
                        .setActivity(activity)
                        .setCallback(shareCallback);
                ShareClient.getInstance(appContext).share(shareBuild);
            }

            @Override
            public void onWechatCircleShare(String title, String targetUrl, String description, Bitmap bitmap, String localFile, String musicUrl)
            {
                dialog.cancel();
                ShareClient.getInstance(appContext);

                // Sharing goes ahead only when checkAppInstalled returns true; the no-WeChat hint
                // string is passed in with the check.
                if (ShareClient.checkAppInstalled(appContext, ShareClient.SHARE_WECHAT_FRIENDS,
                        appContext.getString(R.string.toast_hint_share_no_wechat)))
                {
                    ShareBuild shareBuild = new ShareBuild(ShareClient.SHARE_WECHAT_CIRCLE);
                    shareBuild.setTargetUrl(targetUrl)
                            .setBitmap(bitmap)
                            .setTitle(title)
                            .setDescription(description)
                            .setCallback(shareCallback)
                            .setLocalFile(localFile)
                            .setTitleOnly(isTextOnly)
                            .setActivity(activity)
                            .setMusicUrl(musicUrl);
                    ShareClient.getInstance(appContext).share(shareBuild);
                }
            }

            @Override
            public void onQqShare(String title, String targetUrl, String imageUrl, String localUrl, String musicUrl)
            {
                dialog.cancel();
                ShareClient.getInstance(appContext);

                if (ShareClient.checkAppInstalled(appContext, ShareClient.SHARE_QQ_FRIENDS,
                        appContext.getString(R.string.toast_hint_share_no_qq)))
                {
                    ShareBuild shareBuild = new ShareBuild(ShareClient.SHARE_QQ_FRIENDS);
                    // The description slot receives localUrl rather than a text description.
                    shareBuild.setTargetUrl(targetUrl)
                            .setImgUrls(new String[]{imageUrl})
                            .setTitle(title)
                            .setDescription(localUrl)
                            .setActivity(activity)
                            .setCallback(shareCallback)
                            .setTitleOnly(isTextOnly)
                            .setMusicUrl(musicUrl);

                    // With neither title nor link, the share becomes image-only: the URL list is
                    // blanked and imageUrl is passed as the local file. For example, an empty
                    // title with a null targetUrl takes this branch, while title "a" does not.
                    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(targetUrl))
                    {
                        shareBuild.setImgUrls(new String[]{""})
                                .setLocalFile(imageUrl);
                    }

                    ShareClient.getInstance(appContext).share(shareBuild);
                }

            }

            @Override
            public void onWechatFriendShare(String title, String targetUrl, String description, Bitmap bitmap, String localFile, String musicUrl)
            {
                dialog.cancel();
                ShareClient.getInstance(appContext);

                if (ShareClient.checkAppInstalled(appContext, ShareClient.SHARE_WECHAT_FRIENDS,
                        appContext.getString(R.string.toast_hint_share_no_wechat)))
                {
                    // Same fields as the moments path; only the ShareClient target differs.
                    ShareBuild shareBuild = new ShareBuild(ShareClient.SHARE_WECHAT_FRIENDS);
                    shareBuild.setTargetUrl(targetUrl)
                            .setBitmap(bitmap)
                            .setTitle(title)
                            .setDescription(description)
                            .setCallback(shareCallback)
                            .setLocalFile(localFile)
                            .setTitleOnly(isTextOnly)
                            .setActivity(activity)
                            .setMusicUrl(musicUrl);
                    ShareClient.getInstance(appContext).share(shareBuild);
                }
            }
        });

        return dialog;
    }

    /**
     * Value holder read by createShareDialog. Its package-private fields are set only by the
     * factories below, while the public flags can be changed by callers before the dialog is
     * built.
     */
    public static class ShareParams
    {

        /**
         * Fallback title for list-top items that lack a title (and, for HTML items, a description
         * too).
         */
        private static String DEFAULT_TITLE = "来自毛球的链接分享";

        /**
         * The empty-string defaults keep unset text fields non-null, although factories may still
         * copy null from their sources, as imageUrl can.
         */
        String title = "";

        String content = "";

        String imageUrl = "";

        String url = "";

        String subtitle = "";

        String shareType = "";

        String audioUrl = "";

        /**
         * Passed to the builder as setScrollable; every factory except fromMedia clears it.
         */
        boolean showCover = true;

        /**
         * Passed to the builder as compactLayout.
         */
        public boolean showCancel = true;

        /**
         * Only fromListTop sets this; it becomes the dialog's second-line flag.
         */
        public boolean mediaShare = false;

        public ListTopBean topBean;
        /**
         * When true, the dialog is told to hide the Weibo button.
         */
        public boolean webShare;

        /**
         * Null unless set by fromListTop, which uses an empty string for non-circle items.
         */
        String circleId;

        private ShareParams()
        {
        }

        /**
         * For example, favorite id 12, mediaCount 3 and no nickname give a URL ending in
         * /collection/12, a title built around the placeholder name, and content made of the
         * prefixed name followed by " - 3条内容". A mediaCount of 0 or less leaves the count out.
         */
        public static ShareParams fromFavorite(@NonNull FavoriteBean favorite, int mediaCount)
        {
            String shareUrl = "http://site.example/m/collection/" + favorite.getId();
            String favoriteName = "{&@}" + favorite.getName();
            String userName = "某某某";
            // The placeholder name is kept unless a logged-in user with a non-empty nickname
            // exists.
            if (UserSession.isLoggedIn() && UserSession.getCurrentUser() != null
                    && !TextUtils.isEmpty(UserSession.getCurrentUser().getNickName()))
            {
                userName = UserSession.getCurrentUser().getNickName();
            }

            if (mediaCount > 0)
            {
                favoriteName = favoriteName + " - " + mediaCount + "条内容";
            }
            ShareParams shareParams = new ShareParams();
            shareParams.title = "来自 " + userName + " 的收藏夹";
            shareParams.url = shareUrl;
            shareParams.imageUrl = favorite.getCoverUrl();
            shareParams.content = favoriteName;
            shareParams.shareType = "webURL";
            shareParams.webShare = true;
            shareParams.setShowCover(false);
            return shareParams;
        }

        @Nullable
        public static ShareParams fromListTopNoCircle(@NonNull ListTopBean topBean)
        {
            return fromListTop(topBean, false);
        }

        /**
         * Returns null silently when there is no first media, and null with a toast when the share
         * URL is empty.
         */
        @Nullable
        public static ShareParams fromListTop(@NonNull ListTopBean topBean, boolean withCircleInfo)
        {
            ListTopMediaBean listTopMediaBean = topBean.getFirstMedia();
            if (listTopMediaBean == null)
            {
                return null;
            }
            if (TextUtils.isEmpty(topBean.getShareUrl()))
            {
                Dispatcher.log("ShareFactory ---> getShareUrl不能为空");
                ToastUtils.showToast("分享地址获取失败");
                return null;
            }

            String title;
            String sinaText = null;
            // The title depends on the media kind. HTML uses the title, then the description, then
            // DEFAULT_TITLE. Audio uses the description as is, even if empty, and keeps the author
            // for content. Anything else uses the title or DEFAULT_TITLE.
            if (listTopMediaBean.isHtml())
            {
                title = !TextUtils.isEmpty(topBean.getTitle()) ? topBean.getTitle()
                        : (!TextUtils.isEmpty(listTopMediaBean.getDescription()) ? listTopMediaBean.getDescription() : DEFAULT_TITLE);
            } else if (listTopMediaBean.isAudio())
            {
                title = listTopMediaBean.getDescription();
                sinaText = listTopMediaBean.getAuthor();
            } else
            {
                title = TextUtils.isEmpty(topBean.getTitle()) ? DEFAULT_TITLE : topBean.getTitle();
            }

            String imageUrl;
            // Video, MP4, audio and HTML items share their cover; all other items share the media
            // URL itself. A null result becomes an empty string.
            if (listTopMediaBean.isVideo() || listTopMediaBean.isMP4() || listTopMediaBean.isAudio() || listTopMediaBean.isHtml())
            {
                imageUrl = listTopMediaBean.getCover();
            } else
            {
                imageUrl = listTopMediaBean.getUrl();
            }
            imageUrl = imageUrl == null ? "" : imageUrl;

            ShareParams params = new ShareParams();
            params.title = title;
            // Audio items link to getLink(), which is not checked for emptiness, and carry the
            // media URL as audioUrl; other items use the share URL checked above.
            params.url = listTopMediaBean.isAudio() ? topBean.getLink() : topBean.getShareUrl();
            params.imageUrl = imageUrl;
            params.shareType = "webURL";
            if (sinaText != null)
            {
                params.content = sinaText;
            }
            if (listTopMediaBean.isAudio())
            {
                params.audioUrl = listTopMediaBean.getUrl();
            }
            params.mediaShare = true;
            params.showCover = false;
            // The item id serves as the dialog's report target for circle items.
            params.circleId = topBean.isCircleBean() ? topBean.getId() : "";
            // topBean, which the dialog hands back to onRemove, is set only when circle info is
            // requested and the user either can edit the circle or posted the item.
            if (withCircleInfo && topBean.isCircleBean())
            {
                CircleBasicInformationBean circleBean = topBean.getGroupDetail();
                // Precondition: a non-null group detail must carry a role entity, since its edit
                // role is read without a null check.
                boolean admin = circleBean != null && circleBean.getRoleEntity().isEditCircleRole();
                boolean self = UserSession.getUserId().equals(topBean.getUserId());
                if (admin || self)
                {
                    params.topBean = topBean;
                }
            }
            return params;
        }

        /**
         * 圈子分享
         */
        public static ShareParams fromCircle(CircleBasicInformationBean circleDetailBean)
        {
            // Returns null for a missing circle or an empty info URL; the circle name is formatted
            // into the title sentence.
            if (circleDetailBean == null || TextUtils.isEmpty(circleDetailBean.getGroupInfoUrl()))
            {
                return null;
            }
            ShareParams params = new ShareParams();
            params.title = String.format("好友邀请你加入“%s”并给你发了个红包", circleDetailBean.getName());
            params.url = circleDetailBean.getGroupInfoUrl();
            params.imageUrl = circleDetailBean.getImg();
            params.content = circleDetailBean.getIntro();
            params.shareType = "webURL";
            params.webShare = true;
            params.setShowCover(false);
            return params;
        }

        /**
         * 邀请分享
         */
        public static ShareParams fromCircleInvite(CircleInviteResponse response)
        {
            // Both the invite URL and the invite code must be present, although only the URL goes
            // into the params.
            if (response == null || TextUtils.isEmpty(response.getInviteUrl())
                    || TextUtils.isEmpty(response.getInviteCode()))
            {
                return null;
            }

            ShareParams params = new ShareParams();
            // The invitee award is passed through NumFormatUtils.formatTrimmedDecimal before it is
            // inserted into the title.
            params.title = String.format("持币分红的图片社区，好友送你 %s MQT", NumFormatUtils.formatTrimmedDecimal(response.getInviteeAward()));
            params.url = response.getInviteUrl();
            params.imageUrl = response.getInviteImg();
            params.content = "你被好友邀请加入毛球，一个基于兴趣，还有分红的图片社区";
            params.shareType = "webURL";
            params.webShare = true;
            params.setShowCover(false);
            return params;
        }

        /**
         * Always returns a new instance. The shareType argument becomes the title, while the
         * stored shareType is fixed to "webURL". imagesBean must be non-null because its cover is
         * read directly.
         */
        @Nullable
        public static ShareParams fromMedia(String url, MediaBean imagesBean, String shareType, String content)
        {
            ShareParams params = new ShareParams();
            params.url = url;
            params.content = content;
            params.title = shareType;
            params.shareType = "webURL";
            params.imageUrl = imagesBean.getCover();
            return params;
        }

        /**
         * Fluent setter used by the factories; it returns this so calls can be chained.
         */
        public ShareParams setShowCover(boolean show)
        {
            showCover = show;
            return this;
        }
    }
}
