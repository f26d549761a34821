/*
 * Adds a load-more footer to the header/footer adapter. The footer layout must contain a tv_title
 * TextView and may contain a pb_loading progress view. loadState tracks the footer: 0 idle, 1
 * loading, 2 waiting for a tap, 3 no more data. When the footer holder is attached to the window,
 * tryTriggerLoadMore switches an idle footer to loading and calls the OnGetMoreListener. Callers
 * then end the load with resetLoadMore, hideLoadMore, showClickToLoad, showEndMessage or
 * showNoMoreData.
 */
package com.allaren.base.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * 上拉加载更多
 */
public abstract class GetMoreAdapter extends HeaderAndFooterAdapter
{

    protected int loadState;
    private long lastLoadTime;

    private String loadingText = "加载中...";
    private String clickToLoadText = "点击加载更多";
    private String noMoreText = "无更多数据";

    private TextView footerTextView;
    private View footerProgressView;

    private OnGetMoreListener loadMoreListener;

    public GetMoreAdapter(Context context, RecyclerView recyclerView, @LayoutRes int footResId)
    {
        super(context, recyclerView);

        initLoadMoreView(context, recyclerView, footResId);
    }

    private void tryTriggerLoadMore()
    {
        // With the default getTriggerCount the count check always passes. State 2 retriggers only
        // if isLoadMoreEnabled is overridden to return true. States 1 and 3 never retrigger, so no
        // new request is made while a load is in flight or after the end.
        if (getContentCount() >= getTriggerCount() && (loadState == 0
                                                       || (loadState == 2 && isLoadMoreEnabled())) && footerView != null)
        {
            loadState = 1;
            lastLoadTime = System.currentTimeMillis();
            // showLoading also invokes the listener, so this is where an automatic load request
            // actually fires.
            showLoading();
        }
    }

    protected void initLoadMoreView(Context context, RecyclerView recyclerView, @LayoutRes int footResId)
    {
        // Inflated against recyclerView for layout params but not attached, because the adapter
        // supplies the view as its footer item.
        View loadMoreView = inflater.inflate(footResId, recyclerView, false);
        footerTextView = loadMoreView.findViewById(AdapterResources.IdResources.tv_title);
        footerProgressView = loadMoreView.findViewById(AdapterResources.IdResources.pb_loading);
        // Only the title is required; the progress view is optional, which is why every later use
        // of footerProgressView is null-checked.
        if (footerTextView == null)
        {
            throw new IllegalArgumentException("自定义LoadingView必须提供tv_title的TextView");
        }

        setFooterView(loadMoreView);
        loadMoreView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap only acts in the click-to-load state; taps while loading or at the end do
                // nothing.
                if (loadState == 2)
                {
                    showLoading();
                }
            }
        });
    }

    public void setOnGetMoreListener(OnGetMoreListener loadMoreListener)
    {
        this.loadMoreListener = loadMoreListener;
    }

    public void showEndMessage(@Nullable String msg)
    {
        // Does nothing after the footer has been removed.
        if (footerView != null)
        {
            loadState = 3;
            footerTextView.setText(msg == null ? noMoreText : msg);
            if (footerProgressView != null)
            {
                footerProgressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected boolean isLoadMoreEnabled()
    {
        return false;
    }

    public void showLoading()
    {
        loadState = 1;
        footerTextView.setText(loadingText);
        if (footerProgressView != null)
        {
            footerProgressView.setVisibility(View.VISIBLE);
        }

        if (loadMoreListener != null)
        {
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public int getContentViewType(int position)
    {
        return super.getContentViewType(position);
    }

    public void resetLoadMore()
    {
        // 已是无更多数据状态时保持不变
        if (loadState != 3)
        {
            // Back to idle with empty text, so the next attach of the footer can trigger a load
            // again.
            loadState = 0;
            footerTextView.setText("");
            if (footerProgressView != null)
            {
                footerProgressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void hideLoadMore()
    {
        if (footerView != null)
        {
            // Unlike resetLoadMore, this also leaves the end state 3 and returns to idle.
            loadState = 0;
            footerTextView.setText("");
            if (footerProgressView != null)
            {
                footerProgressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showNoMoreData()
    {
        showEndMessage(noMoreText);
    }

    public void removeFooterView()
    {
        // Removal is notified before the footer is cleared, while getItemCount still counts it, so
        // the last position is the footer's.
        notifyItemRemoved(getItemCount() - 1);//刷新 remove footer
        setFooterView(null);
    }

    @Keep
    protected int getTriggerCount()
    {
        // The default threshold equals the content count, so even an empty list passes the check;
        // override it to require a minimum number of items.
        return getContentCount();
    }

    public void showClickToLoad()
    {
        loadState = 2;
        footerTextView.setText(clickToLoadText);
        if (footerProgressView != null)
        {
            footerProgressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);
        // Loading is driven by the footer holder being attached to the window, not by scroll
        // offsets.
        if (holder != null && holder.getItemViewType() == HeaderAndFooterAdapter.VIEWTYPE_FOOT)
        {
            tryTriggerLoadMore();
        }
    }

    public interface OnGetMoreListener
    {

        void onLoadMore();

    }

}
