/*
 * Lets the user write a new comment or a reply to an existing one, with an optional single picture
 * or one item chosen from favorites, and hands the posted comment back to the caller. A caller
 * opens it through one of the two static starters with request code 7. isCreateAllowed reads the
 * session user and the target comment, initView and initData build the screen, and
 * onActivityResult fills the shared Draft from the picture or favorites screens. Tapping commit
 * uploads a local picture first if needed, then sendComment posts the request and returns the
 * result through setResult. The commit button's enabled state is kept in step with the Draft and
 * the trimmed text.
 */
package com.allaren.hairball.business.listtop.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballBaseActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.msg.ui.CommentNoticeActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.data.MediaCache;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.FavoriteContentBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.model.request.RequestAddCommentBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.WrapperFlagLayout;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class PostCommentActivity extends HairballBaseActivity implements View.OnClickListener,
        KeyboardVisibilityWatcher.KeyboardListener, LengthLimitInputFilter.OnWidthChangedListener {

    /**
     * Used both for the input length filter and for the remaining-character counter, so the
     * counter reaches 0 at the same point where the filter stops input.
     */
    final int maxTextLength = 300;

    private EditText contentEdit;
    private TextView editCountText;
    private TextView titleText;
    private AdoreImageView photoView;
    private AdoreImageView authorAvatarView;
    private TextView authorTimeText;
    private TextView authorNameText;
    private TextView authorBodyText;
    private View authorLayout;
    private View deletePhotoView;
    private View hideSoftView;
    private View linkRangeLayout;
    private TextView commitText;
    private View dividerView;
    private NestedScrollView scrollView;

    private WrapperFlagLayout flagLayout;

    /**
     * Holds the one attachment of the comment, either a picture or a favorite content id.
     * onActivityResult, onClick, showPicture, setLinkRangeVisible and sendComment all read and
     * reset it.
     */
    private Draft draft = new Draft();

    private DiscussLinkedList.DiscussBean discussBean;

    /**
     * Set from the "is_circle" extra. It hides the favorites button in initView and makes
     * sendComment use replyComment instead of addComment.
     */
    private boolean isCircle;


    /**
     * Opens the composer for a normal comment or reply with request code 7, so the caller gets the
     * result in its onActivityResult. enterUp picks the fade-down animation, and otherwise the
     * fade-right one.
     */
    public static void startReplyCallback(@NonNull BaseActivity activity, DiscussLinkedList.DiscussBean discussBean, boolean enterUp) {
        Intent intent = new Intent(activity, PostCommentActivity.class);
        intent.putExtra("discuss_object", discussBean);
        activity.startActivityForResult(intent, 7);
        if (enterUp) {
            activity.animateFadeDownIn();
        } else {
            activity.animateFadeRightIn();
        }
    }

    /**
     * Same as startReplyCallback, but it also sets "is_circle" to true, which hides the favorites
     * button and sends the comment through the circle reply endpoint.
     */
    public static void startCircleReplyCallback(@NonNull BaseActivity activity, DiscussLinkedList.DiscussBean discussBean, boolean enterUp) {
        Intent intent = new Intent(activity, PostCommentActivity.class);
        intent.putExtra("discuss_object", discussBean);
        intent.putExtra("is_circle", true);
        activity.startActivityForResult(intent, 7);
        if (enterUp) {
            activity.animateFadeDownIn();
        } else {
            activity.animateFadeRightIn();
        }
    }

    /**
     * Captured in isCreateAllowed. After a successful post, its nickname and avatar fill the
     * locally built comment that is returned to the caller.
     */
    private User user;

    @Override
    protected Class getPresenterClass() {
        return null;
    }

    @Override
    public void onWidthChanged(float p) {
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initView(Bundle savedInstanceState) {
        contentEdit = findViewCached(R.id.et_callback_body);
        deletePhotoView = findViewCached(R.id.iv_delete_photo);
        hideSoftView = findViewCached(R.id.iv_hide_soft);
        commitText = findViewCached(R.id.tv_commit);
        dividerView = findViewCached(R.id.v_line);
        flagLayout = findViewCached(R.id.fl_flag);
        authorLayout = findViewCached(R.id.rl_author);
        editCountText = findViewCached(R.id.tv_post_comment_edittext_count);
        titleText = findViewCached(R.id.tv_title);
        photoView = findViewCached(R.id.iv_post_comment_photo);
        authorAvatarView = findViewCached(R.id.iv_author_avatar);
        authorTimeText = findViewCached(R.id.tv_author_time);
        authorNameText = findViewCached(R.id.tv_author_name);
        authorBodyText = findViewCached(R.id.tv_author_body);
        scrollView = findViewCached(R.id.scv_main);
        linkRangeLayout = findViewCached(R.id.layout_link_range);
        // Commit starts disabled because nothing has been typed or attached yet. The text watcher,
        // showPicture and setLinkRangeVisible enable it later.
        commitText.setEnabled(false);

        // isCircle must already be set by isCreateAllowed before this runs, or the favorites
        // button would stay visible.
        if (isCircle) {
            findViewCached(R.id.btn_add_favorite).setVisibility(View.GONE);
        }

        authorAvatarView.setOptionsByName(ImageStyle.CIRCLE);
        authorAvatarView.getOptions().setErrorImage(R.drawable.ic_default_head_big);

        photoView.getOptions().setDecodeGifImage(true).setLowQualityImage(true).setThumbnailMode(true);

        // The clean filter is added before the length filter, so the text is cleaned first and
        // then checked against the 300-character limit.
        LengthLimitInputFilter filter = new LengthLimitInputFilter(maxTextLength);
        filter.setListener(this);
        contentEdit.addFilter(new StringCleanInputFilter());
        contentEdit.addFilter(filter);

        // When the finger lifts anywhere in the scroll area and the keyboard is down (the
        // hide-keyboard icon is INVISIBLE), the keyboard is reopened. Returning false lets the
        // scroll view still handle the touch and scroll.
        scrollView.setOnTouchListener((v, ev) -> {
            if (!isDestroyed() && ev.getAction() == MotionEvent.ACTION_UP) {
                if (hideSoftView.getVisibility() == View.INVISIBLE) {
                    KeyboardHelper.showKeyboard(contentEdit);
                }
            }

            return false;
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                int len = content.length();
                // Shows the characters left. For example, 12 typed characters give 300 - 12 = 288.
                // The count uses the untrimmed length, so spaces count too.
                editCountText.setText(String.valueOf(maxTextLength - len));
                // Trimmed text is passed so that whitespace alone does not enable commit, unless a
                // picture or favorite is already attached.
                commitText.setEnabled(draft.hasContent(content.trim()));
            }
        });

        setClickListeners(this, R.id.iv_add_picture,
                R.id.iv_delete_photo, R.id.tv_commit, R.id.iv_hide_soft, R.id.btn_add_favorite, R.id.btn_link_delete);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initData(Bundle savedInstanceState) {
        // A non-null nickname means the target is an existing comment, so the screen switches to
        // reply mode and shows that comment's author, time and text. Otherwise it is a top-level
        // comment and the author block is hidden.
        if (discussBean.getNickName() != null) {
            titleText.setText("回复评论");
            contentEdit.setHint("你的回复..");
            authorLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            String avatar = discussBean.getHeadUrl();
            // Only non-empty strings starting with "htt" are loaded as remote images. Anything
            // else falls back to the bundled avatar.
            if (avatar != null && !avatar.isEmpty() && avatar.startsWith("htt")) {
                authorAvatarView.displayImage(avatar);
            } else {
                authorAvatarView.displayResource(R.drawable.ic_avatar_comment_big);
            }
            // When opened from the comment notice screen the time is shown in relative form. Every
            // other entry point uses the smart format.
            if (CommentNoticeActivity.class.getName().equals(activityFrom)) {
                authorTimeText.setText(DateUtils.formatRelativeTime(discussBean.getCreateTimeUnix()));
            } else {
                authorTimeText.setText(DateUtils.formatSmartTime(discussBean.getCreateTimeUnix()));
            }

            // Outsiders get a space and a resource string added after their nickname.
            authorNameText.setText(discussBean.getNickName() + (discussBean.isOutsider() ? " " + self.getResources().getString(R.string.circle_outside_person) : ""));

            authorBodyText.setText(discussBean.getText());
            // Type 0 is a plain comment and gets the picture label only if it carries media. Type
            // 1 always gets the link label. Any other type shows only the text.
            if (discussBean.getDiscussType() == 0) {
                if (discussBean.getMediaBean() != null) {
                    authorBodyText.append(" (图片) ");
                }
            } else if (discussBean.getDiscussType() == 1) {
                authorBodyText.append(" (图片链接) ");
            }
        } else {
            authorLayout.setVisibility(View.GONE);
            titleText.setText("发布评论");
            contentEdit.setHint("你的评论..");
        }
    }

    @Override
    protected boolean isCreateAllowed() {
        // Both checks must pass before the screen is built. A missing user or a missing target
        // comment shows an error and refuses creation, and initView and initData rely on user,
        // discussBean and isCircle being set here.
        user = UserSession.getCurrentUser();
        if (user == null) {
            ToastUtils.showError(R.string.toast_login_invalid);
            return false;
        }

        discussBean = getIntent().getParcelableExtra("discuss_object");
        if (discussBean == null) {
            ToastUtils.showError("获取被回复信息异常");
            return false;
        }

        isCircle = getIntent().getBooleanExtra("is_circle", false);

        return super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_comment;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        hideSoftView.setVisibility(View.VISIBLE);
        // Scrolls to the bottom so the input stays visible above the keyboard. For example,
        // content 1800 px tall in a 1200 px viewport scrolls to y = 600.
        scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
    }

    @Override
    public void onKeyboardHidden() {
        hideSoftView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers leave the current draft unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Any previous attachment, whether link or picture, is cleared before the new one is
        // applied, so the draft never holds both.
        setLinkRangeVisible(false);
        showPicture("");

        if (requestCode == 2) {
            // Request code 2 comes from the picture picker. A null media shows an error and leaves
            // the draft empty.
            draft.media = data.getParcelableExtra("imageUrl");
            if (draft.media == null) {
                showPicture("");
                ToastUtils.showError(R.string.toast_picture_select_fail);
            } else {
                if (draft.media.isGif()) {
                    flagLayout.setGifFlag();
                } else {
                    flagLayout.clearFlag();
                }
                showPicture(draft.media.getCacheFilePath());
            }
        } else if (requestCode == 13) {
            FavoriteContentBean result = data.getParcelableExtra("back_data");
            if (result == null) {
                return;
            }
            MediaBean m = draft.applyFavorite(result);
            if (m != null) {
                // Adding 0.5 before the int cast rounds the height to the nearest pixel. The 120
                // dp width is truncated instead. For a MP4 item the cover image is previewed
                // rather than the video URL.
                int targetHeight = (int) (AppUtils.dpToPx(100f) + 0.5f);
                showPicture(new ImageUrlBuilder(m.isMP4() ? m.getCover() : m.getUrl())
                        .setTargetSize((int) AppUtils.dpToPx(120f), targetHeight)
                        .setRequestSize(m.getWidth(), m.getHeight())
                        .toUrl());
            } else {
                setLinkRangeVisible(true);
            }
            commitText.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The success and error paths of sendComment also call this, so the screen always closes
        // with the same left-fade animation.
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        UiUtils.onViewClick(v);
        switch (v.getId()) {
            //提交评论回复
            case R.id.tv_commit:
                KeyboardHelper.hideKeyboard(contentEdit);

                if (!NetworkMonitor.getInstance().isConnected()) {
                    ToastUtils.showError(R.string.toast_hint_non_network);
                    return;
                }

                // The button is disabled to stop a second tap from sending the comment twice. The
                // upload failure path and sendComment's onError turn it back on.
                v.setEnabled(false);

                showLoading();
                // Media with no remote URL yet is uploaded first. uploadMedia sends the comment
                // only after the upload succeeds.
                if (draft.media != null && TextUtils.isEmpty(draft.media.getUrl())) {
                    uploadMedia();
                } else {
                    sendComment();
                }
                break;
            case R.id.iv_delete_photo:
            // Both delete buttons share this branch. A favorite link is cleared through
            // setLinkRangeVisible and a picture through showPicture, and both also reset
            // draft.media.
            case R.id.btn_link_delete:
                if (draft.hasFavorite()) {
                    setLinkRangeVisible(false);
                } else {
                    showPicture("");
                }
                break;
            case R.id.iv_add_picture:
                KeyboardHelper.hideKeyboard(contentEdit);
                hideSoftView.setVisibility(View.INVISIBLE);
                // Request code 2 must match the branch in onActivityResult.
                PictureActivity.startSingleChoice(this, 2);
                break;
            case R.id.btn_add_favorite:
                KeyboardHelper.hideKeyboard(contentEdit);
                hideSoftView.setVisibility(View.INVISIBLE);
                // Request code 13 must match the branch in onActivityResult.
                SelectFavoritesActivity.startForResult(self, 13);
                break;
            case R.id.iv_hide_soft:
                KeyboardHelper.hideKeyboard(contentEdit);
                break;
        }
    }

    /**
     * An empty or null path clears draft.media and hides the preview, and commit then depends on
     * the text alone. A non-empty path shows the image and always enables commit.
     */
    private void showPicture(@Nullable String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            draft.media = null;
            flagLayout.setVisibility(View.GONE);
            deletePhotoView.setVisibility(View.INVISIBLE);
            commitText.setEnabled(draft.hasContent(contentEdit.getText().toString().trim()));
        } else {
            photoView.displayImage(localPath);
            flagLayout.setVisibility(View.VISIBLE);
            deletePhotoView.setVisibility(View.VISIBLE);
            commitText.setEnabled(true);
        }
    }

    private void setLinkRangeVisible(boolean visible) {
        if (visible) {
            linkRangeLayout.setVisibility(View.VISIBLE);
            commitText.setEnabled(true);
        } else {
            // Hiding the link row discards both kinds of attachment, not only the favorite id.
            draft.media = null;
            draft.favoriteContentId = "";
            linkRangeLayout.setVisibility(View.GONE);
            commitText.setEnabled(draft.hasContent(contentEdit.getText().toString().trim()));
        }
    }

    private void uploadMedia() {
        UploadDispatcher.getInstance().upload(draft.media, new UploadDispatcher.UploadCallback() {

            @Override
            public void onProgress(int rate) {

            }

            @Override
            public void onSuccess(LoadResult result) {
                // The remote path from the upload is stored on the draft media, so sendComment
                // sends a URL instead of a local file.
                draft.media.setUrl(result.getPath());

                sendComment();
            }

            @Override
            public void onFailure(Throwable e) {
                // Upload failure re-enables commit and hides the loading indicator, so the user
                // can retry.
                commitText.setEnabled(true);
                ToastUtils.showError(R.string.toast_hint_upload_err);
                hideLoading();
            }
        });
    }

    /**
     * Builds the request from the target comment's ids and level plus the trimmed text and the
     * draft attachment, then posts it.
     */
    private void sendComment() {
        final RequestAddCommentBean requestAddCommentBean = new RequestAddCommentBean(
                UserSession.getUserId(),
                discussBean.getParentId(),
                discussBean.getLevel(),
                discussBean.getOriginalId());
        requestAddCommentBean.setText(contentEdit.getText().toString().trim());

        // A favorite sends discuss type 1 with its content id. Otherwise the type is 0 and the
        // content id is "0", with picture fields added only when media is attached. The cover is
        // sent only for MP4 media.
        if (draft.hasFavorite()) {
            requestAddCommentBean.setClickContentId(draft.favoriteContentId);
            requestAddCommentBean.setDiscussType(1);
        } else {
            requestAddCommentBean.setDiscussType(0);
            requestAddCommentBean.setClickContentId("0");
            if (draft.media != null) {
                MediaBean m = draft.media;
                requestAddCommentBean.setPicture(m.getUrl());
                if (m.isMP4()) {
                    requestAddCommentBean.setPicturePrintScreen(m.getCover());
                }
                requestAddCommentBean.setPictureType(m.getFileType());
                requestAddCommentBean.setPictureWidth(m.getWidth());
                requestAddCommentBean.setPictureHeight(m.getHeight());
            }
        }

        LoadingSubscriber<String> subscriber = new LoadingSubscriber<String>(self, true) {
            @Override
            public void onNext(String s) {
                super.onNext(s);

                // Equal original and parent ids pick the comment success message, and different
                // ids pick the reply message.
                if (TextUtils.equals(requestAddCommentBean.getOriginalId(), requestAddCommentBean.getParentId())) {
                    ToastUtils.showSuccess(getString(R.string.toast_comment_comment_success));
                } else {
                    ToastUtils.showSuccess(getString(R.string.toast_comment_callback_success));
                }

                // A local copy of the new comment is built from the request and the session user.
                // This lets the caller insert it at once without fetching it again. The id is the
                // only value taken from the server reply.
                DiscussLinkedList.DiscussBean result = new DiscussLinkedList.DiscussBean();
                result.setOriginalId(requestAddCommentBean.getOriginalId());
                result.setParentId(requestAddCommentBean.getParentId());
                result.setIsOperation(1);
                result.setLikes(1);
                result.setUserId(requestAddCommentBean.getUserId());
                result.setText(requestAddCommentBean.getText());
                result.setLevel(Integer.parseInt(requestAddCommentBean.getLevel()));
                result.setCreateTimeUnix(DateUtils.getCurrentTime());
                result.setNickName(user.getNickName());
                result.setHeadUrl(user.getHeadUrl());
                result.setParentNickName(discussBean.getNickName());
                result.setParentIsOutsider(discussBean.isOutsider());
                result.setDiscussType(requestAddCommentBean.getDiscussType());
                result.setClickContentId(requestAddCommentBean.getClickContentId());
                if (draft.media != null) {
                    result.setMediaBean(draft.media);
                    MediaCache.cacheMedia(draft.media);
                }

                try {
                    JSONObject joResult = new JSONObject(s);
                    // If the reply is not valid JSON or has no "id" key, org.json throws
                    // JSONException and the id falls back to "".
                    result.setId(joResult.get("id") == null ? "" : (String) joResult.get("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setId("");
                }

                Intent data = new Intent();
                // Type 1 tells the caller that the result carries the new comment under
                // "discuss_object".
                data.putExtra("type", 1);
                data.putExtra("discuss_object", result);
                setResult(RESULT_OK, data);
                onBackPressed();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                if (e instanceof ServerException) {
                    ServerException se = (ServerException) e;
                    // Only server codes 225 and 214 close the screen. They are returned as type 2
                    // with the code under "data". This result reuses the launching intent, so its
                    // original extras come back too. Any other error keeps the screen open with
                    // commit re-enabled.
                    if (se.getCode() == 225 || se.getCode() == 214) {
                        Intent data = getIntent();
                        data.putExtra("type", 2);
                        data.putExtra("data", se.getCode());
                        setResult(RESULT_OK, data);
                        onBackPressed();
                        return;
                    }
                }

                commitText.setEnabled(true);
            }
        };

        if (isCircle) {
            addSubscription(HairballApi.replyComment(requestAddCommentBean, subscriber));
        } else {
            addSubscription(HairballApi.addComment(requestAddCommentBean, subscriber));
        }
    }

    /**
     * Holds at most one attachment. applyFavorite clears both fields before it sets either, so a
     * draft never carries both a media item and a favorite content id.
     */
    public class Draft {

        private PublishMediaBean media;

        private String favoriteContentId = "";

        private MediaBean applyFavorite(@NonNull FavoriteContentBean favorite) {
            media = null;
            favoriteContentId = "";

            // Content type 1 is stored as a content id, with null turned into "". Every other type
            // is turned into media when the favorite has any, and otherwise the draft stays empty.
            if (favorite.getContentType() == 1) {
                favoriteContentId = favorite.getContentId();
                if (favoriteContentId == null) {
                    favoriteContentId = "";
                }
            } else {
                ListTopMediaBean favoriteMedia = favorite.getMedia();
                if (favoriteMedia != null) {
                    media = PublishMediaBean.createPublishMediaBean(favoriteMedia);
                }
            }

            return media;
        }

        private boolean hasFavorite() {
            return !TextUtils.isEmpty(favoriteContentId);
        }

        /**
         * True when a picture or favorite is attached, or the given text is non-empty. Callers
         * pass trimmed text, so whitespace alone counts as empty.
         */
        private boolean hasContent(String text) {
            return media != null || !TextUtils.isEmpty(favoriteContentId) || !TextUtils.isEmpty(text);
        }
    }

}
