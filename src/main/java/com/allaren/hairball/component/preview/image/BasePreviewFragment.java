/*
 * Base for one page of the preview pager. onCreate reads the preview item and its position from
 * the arguments, onCreateView gets the page view from the subclass's createView, and onViewCreated
 * passes that same view to initPreview. Subclasses learn about visibility through one hook,
 * onVisibilityChanged. It is called with true from loadVisibleData and onResume and with false
 * from onInvisible and onPause; the resume and pause calls happen only on the user-visible page.
 */
package com.allaren.hairball.component.preview.image;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.hairball.base.BaseFragment;
import com.allaren.hairball.component.preview.model.PreviewInfo;

public abstract class BasePreviewFragment extends BaseFragment
{

    protected Context appContext;
    protected PreviewInfo previewInfo;
    /**
     * Set by the subclass factory methods and not stored in the arguments, so it is not restored
     * when the system recreates the fragment.
     */
    protected BasePreviewActivity.SwipeListener listener;
    protected int position;

    /**
     * The view that createView returned; initPreview gets this reference rather than the view
     * passed to onViewCreated.
     */
    protected View previewView;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initPreview(View rootView);

    /**
     * Does nothing here. It is called from four places, and nothing stops it from getting the same
     * value twice in a row.
     */
    protected void onVisibilityChanged(boolean visible)
    {

    }

    @Override
    protected void loadVisibleData()
    {
        super.loadVisibleData();
        onVisibilityChanged(true);  //可见在这里
    }



    @Override
    public void onInvisible()
    {
        super.onInvisible();
        onVisibilityChanged(false);  //隐藏到这里
    }

    public boolean isPageVisible()
    {
        // An offscreen neighbour page can be resumed but not user-visible, and then this returns
        // false.
        return isResumed() && getUserVisibleHint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The keys "data" and "position" must match the ones the subclass newInstance methods
        // write.
        previewInfo = args.getParcelable("data");
        position = args.getInt("position");
        if (previewInfo == null)
        {
            // With no item the host is asked to go back, and appContext stays null.
            activity.onBackPressed();
        } else
        {
            appContext = getActivity().getApplicationContext();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        previewView = createView(inflater, container);
        if (previewView == null)
        {
            activity.onBackPressed();
            return container;
        } else
        {
            return previewView;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Only the user-visible page reports pause and resume as hide and show, so offscreen pages
        // get no extra callbacks.
        if (getUserVisibleHint())
        {
            onVisibilityChanged(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getUserVisibleHint())
        {
            onVisibilityChanged(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initPreview(previewView);
    }
}
