package com.allaren.hairball.business.msg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.model.entity.NotifyMessageBean;
import com.allaren.hairball.model.response.MessageNoticeListResponse;

import java.util.ArrayList;

/**
 * A fixed list of four rows: notice, comment, related-to-me, circle. Position 0..3 maps to view
 * types 111110..111113 and to the matching response profile.
 */
public class NotifyAdapter extends LoadMoreAdapter {

    private ArrayList<NotifyMessageBean> notices = new ArrayList<>();

    public NotifyAdapter(Context context, RecyclerView container) {
        super(context, container);
        // Four placeholder beans exist before any response arrives, so get(0..3) is always valid.
        notices.add(new NotifyMessageBean());
        notices.add(new NotifyMessageBean());
        notices.add(new NotifyMessageBean());
        notices.add(new NotifyMessageBean());
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_notify, parent, false);
        return new NotifyViewHolder(itemView);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NotifyMessageBean bean = notices.get(position);
        int count = bean.getCount();
        NotifyViewHolder notifyViewHolder = (NotifyViewHolder) holder;
        // Each row sets its own title and icon. A count of 0 or below hides both the red tip and
        // the subtitle.
        switch (getContentViewType(position)) {
            case 111110:
                notifyViewHolder.title.setText("通知");
                notifyViewHolder.icon.setImageResource(R.drawable.ic_notify);
                if (count <= 0) {
                    notifyViewHolder.tipIcon.setVisibility(View.GONE);
                    notifyViewHolder.subtitle.setVisibility(View.GONE);
                } else {
                    notifyViewHolder.tipIcon.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setText(bean.getBody());
                }
                break;
            case 111111:
                notifyViewHolder.title.setText("评论");
                notifyViewHolder.icon.setImageResource(R.drawable.ic_comment);
                if (count <= 0) {
                    notifyViewHolder.tipIcon.setVisibility(View.GONE);
                    notifyViewHolder.subtitle.setVisibility(View.GONE);
                } else {
                    notifyViewHolder.tipIcon.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setText(bean.getBody());
                }
                break;
            case 111112:
                notifyViewHolder.title.setText("与我相关");
                notifyViewHolder.icon.setImageResource(R.drawable.ic_message_correalation);
                if (count <= 0) {
                    notifyViewHolder.tipIcon.setVisibility(View.GONE);
                    notifyViewHolder.subtitle.setVisibility(View.GONE);
                } else {
                    notifyViewHolder.tipIcon.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setText(bean.getBody());
                }
                break;
            case 111113:
                notifyViewHolder.title.setText("圈子");
                notifyViewHolder.icon.setImageResource(R.drawable.ic_notice_circle);
                if (count <= 0) {
                    notifyViewHolder.tipIcon.setVisibility(View.GONE);
                    notifyViewHolder.subtitle.setVisibility(View.GONE);
                } else {
                    notifyViewHolder.tipIcon.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setVisibility(View.VISIBLE);
                    notifyViewHolder.subtitle.setText(bean.getBody());
                }
                break;
        }

        // Passes the bean, the whole row view and the position captured at bind time.
        notifyViewHolder.background.setOnClickListener(v -> itemClickListener.onItemClick(bean, holder.itemView, position));
    }

    /**
     * Copies each profile's count and text into its row. A null response changes nothing. A null
     * profile keeps that row's previous values.
     */
    public void updateCounts(MessageNoticeListResponse response) {
        if (response == null) {
            return;
        }
        //通知
        NotifyMessageBean notifyMessageBean = notices.get(0);

        MessageNoticeListResponse.NoticeProfile noticeProfile = response.getNoticeProfile();

        if (noticeProfile != null) {
            notifyMessageBean.setCount(noticeProfile.getCount());
            notifyMessageBean.setBody(noticeProfile.getText());
        }

        //评论
        NotifyMessageBean discussMessageBean = notices.get(1);
        MessageNoticeListResponse.BaseProfile discussProfile = response.getDiscussProfile();
        if (discussProfile != null) {
            discussMessageBean.setCount(discussProfile.getCount());
            discussMessageBean.setBody(discussProfile.getText());
        }
        //与我相关
        NotifyMessageBean correlationMessageBean = notices.get(2);
        MessageNoticeListResponse.BaseProfile correlationProfile = response.getCorrelationProfile();
        if (correlationProfile != null) {
            correlationMessageBean.setCount(correlationProfile.getCount());
            correlationMessageBean.setBody(correlationProfile.getText());
        }

        //圈子
        NotifyMessageBean circleMessageBean = notices.get(3);
        MessageNoticeListResponse.CircleProfile circleProfile = response.getCircleProfile();
        if (circleProfile != null) {
            circleMessageBean.setCount(circleProfile.getCount());
            circleMessageBean.setBody(circleProfile.getText());
            // Only the circle row also stores the profile details.
            circleMessageBean.setDetail(circleProfile.getDetails());
        }

        // All four rows are refreshed at once.
        notifyDataSetChanged();
    }

    @Override
    public int getContentViewType(int position) {
        // Positions beyond 3 fall through to the base adapter's type. getContentCount fixes the
        // content rows at 4.
        if (position == 0) {
            return 111110;
        }
        if (position == 1) {
            return 111111;
        }
        if (position == 2) {
            return 111112;
        }
        if (position == 3) {
            return 111113;
        }
        return super.getContentViewType(position);
    }

    /**
     * Resets one row's count and body and refreshes only that row. Positions outside 0..3 are
     * ignored.
     */
    public void clearCount(int position) {
        if (position == 0) {
            NotifyMessageBean bean = notices.get(0);
            bean.setCount(0);
            bean.setBody("");
            notifyItemChanged(0);
        } else if (position == 1) {
            NotifyMessageBean bean = notices.get(1);
            bean.setCount(0);
            bean.setBody("");
            notifyItemChanged(1);
        } else if (position == 2) {
            NotifyMessageBean bean = notices.get(2);
            bean.setCount(0);
            bean.setBody("");
            notifyItemChanged(2);
        } else if (position == 3) {
            NotifyMessageBean bean = notices.get(3);
            bean.setCount(0);
            bean.setBody("");
            notifyItemChanged(3);
        }
    }

    /**
     * Positions outside 0..3 always report no unread.
     */
    public boolean hasUnread(int position) {
        if (position == 0) {
            return notices.get(0).getCount() > 0;
        } else if (position == 1) {
            return notices.get(1).getCount() > 0;
        } else if (position == 2) {
            return notices.get(2).getCount() > 0;
        } else if (position == 3) {
            return notices.get(3).getCount() > 0;
        }
        return false;
    }

    @Override
    public int getContentCount() {
        return 4;
    }

    /**
     * Sums only positive counts, so negative values cannot cancel others. For example, counts 0,
     * -1, 2, 0 give a total of 2, which is true.
     */
    public boolean hasAnyUnread() {
        int count = 0;
        for (NotifyMessageBean bean : notices) {
            count = bean.getCount() > 0 ? count + bean.getCount() : count;
        }

        return count > 0;
    }

    /**
     * Holds the views of one notice row, looked up once by id.
     */
    public static class NotifyViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private ImageView tipIcon;
        private View background;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.aiv_notify_left_icon);
            title = itemView.findViewById(R.id.tv_notify_right_text);
            tipIcon = itemView.findViewById(R.id.aiv_notify_left_tips);
            subtitle = itemView.findViewById(R.id.tv_notify_right_text_bottom);
            background = itemView.findViewById(R.id.v_notify_item_bg);
        }
    }

}
