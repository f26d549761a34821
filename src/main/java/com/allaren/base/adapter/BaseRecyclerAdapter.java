/*
 * Base RecyclerView adapter that keeps the context, an inflater built from it, the owning
 * RecyclerView and optional click and long-click listeners for subclasses to use. Its Safely
 * notify methods turn a -1 index into a full notifyDataSetChanged. If the targeted notification
 * throws, they print the exception and fall back to the same full refresh. HeaderAndFooterAdapter
 * overrides them to shift content indexes by the header before delegating here.
 */
package com.allaren.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter
{

    protected Context context;
    protected LayoutInflater inflater;
    protected RecyclerView recyclerView;

    protected OnItemClickListener itemClickListener;
    protected OnItemLongClickListener itemLongClickListener;

    /**
     * Integer.MAX_VALUE means no cutoff; onViewDetachedFromWindow clears item animations only when
     * this is lower.
     */
    private int animationCutoff = Integer.MAX_VALUE;

    public BaseRecyclerAdapter(Context context, RecyclerView recyclerView)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
    }

    public void onDataReady()
    {
    }

    public void notifyItemChangedSafely(int index)
    {
        // With 5 items, index 6 gets a full refresh while index 3 becomes a single-item change.
        // Index 5 still reaches notifyItemChanged, and any exception it throws ends in a full
        // refresh.
        if (index == -1 || index > getItemCount())
        {
            notifyDataSetChanged();
        } else
        {
            try
            {
                notifyItemChanged(index);
            } catch (Exception e)
            {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }
    }


    public void notifyItemRangeInsertedSafely(int start, int count)
    {
        // A negative count is treated like an unknown start. Unlike notifyItemChangedSafely, start
        // is not compared with getItemCount here.
        if (start == -1 || count < 0)
        {
            notifyDataSetChanged();
        } else
        {
            try
            {
                notifyItemRangeInserted(start, count);
            } catch (Exception e)
            {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        itemLongClickListener = listener;
    }

    public void notifyItemRemovedSafely(int index)
    {
        // Only -1 is treated as unknown; every other index goes straight to notifyItemRemoved.
        if (index == -1)
        {
            notifyDataSetChanged();
        } else
        {
            try
            {
                notifyItemRemoved(index);
            } catch (Exception e)
            {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }
    }

    public void notifyItemInsertedSafely(int index)
    {
        // Same rule as removal: only -1 forces a full refresh.
        if (index == -1)
        {
            notifyDataSetChanged();
        } else
        {
            try
            {
                notifyItemInserted(index);
            } catch (Exception e)
            {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        // Clearing on detach stops a running item animation from carrying over when the holder is
        // reused.
        if (animationCutoff < Integer.MAX_VALUE)
        {
            holder.itemView.clearAnimation();
        }
    }

    /**
     * Generic over the model type, but the adapter stores the listeners as raw types, so
     * subclasses choose T when they invoke them.
     */
    public interface OnItemClickListener<T>
    {
        void onItemClick(T model, View view, int position);
    }

    public interface OnItemLongClickListener<T>
    {
        boolean onItemLongClick(T model, View view, int position);
    }

}
