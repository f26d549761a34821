/*
 * Builds one mixed search result list from a single DiscoverDetailsResponse, with up to three
 * sections in the order articles, circles, tags. setData clears everything, appends each non-empty
 * section's items to one flat list, and records in sections where each section starts and what
 * total the response reported. getItemViewType picks the row kind from the item's class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the row to a
 * per-kind bind method. The first row of each section shows a header with the total, and tapping
 * that total calls OnMoreClickListener. CircleListAdapter and LabelListAdapter reuse the circle
 * and label holders declared here.
 */
package com.allaren.hairball.business.discover.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.tag.ui.TagDetailListActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.response.DiscoverDetailsResponse;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.image.HairBallImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class SearchAllAdapter extends BaseRecyclerAdapter {

    /**
     * Source-only constants that serve as view types and as indexes into sections; they also
     * annotate the type parameter of onMoreClick.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface TYPE {

        int LIST_TOP = 0;
        int CIRCLE_TOP = 1;
        int LABEL_TOP = 2;
    }

    /**
     * Holds the flat-list index of a section's first item and the total reported by the response,
     * which is not necessarily the number of items added.
     */
    private class SectionRange {

        private int position;
        private int count;

        SectionRange(int position, int count) {
            this.position = position;
            this.count = count;
        }
    }

    static class SearchBaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Computed once, when the class is loaded.
         */
        static int SPACING = (int) AppUtils.dpToPx(2.0F);

        public TextView mainText;
        AdoreImageView background;

        final View headInfo;
        final TextView numberText;

        SearchBaseViewHolder(View itemView) {
            super(itemView);
            mainText = itemView.findViewById(R.id.tv_main);
            background = itemView.findViewById(R.id.iv_background);
            // Every row crops its background to fill the view and uses the named RECT image style.
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            background.setOptionsByName(ImageStyle.RECT);

            // The head-info block and its count text are made visible only on a section's first
            // row; the bind methods hide them on every other row.
            headInfo = itemView.findViewById(R.id.layout_head_info);
            numberText = itemView.findViewById(R.id.tv_num);
        }
    }

    private static class ArticleViewHolder extends SearchBaseViewHolder {

        TextView subTitle;
        HairBallImageView playIcon;

        ArticleViewHolder(View itemView) {
            super(itemView);
            subTitle = itemView.findViewById(R.id.tv_sub_title);
            playIcon = itemView.findViewById(R.id.iv_play_icon);
        }
    }

    static class CircleViewHolder extends SearchBaseViewHolder {

        TextView subTitle;

        CircleViewHolder(View itemView) {
            super(itemView);
            subTitle = itemView.findViewById(R.id.tv_sub_title);
        }
    }

    static class LabelViewHolder extends SearchBaseViewHolder {

        TextView subTitle;

        LabelViewHolder(View itemView) {
            super(itemView);
            subTitle = itemView.findViewById(R.id.tv_sub_title);
        }
    }

    public interface OnMoreClickListener {

        /**
         * Called with a section type and that section's total when the count in a section header
         * is tapped.
         */
        void onMoreClick(@TYPE int type, int total);
    }

    /**
     * Indexed by TYPE; a null slot means that section is absent from the current data.
     */
    private SectionRange[] sections = new SectionRange[3];

    /**
     * A single flat list holding every section's items in order. Each item's class, not its index,
     * decides its row type.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private OnMoreClickListener listener;

    public SearchAllAdapter(Context ctx, RecyclerView rv) {
        super(ctx, rv);
    }

    /**
     * A negative start or a total below 1 clears the slot, so no header is ever shown with a zero
     * count.
     */
    private void setSection(int type, int position, int total) {
        if (position < 0 || total < 1) {
            sections[type] = null;
        } else {
            sections[type] = new SectionRange(position, total);
        }
    }

    /**
     * Adds a section only when both the reported total and the loaded items are non-empty. The
     * start index is the list size before appending: 3 articles followed by 2 circles give the
     * circle section position 3, so row 3 is the first circle and shows the circle header.
     */
    private void addSection(int type, ArrayList items, int total) {
        if (total > 0 && items.size() > 0) {
            setSection(type, this.items.size(), total);
            this.items.addAll(items);
        }
    }

    @SuppressLint("DefaultLocale")
    private void bindArticle(final ArticleViewHolder holder, int position) {
        // Returns early on an out-of-range position or an item that is not an article, leaving the
        // row as it was last bound.
        if (holder == null || position < 0 || position >= items.size()) {
            return;
        }
        Object object = items.get(position);
        if (!(object instanceof ListTopBean)) {
            return;
        }
        final ListTopBean listtop = (ListTopBean) object;
        // Only the row at the section's recorded start shows the header. With position 0 and count
        // 25, row 0 reads "25条内容". Every other row hides the header, which matters because row
        // views are recycled.
        SectionRange range = sections[TYPE.LIST_TOP];
        if (range != null && range.position == position) {
            holder.headInfo.setVisibility(View.VISIBLE);
            holder.numberText.setText(String.format("%d条内容", range.count));
            // The listener is read at tap time, so a listener set after binding still receives the
            // call.
            holder.numberText.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onMoreClick(TYPE.LIST_TOP, range.count);
                }
            });
        } else {
            holder.headInfo.setVisibility(View.GONE);
        }

        ListTopMediaBean media = listtop.getFirstMedia();
        // In this case the row shows only the title over the default image, and has no click listener.
        if (media == null) {
            Dispatcher.log(" --> 没有获得媒体信息, 停止继续设置ui界面, ListtopBean: " + listtop);
            holder.playIcon.setVisibility(View.INVISIBLE);
            holder.subTitle.setVisibility(View.GONE);
            holder.mainText.setVisibility(View.VISIBLE);
            holder.mainText.setText(listtop.getTitle());
            holder.background.setImageResource(R.drawable.ic_audio_default);
            holder.itemView.setOnClickListener(null);
        } else {
            // 设置类型跟标题,根据不同类型,操作会有改变
            // 音频显示播放图标和副标题, html显示副标题但无播放图标, 其他类型只显示正文, 副标题隐藏, 无播放图标
            String title = listtop.getTitle();
            // Asks CommonUtils for a thumbnail URL sized by the background view's layout-param
            // width and height.
            String thumbUrl = CommonUtils.getThumbUrl(
                    media,
                    holder.background.getLayoutParams().width,
                    holder.background.getLayoutParams().height,
                    true);
            if (media.isAudio()) {
                // Only audio rows show the play icon. They keep the title to one line and hide the
                // title view when the title is empty.
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.mainText.setMaxLines(1);
                if (!TextUtils.isEmpty(title)) {
                    holder.mainText.setVisibility(View.VISIBLE);
                    holder.mainText.setText(title);
                } else {
                    holder.mainText.setVisibility(View.GONE);
                }

                holder.subTitle.setVisibility(View.VISIBLE);
                // A null description becomes "" so that the span indexes below stay valid.
                String describe = media.getDescription() == null ? "" : media.getDescription();
                String suffix = media.getAuthor();
                if (TextUtils.isEmpty(suffix)) {
                    holder.subTitle.setText(describe);
                } else {
                    // With an author, the text reads "description - author": the description part
                    // is white and the " - author" tail is drawn at 95% size. For example, "Intro"
                    // and "Duo" give "Intro - Duo", with white over indexes 0 to 5 and the smaller
                    // size over 5 to 11.
                    SpannableString sp = new SpannableString(describe + " - " + suffix);
                    sp.setSpan(new ForegroundColorSpan(Color.WHITE),
                            0,
                            describe.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new RelativeSizeSpan(0.95f),
                            describe.length(),
                            sp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.subTitle.setText(sp);
                }

                // Without a thumbnail URL, the audio default image is used instead of loading one.
                if (!TextUtils.isEmpty(thumbUrl)) {
                    holder.background.displayImage(thumbUrl);
                } else {
                    holder.background.setImageResource(R.drawable.ic_audio_default);
                }
            } else if (media.isHtml()) {
                holder.playIcon.setVisibility(View.INVISIBLE);
                holder.mainText.setMaxLines(1);
                if (!TextUtils.isEmpty(title)) {
                    holder.mainText.setVisibility(View.VISIBLE);
                    holder.mainText.setText(title);
                } else {
                    holder.mainText.setVisibility(View.GONE);
                }
                holder.subTitle.setVisibility(View.VISIBLE);
                // HTML rows show the page URL as the subtitle when the media has no description.
                if (TextUtils.isEmpty(media.getDescription())) {
                    holder.subTitle.setText(media.getUrl());
                } else {
                    holder.subTitle.setText(media.getDescription());
                }

                if (!TextUtils.isEmpty(thumbUrl)) {
                    holder.background.displayImage(thumbUrl);
                } else {
                    holder.background.setImageResource(R.drawable.ic_audio_default);
                }
            } else {
                // Every other media type allows up to three title lines, hides the subtitle and
                // hands the thumbnail URL straight to the image view.
                holder.playIcon.setVisibility(View.INVISIBLE);
                holder.subTitle.setVisibility(View.GONE);
                holder.mainText.setMaxLines(3);
                holder.mainText.setVisibility(View.VISIBLE);
                holder.mainText.setText(listtop.getTitle());
                holder.background.displayImage(thumbUrl);
            }
            // Starts the detail screen with the application context, so this row does not depend
            // on the adapter's context being an activity.
            holder.itemView.setOnClickListener(view -> DetailActivity.start(App.appContext, listtop, false));
        }
    }

    @SuppressLint("DefaultLocale")
    private void bindCircle(CircleViewHolder holder, int position) {
        if (holder == null || position < 0 || position >= items.size()) {
            return;
        }
        Object object = items.get(position);
        if (!(object instanceof CircleBasicInformationBean)) {
            return;
        }
        CircleBasicInformationBean circle = (CircleBasicInformationBean) object;
        // The header rule is the same as for articles, with the count labelled as circles.
        SectionRange range = sections[TYPE.CIRCLE_TOP];
        if (range != null && range.position == position) {
            holder.headInfo.setVisibility(View.VISIBLE);
            holder.numberText.setText(String.format("%d个圈子", range.count));
            holder.numberText.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onMoreClick(2, range.count);
                }
            });
        } else {
            holder.headInfo.setVisibility(View.GONE);
        }

        holder.mainText.setText(circle.getName());
        holder.subTitle.setText(circle.getIntro());
        MediaBean imgMedia = circle.getImgMediaBean();
        // A null image or an empty URL falls back to the bundled tag header image.
        if (imgMedia == null || TextUtils.isEmpty(imgMedia.getUrl())) {
            holder.background.displayResource(R.drawable.bg_tag_head);
        } else {
            holder.background.displayImage(imgMedia, true);
        }
        // Unlike the article row, this casts the context to BaseActivity.
        holder.itemView.setOnClickListener(
                view -> CircleDetailActivity.start((BaseActivity) context,
                        circle));
    }

    @SuppressLint("DefaultLocale")
    private void bindLabel(LabelViewHolder holder, int position) {
        if (holder == null || position < 0 || position >= items.size()) {
            return;
        }
        Object object = items.get(position);
        if (!(object instanceof LabelBean)) {
            return;
        }
        LabelBean label = (LabelBean) object;
        // The first-row header rule is the same, with the count labelled as tags.
        SectionRange range = sections[TYPE.LABEL_TOP];
        if (range != null && range.position == position) {
            holder.headInfo.setVisibility(View.VISIBLE);
            holder.numberText.setText(String.format("%d 个标签", range.count));
            holder.numberText.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onMoreClick(1, range.count);
                }
            });
        } else {
            holder.headInfo.setVisibility(View.GONE);
        }

        // Tag names get a "# " prefix, matching LabelListAdapter.
        holder.mainText.setText(String.format("# %s", label.getName()));
        MediaBean media = label.getMedia();
        if (media == null || TextUtils.isEmpty(media.getUrl())) {
            holder.background.displayResource(R.drawable.bg_tag_head);
        } else {
            holder.background.displayImage(media, true);
        }
        holder.itemView.setOnClickListener(
                view -> TagDetailListActivity.start((BaseActivity) context, label));
    }

    /**
     * Called before rebuilding, so that section starts from an earlier response cannot mark rows
     * in the new list.
     */
    private void clearSections() {
        sections[TYPE.LIST_TOP] = null;
        sections[TYPE.CIRCLE_TOP] = null;
        sections[TYPE.LABEL_TOP] = null;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null response leaves the current list and sections untouched and sends no notification.
     * Sections are appended in the fixed order articles, circles, tags, so their start positions
     * follow that order.
     */
    public void setData(DiscoverDetailsResponse response) {
        if (response != null) {
            // The list and the sections must be cleared together, because addSection records each
            // start relative to the current list size.
            items.clear();
            clearSections();
            DiscoverDetailsResponse.InnerLabelResponse labelResponse = response.getLabel();
            DiscoverDetailsResponse.InnerListTopResponse articleResponse = response.getTitle();
            DiscoverDetailsResponse.InnerCircleTopResponse circleResponse = response.getCircle();
            if (articleResponse != null) {
                addSection(TYPE.LIST_TOP, articleResponse.getList(), articleResponse.getTotal());
            }
            if (circleResponse != null) {
                addSection(TYPE.CIRCLE_TOP, circleResponse.getList(), circleResponse.getTotal());
            }
            if (labelResponse != null) {
                addSection(TYPE.LABEL_TOP, labelResponse.getList(), labelResponse.getTotal());
            }
            // Refreshes the whole list, since any section's position may have shifted.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Item classes outside the three known types map to -1, which onCreateViewHolder handles
        // in its default branch.
        Object object = items.get(position);
        return (object instanceof ListTopBean) ? TYPE.LIST_TOP :
                (object instanceof CircleBasicInformationBean) ? TYPE.CIRCLE_TOP :
                        (object instanceof LabelBean) ? TYPE.LABEL_TOP :
                                -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class. The three holders are siblings under
        // SearchBaseViewHolder, so the order of the checks does not change the result, and the
        // default holder matches none of them and is left unbound.
        if (holder instanceof ArticleViewHolder) {
            bindArticle((ArticleViewHolder) holder, position);
        } else if (holder instanceof LabelViewHolder) {
            bindLabel((LabelViewHolder) holder, position);
        } else if (holder instanceof CircleViewHolder) {
            bindCircle((CircleViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder ret;
        switch (type) {
            case TYPE.LIST_TOP: {
                View view = View.inflate(context, R.layout.item_discover_search_all_article, null);
                ret = new ArticleViewHolder(view);
                break;
            }

            case TYPE.CIRCLE_TOP: {
                View view = View.inflate(context, R.layout.item_discover_search_all_circle, null);
                ret = new CircleViewHolder(view);
                break;
            }

            case TYPE.LABEL_TOP: {
                View view = View.inflate(context, R.layout.item_discover_search_all_label, null);
                ret = new LabelViewHolder(view);
                break;
            }

            default: {
                View view = new View(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                view.setBackgroundColor(Color.RED);
                ret = new RecyclerView.ViewHolder(view) {
                };
                break;
            }
        }
        return ret;
    }
}
