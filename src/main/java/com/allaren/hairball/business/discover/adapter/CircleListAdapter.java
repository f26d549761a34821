/*
 * Shows a paged list of circles in a RecyclerView, reusing the circle row layout and view holder
 * defined in SearchAllAdapter. LoadMoreAdapter calls createContentViewHolder and
 * bindContentViewHolder for content rows and asks getContentCount how many there are. All three
 * read the list passed to the constructor, so the caller owns that list and must notify the
 * adapter after changing it. Tapping a row opens that circle's detail screen.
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
import com.allaren.hairball.business.circle.ui.CircleDetailActivity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;

import java.util.List;

public class CircleListAdapter extends LoadMoreAdapter {

    /**
     * Held by reference, not copied; the content position from LoadMoreAdapter indexes straight
     * into it.
     */
    private List<CircleBasicInformationBean> circles;

    public CircleListAdapter(List<CircleBasicInformationBean> circles, Context ctx, RecyclerView rv) {
        super(ctx, rv);
        this.circles = circles;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_discover_search_all_circle, parent, false);
        return new SearchAllAdapter.CircleViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchAllAdapter.CircleViewHolder viewHolder = (SearchAllAdapter.CircleViewHolder) holder;

        CircleBasicInformationBean circle = circles.get(position);

        viewHolder.mainText.setText(circle.getName());
        viewHolder.subTitle.setText(circle.getIntro());
        MediaBean imgMedia = circle.getImgMediaBean();
        // A null media object and an empty URL both fall back to the bundled tag header image.
        if (imgMedia == null || TextUtils.isEmpty(imgMedia.getUrl())) {
            viewHolder.background.displayResource(R.drawable.bg_tag_head);
        } else {
            viewHolder.background.displayImage(imgMedia, true);
        }

        // The listener is set again on every bind, so a recycled row always opens the circle it
        // currently shows. The cast requires the adapter to have been built with a BaseActivity
        // context.
        holder.itemView.setOnClickListener(
                view -> CircleDetailActivity.start((BaseActivity) context, circle));
    }

    @Override
    public int getContentCount() {
        return circles.size();
    }
}
