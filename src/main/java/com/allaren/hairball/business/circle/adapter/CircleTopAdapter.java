/*
 * Shows the posts of one circle by extending the shared list adapter, adding to each card an
 * author header, a "reposted from" block and membership gating. Each holder built in
 * createContentViewHolder, apart from the first-create card, wraps its view in ItemViews.
 * bindCommon reaches those views through ItemViewsProvider and fills them in bindItem. While
 * firstCreate is set, the whole list is replaced by a single invite card until createRefreshHolder
 * clears the flag. Likes, reposts and audio controls go through shouldBlockAction, which requires
 * login and a member role and can open a join dialog whose result is broadcast on RxBus.
 */
package com.allaren.hairball.business.circle.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.dialog.TransmitDialog;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.main.listtop.ListTopAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.config.AppConfig;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.widget.dialog.ConfirmDialog;
import com.allaren.hairball.widget.dialog.ShareDialog;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     圈子详情适配器
 * </p>
 */
public class CircleTopAdapter extends ListTopAdapter {

    /**
     * Circle whose posts are listed. It may be null, and shouldBlockAction treats null like a
     * non-member. It is read at click and bind time, so a value swapped in through setCircleInfo
     * takes effect on the next action.
     */
    private CircleBasicInformationBean circleInfo;

    /**
     * While true, getContentCount reports exactly one item and getContentViewType reports 100,
     * ignoring dataList. Only createRefreshHolder clears it.
     */
    private boolean firstCreate;

    public CircleTopAdapter(Context context, RecyclerView recyclerView, List<ListTopBean> dataList, String tag, CircleBasicInformationBean circleInfo, boolean firstCreate) {
        super(context, recyclerView, dataList, tag);
        this.firstCreate = firstCreate;
        this.circleInfo = circleInfo;
    }

    /**
     * Per-card cache of the header and repost views. The three private repost fields are not found
     * here, because they live inside the ViewStub layout; bindItem looks them up after the stub
     * has been made visible.
     */
    private static class ItemViews {

        private View itemView;

        AdoreImageView editorAvatar;
        TextView editorName;
        TextView creatorName;
        View moreButton;

        ViewStub transmitStub;

        private AdoreImageView transmitAvatar;
        private TextView transmitAuthor;
        private TextView transmitCircleName;
        ImageView transmitButton;

        public ItemViews(View itemView) {
            this.itemView = itemView;

            editorAvatar = itemView.findViewById(R.id.iv_editor_avatar);
            editorName = itemView.findViewById(R.id.iv_editor_name);
            creatorName = itemView.findViewById(R.id.iv_creator);
            moreButton = itemView.findViewById(R.id.btn_circle_more);

            transmitStub = itemView.findViewById(R.id.stub_transmit);

            transmitButton = itemView.findViewById(R.id.btn_transmit);

            // Configured once per holder: circle style, and a 37dp resize that matches the 37dp
            // thumbnail requested in bindItem.
            editorAvatar.setOptionsByName(ImageStyle.CIRCLE);
            editorAvatar.getOptions()
                    .setDisplayer(ImageLoaderConfig.defaultTransformation)
                    .setResize((int) AppUtils.dpToPx(37.0F), (int) AppUtils.dpToPx(37.0F))
                    .setCacheProcessedImageInDisk(true)
                    .setLoadingImage(R.drawable.ic_launcher_round);
        }
    }

    /**
     * Lets bindCommon get the ItemViews of any holder subclass without knowing its concrete type.
     * Holders that do not implement it, such as FirstCreateHolder, get no header binding.
     */
    private interface ItemViewsProvider {

        @NonNull
        ItemViews getViews();
    }

