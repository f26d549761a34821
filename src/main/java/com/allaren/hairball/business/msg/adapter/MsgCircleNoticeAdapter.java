/*
 * Binds circle system notices into rows showing the current user's avatar and nickname, a relative
 * time and the notice message, and wires a row click whose target depends on the notice kind. The
 * avatar URL and nickname are read from UserSession once in the constructor and reused for every
 * row. markInteractive updates one notice's interactive flag in the shared list; the row reflects
 * it only at its next bind.
 */
package com.allaren.hairball.business.msg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.circle.ui.AwardTodayDetailActivity;
import com.allaren.hairball.business.circle.ui.CircleMemberActivity;
import com.allaren.hairball.business.circle.ui.CircleViolationExplainActivity;
import com.allaren.hairball.business.circle.ui.UserAwardOneDayDetailActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.response.MsgNoticeCircleNoticeResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.List;

public class MsgCircleNoticeAdapter extends LoadMoreAdapter
{
    /**
     * Kept by reference, so the owner appends pages to this same list.
     */
    private List<MsgNoticeCircleNoticeResponse> notices;
    /**
     * Stays empty when no user is logged in at construction, and bind then leaves the avatar view
     * untouched.
     */
    private String avatarUrl = "";
    /**
     * Same rule as avatarUrl: an empty value leaves the nickname view as it was.
     */
    private String nickname = "";

    public MsgCircleNoticeAdapter(Context context, RecyclerView parentView, List<MsgNoticeCircleNoticeResponse> notices)
    {
        super(context, parentView);
        this.notices = notices;
        User currentUser = UserSession.getCurrentUser();
        if (currentUser != null)
        {
            // The stored head URL is parsed into a media bean and turned into a 33dp square
            // thumbnail URL.
            avatarUrl = CommonUtils.getThumbUrl(MediaBean.parseMediaUrl(currentUser.getHeadUrl()), (int) AppUtils.dpToPx(33), (int) AppUtils.dpToPx(33), true);
            nickname = currentUser.getNickName();
        }
        setTriggerCount(3);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        return new NoticeViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_msg_circle_system_notice, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        MsgNoticeCircleNoticeResponse msgCircleNoticeResponse = notices.get(position);

        // Unchecked cast: content rows must always come from createContentViewHolder.
        NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
        if (!TextUtils.isEmpty(avatarUrl))
            viewHolder.avatarView.displayUrl(avatarUrl);

        if (!TextUtils.isEmpty(nickname))
            viewHolder.nicknameView.setText(nickname);

        viewHolder.timeView.setText(msgCircleNoticeResponse.getCreateTime());
        // The row shows the relative form of the Unix create time, because this call runs after
        // the raw createTime string is set.
        viewHolder.timeView.setText(DateUtils.formatRelativeTime(msgCircleNoticeResponse.getCreateTimeUnix()));

        int type = msgCircleNoticeResponse.getKind();
        String msg = msgCircleNoticeResponse.getMsg();
        // Kind 0 opens today's award detail for the group, with the date key converted to a
        // string. Kinds 2, 5, 10, 12, 6 and 11 each set their own listener. All other kinds only
        // disable the row; a disabled view ignores taps, so a listener left from a recycled row
        // does not fire.
        if (type == 0)
        {
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setOnClickListener((v) ->
            {
                String dateKey = "" + msgCircleNoticeResponse.getDatekey();
                AwardTodayDetailActivity.start((BaseActivity) context, msgCircleNoticeResponse.getGroupId(), dateKey);
            });
        }
        /*
        违规动态表格点击查看详细的规则
         */
        else if (type == 2)
        {
            // The hint is added only to the displayed text. The click below reads getMsg() again,
            // so the explanation screen receives the message without it.
            msg += "点此查看详细规则";
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setOnClickListener((v) ->
            {
                // Passes the interactive flag and notice id, which a caller can later mark through
                // markInteractive.
                CircleViolationExplainActivity.start((BaseActivity) context, msgCircleNoticeResponse.getMsg(),
                        msgCircleNoticeResponse.getInteractive(), msgCircleNoticeResponse.getId());
            });
        }
        else if (type == 5 || type == 10 || type == 12)
        {
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setOnClickListener(v ->
            {
                // Kinds 5, 10 and 12 all open the related content detail in the circle.
                DetailActivity.startCircle(context, msgCircleNoticeResponse.getContentId() + "", msgCircleNoticeResponse.getGroupId(), 1);
            });
        }
        else if (type == 6)
        {
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setOnClickListener(v ->
            {
                // getRoleEntity() is dereferenced at click time, so kind 6 notices must carry a
                // role entity. Without the edit role only a toast appears.
                if (msgCircleNoticeResponse.getRoleEntity().isEditCircleRole())
                {
                    CircleMemberActivity.start(2, msgCircleNoticeResponse.getGroupId(), msgCircleNoticeResponse.getRoleEntity(), (BaseActivity) context);
                }
                else
                {
                    ToastUtils.showToast("无管理圈子权限!");
                }
            });
        }
        else if (type == 11)
        {
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setOnClickListener((v) ->
            {
                String dateKey = "" + msgCircleNoticeResponse.getDatekey();
                // Kind 11 needs only the date key, not the group id.
                UserAwardOneDayDetailActivity.start((BaseActivity) context, dateKey);
            });
        }
        else
        {
            viewHolder.itemView.setEnabled(false);
        }

        // Set after the branches so the kind 2 hint appears in the body.
        viewHolder.bodyView.setText(msg);

    }

    /**
     * Linear search that flags the first notice with a matching id as interactive (1) and stops.
     * An unknown id changes nothing, and the adapter is not notified.
     */
    public void markInteractive(int msgId)
    {
        for (int i = 0; i < notices.size(); i++)
        {
            MsgNoticeCircleNoticeResponse noticeCircleNoticeResponse = notices.get(i);
            if (msgId == noticeCircleNoticeResponse.getId())
            {
                noticeCircleNoticeResponse.setInteractive(1);
                break;
            }
        }
    }

    @Override
    public int getContentCount()
    {
        return notices.size();
    }

    public static class NoticeViewHolder extends RecyclerView.ViewHolder
    {
        private AdoreImageView avatarView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView bodyView;

        public NoticeViewHolder(View itemView)
        {
            super(itemView);
            avatarView = itemView.findViewById(R.id.aiv_avatar);
            nicknameView = itemView.findViewById(R.id.tv_nike);
            timeView = itemView.findViewById(R.id.tv_time);
            bodyView = itemView.findViewById(R.id.tv_body);
            avatarView.setOptionsByName(ImageStyle.CIRCLE);
            // Circular avatar capped at 33dp on each side.
            avatarView.getOptions().setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setMaxSize((int) AppUtils.dpToPx(33), (int) AppUtils.dpToPx(33)).setDisplayer(ImageLoaderConfig.transitionDisplayer);
        }
    }
}
