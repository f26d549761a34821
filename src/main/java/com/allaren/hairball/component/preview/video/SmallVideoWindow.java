/*
 * Floating mini player that keeps a preview video playing in a draggable window above other
 * screens. Callers chain setPreviewInfo, setReadyListener, setListTopBean and bindVideoPlayer.
 * onShow then builds the thumbnail and starts the player with callbacks that fit the window to the
 * video's aspect ratio. It also registers the window in SmallVideoWindowHolder, listens for
 * StatusEvent to move the bottom of the drag limit, and reacts to screen-off and user-present with
 * calls on the shared player. onHide undoes the holder entry, the subscription and the screen
 * monitor, and tapping the content reopens VideoPreviewActivity when no ready listener is set.
 */
package com.allaren.hairball.component.preview.video;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.c.a.b_2;
import com.c.a.d.a.d;
import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseWindow;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.event.cache.StatusEvent;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpLogger;
import com.allaren.hairball.utils.helper.ScreenStateMonitor;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.video.HairballControlVideo;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.state.PlaceholderColor;

import rx.Subscription;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class SmallVideoWindow extends BaseWindow implements View.OnClickListener
{

    private SmallControlVideo videoView;

    private AdoreImageView thumbView;

    /**
     * Window rect saved when an enabling StatusEvent arrives and put back when a disabling one
     * arrives, unless a drag through moveBy has cleared it first.
     */
    private Rect savedBounds;

    private PreviewInfo previewInfo;

    private VideoReadyListener readyListener;

    private Subscription eventSubscription;

    private ListTopBean listTopBean;

    private ScreenStateMonitor pauseHelper;

    /**
     * Last video size the window was laid out for; resizeWindow skips a callback that repeats it,
     * and setVideoSize can seed it.
     */
    private int videoWidth;

    private int videoHeight;

    public SmallVideoWindow(BaseActivity activity)
    {
        super(activity);

        // Drag limit is 10 dp in from each side, 40 dp below the top, and 1 dp above the home
        // bottom bar; onShow rebuilds the same rect whenever a StatusEvent arrives.
        int left = (int) AppUtils.dpToPx(10f);
        int top = (int) AppUtils.dpToPx(40f);
        int right = (int) (UiUtils.getScreenWidth() - AppUtils.dpToPx(10f));
        int bottom = (int) (UiUtils.getScreenHeight() - context.getResources()
                .getDimensionPixelSize(R.dimen.home_bottom_bar_height) - AppUtils.dpToPx(1f));
        setLimitRect(new Rect(left, top, right, bottom));
    }

    private void resizeWindow(int videoWidth, int videoHeight)
    {
        // Returns early only when both sizes are zero or negative.
        if (videoWidth <= 0 && videoHeight <= 0)
        {
            return;
        }

        //记录数据
        previewInfo.getMediaBean().setWidth(videoWidth);
        previewInfo.getMediaBean().setHeight(videoHeight);

        if (videoWidth == this.videoWidth && videoHeight == this.videoHeight)
        {
            return;
        }

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        int width;
        int height;
        // The longer side is fixed at two fifths of the screen width and the other side follows
        // the aspect ratio; on a 1080 px wide screen a 1920x1080 video gives 432x243, and a
        // 1080x1920 one gives 243x432.
        if (videoWidth > videoHeight)
        {
            width = UiUtils.getScreenWidth() * 2 / 5;
            height = (int) ((float) width / videoWidth * videoHeight);
        } else
        {
            height = UiUtils.getScreenWidth() * 2 / 5;
            width = (int) ((float) height / videoHeight * videoWidth);
        }

        // The new rect keeps the old right and bottom edges, so the window grows or shrinks toward
        // the top left.
        Rect oldRect = getRect();
        Rect rect = new Rect(oldRect.right - width, oldRect.bottom - height, oldRect.right, oldRect.bottom);
        if (!rect.equals(oldRect))
        {
            setBounds(rect, false);
        }
    }

    /**
     * Called from onShow after initThumbView, because the thumb view is handed to the player here;
     * BaseWindow's touchListener is also passed to the player.
     */
    private void setupVideoPlayer()
    {
        videoView.setThumbImageView(thumbView);
        videoView.setIsTouchWiget(false);
        videoView.setThumbPlay(false);
        videoView.setOnWindowTouchListener(touchListener, true);
        b_2.a().a(videoView);
        videoView.setStandardVideoAllCallBack(new NoOpLogger()
        {
            protected void onVideoSizeChanged(int width, int height, int mediaOrientation)
            {
                // A rotation of 90 or 270 means the frame is shown sideways, so width and height
                // are swapped; a 1920x1080 stream tagged 90 sizes the window as 1080x1920, which
                // gives a 243x432 window on a 1080 px screen.
                if (mediaOrientation == 90 || mediaOrientation == 270)
                {
                    //swap
                    SmallVideoWindow.this.resizeWindow(height, width);
                } else
                {
                    SmallVideoWindow.this.resizeWindow(width, height);
                }
            }

            @Override
            public void a(String url, int width, int height, int mediaOrientation)
            {
                onVideoSizeChanged(width, height, mediaOrientation);
            }

            @Override
            public void a(String url, Object... objects)
            {
                super.a(url, objects);

                // Keep-screen-on is cleared only after the base handling has run.
                SmallVideoWindow.this.setKeepScreenOn(false);
            }

            @Override
            public void b(String url)
            {
                // Keeps the screen on from this callback, then after 50 ms paints the player black
                // and notifies the ready listener.
                SmallVideoWindow.this.setKeepScreenOn(true);

                TaskScheduler.scheduleDelayedOnMain(() ->
                {
                    videoView.setBackgroundColor(Color.BLACK);

                    if (readyListener != null)
                    {
                        readyListener.onReady();
                    }

                    //设置videoWidth,videoHeight
                    onVideoSizeChanged(b_2.a().m(), b_2.a().n(), b_2.a().o());
                }, 50L);
            }
        });

        videoView.startPlay();

        // Right after startPlay, states 0, 7 and -1 get the same black background and 50 ms
        // delayed ready notification as the start callback, without its size update.
        if (videoView.getCurrentState() == 0
                || videoView.getCurrentState() == 7
                || videoView.getCurrentState() == -1)
        {
            videoView.setBackgroundColor(Color.BLACK);

            TaskScheduler.scheduleDelayedOnMain(() ->
            {
                if (readyListener != null)
                {
                    readyListener.onReady();
                }
            }, 50L);
        }
    }

    private void initThumbView()
    {
        // A new thumb view is created on every show, sized 200 dp square and darkened by a
        // translucent black color filter.
        thumbView = new AdoreImageView(context);
        thumbView.setLayoutParams(new ViewGroup.LayoutParams((int) AppUtils.dpToPx(200f), (int) AppUtils.dpToPx(200f)));
        thumbView.setOptionsByName(ImageStyle.RECT);
        thumbView.setColorFilter(0x55000000);

        // The same transparent placeholder serves for loading and for errors, so a failed load
        // leaves the area see-through.
        PlaceholderColor placeholderColor = new PlaceholderColor(Color.TRANSPARENT);
        thumbView.getOptions()
                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setDecodeGifImage(false)
                .setDisplayer(new DefaultImageDisplayer());
        loadThumb();
    }

    private void loadThumb()
    {
        // Does nothing when no PreviewInfo has been set, so setPreviewInfo must come before show
        // for a thumbnail to appear.
        if (previewInfo != null)
        {
            String url = previewInfo.getThumb();
            // An explicit thumb URL wins; otherwise MP4 and GIF media use their cover image and
            // other media use their own URL. A null result loads nothing.
            if (TextUtils.isEmpty(url))
            {
                MediaBean mediaBean = previewInfo.getMediaBean();
                if (mediaBean.isMP4() || mediaBean.isGif())
                {
                    url = mediaBean.getCover();
                } else
                {
                    url = mediaBean.getUrl();
                }
            }
            if (url != null)
            {
                thumbView.displayImage(url);
            }
        }
    }

    /**
     * Setters return this so callers can chain them before showing the window.
     */
    public SmallVideoWindow setPreviewInfo(PreviewInfo previewInfo)
    {
        this.previewInfo = previewInfo;
        return this;
    }

    public SmallVideoWindow setReadyListener(VideoReadyListener readyListener)
    {
        this.readyListener = readyListener;
        return this;
    }

    public SmallVideoWindow setListTopBean(ListTopBean listTopBean)
    {
        this.listTopBean = listTopBean;
        return this;
    }

    /**
     * Null is ignored, and any exception thrown while binding is printed and swallowed; it uses
     * videoView, which is only assigned in onViewCreated, so binding must follow view creation.
     */
    public SmallVideoWindow bindVideoPlayer(HairballControlVideo video)
    {
        if (video != null)
        {
            try
            {
                com.c.a.d.a.a_2.a(video, videoView);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    protected void moveBy(int xDelta, int yDelta)
    {
        super.moveBy(xDelta, yDelta);
        // A manual drag drops the saved bounds, so a later disabling StatusEvent leaves the window
        // where the user put it.
        savedBounds = null;
    }

    @Override
    protected void onViewCreated(View contentView)
    {
        super.onViewCreated(contentView);
        // Clears the root's click and touch listeners; the close button routes to onClick, and the
        // player starts transparent until a start path paints it black.
        contentView.setOnClickListener(null);
        contentView.setOnTouchListener(null);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
        videoView = contentView.findViewById(R.id.video_view);
        videoView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected View createContentView()
    {
        // Inflated with a null parent, so the layout root's own layout params are not applied
        // here.
        return LayoutInflater.from(context).inflate(R.layout.view_windown_video, null);
    }

    @Override
    protected void onContentClick(View v)
    {
        super.onContentClick(v);

        // Only acts when no ready listener is set. With no top activity the window hides and the
        // preview is launched with a null activity. When the top activity is already a
        // VideoPreviewActivity, a finishing one aborts the tap, and a live one makes the window
        // hide at once before the preview is launched again.
        if (readyListener == null)
        {
            BaseActivity activity = AppTaskManager.getInstance().getTopActivity();
            if (activity == null)
            {
                hide();
                VideoPreviewActivity.launch(null, previewInfo, listTopBean);
            } else
            {
                if (activity instanceof VideoPreviewActivity)
                {
                    if (activity.isFinishing())
                    {
                        return;
                    }

                    hideNow();
                }

                VideoPreviewActivity.launch(activity, previewInfo, listTopBean);
            }
        }
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    /**
     * Sets the remembered size without resizing the window; a later size callback with equal
     * values then leaves the window alone.
     */
    public SmallVideoWindow setVideoSize(int videoWidth, int videoHeight)
    {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        return this;
    }

    @Override
    protected void onShow()
    {
        super.onShow();

        // Order matters: the thumb view must exist before setupVideoPlayer hands it to the player.
        initThumbView();
        setupVideoPlayer();

        SmallVideoWindowHolder.getInstance().setWindow(this);

        // Each StatusEvent rebuilds the constructor's limit rect with getCode() pixels taken off
        // the bottom, so a code of 300 lifts the bottom limit by 300 px. When enabled, the current
        // rect is saved first. When disabled, the limit is rebuilt and, if a saved rect exists
        // whose top differs from the current one, the window is moved back to it.
        eventSubscription = RxBus.getInstance().toObservable(StatusEvent.class)
                .subscribe(statusEvent ->
                {
                    int left = (int) AppUtils.dpToPx(10f);
                    int top = (int) AppUtils.dpToPx(40f);
                    int right = (int) (UiUtils.getScreenWidth() - AppUtils.dpToPx(10f));
                    int bottom = (int) (UiUtils.getScreenHeight() - context.getResources().getDimensionPixelSize(
                            R.dimen.home_bottom_bar_height) - AppUtils.dpToPx(1f)) - statusEvent.getCode();
                    if (statusEvent.getEnabled())
                    {
                        savedBounds = getRect();

                        setLimitRect(new Rect(left, top, right, bottom));
                    } else
                    {
                        setLimitRect(new Rect(left, top, right, bottom));

                        if (savedBounds != null)
                        {
                            Rect currentBounds = getRect();
                            if (savedBounds.top != currentBounds.top)
                            {
                                setBounds(savedBounds, true);
                            }
                        }
                    }
                });

        pauseHelper = new ScreenStateMonitor(new ScreenStateMonitor.ScreenStateListener()
        {

            // Set only when onScreenOff found the player playing and called b_2.j(); onUserPresent
            // calls b_2.k() only while it is set and then clears it, so a video that was not
            // playing at screen off is left alone. Exceptions in both callbacks are printed and
            // swallowed.
            private boolean pausedByScreenOff;

            @Override
            public void onScreenOn()
            {
            }

            @Override
            public void onScreenOff()
            {
                try
                {
                    AbstractMediaPlayer player = b_2.a().l();
                    if (player != null && player.isPlaying())
                    {
                        b_2.j();
                        pausedByScreenOff = true;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUserPresent()
            {
                try
                {
                    if (pausedByScreenOff)
                    {
                        b_2.k();
                        pausedByScreenOff = false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        });
        pauseHelper.start();
    }

    @Override
    protected void onHide()
    {
        super.onHide();

        // The holder hides its registered window and forgets it.
        SmallVideoWindowHolder.getInstance().release();

        // Unsubscribed and nulled so a repeated onHide skips it; the screen monitor is stopped but
        // the reference is kept.
        if (eventSubscription != null && !eventSubscription.isUnsubscribed())
        {
            eventSubscription.unsubscribe();
            eventSubscription = null;
        }

        if (pauseHelper != null)
        {
            pauseHelper.stop();
        }
    }

    @Override
    public void hide()
    {
        super.hide();
        // d.an() runs after the base hide on every call to hide, including the one from the close
        // button.
        d.an();
    }

    public com.c.a.d.b_2 getVideoPlayer()
    {
        return videoView;
    }

    public PreviewInfo getPreviewInfo()
    {
        return previewInfo;
    }

    @Override
    public void onClick(View v)
    {
        // Disables the button for a short time before hiding the window.
        UiUtils.disableClickTemporarily(v);
        hide();
    }

    /**
     * Implemented by callers; onReady is scheduled through TaskScheduler 50 ms after playback
     * starts, and a set listener also stops content taps from launching VideoPreviewActivity.
     */
    interface VideoReadyListener
    {

        void onReady();

    }

}
