/*
 * Stand-in for GSYVideoPlayer's GSYVideoView / GSYVideoControlView (obfuscated in this tree as
 * com.c.a.d.a.d; not served on Maven Central): a player view with GSY's state numbers
 * (-1 none, 0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused, 6 completed, 7 error),
 * a TextureView surface, a start button, a seek bar with times, top and bottom bars that hide
 * after a while, and the callbacks of com.c.a.a.c. It plays through com.c.a.b_2 (the manager).
 * Member names are the obfuscated ones the tree's subclasses use; views are found by the id names
 * of the inflated layout (btn_start, progress, current, total, title, layout_top, layout_bottom,
 * surface_container, layout_thumb, loading, bottom_progressbar, fullscreen, btn_back, lock_screen,
 * layout_control, btn_video_share).
 */
package com.c.a.d.a;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.c.a.b_2;

import java.util.Locale;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public abstract class d extends FrameLayout implements com.c.a.a.a_2, TextureView.SurfaceTextureListener,
        View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /** Listener of the lock button: (view, locked). */
    public interface LockClickListener {
        void a(View view, boolean lock);
    }

    /** current state. */
    protected int aN = -1;
    /** url. */
    protected String bl = "";
    protected String title = "";
    /** is the full-screen copy. */
    protected boolean ba;
    /** screen locked. */
    protected boolean ap;
    /** rotation of the texture. */
    protected int K;
    /** texture view attached. */
    protected boolean bc;
    protected boolean looping;
    protected TextureView H;
    /** texture container. */
    protected ViewGroup aL;
    /** top bar, bottom bar, thumb container. */
    protected ViewGroup aF, aG, aI;
    /** start button, full-screen button. */
    protected ImageView as, ay;
    protected SeekBar ax;
    /** current time, total time, title. */
    protected TextView aB, aC, aD;
    /** loading view, bottom progress bar. */
    protected View aw, I;
    protected View backButton, lockButton, controlLayout, otherButton;
    /** orientation helper of the full-screen copy. */
    protected com.c.a.c.OrientationUtils F;
    protected com.c.a.a.c callBack;
    protected LockClickListener lockClickListener;
    protected View thumbImageView;
    protected float seekRatio = 1;
    protected boolean clickErrorStart = true;
    protected boolean touchWidget = true;
    protected boolean thumbPlay;
    protected boolean rotateViewAuto = true;
    protected boolean lockLand;
    protected boolean showFullAnimation = true;
    protected boolean needLockFull;

    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (aN == 2 || aN == 5) {
                int position = getCurrentPositionWhenPlaying();
                int duration = getDuration();
                int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
                a(progress, 0, position, duration);
            }
            if (aN == 2) {
                uiHandler.postDelayed(this, 300);
            }
        }
    };
    private final Runnable dismissTask = () -> {
        if (aN != 0 && aN != 7 && aN != 6 && aN != -1) {
            F();
        }
    };
    private boolean seeking;
    private float downX;
    private boolean dragging;
    private int dragPosition;

    public d(Context context) {
        super(context);
        a(context);
    }

    public d(Context context, Boolean fullFlag) {
        super(context);
        ba = fullFlag != null && fullFlag;
        a(context);
    }

    public d(Context context, AttributeSet attrs) {
        super(context, attrs);
        a(context);
    }

    protected int id(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(String name) {
        int resId = id(name);
        return resId == 0 ? null : (T) findViewById(resId);
    }

    public int getLayoutId() {
        return getResources().getIdentifier("video_layout_standard", "layout", getContext().getPackageName());
    }

    /** init: inflates the layout and wires the controls. */
    protected void a(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        as = find("btn_start");
        ax = find("progress");
        aB = find("current");
        aC = find("total");
        aD = find("title");
        aF = find("layout_top");
        aG = find("layout_bottom");
        aL = find("surface_container");
        aI = find("layout_thumb");
        aw = find("loading");
        I = find("bottom_progressbar");
        ay = find("fullscreen");
        backButton = find("btn_back");
        lockButton = find("lock_screen");
        controlLayout = find("layout_control");
        otherButton = find("btn_video_share");
        View[] clickable = {as, ay, backButton, lockButton, aI, aL};
        for (View v : clickable) {
            if (v != null) v.setOnClickListener(this);
        }
        if (ax != null) {
            ax.setOnSeekBarChangeListener(this);
            ax.setOnTouchListener(this);
        }
        if (aL != null) {
            aL.setOnTouchListener(this);
        }
        setStateAndUi(aN);
    }

    // ---- set up and play ----

    /** setUp(url, cacheWithPlay, title). */
    public boolean a(String url, boolean cacheWithPlay, String title) {
        // The cacheWithPlay argument is ignored and this stub always returns true. In
        // GSYVideoPlayer, passing true plays the URL through its local proxy cache.
        this.bl = url == null ? "" : url;
        this.title = title == null ? "" : title;
        if (aD != null) aD.setText(this.title);
        setStateAndUi(0);
        return true;
    }

    /** startPlayLogic. */
    public void startPlay() {
        b_2 manager = b_2.a();
        if (manager.d() instanceof d && manager.d() != this) {
            ((d) manager.d()).setStateAndUi(0);
        }
        manager.a(this);
        manager.setLastListener(null);
        S();
        setStateAndUi(1);
        manager.prepare(getContext(), bl, looping);
    }

    /** addTextureView: puts a fresh TextureView into the container. */
    public void S() {
        if (aL == null) {
            return;
        }
        if (H != null && H.getParent() == aL) {
            aL.removeView(H);
        }
        H = new TextureView(getContext());
        H.setSurfaceTextureListener(this);
        aL.addView(H, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bc = true;
        T();
    }

    /** resolveTransform: applies the rotation to the texture. */
    protected void T() {
        if (H != null) {
            H.setRotation(K);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (b_2.a().d() == this) {
            b_2.a().setDisplay(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (b_2.a().d() == this) {
            b_2.a().setDisplay(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // ---- manager events ----

    @Override
    public void q() {
        if (aN != 1) {
            return;
        }
        AbstractMediaPlayer player = b_2.a().l();
        if (player != null) {
            player.start();
        }
        setStateAndUi(2);
        if (callBack != null) callBack.b(bl);
    }

    @Override
    public void r() {
        setStateAndUi(6);
        if (callBack != null) callBack.c(bl, title);
    }

    @Override
    public void a(int what, int extra) {
        setStateAndUi(7);
        if (callBack != null) callBack.d(bl, what, extra);
    }

    @Override
    public void k() {
        if (callBack != null) callBack.a(bl, b_2.a().m(), b_2.a().n(), b_2.a().o());
    }

    /** onVideoPause. */
    public void y() {
        if (aN != 2) {
            return;
        }
        AbstractMediaPlayer player = b_2.a().l();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        setStateAndUi(5);
    }

    /** onVideoResume. */
    public void resume() {
        if (aN != 5) {
            return;
        }
        AbstractMediaPlayer player = b_2.a().l();
        if (player != null) {
            player.start();
            setStateAndUi(2);
        }
    }

    /** releaseAllVideos: releases the player and resets its view. */
    public static void an() {
        b_2 manager = b_2.a();
        com.c.a.a.a_2 owner = manager.d();
        manager.i();
        if (owner instanceof d && ((d) owner).aN != 0 && ((d) owner).aN != -1) {
            ((d) owner).setStateAndUi(0);
        }
    }

    // ---- state and UI ----

    protected void setStateAndUi(int state) {
        aN = state;
        switch (state) {
            case -1:
            case 0:
                ab();
                a();
                break;
            case 1:
                b();
                ad();
                break;
            case 2:
                c();
                uiHandler.removeCallbacks(progressTask);
                uiHandler.post(progressTask);
                ad();
                break;
            case 3:
                e();
                break;
            case 5:
                d();
                uiHandler.removeCallbacks(dismissTask);
                break;
            case 6:
                ab();
                if (ax != null) ax.setProgress(100);
                f();
                break;
            case 7:
                ab();
                h();
                break;
            default:
                break;
        }
        o();
    }

    /** setViewShowState. */
    protected void a(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void bars(int visibility) {
        a(aF, visibility);
        a(aG, visibility);
    }

    /** changeUiToNormal. */
    protected void a() {
        bars(VISIBLE);
        a(as, VISIBLE);
        a(aw, INVISIBLE);
        a(aI, VISIBLE);
        a(I, INVISIBLE);
    }

    /** changeUiToPreparingShow. */
    protected void b() {
        bars(VISIBLE);
        a(as, INVISIBLE);
        a(aw, VISIBLE);
        a(aI, VISIBLE);
        a(I, INVISIBLE);
    }

    /** changeUiToPlayingShow. */
    protected void c() {
        bars(VISIBLE);
        a(as, VISIBLE);
        a(aw, INVISIBLE);
        a(aI, INVISIBLE);
        a(I, INVISIBLE);
    }

    /** changeUiToPauseShow. */
    protected void d() {
        bars(VISIBLE);
        a(as, VISIBLE);
        a(aw, INVISIBLE);
        a(aI, INVISIBLE);
        a(I, INVISIBLE);
    }

    /** changeUiToPlayingBufferingShow. */
    protected void e() {
        bars(VISIBLE);
        a(as, INVISIBLE);
        a(aw, VISIBLE);
        a(aI, INVISIBLE);
    }

    /** changeUiToCompleteShow. */
    protected void f() {
        bars(VISIBLE);
        a(as, VISIBLE);
        a(aw, INVISIBLE);
        a(aI, VISIBLE);
        a(I, INVISIBLE);
    }

    /** changeUiToError. */
    protected void h() {
        bars(INVISIBLE);
        a(as, VISIBLE);
        a(aw, INVISIBLE);
        a(aI, INVISIBLE);
        a(I, INVISIBLE);
    }

    /** changeUiToPlayingClear. */
    protected void m() {
        bars(INVISIBLE);
        a(as, INVISIBLE);
        a(I, VISIBLE);
    }

    /** changeUiToPauseClear. */
    protected void n() {
        bars(INVISIBLE);
        a(as, INVISIBLE);
        a(I, VISIBLE);
    }

    /** updateStartImage. */
    protected void o() {
        if (as == null) {
            return;
        }
        as.setImageResource(aN == 2 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** hides the controls now, by state. */
    public void F() {
        uiHandler.removeCallbacks(dismissTask);
        if (aN == 2) {
            m();
        } else {
            n();
        }
    }

    /** controls showing. */
    public boolean af() {
        return aG != null && aG.getVisibility() == VISIBLE;
    }

    /** onClickUiToggle. */
    public void j() {
        if (af()) {
            F();
        } else {
            if (aN == 2) c();
            else if (aN == 5) d();
            else if (aN == 6) f();
            else if (aN == 1) b();
            else if (aN == 7) h();
            else a();
            ad();
        }
        if (callBack != null) callBack.c(bl);
    }

    /** cancelProgressTimer. */
    protected void ab() {
        uiHandler.removeCallbacks(progressTask);
        uiHandler.removeCallbacks(dismissTask);
    }

    /** startDismissControlViewTimer. */
    protected void ad() {
        uiHandler.removeCallbacks(dismissTask);
        uiHandler.postDelayed(dismissTask, 2500);
    }

    /** lockTouchLogic. */
    protected void t() {
        ap = !ap;
        if (lockButton instanceof ImageView) {
            ((ImageView) lockButton).setImageResource(ap ? android.R.drawable.ic_lock_lock : android.R.drawable.ic_lock_idle_lock);
        }
        if (callBack != null) callBack.a(bl, ap);
        if (lockClickListener != null) lockClickListener.a(lockButton, ap);
    }

    /** setProgressAndTime(progress, secondary progress, current ms, total ms). */
    public void a(int progress, int secProgress, int currentTime, int totalTime) {
        if (ax != null && !seeking && progress >= 0) {
            ax.setProgress(progress);
            if (secProgress > 0) ax.setSecondaryProgress(secProgress);
        }
        if (aB != null) aB.setText(stringForTime(currentTime));
        if (aC != null) aC.setText(stringForTime(totalTime));
    }

    protected static String stringForTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    // ---- clicks and touches ----

    @Override
    public void onClick(View v) {
        if (v == as) {
            clickStart();
        } else if (v == ay) {
            onFullscreenClick();
        } else if (v == aL) {
            handleSurfaceSingleTap(null);
        } else if (v == aI) {
            handleThumbSingleTap(null);
        } else if (v == backButton) {
            if (callBack != null) callBack.a(bl, new Object[]{title});
        } else if (v == lockButton) {
            t();
        }
    }

    protected void onFullscreenClick() {
    }

    protected void clickStart() {
        switch (aN) {
            case 7:
                if (!clickErrorStart) {
                    return;
                }
                startPlay();
                break;
            case -1:
            case 0:
            case 6:
                startPlay();
                break;
            case 2:
                y();
                break;
            case 5:
                resume();
                break;
            default:
                break;
        }
    }

    public void handleSurfaceSingleTap(MotionEvent e) {
        j();
        if (callBack != null) callBack.a(bl);
    }

    public void handleThumbSingleTap(MotionEvent e) {
        if (thumbPlay && (aN == -1 || aN == 0 || aN == 6 || aN == 7)) {
            clickStart();
        } else {
            handleSurfaceSingleTap(e);
        }
    }

    public void handleDoubleTap(MotionEvent e) {
        if (aN == 2 || aN == 5) {
            clickStart();
        }
    }

    /** Horizontal drags on the surface seek; seekRatio slows the drag down for long videos. */
    public void handleTouchEvent(MotionEvent event) {
        // This stub only seeks on horizontal drags. GSYVideoPlayer also reads vertical drags on
        // the surface, changing brightness on the left half and volume on the right half.
        if (!touchWidget || ap || (aN != 2 && aN != 5)) {
            return;
        }
        int width = Math.max(1, getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > width / 20f) {
                    dragging = true;
                }
                if (dragging) {
                    int duration = getDuration();
                    dragPosition = (int) Math.max(0, Math.min(duration,
                            getCurrentPositionWhenPlaying() + dx * duration / width / seekRatio));
                    a(duration > 0 ? (int) (dragPosition * 100L / duration) : 0, 0, dragPosition, duration);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    AbstractMediaPlayer player = b_2.a().l();
                    if (player != null) player.seekTo(dragPosition);
                }
                dragging = false;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == aL) {
            handleTouchEvent(event);
            return dragging;
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        AbstractMediaPlayer player = b_2.a().l();
        if (player != null && (aN == 2 || aN == 5)) {
            player.seekTo((long) seekBar.getProgress() * getDuration() / 100);
        }
        if (callBack != null) callBack.b(bl, seekBar.getProgress());
    }

    // ---- options and getters ----

    public int getCurrentState() {
        return aN;
    }

    public int getDuration() {
        AbstractMediaPlayer player = b_2.a().d() == this ? b_2.a().l() : null;
        try {
            return player == null ? 0 : (int) player.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getCurrentPositionWhenPlaying() {
        AbstractMediaPlayer player = b_2.a().d() == this ? b_2.a().l() : null;
        if (player == null || (aN != 2 && aN != 5)) {
            return 0;
        }
        try {
            return (int) player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void setStandardVideoAllCallBack(com.c.a.a.c callBack) {
        this.callBack = callBack;
    }

    public void setLockClickListener(LockClickListener listener) {
        this.lockClickListener = listener;
    }

    public void setSeekRatio(float seekRatio) {
        this.seekRatio = seekRatio <= 0 ? 1 : seekRatio;
    }

    public void setClickErrorStart(boolean clickErrorStart) {
        this.clickErrorStart = clickErrorStart;
    }

    public void setIsTouchWiget(boolean touchWidget) {
        this.touchWidget = touchWidget;
    }

    public void setThumbPlay(boolean thumbPlay) {
        this.thumbPlay = thumbPlay;
    }

    /**
     * These three setters only store their flag here. Apart from cloneParams copying
     * rotateViewAuto and lockLand, nothing in this stub reads them, so nothing rotates with the
     * sensor, locks landscape or animates the switch to full screen. GSYVideoPlayer uses these
     * flags for exactly those things.
     */
    public void setRotateViewAuto(boolean rotateViewAuto) {
        this.rotateViewAuto = rotateViewAuto;
    }

    public void setLockLand(boolean lockLand) {
        this.lockLand = lockLand;
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        this.showFullAnimation = showFullAnimation;
    }

    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
        if (lockButton != null) lockButton.setVisibility(needLockFull && ba ? VISIBLE : GONE);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setThumbImageView(View view) {
        if (aI == null) {
            return;
        }
        if (thumbImageView != null) {
            aI.removeView(thumbImageView);
        }
        thumbImageView = view;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        aI.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Touches on the surface and the thumb go to this listener first; with consume the player's own handling is skipped. */
    public void setOnWindowTouchListener(final View.OnTouchListener listener, final boolean consume) {
        View.OnTouchListener wrapper = (v, event) -> {
            boolean handled = listener != null && listener.onTouch(v, event);
            return consume || handled || onTouch(v, event);
        };
        if (aL != null) aL.setOnTouchListener(wrapper);
        if (aI != null) aI.setOnTouchListener(wrapper);
    }

    public boolean isIfCurrentIsFullscreen() {
        return ba;
    }

    public void setIfCurrentIsFullscreen(boolean fullscreen) {
        this.ba = fullscreen;
    }

    /** isIfCurrentIsFullscreen. */
    public boolean at() {
        return ba;
    }

    public ImageView getFullscreenButton() {
        return ay;
    }

    public ImageView getStartButton() {
        return as;
    }

    public View getOtherButton() {
        return otherButton;
    }

    public View getPlayControlView() {
        return controlLayout != null ? controlLayout : this;
    }

    public ViewGroup getTextureViewContainer() {
        return aL;
    }

    protected static Activity scanForActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    protected static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
