/*
 * Feeds a RecyclerView with label beans, showing each as its name prefixed by "# " in an
 * item_chose_tag row whose icon is hidden. The list passed to the constructor is held by
 * reference, so setTags and clearTags change the caller's list before refreshing the whole view. A
 * row click hands the bound bean to the optional listener.
 */
package com.allaren.hairball.business.tag.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.model.request.LabelBean;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends HeaderAndFooterAdapter {

    /**
     * Backing list shared with whoever built the adapter; it may be null, which getContentCount
     * treats as zero rows.
     */
    private ArrayList<LabelBean> tags;//显示的item标签列表
    private OnTagClickListener listener;

    /**
     * Kept private so every instance receives its list and listener through the public
     * constructor.
     */
    private TagAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
    }

    public TagAdapter(ArrayList<LabelBean> tags, OnTagClickListener listener, Context context, RecyclerView recyclerView) {
        this(context, recyclerView);
        this.tags = tags;
        this.listener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_chose_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TagViewHolder holder = (TagViewHolder) viewHolder;
        LabelBean item = tags.get(position);
        holder.nameView.setText("# " + item.getName());

        // The click handler is replaced on every bind, so a recycled row reports the bean at its
        // current position; a null listener makes clicks do nothing.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onTagClick(item);
            }
        });
    }

    // 设置并且刷新列表
    public void setTags(List<LabelBean> tags) {
        // Clears and refills the same list object instead of replacing it, so the list given to
        // the constructor must be non-null when this is called.
        this.tags.clear();
        this.tags.addAll(tags);
        notifyDataSetChanged();
    }

    // 清空tags
    public void clearTags() {
        if (tags != null) {
            tags.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getContentCount() {
        return tags != null ? tags.size() : 0;
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView nameView;

        public TagViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_chose_tag);
            nameView = itemView.findViewById(R.id.tv_chose_tag);
            // INVISIBLE keeps the icon's space in the row, so names stay at the same offset as if
            // it were shown.
            icon.setVisibility(View.INVISIBLE);
        }
    }

    public interface OnTagClickListener {
        void onTagClick(LabelBean tag);
    }
}