    /**
     * View types 0 to 2 share the default image-group layout. 3 is video, 4 audio, 5 html, 6 nsfw,
     * and 100 the first-create invite card. Any other value falls back to the no-support card, so
     * unknown types still render.
     */
    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0:
            case 1:
            case 2:
                holder = new DefaultHolder(inflater.inflate(R.layout.item_circle_list_top_default, parent, false), recycledViewPool, isSearchSource());
                break;
            case 3:
                holder = new VideoHolder(inflater.inflate(R.layout.item_circle_list_top_video, parent, false));
                break;
            case 4:
                holder = new AudioHolder(inflater.inflate(R.layout.item_circle_list_top_audio, parent, false));
                break;
            case 5:
                holder = new HtmlHolder(inflater.inflate(R.layout.item_circle_list_top_html, parent, false));
                break;
            case 6:
                holder = new NsfwHolder(inflater.inflate(R.layout.item_circle_list_top_nsfw, parent, false));
                break;
            case 100:
                holder = new FirstCreateHolder(inflater.inflate(R.layout.item_circle_list_top_first_create, parent, false));
                break;
            default:
                holder = new NoSupportHolder(inflater.inflate(R.layout.item_circle_list_top_no_support, parent, false));
                break;
        }
        return holder;
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The invite card is set up entirely in its constructor, so it is skipped while
        // firstCreate is set. On every bind of an audio item (type 4), the audio control's
        // listener is pointed at shouldBlockAction, whose result the lambda returns.
        if (getContentViewType(position) != 100 || !firstCreate) {
            super.bindContentViewHolder(holder, position);
            if (getContentViewType(position) == 4) {
                AudioViewHolder audioHolder = (AudioViewHolder) holder;
                audioHolder.audioControl.setListener(() -> shouldBlockAction());
            }
        }
    }

    /**
     * <p>
     * 绑定作者与转发区域
     * </p>
     */
    @Override
    protected void bindCommon(BaseViewHolder holder, ListTopBean data, List<String> images) {
        super.bindCommon(holder, data, images);

        // The item view's tag is handed on as the click listener; bindItem attaches it only if it
        // really is a View.OnClickListener.
        if (holder instanceof ItemViewsProvider) {
            ItemViews views = ((ItemViewsProvider) holder).getViews();
            bindItem(views, holder.itemView.getTag(), data);
        }
    }

    private void bindItem(ItemViews views, Object listener, ListTopBean data) {
        ListTopBean.RawContentInfoBean pidBean = data.getPidBean();

        // The repost block appears only when the post has a positive pid, a non-null source bean,
        // and a source group id above zero. For example, pid 0 hides it even when pidBean is
        // present.
        if (data.getPid() <= 0 || pidBean == null || pidBean.getGroupId() <= 0) {
            views.transmitStub.setVisibility(View.GONE);
        } else {
            views.transmitStub.setVisibility(View.VISIBLE);

            // Setting the stub VISIBLE inflates it the first time, so these ids can now be found
            // in itemView. They are looked up again on every bind.
            views.transmitAvatar = views.itemView.findViewById(R.id.iv_transmit_avatar);
            views.transmitAuthor = views.itemView.findViewById(R.id.iv_transmit_author);
            views.transmitCircleName = views.itemView.findViewById(R.id.iv_transmit_circle_name);

            views.transmitAvatar.setOptionsByName(ImageStyle.CIRCLE);
            views.transmitAvatar.getOptions()
                    .setDisplayer(ImageLoaderConfig.defaultTransformation)
                    .setCacheProcessedImageInDisk(true)
                    .setLoadingImage(R.drawable.ic_launcher_round);

            // The thumbnail is sized from the avatar's layout params. If no URL results, the
            // default comment avatar drawable is shown instead.
            String url = CommonUtils.getThumbUrl(
                    MediaBean.parseMediaUrl(pidBean.getHeadUrl()),
                    views.transmitAvatar.getLayoutParams().width,
                    views.transmitAvatar.getLayoutParams().height,
                    true);

            if (TextUtils.isEmpty(url)) {
                views.transmitAvatar.displayResource(R.drawable.ic_avatar_comment_default);
            } else {
                views.transmitAvatar.displayImage(url);
            }
            // Shows "<nickname> posted in", followed by the source circle name on the next view.
            views.transmitAuthor.setText(String.format("%s 发布于", pidBean.getNickName()));
            views.transmitCircleName.setText(pidBean.getGroupName());

            // Tapping the source circle name opens that circle. The cast requires the adapter
            // context to be a BaseActivity.
            views.transmitCircleName.setOnClickListener(v -> {
                CircleDetailActivity.startById(((BaseActivity) context),
                        pidBean.getGroupId(),
                        pidBean.getGroupName());
            });
        }

        // The gray icon marks posts whose isTranspond flag is set. interceptClick uses the same
        // flag to refuse a repost with a toast.
        if (data.isTranspond()) {
            views.transmitButton.setImageResource(R.drawable.ic_circle_transmit_gray_);
        } else {
            views.transmitButton.setImageResource(R.drawable.ic_circle_transmit_white);
        }


        // One shared listener serves the repost, more, avatar and name views; interceptClick below
        // decides what each of these ids does.
        if (listener instanceof View.OnClickListener) {
            setClickListeners((View.OnClickListener) listener,
                    views.transmitButton,
                    views.moreButton,
                    views.editorAvatar,
                    views.editorName);
        }

        views.editorName.setText(data.getNickName());
        // Despite its name, creatorName shows the post's relative creation time.
        views.creatorName.setText(DateUtils.formatRelativeTime(data.getCreateTimeUnix()));

        // The 37dp size matches the resize set on editorAvatar in ItemViews.
        String url = CommonUtils.getThumbUrl(
                MediaBean.parseMediaUrl(data.getHeadUrl()),
                (int) AppUtils.dpToPx(37.0F),
                (int) AppUtils.dpToPx(37.0F),
                true);
        views.editorAvatar.displayImage(url);
    }

    /**
     * Card shown right after a circle is created, in place of any posts, inviting the user to
     * share the circle.
     */
    protected class FirstCreateHolder extends RecyclerView.ViewHolder {

        private final TextView firstCreateText;

        public FirstCreateHolder(View itemView) {
            super(itemView);
            // Fills what is left of the screen below the status bar and a 300dp band. For example,
            // a 1920px screen with a 72px status bar at 3x density gives 1920 - 72 - 900 = 948px.
            int height = (int) (UiUtils.getScreenHeight() - StatusBarUtils.getStatusBarHeight(App.appContext) - AppUtils.dpToPx(300.0F));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiUtils.getScreenWidth(), height);

            firstCreateText = itemView.findViewById(R.id.tv_first_create);
            firstCreateText.setLayoutParams(lp);
            // The tap requires login. It builds the invite text from the circle's name and invite
            // code plus the current user, then opens the share dialog. circleInfo is read at tap
            // time, not when the holder is built.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (!UserSession.isLoggedIn()) {
                        ToastUtils.showToast("登录后才可以分享");
                    } else {
                        String userId = UserSession.getUserId();
                        String userName = UserSession.getCurrentUser().getNickName();
                        String text = CommonUtils.buildInviteText(circleInfo.getName(), circleInfo.getInviteCode(), userId, userName);
                        new ShareDialog((Activity) context, text).show();
                    }
                }
            };
            SpannableStringBuilder builder = new SpannableStringBuilder("创建成功, 邀请好友加入 \r\n连续7天少于3人的圈子会被解散哦");
            // Offsets 6 to 12 cover the six characters "邀请好友加入" (invite friends to join) after
            // "创建成功, ". If the text changes, both spans must be re-indexed.
            builder.setSpan(clickableSpan, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.3f), 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            firstCreateText.setText(builder);
            // Without LinkMovementMethod, the ClickableSpan would never receive the tap.
            firstCreateText.setMovementMethod(LinkMovementMethod.getInstance());
            firstCreateText.setClickable(true);
            firstCreateText.setEnabled(true);
        }
    }

    /**
     * Holder for view types 0 to 2: the superclass image-group holder plus the circle header
     * views.
     */
    protected static class DefaultHolder extends ImageGroupViewHolder implements ItemViewsProvider {

        @NonNull
        private final ItemViews views;

        DefaultHolder(View itemView, RecyclerView.RecycledViewPool recycledViewPool, boolean isSearchSource) {
            super(itemView, recycledViewPool, isSearchSource);

            views = new ItemViews(itemView);
        }

        @NonNull
        @Override
        public ItemViews getViews() {
            return views;
        }
    }

    /**
     * Same pattern as DefaultHolder for video (type 3); the remaining holders below do the same
     * for audio, html, nsfw and unsupported content.
     */
    protected static class VideoHolder extends VideoViewHolder implements ItemViewsProvider {

        @NonNull
        private final ItemViews views;

        VideoHolder(View itemView) {
            super(itemView);

            views = new ItemViews(itemView);
        }

        @NonNull
        @Override
        public ItemViews getViews() {
            return views;
        }
    }

    protected static class AudioHolder extends AudioViewHolder implements ItemViewsProvider {

        @NonNull
        private final ItemViews views;

        AudioHolder(View itemView) {
            super(itemView);

            views = new ItemViews(itemView);
        }

        @NonNull
        @Override
        public ItemViews getViews() {
            return views;
        }
    }

    protected static class HtmlHolder extends HtmlViewHolder implements ItemViewsProvider {

        @NonNull
        private final ItemViews views;

        HtmlHolder(View itemView) {
            super(itemView);

            views = new ItemViews(itemView);
        }

        @NonNull
        @Override
        public ItemViews getViews() {
            return views;
        }
    }

    protected static class NsfwHolder extends NsfwViewHolder implements ItemViewsProvider {

        @NonNull
        private final ItemViews views;

        NsfwHolder(View itemView) {
            super(itemView);

            views = new ItemViews(itemView);
        }

        @NonNull
        @Override
        public ItemViews getViews() {
            return views;
        }
    }

    protected static class NoSupportHolder extends NoSupportViewHolder implements ItemViewsProvider {

        @NonNull
        private final ItemViews views;

        NoSupportHolder(View itemView) {
            super(itemView);
            views = new ItemViews(itemView);
        }

        @NonNull
        @Override
        public ItemViews getViews() {
            return views;
        }
    }

    /**
     * Returns true to block the action. Order matters: login is checked first. The config switch
     * then bypasses all membership checks. Role 1 (pending review) gets an error toast, and a null
     * circle or role -1 gets the join dialog. Any other role, such as 0 after an immediate join,
     * is allowed.
     */
    private boolean shouldBlockAction() {
        if (!InputValidator.checkLoggedIn()) {
            return true;
        }

        if (AppConfig.skipMemberCheck) {
            return false;
        }

        if (circleInfo != null && circleInfo.getRole() == 1) {
            ToastUtils.showError("等待圈主审核");
            return true;
        }

        if (circleInfo == null || circleInfo.getRole() == -1) {
            showJoinDialog(circleInfo);
            return true;
        }

        return false;
    }

    /**
     * On confirm, calls join for the current circleInfo id. A response with isAudit 0 marks a
     * clone of the circle as role 0 (member). Any other value marks it role 1 (pending) and shows
     * a toast. This method never changes circleInfo itself; it only posts a CircleInfoChangeEvent
     * tagged with this class name.
     */
    private void showJoinDialog(CircleBasicInformationBean circle) {
        new ConfirmDialog(context).setMessage("加入圈子后操作更多")
                .setConfirmText("加入")
                .setCancelText("以后再说")
                .setConfirmCallback(() -> {
                    HairballApi.joinCircle(circleInfo.getId(), new LoadingSubscriber(App.appContext, true) {
                        public void handleResponse(String result) {
                            super.onNext(result);
                            JSONObject data = JSON.parseObject(result);
                            if (null != data) {
                                // Cloned so that listeners get a changed copy rather than the
                                // shared bean.
                                CircleBasicInformationBean updator = circle.cloneThis(null);

                                // 根据返回结果修改当前圈子信息
                                if (data.getInteger("isAudit") == 0) {
                                    updator.setRole(0);
                                } else {
                                    updator.setRole(1);
                                    ToastUtils.showToast("申请成功，等待圈主审核");
                                }

                                RxBus.getInstance().post(new CircleInfoChangeEvent(1,
                                        updator,
                                        CircleTopAdapter.class.getName()));
                            }
                        }

                        // Routes the raw response into handleResponse, which expects a String.
                        @Override
                        public void onNext(Object o) {
                            handleResponse((String) o);
                        }
                    });
                    return true;
                }).show();
    }

    @Override
    protected void share(ListTopBean data) {
        // 先取出当前圈子信息
        if (null == data.getGroupDetail()) {
            data.setGroupDetail(circleInfo);
        }

        ShareDialogHelper.ShareParams shareParams = ShareDialogHelper.ShareParams.fromListTop(data, true);
        if (null != shareParams && context instanceof Activity) {
            ShareDialogHelper.getInstance().createShareDialog((Activity) context, shareParams, new NoOpShareListener());

            // 更新统计数据
            EventReporter.report(context, AnalyticsEvent.SHARE_POST_LIST);
        }
    }

    @Override
    protected void openDetail(ListTopBean data, ArrayList<String> images, boolean extraParam) {
        // Same fallback as share. The detail screen is opened in mode 2 when extraParam is true
        // and mode 1 otherwise, scoped to this circle's id.
        if (null == data.getGroupDetail()) {
            data.setGroupDetail(circleInfo);
        }

        DetailActivity.startWithOptions(context, data, null,
                true,
                (extraParam ? 2 : 1),
                images,
                true,
                circleInfo.getId(),
                0);
    }

    /**
     * Only replaces the reference; cards already bound are not refreshed, but the gating and share
     * paths read the new value on their next use.
     */
    public void setCircleInfo(CircleBasicInformationBean circleInfo) {
        this.circleInfo = circleInfo;
    }

    /**
     * Sends only the content id; on and userId do not change the request.
     */
    @Override
    protected void sendLike(boolean on, String id, String userId) {
        HairballApi.likeCircleContent(id, new ErrorHandlingSubscriber<String>(App.appContext));
    }

    /**
     * 拦截点击列表
     */
    @Override
    protected boolean interceptClick(View view, ListTopBean bean, BaseViewHolder holder) {
        // Returning true consumes the click. A like that passes the gate falls through to the
        // superclass. A repost is always consumed, whether blocked, refused or opened in
        // TransmitDialog. Avatar and name taps are consumed with no action, and "more" opens
        // sharing.
        switch (view.getId()) {
            case R.id.iv_up_icon:
                // 赞要拦截
                if (shouldBlockAction()) {
                    return true;
                }
                break;
            case R.id.btn_transmit:
                if (shouldBlockAction()) {
                    return true;
                }

                if (bean.isTranspond()) {
                    ToastUtils.showToast("作者不允许转发");
                } else {
                    TransmitDialog.show((Activity) context, bean);
                }
                return true;
            case R.id.iv_editor_avatar:
            case R.id.iv_editor_name:
                return true;
            case R.id.btn_circle_more:
                share(bean);
                return true;
        }
        return super.interceptClick(view, bean, holder);
    }

    @Override
    public int getContentViewType(int position) {
        // Forces the single invite card's type. createContentViewHolder maps 100 to
        // FirstCreateHolder.
        return firstCreate ? 100 : super.getContentViewType(position);
    }

    @Override
    public int getContentCount() {

        // One row for the invite card while the first-create flag is set.
        return firstCreate ? 1 : super.getContentCount();
    }

    /**
     * Clears the flag without notifying the adapter, so the caller must trigger a refresh before
     * the real posts appear.
     */
    public void createRefreshHolder() {
        firstCreate = false;
    }
}
