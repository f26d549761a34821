/*
 * Adapts a user's comments into rows of a load-more list, one MineCenterDiscussEntity per row.
 * Binding fills the vote counts, picks the preview image and builds the body text from the comment
 * type. Vote icons and click handling are set up only when the list is not the user's own. Tapping
 * a row loads the commented content through HairballApi and opens DetailActivity, or
 * NoFoundActivity on a 404. A vote click passes through network, login and already-voted checks,
 * then updates the entity and row at once and sends the vote. The adapter's context must be a
 * HairballBaseActivity for openDetail to work.
 */
package com.allaren.hairball.business.user.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballBaseActivity;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.common.ui.NoFoundActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.MineCenterDiscussEntity;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.TextSpanUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.shape.RoundCornerTransform;
import com.allaren.skin.SkinManager;

import java.util.List;

/**
 * 个人中心评论列表的适配器
 *
 */

public class CommentAdapter extends LoadMoreAdapter {


    /**
     * Holds the views of one row, looked up once in the constructor and reused when the row is
     * recycled.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        // 差评图片
        private ImageView downIcon;
        //差评数量
        private TextView downCount;
        //好评图片
        private ImageView upIcon;
        //好评数量
        private TextView upCount;
        //圆角矩形的图片
        private AdoreImageView pictureView;
        //整体的层级View
        private View rootView;
        //评论内容View
        private TextView contentView;
        //喜欢按钮
        private View likeButton;
        //踩按钮
        private View dislikeButton;

        public CommentViewHolder(View itemView) {
            super(itemView);
            this.downIcon = itemView.findViewById(R.id.iv_down_icon);
            this.downCount = itemView.findViewById(R.id.tv_down_num);
            this.upIcon = itemView.findViewById(R.id.iv_up_icon);
            this.upCount = itemView.findViewById(R.id.tv_up_num);
            this.pictureView = itemView.findViewById(R.id.aiv_comment_picture);
            pictureView.setOptionsByName(ImageStyle.ROUND_RECT);
            // The picture shape and displayer are set once per holder, so later binds only need to
            // change the URL.
            pictureView.getOptions().setShaper(new RoundCornerTransform(AppUtils.dpToPx(2.0f))).setDisplayer(ImageLoaderConfig.transitionDisplayer);
            this.rootView = itemView.findViewById(R.id.rl_item_root);
            this.contentView = itemView.findViewById(R.id.tv_comment_body);
            this.likeButton = itemView.findViewById(R.id.ll_click_like);
            this.dislikeButton = itemView.findViewById(R.id.ll_click_no_like);
        }
    }

    /**
     * The thumbnail request size is fixed at 55 by 40 dp, converted to pixels once for all rows.
     */
    private static final int imageWidth = (int) AppUtils.dpToPx(55f);//图片的宽度
    private static final int imageHeight = (int) AppUtils.dpToPx(40f);//图片的高度
    /**
     * The color is read once when the class loads and reused for the placeholder text, the link
     * suffix and the upgrade tip.
     */
    private static int grayColor = SkinManager.getInstance().getColor(R.color.global_text_gray_light);//灰度基色
    private static SpannableString linkText = new SpannableString(App.appContext.getResources()
            .getString(R.string.comment_detail_link));//跳转链接文本

