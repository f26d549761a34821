package com.allaren.hairball.widget.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.widget.layout.BaseRecyclerView;

/**
 * All constructors funnel into the three-argument one, with null attributes and style 0 as
 * defaults.
 */
public class HairBallRecyclerView extends BaseRecyclerView
{

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean autoLoadEnabled = true;

    public HairBallRecyclerView(Context context)
    {
        this(context, null);
    }

    public HairBallRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HairBallRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only delegates to the superclass layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Off: a parent pull-to-refresh layout (it asks canScrollVertically(-1)) never starts a pull
     * from this list.
     */
    public void setRefreshEnabled(boolean enabled)
    {
        refreshEnabled = enabled;
    }

    public boolean isRefreshEnabled()
    {
        return refreshEnabled;
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        return (direction < 0 && !refreshEnabled) || super.canScrollVertically(direction);
    }

    /**
     * Off: the load-more footer of a GetMoreAdapter is removed (now or when the adapter is set), so
     * the end of the list loads nothing more. On is the adapters' own behaviour.
     */
    public void setLoadMoreEnabled(boolean enabled)
    {
        loadMoreEnabled = enabled;
        removeFooterIfDisabled(getAdapter());
    }

    public boolean isLoadMoreEnabled()
    {
        return loadMoreEnabled;
    }

    /**
     * Whether reaching the end starts a load by itself (the adapters' footer does this when it
     * comes into view); kept for adapters that ask.
     */
    public void setAutoLoadEnabled(boolean enabled)
    {
        autoLoadEnabled = enabled;
    }

    public boolean isAutoLoadEnabled()
    {
        return autoLoadEnabled;
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        super.setAdapter(adapter);
        removeFooterIfDisabled(adapter);
    }

    private void removeFooterIfDisabled(Adapter adapter)
    {
        int count = adapter == null ? 0 : adapter.getItemCount();
        // Only while the footer is still the last row, so a second call removes nothing else.
        if (!loadMoreEnabled && adapter instanceof GetMoreAdapter && count > 0
                && adapter.getItemViewType(count - 1) == HeaderAndFooterAdapter.VIEWTYPE_FOOT)
        {
            ((GetMoreAdapter) adapter).removeFooterView();
        }
    }

}
