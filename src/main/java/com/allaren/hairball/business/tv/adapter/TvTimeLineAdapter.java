/*
 * Binds the time line rows of the playing TV category, which are held in timeLines, together with
 * the watched list for the playing tag, both taken from the model when the adapter is constructed.
 * insertTimeLines adds rows newer than the category's last max time at the top, or rows older than
 * its last min time at the bottom. It notifies each insertion and the neighbouring old row,
 * because that row's date header and bottom padding depend on its neighbours.
 * bindContentViewHolder shows a date header only where the day changes from the row above. It
 * marks each row as playing, watched, new or none, and picks a day or night icon from the hour in
 * the row's time string. A row click adds its time to the watched list and passes it to the item
 * listener unless the row is playing.
 */
package com.allaren.hairball.business.tv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.HairBallTvTimeEntity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.tv.HairBallTVTimeLineBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.ArrayList;
import java.util.List;

public class TvTimeLineAdapter extends LoadMoreAdapter {

    private final HairBallTvModel tvModel;
    /**
     * Time strings already watched under the playing tag. When it is null, the state badges are
     * not set during binding and clicks record nothing.
     */
    private final ArrayList<String> watchedTimes;
    /**
     * The rows shown; getContentCount returns their number.
     */
    private final ArrayList<HairBallTvModel.TimeLine> timeLines;
    private Drawable dayLightIcon;
    private Drawable dayNightIcon;

    public TvTimeLineAdapter(Context context, RecyclerView recyclerView, HairBallTvModel tvModel) {
        super(context, recyclerView);
        this.watchedTimes = (ArrayList<String>) tvModel.getDog().getWatched().get(tvModel.getPlayingTagId());
        this.tvModel = tvModel;
        this.timeLines = tvModel.getPlayingCategory().getTimeLines();

        dayLightIcon = context.getResources().getDrawable(R.drawable.ic_time_line_day_light);
        dayNightIcon = context.getResources().getDrawable(R.drawable.ic_time_line_day_night);
    }

