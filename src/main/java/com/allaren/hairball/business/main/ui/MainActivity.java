/*
 * Main screen that hosts ListTopFragment, CircleTabFragment, NewsTipFragment and MineFragment at
 * indexes 0–3 in a view pager switched by a bottom button group, plus a lazily inflated
 * audio-playback bar. The static currentIndex is the shared tab state: HomeActivity resets it,
 * onNewIntent and restored state set it, onResume applies it through selectTab, and checkNotices
 * and onBackPressed read it. RxBus events drive the audio bar and badge resets, while notice
 * fetches on resume set the message and mine badges. Through AppTaskManager's foreground callback
 * it re-shows the splash, clears media cache and releases idle playback.
 */
package com.allaren.hairball.business.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseFragment;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballBaseActivity;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.business.common.TabReselectHandler;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.main.view.audio.BaseAudioView;
import com.allaren.hairball.business.main.view.bottombar.ButtonGroupLayout;
import com.allaren.hairball.business.main.view.bottombar.DynamicIconManager;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.notify.NotificationHelper;
import com.allaren.hairball.component.playback.PlaybackManager;
import com.allaren.hairball.component.preview.image.ImagePreviewActivity;
import com.allaren.hairball.component.preview.video.SmallVideoWindow;
import com.allaren.hairball.component.preview.video.SmallVideoWindowHolder;
import com.allaren.hairball.component.route.IntentRouter;
import com.allaren.hairball.data.MediaCache;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.media.MediaPayloadBuilder;
import com.allaren.hairball.model.response.MessageNoticeListResponse;
import com.allaren.hairball.model.response.ParseLinkResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.utils.LaunchPageHelper;
import com.allaren.hairball.utils.ThrottleUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.VersionUpdateHelper;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.helper.SafePagerAdapter;
import com.allaren.hairball.utils.status.PublishTask;
import com.allaren.hairball.widget.progress.LinearProgressBar;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.viewpager.HairballViewPager;
import com.allaren.image.ImageLoader;
import com.allaren.skin.widget.SkinSupportable;
import com.transitionseverywhere.TransitionManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class MainActivity extends HairballBaseActivity implements View.OnClickListener,
        AppTaskManager.ForegroundListener, ListTopFragment.TitleBarVisibilityListener,
        ButtonGroupLayout.OnTabClickListener, SkinSupportable {

    /**
     * Source-retained annotation with no elements, so it is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HOME_INDEX {
    }

    /**
     * Static, so the value outlives this instance and is also written by HomeActivity; values 0–3
     * index the fragments array.
     */
    public static int currentIndex = 0;

    /**
     * Slots 0–3 are filled by initFragments and set to null in onDestroy; checkNotices casts slot
     * 2 to NewsTipFragment and slot 3 to MineFragment.
     */
    private BaseFragment[] fragments = new BaseFragment[4];

    private LinearProgressBar progressBar;
    private ViewGroup audioControlView;

    private HairballViewPager viewPager;
    private ButtonGroupLayout bottomButtonGroup;
    /**
     * Created on the first request-8 result and then reused; cancelled on logout and on destroy.
     */
    private PublishTask uploadHelper;

    private void checkNotices() {
        Activity topActivity = AppTaskManager.getInstance().getCurrentActivity();
        if (topActivity != null &&
                (topActivity.getClass() == ImagePreviewActivity.class || topActivity.getClass() == SelectFavoritesActivity.class)) {
            return;
        }

        if (NetworkMonitor.getInstance().isConnected() && UserSession.isLoggedIn()) {
            addSubscription(HairballApi.getMessageNotice(new ErrorHandlingSubscriber(self) {

                public void handleResponse(MessageNoticeListResponse response) {
                    super.onNext(response);

                    if (response != null) {
                        // While the message tab is current, its fragment receives the full
                        // response instead of the bottom-bar badge being updated.
                        if (MainActivity.currentIndex == 2) {
                            ((NewsTipFragment) fragments[2]).showNotices(response);

                        } else {
                            MessageNoticeListResponse.BaseProfile discussProfile = response.getDiscussProfile();
                            MessageNoticeListResponse.NoticeProfile noticeProfile = response.getNoticeProfile();
                            MessageNoticeListResponse.BaseProfile correlationProfile = response.getCorrelationProfile();

                            // Sums whichever of the three counts exist; e.g. discuss 2, notice 0
                            // and no correlation profile give 2, so the badge shows.
                            int discussCount = 0;
                            if (discussProfile != null) {
                                discussCount += discussProfile.getCount();
                            }
                            if (noticeProfile != null) {
                                discussCount += noticeProfile.getCount();
                            }
                            if (correlationProfile != null) {
                                discussCount += correlationProfile.getCount();
                            }

                            setDiscussBadge(discussCount > 0);
                        }

                        MessageNoticeListResponse.BaseProfile serviceProfile = response.getFeedbackReply();
                        boolean hasReply = serviceProfile != null && serviceProfile.getCount() > 0;

                        // Stored so that onResume can restore the mine badge from the session
                        // before a new fetch returns.
                        UserSession.setServiceUnreadReply(hasReply);

                        if (hasReply) {
                            setMineBadge(true);
                            ((MineFragment) fragments[3]).setNotifyCircleVisible(true);

                        } else {
                            setMineBadge(false);
                            ((MineFragment) fragments[3]).setNotifyCircleVisible(false);
                        }
                    }
                }

                @Override
                public void onNext(Object o) {
                    // The untyped subscriber receives Object, and each item is cast to
                    // MessageNoticeListResponse before handling.
                    handleResponse((MessageNoticeListResponse) o);
                }
            }));
        }
    }

    private void checkUpdate() {
        // Throttled under the "checkUpdate" key with a 3600000 ms (one hour) window; the check
        // itself runs 2 s later on the main thread.
        if (ThrottleUtils.isAllowed("checkUpdate", 3600000L)) {
            addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> {
                VersionUpdateHelper.checkUpdate(self, null);
            }, 2000L));
        }
    }

    private void updateAudioBar(MediaPayloadBuilder mediaEvent) {
        // The bar is inflated from its ViewStub on the first event and cached; if the stub cannot
        // be found, the event is dropped.
        if (audioControlView == null) {
            ViewStub stubAudioControl = findViewById(R.id.stub_audio_control);
            if (stubAudioControl == null) {
                return;
            }

            audioControlView = (ViewGroup) stubAudioControl.inflate();

            // The close button, the error text and the bar itself all route to onClick.
            audioControlView.findViewById(R.id.btn_close_audio).setOnClickListener(this);
            audioControlView.findViewById(R.id.tv_audio_error).setOnClickListener(this);
            audioControlView.setOnClickListener(this);
        }

        MediaBean mediaBean = mediaEvent.getMedia();
        int type = mediaEvent.getMediaType();

        // Type 7 always shows the toast, even when the null-media branch below hides the bar
        // instead of showing the error state.
        if (type == 7) {
            ToastUtils.showError(R.string.toast_audio_error_replay);
        }

        // Null media or type -1 hides the bar and stops playback; the transition animates only
        // while the activity is resumed.
        if (mediaBean == null || type == -1) {
            if (resumed) {
                UiUtils.playTransition((ViewGroup) audioControlView.getParent());
            }
            audioControlView.setVisibility(View.GONE);
            PlaybackManager.getInstance().stop();

        } else if (type == 1 || type == 2) {
            // Types 1 and 2 show the bar if it is hidden and switch it from the error state back
            // to the name and control views.
            if (audioControlView.getVisibility() != View.VISIBLE) {
                if (resumed) {
                    UiUtils.playTransition((ViewGroup) audioControlView.getParent());
                }
                audioControlView.setVisibility(View.VISIBLE);
            }

            TextView tvAudioName = audioControlView.findViewById(R.id.tv_audio_name);
            BaseAudioView audioView = audioControlView.findViewById(R.id.view_audio_control);

            audioControlView.findViewById(R.id.tv_audio_error).setVisibility(View.INVISIBLE);
            audioView.setVisibility(View.VISIBLE);
            tvAudioName.setVisibility(View.VISIBLE);
            audioView.setAudioMedia(mediaBean);

            if (mediaBean instanceof ListTopMediaBean) {
                String title = ((ListTopMediaBean) mediaBean).getDescription();
                String author = ((ListTopMediaBean) mediaBean).getAuthor();

                // A null description becomes "" before trim().
                title = (title == null ? "" : title).trim();

                if (TextUtils.isEmpty(author)) {
                    tvAudioName.setText(title);

                } else {
                    // The author is appended in gray at 0.95 size; e.g. title "Song" and author
                    // "Ann" give "Song - Ann", with spans over indexes 4 to 10 covering " - Ann".
                    SpannableString spannableName = new SpannableString(title + " - " + author);
                    spannableName.setSpan(new ForegroundColorSpan(0xFF999999), title.length(), spannableName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableName.setSpan(new RelativeSizeSpan(0.95f), title.length(), spannableName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvAudioName.setText(spannableName);
                }

            } else {
                // Media that is not a ListTopMediaBean gets a fixed label instead of a title and
                // author.
                tvAudioName.setText("未知");
            }

        } else if (type == 7) {
            // Type 7 switches a visible bar to its error view after ending any running transition
            // on its parent; a hidden bar stays hidden.
            if (audioControlView.getVisibility() == View.VISIBLE) {
                if (resumed) {
                    TransitionManager.endTransitions((ViewGroup) audioControlView.getParent());
                }
                (audioControlView.findViewById(R.id.tv_audio_name)).setVisibility(View.INVISIBLE);
                (audioControlView.findViewById(R.id.view_audio_control)).setVisibility(View.INVISIBLE);
                (audioControlView.findViewById(R.id.tv_audio_error)).setVisibility(View.VISIBLE);

                if (mediaBean instanceof ListTopMediaBean) {
                    HairballApi.parseMediaLink((ListTopMediaBean) mediaBean, new ErrorHandlingSubscriber<ParseLinkResponse>(App.appContext));
                }
            }
        }
    }

    private void initFragments(Bundle savedInstanceState) {
        ListTopFragment listFragment = null;
        CircleTabFragment circleFragment = null;
        NewsTipFragment newsFragment = null;
        BaseFragment mineFragment = null;

        // Each lookup has its own try, so one failed restore does not block the others; any
        // fragment not restored is created new below.
        if (savedInstanceState != null) {
            try {
                listFragment = (ListTopFragment) getSupportFragmentManager().getFragment(savedInstanceState, "LIST_FRAGMENT_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                circleFragment = (CircleTabFragment) getSupportFragmentManager().getFragment(savedInstanceState, "CIRCLE_FRAGMENT_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                newsFragment = (NewsTipFragment) getSupportFragmentManager().getFragment(savedInstanceState, "MSG_FRAGMENT_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mineFragment = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "MINE_FRAGMENT_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Restores the tab index saved by onSaveInstanceState, defaulting to 0.
            currentIndex = savedInstanceState.getInt("FragmentIndex", 0);

            // On restore, the offscreen limit of 3 keeps all four pages alive at once, as
            // selectTab does on the first switch away from tab 0.
            viewPager.setOffscreenPageLimit(3);
        }

        listFragment = listFragment == null ? new ListTopFragment() : listFragment;
        circleFragment = circleFragment == null ? new CircleTabFragment() : circleFragment;
        newsFragment = newsFragment == null ? new NewsTipFragment() : newsFragment;
        mineFragment = mineFragment == null ? new MineFragment() : mineFragment;

        fragments[0] = listFragment;
        fragments[1] = circleFragment;
        fragments[2] = newsFragment;
        fragments[3] = mineFragment;

        SafePagerAdapter pagerAdapter = new SafePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Pages come straight from the array, so adapter positions match tab indexes 0–3.
                return fragments[position];
            }

        };

        viewPager.setScanScroll(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only the selected fragment's view stays visible and the others become INVISIBLE;
                // fragments with no view yet are skipped.
                for (int i = 0; i < fragments.length; i++) {
                    View view = fragments[i].getView();
                    if (view == null) {
                        continue;
                    }

                    if (i == position) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Stores the index and highlights the button even when that page is already current; only a
     * different page triggers setCurrentItem, without animation.
     */
    public void selectTab(int index, boolean smooth) {
        if (viewPager != null) {
            currentIndex = index;

            bottomButtonGroup.setSelectedIndex(currentIndex);

            if (viewPager.getCurrentItem() != index) {
                // On the first switch to tab 1–3 while the pager keeps only one neighbour, the
                // limit rises to 3 so all four fragments stay alive afterwards.
                if (index >= 1 && viewPager.getOffscreenPageLimit() == 1) {
                    viewPager.setOffscreenPageLimit(3);
                }

                viewPager.setCurrentItem(index, false);
            }
        }
    }

    @Override
    protected void initView(Bundle bundle) {
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
        }

        progressBar = findViewCached(R.id.prob_loading);
        viewPager = findViewCached(R.id.vp_main);
        bottomButtonGroup = findViewCached(R.id.layout_bottom_button_group);
        bottomButtonGroup.setClickTabListener(this);

        // Any FlagEvent re-runs resetBadges, which acts only when the user is logged out.
        addSubscription(RxBus.getInstance().toObservable(FlagEvent.class).subscribe(flagEvent -> {
            resetBadges();
        }));

        addSubscription(RxBus.getInstance().toObservable(MediaPayloadBuilder.class).subscribe(mediaEvent -> {
            updateAudioBar(mediaEvent);
        }));

        // Runs after viewPager is found, because initFragments sets the pager's adapter and
        // listener.
        initFragments(bundle);
    }

    @Override
    public void onForegroundChanged(boolean foreground) {
        if (foreground) {
            // Returning to the foreground clears all shown notifications.
            NotificationHelper.cancelAll();

            // The splash reappears only when the "showSplash" throttle allows it within a one-hour
            // window and a launch page exists; going to the background touches the same key.
            if (ThrottleUtils.isAllowedAndUpdate("showSplash", 3600000L, false)
                    && LaunchPageHelper.getLaunchPage(App.appContext) != null) {
                HomeActivity.start(this);
            }

        } else {
            ThrottleUtils.touch("showSplash");

            // Expired media cache is cleared only when the "autoClear" throttle allows it, using
            // the same one-hour window.
            if (ThrottleUtils.isAllowedAndUpdate("autoClear", 3600000L, true)) {
                MediaCache.clearExpiredCache();
            }

            PlaybackManager.releaseIfIdle();
        }
    }

    @Override
    public void onTabClick(int index) {
        // Negative indexes are ignored; tapping the current tab notifies an IndexCallback fragment
        // and TabReselectHandler instead of switching.
        if (index >= 0 && viewPager != null) {
            if (index == viewPager.getCurrentItem()) {
                if (fragments[index] instanceof IndexCallback) {
                    ((IndexCallback) fragments[index]).onIndexChanged(index);
                }

                TabReselectHandler.onReselect(index);
            } else {
                selectTab(index, true);
            }
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // Registers for foreground changes; onDestroy removes the listener.
        AppTaskManager.getInstance().addListener(this);

        resetBadges();

        // The launching intent is routed here; later intents arrive through onNewIntent.
        IntentRouter.dispatch(this, getIntent());

        // The remote icon config is fetched on the IO scheduler after one second.
        TaskScheduler.scheduleDelayedOnIo(() -> DynamicIconManager.getInstance().fetchRemoteConfig(App.appContext), 1000L);
    }

    @Override
    public void setTitleBarShown(boolean shown) {
        // Tab 0's scroll state is the inverse of the title bar's visibility.
        bottomButtonGroup.setTabScroll(0, !shown);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    public void setDiscussBadge(boolean shown) {
        // Badge position 2 is the NewsTipFragment tab, and position 3 below is the MineFragment
        // tab.
        bottomButtonGroup.setTabNeedNotifyCircle(2, shown);
    }

    public void setMineBadge(boolean shown) {
        bottomButtonGroup.setTabNeedNotifyCircle(3, shown);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches the share client before the result code is checked.
        ShareClient.getInstance(this).onQqActivityResult(requestCode, resultCode, data);

        // Any other result only reaches the share client.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 8 passes the returned data to the publish task, which is created on
                // first use with the progress bar.
                case 8:
                    if (uploadHelper == null) {
                        uploadHelper = new PublishTask(progressBar);
                    }

                    uploadHelper.startFromIntent(data);

                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment handles back first; the modulo keeps the index in range, e.g. 5 % 4
        // = 1.
        if (!fragments[currentIndex % fragments.length].handleBackPressed()) {
            try {
                // An unhandled back sends the user to the home screen and leaves this activity
                // running; the default back runs only if that start throws.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);

            } catch (Exception e) {
                e.printStackTrace();

                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Briefly disables the clicked view to absorb repeated taps.
        UiUtils.disableClickTemporarily(view);

        switch (view.getId()) {
            case R.id.layout_audio_control:
                if (audioControlView != null) {
                    BaseAudioView audioView = audioControlView.findViewById(R.id.view_audio_control);
                    MediaBean audioMedia = audioView.getAudioMedia();
                    boolean isCircleAudio = audioView.isCircleBean();

                    // Opens the detail screen only for list media with a content id; when offline,
                    // an error toast is shown instead.
                    if (audioMedia instanceof ListTopMediaBean && ((ListTopMediaBean) audioMedia).getContentId() != null) {
                        if (!NetworkMonitor.getInstance().isConnected()) {
                            ToastUtils.showError(R.string.str_net_null);
                            break;
                        }

                        DetailActivity.startWithOptions(this, null, ((ListTopMediaBean) audioMedia).getContentId(),
                                true, 1, null, ((ListTopMediaBean) audioMedia).isCircle(), 0, 0);

                        // Browse history is recorded only for a logged-in user and non-circle
                        // audio.
                        if (UserSession.isLoggedIn() && !isCircleAudio) {
                            HairballApi.addBrowseHistory(((ListTopMediaBean) audioMedia).getId(), new ErrorHandlingSubscriber<String>(self));
                        }

                        EventReporter.report(this, AnalyticsEvent.ENTER_DETAIL);
                    }
                }
                break;

            case R.id.btn_close_audio:
                // Playback stops first, then the bar hides with a transition.
                PlaybackManager.getInstance().stop();

                if (audioControlView != null) {
                    UiUtils.playTransition((ViewGroup) audioControlView.getParent());
                    audioControlView.setVisibility(View.GONE);
                } else {
                    ((ViewGroup) view.getParent()).setVisibility(View.GONE);
                }
                break;

            case R.id.tv_audio_error:
                // Retries playback of the media held by the audio control view.
                if (audioControlView != null) {
                    ((BaseAudioView) audioControlView.findViewById(R.id.view_audio_control)).startPlayback();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any pending upload is detached and cancelled as the activity is destroyed.
        if (uploadHelper != null) {
            uploadHelper.detachAndCancel();
        }

        AppTaskManager.getInstance().removeListener(this);
        // Asks the task manager to finish all the activities it tracks.
        AppTaskManager.getInstance().finishAll();

        SmallVideoWindow smallVideoWindow = SmallVideoWindowHolder.getInstance().getWindow();
        if (smallVideoWindow != null && smallVideoWindow.isShowing()) {
            smallVideoWindow.hide();
        }

        // Both the image memory cache and the bitmap pool are cleared.
        ImageLoader.with(App.appContext).getConfiguration()
                .getMemoryCache().clear();

        ImageLoader.with(App.appContext).getConfiguration()
                .getBitmapPool().clear();

        // Fragment slots are set to null; applySkin skips null entries through its instanceof
        // check.
        Arrays.fill(fragments, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            IntentRouter.dispatch(this, intent);

            ShareClient.getInstance(this).onWeiboResponse(intent);

            // An "initFragmentIndex" extra replaces the stored tab, and -1 means the extra is
            // absent; onResume then applies the tab through selectTab.
            int index = intent.getIntExtra("initFragmentIndex", -1);
            if (index != -1) {
                currentIndex = index;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies currentIndex, which onNewIntent or HomeActivity may have changed while the
        // activity was paused.
        selectTab(currentIndex, false);

        checkUpdate();
        checkNotices();
        // The mine badge is set from the stored flag right away; the checkNotices response updates
        // it later.
        setMineBadge(UserSession.isServiceUnreadReply());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Fragment listFragment = fragments[0];
        Fragment circleFragment = fragments[1];
        Fragment msgFragment = fragments[2];
        Fragment mineFragment = fragments[3];

        // Only fragments attached to the manager are saved, under the keys that initFragments
        // reads back.
        if (listFragment != null && listFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "LIST_FRAGMENT_KEY", listFragment);
        }
        if (circleFragment != null && circleFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "CIRCLE_FRAGMENT_KEY", circleFragment);
        }
        if (msgFragment != null && msgFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "MSG_FRAGMENT_KEY", msgFragment);
        }
        if (mineFragment != null && mineFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "MINE_FRAGMENT_KEY", mineFragment);
        }

        outState.putInt("FragmentIndex", currentIndex);
    }

    @Override
    protected void initBeforeCreate() {

    }

    @Override
    protected Class getPresenterClass() {
        return null;
    }

    /**
     * True while a publish started from request 8 is still running.
     */
    public boolean isUploading() {
        return uploadHelper != null && uploadHelper.isPublishing();
    }

    @Override
    public void applySkin() {
        // Fragments that implement SkinSupportable re-apply the skin; other fragments and null
        // slots are skipped.
        for (BaseFragment fragment : fragments) {
            if (fragment instanceof SkinSupportable) {
                ((SkinSupportable) fragment).applySkin();
            }
        }
    }

    /**
     * Marks one notice kind read on the server as the message tab opens its screen: 1 comments
     * (discuss/messageRead), 2 related to me (discussNotice/updateReadStatusAll), 3 circle notices
     * (group/other/msg/update).
     */
    public void markNoticeRead(int type) {
        if (type == 1) {
            addSubscription(HairballApi.markMessagesRead(new ErrorHandlingSubscriber<String>(self)));
        } else if (type == 2) {
            addSubscription(HairballApi.markAllNoticesRead(new ErrorHandlingSubscriber<String>(self)));
        } else if (type == 3) {
            HairballApi.markNoticeRead();
        }
    }

    /**
     * Refreshes the bottom-bar badges (and the message tab's rows while it is shown) from
     * discuss/messageCount.
     */
    public void refreshBadges() {
        checkNotices();
    }

    public void resetBadges() {
        // Acts only after initView has found its views and while the user is logged out: it clears
        // both badges, hides the progress bar and cancels any upload.
        if (progressBar != null && viewPager != null && !UserSession.isLoggedIn()) {
            setDiscussBadge(false);
            setMineBadge(false);

            progressBar.setVisibility(View.GONE);

            if (uploadHelper != null) {
                uploadHelper.cancel();
            }
        }
    }

    @Override
    public RectF getBounds() {
        // The screen area above the bottom layout, narrowed to the current fragment's bounds if it
        // provides them; e.g. 1080x1920 with a 150 px bar gives (0,0,1080,1770), and fragment
        // bounds (0,200,1080,2000) narrow it to (0,200,1080,1770).
        RectF rectF = new RectF(0, 0, UiUtils.getScreenWidth(),
                UiUtils.getScreenHeight() - findViewCached(R.id.layout_bottom).getHeight());

        BaseFragment fragment = fragments[currentIndex];

        if (fragment instanceof BoundsProvider) {
            RectF fragRectF = ((BoundsProvider) fragment).getBounds();

            if (fragRectF != null) {
                // RectF.intersect leaves the rectangle unchanged when the two do not overlap.
                rectF.intersect(fragRectF);
            }
        }

        return rectF;
    }
}
