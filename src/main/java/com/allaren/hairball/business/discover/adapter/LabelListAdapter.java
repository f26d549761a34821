/*
 * Shows a paged list of tags in a RecyclerView, using SearchAllAdapter's label row layout and view
 * holder, with load-more handled by LoadMoreAdapter. Rows are read from the list passed to the
 * constructor, which is shared with the caller. Tapping a row opens the tag's detail list.
 */
package com.allaren.hairball.business.discover.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.business.tag.ui.TagDetailListActivity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.request.LabelBean;

import java.util.List;

public class LabelListAdapter extends LoadMoreAdapter {

    private List<LabelBean> labels;

    public LabelListAdapter(List<LabelBean> labels, Context ctx, RecyclerView rv) {
        super(ctx, rv);
        this.labels = labels;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_discover_search_all_label, parent, false);
        return new SearchAllAdapter.LabelViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchAllAdapter.LabelViewHolder viewHolder = (SearchAllAdapter.LabelViewHolder) holder;

        LabelBean label = labels.get(position);

        // Names get a leading "# " marker; for example, a tag named travel shows as "# travel".
        viewHolder.mainText.setText(String.format("# %s", label.getName()));
        MediaBean media = label.getMedia();
        // A null media object or an empty URL shows the bundled tag header image instead.
        if (media == null || TextUtils.isEmpty(media.getUrl())) {
            viewHolder.background.displayResource(R.drawable.bg_tag_head);
        } else {
            viewHolder.background.displayImage(media, true);
        }

        // Casts the context to BaseActivity, so the adapter must be built with an activity of that
        // type.
        holder.itemView.setOnClickListener(
                view -> TagDetailListActivity.start((BaseActivity) context, label));
    }

    @Override
    public int getContentCount() {
        return labels.size();
    }
}