    static {
        // The gray span covers the whole link text, so appending it keeps its color whatever color
        // the TextView has.
        linkText.setSpan(new ForegroundColorSpan(grayColor), 0, linkText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returned by getContentViewType for position 0 when the list is empty.
     */
    private int emptyType = 16;//没有数据时的视图类型
    private List<MineCenterDiscussEntity> comments;
    /**
     * Decides both which analytics event a row tap reports and whether vote handling is set up in
     * bindContentViewHolder.
     */
    private final boolean isMine;//是否是该用户的

    public CommentAdapter(Context context, RecyclerView recyclerView, List<MineCenterDiscussEntity> comments, boolean isMine) {
        super(context, recyclerView);
        this.comments = comments;
        this.isMine = isMine;
    }

    private void openDetail(String id) {
        if(isMine){
            //我的评论
            EventReporter.report(context, AnalyticsEvent.CLICK_ME_COMMENT);
        }else{
            //用户的评论
            EventReporter.report(context, AnalyticsEvent.CLICK_USER_COMMENT);
        }
        // The cast requires the adapter's context to be a HairballBaseActivity; the subscription
        // is added to that activity, and the loading indicator shown here is hidden in both onNext
        // and onError.
        HairballBaseActivity activity = (HairballBaseActivity) context;
        activity.showLoading();
        activity.addSubscription(HairballApi.getContentDetail(id, new ErrorHandlingSubscriber<ListTopBean>(context) {
            @Override
            public void onNext(ListTopBean listTopBean) {
                super.onNext(listTopBean);
                activity.hideLoading();
                // The detail screen is opened only after the content has been fetched, using the
                // returned ListTopBean.
                DetailActivity.start(CommentAdapter.this.context, listTopBean, false);
            }

            @Override
            public void onError(Throwable e) {
                activity.hideLoading();
                super.onError(e);
                //判断异常类型，如果是404就跳转到未找到界面
                if(e instanceof ServerException){
                    // Only a server error with code 404 leaves the screen: NoFoundActivity is
                    // started and the hosting activity is finished. Other errors are left to
                    // ErrorHandlingSubscriber.
                    if(((ServerException) e).getCode() == 404){
                        Intent intent = new Intent(CommentAdapter.this.context,NoFoundActivity.class);
                        CommentAdapter.this.context.startActivity(intent);
                        ((BaseActivity)CommentAdapter.this.context).finish();
                    }
                }
            }
        }));
    }

    /**
     * One instance serves both vote buttons of a row and tells them apart by the clicked view's
     * id.
     */
    private class CommentClickListener implements View.OnClickListener {

        private MineCenterDiscussEntity entity;
        private CommentViewHolder holder;

        @Override
        public void onClick(View v) {
            // Clicks are throttled before any check, so a rejected click still disables the button
            // briefly.
            UiUtils.disableClickTemporarily(v);
            MineCenterDiscussEntity entity = this.entity;
            //没有网络就提示
            if (!NetworkMonitor.getInstance().isConnected()) {
                ToastUtils.showError(App.appContext.getResources().getString(R.string.network_non));
                return;
            }
            //未登录就提示登录
            if (!UserSession.isLoggedIn()) {
                // 登录弹窗
                showLoginDialog();
                return;
            }
            // isOperation records an earlier vote, 1 for up and 2 for down, and any nonzero value
            // blocks a new vote. A value of 1 shows the up-vote message; every other nonzero value
            // shows the down-vote message.
            if (entity.getIsOperation() != 0) {
                String msg = entity.getIsOperation() == 1 ? App.appContext.getString(R.string.toast_comment_up_invalidate)
                        : App.appContext.getString(R.string.toast_comment_down_invalidate);
                ToastUtils.showError(msg);
                return;
            }
            switch (v.getId()) {
                case R.id.ll_click_like://赞
                    // The entity and the row change before the request is sent, so the new count
                    // and highlighted icon show at once. With 4 likes the row shows 5 and
                    // isOperation becomes 1.
                    entity.setLikes(entity.getLikes() + 1);
                    entity.setIsOperation(1);
                    holder.upIcon.setImageResource(R.drawable.ic_detail_up_select);
                    holder.upCount.setText((entity.getLikes()) + "");
                    holder.upCount.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
                    vote(entity.getId(), true);
                    break;
                case R.id.ll_click_no_like://踩
                    entity.setUnlikes(entity.getUnlikes() + 1);
                    entity.setIsOperation(2);
                    holder.downIcon.setImageResource(R.drawable.ic_detail_down_select);
                    holder.downCount.setText((entity.getUnlikes()) + "");
                    holder.downCount.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
                    vote(entity.getId(), false);
                    break;
            }
        }

        /**
         * The listener holds the entity and the holder it was bound with, so it writes into that
         * same entity object from the list.
         */
        public CommentClickListener(@NonNull MineCenterDiscussEntity entity, CommentViewHolder holder) {
            this.entity = entity;
            this.holder = holder;
        }
    }

    /**
     * The server receives "1" for an up vote and "2" for a down vote, the same codes stored in
     * isOperation. The method is static and uses the application context, so the request holds no
     * reference to the adapter.
     */
    private static void vote(String discussId, boolean isUp) {
        //给当前评论点赞或者踩
        HairballApi.reportReply(UserSession.getUserId(), discussId, isUp ? "1" : "2",
                new ErrorHandlingSubscriber<String>(App.appContext, true) {
                    @Override
                    public void onNext(String message) {
                        super.onNext(message);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    private void showLoginDialog() {
        // The dialog's first button runs InputValidator.checkLoggedIn. The factory result is
        // checked for null before show.
        Dialog dialog = DialogFactory.createDialog(2, null, new DialogFactory.ClickListener() {
            @Override
            public void onFirstClick() {
                InputValidator.checkLoggedIn();
            }
        });
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int type) {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mine_fragment_comment, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left untouched.
        if (!(holder instanceof CommentViewHolder)) return;

        MineCenterDiscussEntity comment = comments.get(position);
        CommentViewHolder h = (CommentViewHolder) holder;
        //先抹掉文本的数据，方能重复利用
        h.contentView.setText("");
        // The listener reads the list at the bound position when clicked, rather than the comment
        // captured here.
        h.rootView.setOnClickListener(v -> openDetail(comments.get(position).getOriginalId()));
        h.upCount.setText(String.valueOf(comment.getLikes()));
        h.downCount.setText(String.valueOf(comment.getUnlikes()));

        // On the user's own list, no listener is attached to the vote buttons here and the icons
        // are left as they are.
        if (!isMine) {
            int userOperate = comment.getIsOperation();
            // Each branch sets both icons and both count colors, so a recycled row never keeps the
            // highlight of a comment it showed earlier.
            if (userOperate == 1) {//记录有赞，就设置为赞的UI
                h.upIcon.setImageResource(R.drawable.ic_detail_up_select);
                h.downIcon.setImageResource(R.drawable.ic_down_unselect);
                h.upCount.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
                h.downCount.setTextColor(SkinManager.getInstance().getColor(R.color.white));
            } else if (userOperate == 2) {//记录有踩设置为踩的UI
                h.upIcon.setImageResource(R.drawable.ic_up_unselect);
                h.downIcon.setImageResource(R.drawable.ic_detail_down_select);
                h.downCount.setTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
                h.upCount.setTextColor(SkinManager.getInstance().getColor(R.color.white));
            } else {//没有点赞不亮
                h.upIcon.setImageResource(R.drawable.ic_up_unselect);
                h.downIcon.setImageResource(R.drawable.ic_down_unselect);
                h.downCount.setTextColor(SkinManager.getInstance().getColor(R.color.white));
                h.upCount.setTextColor(SkinManager.getInstance().getColor(R.color.white));
            }
            //点赞踩的按钮持有该用户发表的评论
            CommentClickListener commentClickListener = new CommentClickListener(comment, h);
            h.likeButton.setOnClickListener(commentClickListener);
            h.dislikeButton.setOnClickListener(commentClickListener);
        }
        String originImage = comment.getPicturePrintScreen();
        String commentImage = comment.getPicture();

        // 获取图片链接由优先获取印屏图
        String url = "";
        if (TextUtils.isEmpty(originImage)) {
            if (!TextUtils.isEmpty(commentImage)) {
                url = commentImage;
            }
        } else {
            url = originImage;
        }
        if (TextUtils.isEmpty(url)) {//没有设置图片，就不显示
            h.pictureView.setVisibility(View.GONE);
        } else {//设置图片
            // The URL requests a 55 by 40 dp cropped thumbnail, using the comment's own picture
            // size as the request size.
            url = new ImageUrlBuilder(url).setTargetSize(imageWidth, imageHeight).setOriginal(true).
                    setRequestSize(comment.getPictureWidth(), comment.getPictureHeight()).setCropMode(true).toUrl();
            h.pictureView.displayUrl(url);
            h.pictureView.setVisibility(View.VISIBLE);
        }

        String content = comment.getText();
        // Type 0 is a picture comment, type 1 a text comment, and any other value shows the
        // upgrade tip.
        if (comment.getDiscussType() == 0) {//图片评论
            // Without text, a picture comment shows the gray placeholder "图片评论".
            if (TextUtils.isEmpty(content)) {//未书写文案，就写个"图片评论"
                h.contentView.setText("图片评论");
                h.contentView.setTextColor(grayColor);
            } else {
                h.contentView.setText(content);
                h.contentView.setTextColor(SkinManager.getInstance().getColor(R.color.white));
            }

        } else if (comment.getDiscussType() == 1) {//文字评论
            if (TextUtils.isEmpty(content)) {
                // An empty text comment shows only the gray link text and leaves the current text
                // color as it is.
                h.contentView.setText(linkText);
            } else {
                h.contentView.setTextColor(SkinManager.getInstance().getColor(R.color.white));
                h.contentView.setText(content);
                // Non-empty text gets two spaces and then the gray link text appended after it.
                h.contentView.append("  ");
                h.contentView.append(linkText);
            }

        } else {//其他类型
            TextSpanUtils.showUpgradeTip(h.contentView, 0, grayColor);
            // INVISIBLE hides the picture but keeps its space in the row, unlike GONE in the
            // no-image case.
            h.pictureView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getContentViewType(int position) {
        // The empty layout type is returned only for position 0 of an empty list; every other case
        // uses the base type.
        if (comments.size() == 0 && position == 0) {//没有数据时显示空布局
            return emptyType;
        }
        return super.getContentViewType(position);
    }

    @Override
    public int getContentCount() {
        return comments.size();
    }
}
