/*
 * Shows one video page of the preview pager. createView puts a screen-sized HairBallVideoImage
 * below the inflated layout and reports vertical pulls to the swipe listener. initPreview sends
 * taps and long presses to the host activity, drives the layout's progress bar from load progress,
 * resumes from the saved position when playback starts, and then displays the media. The page
 * reports itself settled once, right after display is requested.
 */
package com.allaren.hairball.component.preview.image;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allaren.hairball.R;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.progress.MoonProgressBar;
import com.allaren.hairball.widget.video.HairBallVideoImage;
import com.allaren.hairball.widget.video.ImageScaleType;
import com.allaren.widget.layout.PullToFlingLayout;

public class VideoPreviewFragment extends BasePreviewFragment
{

    private ViewGroup rootLayout;

    private HairBallVideoImage videoView;
    private MoonProgressBar progressBar;

    /**
     * Uses the same argument keys that BasePreviewFragment.onCreate reads; listener is set
     * straight on the field.
     */
    public static VideoPreviewFragment newInstance(PreviewInfo previewInfo, int position, BasePreviewActivity.SwipeListener listener)
    {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", previewInfo);
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    private boolean onLongPress(View view)
    {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof View.OnLongClickListener)
        {
            return ((View.OnLongClickListener) activity).onLongClick(view);
        }
        return false;
    }

    /**
     * Taps go to the host activity when it implements OnClickListener and are dropped otherwise.
     */
    private void dispatchClick(View view)
    {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof View.OnClickListener)
        {
            ((View.OnClickListener) activity).onClick(view);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        //预览时的小部件
        rootLayout = (ViewGroup) inflater.inflate(R.layout.fragment_preview, container, false);
        videoView = new HairBallVideoImage(getContext());
        // The video view is sized to the screen rather than to its parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
        rootLayout.addView(videoView, 0, lp);

        ((PullToFlingLayout) rootLayout).setOnPullListener((deltaX, deltaY) ->
        {
            if (listener != null)
            {
                // Same pull math as the image page: |deltaY| divided by page height. At 1 or more
                // the page is dismissed; below that, 1 minus progress is reported.
                float progress = (float) Math.abs(deltaY) / previewView.getHeight();
                if ((int) progress >= 1)
                {
                    listener.onSwipeDismissed(position);
                } else
                {
                    listener.onSwipeProgress(1 - progress, position);
                }
            }
        });
        progressBar = rootLayout.findViewById(R.id.progress_loading);
        return rootLayout;
    }

    @Override
    protected void initPreview(View rootView)
    {
        MediaBean mediaBean = previewInfo.getMediaBean();
        videoView.setScale(ImageView.ScaleType.FIT_CENTER, ImageScaleType.FIT_CENTER);

        videoView.setOnClickListener(this::dispatchClick);
        videoView.setOnLongClickListener(this::onLongPress);

        //加载时的进度展示，在布局中
        videoView.setLoadingEnabled(true);
        videoView.setShowProgress(false);

        videoView.setProgressListener(progress ->
        {
            // Progress that arrives after destroy is ignored.
            if (isDestroyedFlag())
            {
                return;
            }

            if (progressBar != null)
            {
                // Progress is divided by 100 for the bar; for example, 40 becomes 0.4.
                progressBar.updateProgress(progress / 100.0f, false);
            }
            if (progress == 100 || progress == -1)  //100或者-1，表示加载完毕
            {
                findView(R.id.loading_layout).setVisibility(View.GONE);  //开始播放时 不再显示
            }
        });
        videoView.setPlayListener(() ->
        {
            //从记录的位置开始播放
            long prePos = previewInfo.getStartPlayPosition();
            // The saved position is applied once and then cleared, so later plays are not moved.
            if (prePos > 0)
            {
                previewInfo.setStartPlayPosition(0);
                videoView.seekTo(prePos);
            }
        });
        videoView.setOnlyPlayGifOnLocal(false);
        videoView.displayMedia(mediaBean, true);
        if (listener != null)
        {
            listener.onSwipeSettled(position);
        }
    }

    @Override
    public void onDestroy()
    {
        // The page's child views are removed before the base teardown.
        if (rootLayout != null)
        {
            rootLayout.removeAllViews();
        }
        super.onDestroy();
    }
}