    /**
     * 插入时间线
     *
     * @return 正常插入数目
     */
    public int insertTimeLines(List<HairBallTVTimeLineBean> bizTimeLines, boolean insertToTop) {
        // A null or empty input inserts nothing and returns 0.
        if (bizTimeLines == null || bizTimeLines.size() <= 0) {
            return 0;
        }

        HairBallTvModel.CategoryTag requestCategoryTag = tvModel.getPlayingCategory();

        if (requestCategoryTag == null) {
            return 0;
        }

        int actuallyInsertCount = 0;
        if (insertToTop) {
            // Walks the input backward and inserts each accepted row at index 0, so the input
            // order is kept. For example, new rows [A, B] produce B then A at the front, giving
            // [A, B, old…].
            for (int i = bizTimeLines.size() - 1; i >= 0; i--) {
                HairBallTVTimeLineBean bizTimeLine = bizTimeLines.get(i);
                // Only rows whose datekey sorts strictly after the last max time, by string
                // comparison, are added; rows already covered are skipped.
                if (requestCategoryTag.getLastRequestMaxTime().compareTo(bizTimeLine.getDatekey()) < 0) {
                    HairBallTvModel.TimeLine clientTimeLine = bizTimeLine.transitionClientTimeLine();
                    timeLines.add(0, clientTimeLine);
                    notifyItemInserted(0);
                    actuallyInsertCount++;
                }
            }

            // The former first row now sits at index actuallyInsertCount, for example 2 after two
            // insertions. It is rebound because its date header depends on the row above it.
            if (actuallyInsertCount > 0 && timeLines.size() > actuallyInsertCount) {
                notifyItemChanged(actuallyInsertCount);
            }
        } else {
            // Records the old size so that the former last row can be rebound afterwards, since
            // only the last row carries the extra bottom padding.
            int beforeCount = timeLines.size();

            for (int i = 0; i < bizTimeLines.size(); i++) {
                HairBallTVTimeLineBean bizTimeLine = bizTimeLines.get(i);
                // Only rows whose datekey sorts strictly before the last min time are appended.
                if (requestCategoryTag.getLastRequestMinTime().compareTo(bizTimeLine.getDatekey()) > 0) {
                    HairBallTvModel.TimeLine clientTimeLine = bizTimeLine.transitionClientTimeLine();
                    timeLines.add(clientTimeLine);
                    final int insertedPosition = timeLines.size() - 1;
                    notifyItemInserted(insertedPosition);
                    actuallyInsertCount++;
                }
            }

            if (actuallyInsertCount > 0) {
                notifyItemChanged(beforeCount - 1);
            }

        }
        return actuallyInsertCount;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int itemType) {
        View itemView = inflater.inflate(R.layout.item_tv_time_line, parent, false);
        return new TimeLineViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof TimeLineViewHolder)) {
            return;
        }

        TimeLineViewHolder viewHolder = (TimeLineViewHolder) holder;

        // Only the last row gets 25dp of bottom padding. The other rows are reset to 0 because
        // holders are recycled.
        if (position == timeLines.size() - 1) {
            holder.itemView.setPadding(holder.itemView.getPaddingStart(), 0, holder.itemView.getPaddingEnd(), (int) AppUtils.dpToPx(25f));
        } else {
            holder.itemView.setPadding(holder.itemView.getPaddingStart(), 0, holder.itemView.getPaddingEnd(), 0);
        }

        HairBallTvModel.TimeLine timeLine = timeLines.get(position);
        HairBallTvTimeEntity timeEntity = timeLine.getTimeEntity();
        if (timeEntity == null) {
            viewHolder.categoryTimeView.setVisibility(View.GONE);
            viewHolder.categoryTimeDesView.setVisibility(View.GONE);
        } else {
            boolean timeDesShow = true;

            try {
                // The header shows on row 0 or when the day differs from the row above; for
                // example, a day of 5 above a day of 5 hides it. If the row above has no time
                // entity, the caught exception leaves the flag true.
                timeDesShow = position == 0 || timeLines.get(position - 1).getTimeEntity().getDay() != timeEntity.getDay();
            } catch (NullPointerException e) {
            }

            if (timeDesShow) {
                // Resets the style to normal because a recycled holder may still be bold from a
                // non-today row.
                viewHolder.categoryTimeDesView.setTypeface(viewHolder.categoryTimeDesView.getTypeface(), Typeface.NORMAL);
                viewHolder.categoryTimeView.setVisibility(View.VISIBLE);
                viewHolder.categoryTimeDesView.setVisibility(View.VISIBLE);
                viewHolder.categoryTimeDesView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

                // A today row puts the month, day and week in the first view with an icon in the
                // second. Other days put the week, in bold, in the second view.
                if (timeEntity.isToday()) {
                    viewHolder.categoryTimeView.setText(timeEntity.getMonth() + "月" + timeEntity.getDay() + "日 " + timeEntity.getWeek());
                    viewHolder.categoryTimeDesView.setText("");
                    viewHolder.categoryTimeDesView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_tv_today, 0, 0, 0);
                } else {
                    viewHolder.categoryTimeView.setText(timeEntity.getMonth() + "月" + timeEntity.getDay() + "日");
                    viewHolder.categoryTimeDesView.setTypeface(viewHolder.categoryTimeDesView.getTypeface(), Typeface.BOLD);
                    viewHolder.categoryTimeDesView.setText(timeEntity.getWeek());
                }
            } else {
                viewHolder.categoryTimeView.setVisibility(View.GONE);
                viewHolder.categoryTimeDesView.setVisibility(View.GONE);
            }
        }

        viewHolder.titleView.setText(timeLine.getFirstTitle());

        MediaBean mediaBean = timeLine.getMediaBean();

        if (mediaBean != null) {
            String url = CommonUtils.getThumbUrl(mediaBean, viewHolder.previewView.getLayoutParams().width, viewHolder.previewView.getLayoutParams().height, true);
            viewHolder.previewView.displayImage(url);
        } else {
            // A row with no media shows a plain red drawable instead of an image.
            viewHolder.previewView.setImageDrawable(new ColorDrawable(Color.RED));
        }

        // Reset on every bind because holders are recycled; the click listener reads it.
        viewHolder.isPlaying = false;
        if (watchedTimes != null) {

            String timeLineStr = timeLine.getTimeStr();

            // Priority order: the currently playing time, then watched, then new, then no badge.
            if (tvModel.getPlayingKeyDateStr().equals(timeLineStr)) {
                viewHolder.playingView.setVisibility(View.VISIBLE);
                viewHolder.watchRecordView.setVisibility(View.INVISIBLE);
                viewHolder.isPlaying = true;
            } else if (watchedTimes.contains(timeLineStr)) {
                viewHolder.playingView.setVisibility(View.INVISIBLE);
                viewHolder.watchRecordView.setText("看");
                viewHolder.watchRecordView.setBackgroundColor(0xdd8e949f);
                viewHolder.watchRecordView.setVisibility(View.VISIBLE);
            } else if (tvModel.getDog().getStartTime().compareTo(timeLineStr) < 0) {
                viewHolder.playingView.setVisibility(View.INVISIBLE);
                viewHolder.watchRecordView.setText("新");
                viewHolder.watchRecordView.setBackgroundColor(0xddfb6f6d);
                viewHolder.watchRecordView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.playingView.setVisibility(View.INVISIBLE);
                viewHolder.watchRecordView.setVisibility(View.INVISIBLE);
            }
        }

        boolean specialTime = false;
        String timeStr = timeLine.getTimeStr();
        // The hour is taken from the characters at indexes 6 and 7. Hours 7 to 17 get the day icon
        // and colour, and all others get night. For example, 14 shows "14:00" as day, while 06 and
        // 18 show as night.
        if (!TextUtils.isEmpty(timeStr) && timeStr.length() >= 8) {
            String hour = timeStr.substring(6, 8);
            try {
                int hourOfDay = Integer.parseInt(hour);
                if (hourOfDay < 18 && hourOfDay > 6) {
                    viewHolder.timeView.setCompoundDrawablesRelativeWithIntrinsicBounds(dayLightIcon, null, null, null);
                    viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.tv_time_line_day_light));
                } else {
                    viewHolder.timeView.setCompoundDrawablesRelativeWithIntrinsicBounds(dayNightIcon, null, null, null);
                    viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.tv_time_line_day_night));
                }
                viewHolder.timeView.setText(hourOfDay + ":00");
            } catch (NumberFormatException e) {
                specialTime = true;
            }
        } else {
            specialTime = true;
        }

        // A missing, short or non-numeric time string falls back to the day style and a fixed
        // text.
        if (specialTime) {
            viewHolder.timeView.setCompoundDrawablesRelativeWithIntrinsicBounds(dayLightIcon, null, null, null);
            viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.tv_time_line_day_light));
            viewHolder.timeView.setText("某时某刻");
        }

        viewHolder.clickLayout.setOnClickListener(v -> {

            // The time is recorded as watched before the playing check, without notifying the
            // adapter, so the badge only changes on a later bind.
            if (watchedTimes != null && !watchedTimes.contains(timeLine.getTimeStr())) {
                watchedTimes.add(timeLine.getTimeStr());
            }

            if (viewHolder.isPlaying) {
                ToastUtils.showToast("本条视频正在播放");
                return;
            }

            if (itemClickListener != null) {
                // The listener receives the row's time string, its item view and the position
                // captured at bind time.
                itemClickListener.onItemClick(timeLine.getTimeStr(), viewHolder.itemView, position);
            }
        });

        // The child count view is always hidden.
        viewHolder.childCountView.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getContentCount() {
        return timeLines.size();
    }

    public class TimeLineViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set during binding, so that a click on the playing row shows a toast instead of reaching
         * the listener.
         */
        private boolean isPlaying;

        private TextView categoryTimeView;
        private TextView categoryTimeDesView;
        private AdoreImageView previewView;
        private TextView watchRecordView;
        private TextView titleView;
        private TextView timeView;
        private View playingView;
        private View clickLayout;
        private TextView childCountView;

        public TimeLineViewHolder(View itemView) {
            super(itemView);
            categoryTimeView = itemView.findViewById(R.id.tv_category_time);
            categoryTimeDesView = itemView.findViewById(R.id.tv_category_time_des);
            previewView = itemView.findViewById(R.id.iv_preview);
            watchRecordView = itemView.findViewById(R.id.tv_watch_record);
            titleView = itemView.findViewById(R.id.tv_time_line_title);
            timeView = itemView.findViewById(R.id.tv_time_line_time);
            playingView = itemView.findViewById(R.id.tv_playing);
            clickLayout = itemView.findViewById(R.id.layout_click);
            childCountView = itemView.findViewById(R.id.tv_child_count);

            // Applies the custom font in bold once per holder. Binding later changes only the
            // style through getTypeface, so the custom font family is kept.
            categoryTimeDesView.setTypeface(UiUtils.getCustomTypeface(App.appContext), Typeface.BOLD);
        }
    }
}
