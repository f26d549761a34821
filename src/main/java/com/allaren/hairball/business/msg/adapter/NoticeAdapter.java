/*
 * Shows a list of notices in a load-more RecyclerView and adds one greeting row after them.
 * getContentCount reports the notice count plus one, and createContentViewHolder inflates the same
 * row layout for every position. bindContentViewHolder fills each row with either a notice or, at
 * the index just past the last notice, a greeting for the user from UserSession.
 */
package com.allaren.hairball.business.msg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.NoticeItemBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.widget.image.HairBallImageView;

import java.util.List;

public class NoticeAdapter extends LoadMoreAdapter {

    /**
     * Kept by reference, so rows the caller adds to or removes from this list appear after the
     * next notify call on the adapter.
     */
    private List<NoticeItemBean> notices;

    public NoticeAdapter(Context context, RecyclerView recyclerView, List<NoticeItemBean> notices) {
        super(context, recyclerView);
        this.notices = notices;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_notify_activity, parent, false);
        return new NoticeViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoticeViewHolder) {
            NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
            // The extra last row is a welcome message for the current user
            if (position == notices.size()) {
                User user = UserSession.getCurrentUser();
                // A missing user or an empty nickname gives an empty name, so the greeting is
                // still shown, only without a name.
                String name = user != null && !TextUtils.isEmpty(user.getNickName()) ? user.getNickName() : "";
                noticeHolder.icon.setImageResource(R.drawable.ic_notify_default);
                noticeHolder.text.setText(String.format("Hi, %s! 你来啦! 是时候释放你的天性了.", name));
                // Cleared because holders are recycled; a holder that last showed a notice would
                // otherwise keep that notice's relative time on the greeting row.
                noticeHolder.time.setText("");
                return;
            }
            NoticeItemBean itemBean = notices.get(position);
            if (itemBean != null) {
                long time = itemBean.getCreateTime();
                String text = itemBean.getText();
                // Type 2 picks the unblocking icon and type 1 the warning icon; every other value,
                // 0 included, gets the plain notice icon. Each branch sets an icon, so a recycled
                // holder never keeps an old one.
                if (itemBean.getType() == 2) {
                    noticeHolder.icon.setImageResource(R.drawable.ic_unblocking);
                } else if (itemBean.getType() == 1) {
                    noticeHolder.icon.setImageResource(R.drawable.ic_warning);
                } else {
                    noticeHolder.icon.setImageResource(R.drawable.ic_notify);
                }
                // A null or empty text is shown as a fixed placeholder instead of a blank row.
                String showText = TextUtils.isEmpty(text) ? "暂无详情" : text;
                noticeHolder.text.setText(showText);
                noticeHolder.time.setText(DateUtils.formatRelativeTime(time));
            }
        }
    }

    @Override
    public int getContentCount() {
        // One more than the notice count: with 3 notices the count is 4, positions 0 to 2 are
        // notices and position 3 is the greeting, so an empty list still shows the greeting.
        return notices.size() + 1;
    }

    /**
     * Holds the icon, body and time views, looked up once per inflated row; the outer adapter
     * writes to these private fields directly.
     */
    public static class NoticeViewHolder extends RecyclerView.ViewHolder {

        private final HairBallImageView icon;
        private final TextView text;
        private final TextView time;

        public NoticeViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_head);
            text = itemView.findViewById(R.id.tv_toast_body);
            time = itemView.findViewById(R.id.tv_time);
        }
    }
}
