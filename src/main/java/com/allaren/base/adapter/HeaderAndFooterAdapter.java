/*
 * Wraps subclass content in a list with an optional header at position 0 and an optional footer at
 * the last position. An adapter position becomes a content position by subtracting one when a
 * header exists. The Safely notify overrides add that one back before delegating to the base
 * class. Header and footer get fixed negative view types, which also serve as their stable ids,
 * and their holders just wrap the stored views. Subclasses supply the count, holders and binding
 * for content only.
 */
package com.allaren.base.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 增加HeaderView和FooterView的Adapter
 */
public abstract class HeaderAndFooterAdapter extends BaseRecyclerAdapter
{

    /**
     * Type要小于内容类型，包括负数
     */
    public static final int VIEWTYPE_HEAD = -1000;
    /**
     * getItemId also returns these values as the ids of the header and footer rows.
     */
    public static final int VIEWTYPE_FOOT = -1001;

    private View headerView;
    /**
     * Protected so subclasses such as GetMoreAdapter can test whether a footer is present.
     */
    protected View footerView;

    public HeaderAndFooterAdapter(Context context, RecyclerView recyclerView)
    {
        super(context, recyclerView);
    }

    public abstract int getContentCount();

    protected abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * The default ignores payloads and does a full bind.
     */
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position, List payloads)
    {
        bindContentViewHolder(holder, position);
    }

    public int getContentViewType(int position)
    {
        return 0;
    }

    public long getContentItemId(int position)
    {
        // NO_ID here makes getItemId fall back to the content position.
        return RecyclerView.NO_ID;
    }

    public void setHeaderView(View header)
    {
        // Only stores the view and sends no notification, so callers must refresh the adapter
        // themselves.
        headerView = header;
    }

    public void setFooterView(View footer)
    {
        // Like setHeaderView, this sends no notification. Passing null drops the footer from
        // getItemCount.
        footerView = footer;
    }

    @Override
    public final int getItemCount()
    {
        // Example: a header, a footer and 3 content items give 5.
        int count = 0;
        if (headerView != null)
        {
            count++;
        }
        if (footerView != null)
        {
            count++;
        }
        count += getContentCount();
        return count;
    }

    @Override
    public final long getItemId(int position)
    {
        long id = RecyclerView.NO_ID;
        // Ids are computed only when stable ids are enabled; otherwise every position gets NO_ID.
        if (hasStableIds())
        {
            if (headerView != null && position == 0)
            {
                id = VIEWTYPE_HEAD;
            } else if (footerView != null && position == getItemCount() - 1)
            {
                id = VIEWTYPE_FOOT;
            } else
            {
                if (headerView != null)
                {
                    position -= 1;
                }
                id = getContentItemId(position);
                // Content ids of NO_ID or 0 are replaced by the content position, so with a
                // header, adapter position 3 gets id 2.
                if (id == RecyclerView.NO_ID || id == 0)
                {
                    id = position;
                }
            }
        }
        return id;
    }


    @Override
    public final int getItemViewType(int position)
    {
        if (headerView != null && position == 0)
        {
            return VIEWTYPE_HEAD;
        }

        // Example with a header, 3 items and a footer: position 0 is the header, 1 to 3 are
        // content 0 to 2, and 4 is the footer.
        if (footerView != null && position == getItemCount() - 1)
        {
            return VIEWTYPE_FOOT;
        }

        if (headerView != null)
        {
            position -= 1;
        }
        return getContentViewType(position);
    }


    @Override
    public void notifyItemChangedSafely(int index)
    {
        // Converts a content index to an adapter index: with a header, content index 2 becomes
        // adapter index 3.
        int newIndex = index;
        if (headerView != null)
        {
            newIndex += 1;
        }
        super.notifyItemChangedSafely(newIndex);
    }

    @Override
    public void notifyItemRangeInsertedSafely(int start, int count)
    {
        int newStart = start;
        // The range start shifts by the header; the count is passed unchanged.
        if (headerView != null)
        {
            newStart += 1;
        }
        super.notifyItemRangeInsertedSafely(newStart, count);
    }

    @Override
    public void notifyItemRemovedSafely(int index)
    {
        // Same header shift as for changes, applied before the base class checks the index.
        int newIndex = index;
        if (headerView != null)
        {
            newIndex += 1;
        }
        super.notifyItemRemovedSafely(newIndex);
    }

    @Override
    public void notifyItemInsertedSafely(int index)
    {
        // Same header shift, so inserting at content index 0 notifies adapter position 1 when a
        // header exists.
        int newIndex = index;
        if (headerView != null)
        {
            newIndex += 1;
        }
        super.notifyItemInsertedSafely(newIndex);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Header and footer rows never reach bindContentViewHolder; they only fire the hook
        // methods, since their holders wrap fixed views.
        int type = getItemViewType(position);
        if (type == VIEWTYPE_HEAD || type == VIEWTYPE_FOOT)
        {
            if (type == VIEWTYPE_FOOT)
            {
                onBindFootView();
            } else
            {
                onBindHeadView();
            }
            return;
        }

        //header
        if (headerView != null)
        {
            position -= 1;
        }

        bindContentViewHolder(holder, position);
    }

    /**
     * 可在此方法里initia foot view/Holder
     * 或者绑定其它数据！
     */
    @Keep
    void onBindFootView()
    {
    }

    /**
     * 可在此方法里initia head view/Holder
     * 或者绑定其它数据！
     */
    @Keep
    void onBindHeadView()
    {
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads)
    {
        // Same routing as the two-argument version, with payloads passed through to the content
        // bind.
        int type = getItemViewType(position);
        if (type == VIEWTYPE_HEAD || type == VIEWTYPE_FOOT)
        {
            if (type == VIEWTYPE_FOOT)
            {
                onBindFootView();
            } else
            {
                onBindHeadView();
            }
            return;
        }

        //header
        if (headerView != null)
        {
            position -= 1;
        }

        bindContentViewHolder(holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case VIEWTYPE_FOOT:
                // Every holder of this type wraps the same footerView instance.
                return new FooterViewHolder(footerView);
            case VIEWTYPE_HEAD:
                return new HeaderViewHolder(headerView);
            default:
                // Any other type goes to the subclass, which gets the parent for inflation.
                return createContentViewHolder(parent, viewType);
        }
    }

    public boolean hasHeaderView()
    {
        return headerView != null;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder
    {

        public HeaderViewHolder(View itemView)
        {
            super(itemView);
        }

    }

    class FooterViewHolder extends RecyclerView.ViewHolder
    {
        public FooterViewHolder(View itemView)
        {
            super(itemView);
        }
    }

}
