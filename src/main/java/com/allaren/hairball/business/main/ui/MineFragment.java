/*
 * Shows the signed-in user's profile screen, with a collapsing header holding the avatar and
 * nickname over four paged tabs (favorites, history, posts, comments), or an inflated sign-in
 * prompt when nobody is signed in. The four child pages are built or restored in a fixed order
 * that matches the tab titles and the count array given to the tab layout. Pager indexes are used
 * against that list directly. refreshLoginState picks which layout to show and runs on first
 * visibility, on an RxBus FlagEvent, after the profile request finishes and after the edit screen
 * returns OK. requestContentBehavior fetches per-tab counts and reloads a child page when its
 * count changes between two fetches.
 */
package com.allaren.hairball.business.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.base.callback.Reloadable;
import com.allaren.hairball.base.BaseFragment;
import com.allaren.hairball.business.setting.ui.SettingActivity;
import com.allaren.hairball.business.user.adapter.HistoryPagerAdapter;
import com.allaren.hairball.business.user.ui.EditInfoActivity;
import com.allaren.hairball.business.user.ui.PostFragment;
import com.allaren.hairball.business.user.ui.UserDiscussFragment;
import com.allaren.hairball.business.user.ui.UserFavoriteFragment;
import com.allaren.hairball.business.user.ui.HistoryFragment;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ContentBehaviorEntity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.ThrottleUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.MTabLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.image.UnreadNotifyImageView;
import com.allaren.hairball.widget.layout.HairBallCoordinatorLayout;
import com.allaren.skin.widget.SkinSupportable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class MineFragment extends BaseFragment implements
        View.OnClickListener,
        IndexCallback,
        SkinSupportable {

    /**
     * Request code that onActivityResult matches to re-read the session once EditInfoActivity
     * returns RESULT_OK.
     */
    private static final int REQUEST_CODE_TO_EDIT_INFO = 0x0000009;
    /**
     * Bundle keys under which onSaveInstanceState stores each added child page and
     * restoreFragments reads it back; each page type has its own key.
     */
    private static final String KEY_FRAGMENT_FAVORITE = "KEY_FRAGMENT_FAVORITE";
    private static final String KEY_FRAGMENT_HISTORY = "KEY_FRAGMENT_HISTORY";
    private static final String KEY_FRAGMENT_POST = "KEY_FRAGMENT_POST";
    private static final String KEY_FRAGMENT_COMMENT = "KEY_FRAGMENT_COMMENT";

    @Retention(RetentionPolicy.SOURCE)
    public @interface MINE_INDEX {
    }

    private AdoreImageView avatarView;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;

    private MTabLayout tabLayout;
    private ViewPager viewPager;

    private UnreadNotifyImageView notifyButton;

    private HistoryPagerAdapter pagerAdapter;

    /**
     * Holds the in-flight behavior request so that a new call to requestContentBehavior can cancel
     * it first.
     */
    private Subscription behaviorSubscription;
    /**
     * Tab titles in the same order as pageFragments and as the four counts passed to
     * setStateCount: favorites, history, posts, comments.
     */
    private String[] tabTitles = new String[]{"收藏夹", "历史", "发布", "评论"};
    /**
     * Child pages in fixed order (favorite, history, post, discuss). Pager positions index this
     * list directly, and index 1, 2 and 3 are assumed by the reload logic in
     * requestContentBehavior.
     */
    private List<com.allaren.base.ui.BaseFragment> pageFragments = new ArrayList<>(4);

    /**
     * Counts from the previous successful behavior fetch, used to detect which pages changed. It
     * stays null until the first fetch succeeds.
     */
    ContentBehaviorEntity behaviorEntity;

    /**
     * Reuses the child fragments the FragmentManager saved, so that no duplicate instances are
     * added after recreation. Any page that cannot be read back, because of a missing key or a
     * failed cast, is left null and replaced with a new instance.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        UserFavoriteFragment favoriteFragment = null;
        HistoryFragment historyFragment = null;
        PostFragment postFragment = null;
        UserDiscussFragment discussFragment = null;
        if (savedInstanceState != null) {
            try {
                favoriteFragment = (UserFavoriteFragment) getChildFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT_FAVORITE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                historyFragment = (HistoryFragment) getChildFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT_HISTORY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                postFragment = (PostFragment) getChildFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT_POST);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                discussFragment = (UserDiscussFragment) getChildFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT_COMMENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (favoriteFragment == null) {
            favoriteFragment = new UserFavoriteFragment();
        }
        if (historyFragment == null) {
            historyFragment = new HistoryFragment();
        }
        if (postFragment == null) {
            postFragment = new PostFragment();
        }
        if (discussFragment == null) {
            discussFragment = new UserDiscussFragment();
        }

        // The list is cleared before refilling, so repeated calls always leave exactly four
        // entries in tab order.
        pageFragments.clear();
        pageFragments.add(favoriteFragment);
        pageFragments.add(historyFragment);
        pageFragments.add(postFragment);
        pageFragments.add(discussFragment);
    }

    private void onListTopChanged(ListTopChangeEvent event) {
        // Events labelled with this class's own name are ignored, so only other screens' list
        // changes trigger a refresh here.
        if (!getClass().getName().equals(event.getLabel())) {

            // Counts are refetched only for post action 2 and only after the first-visible pass,
            // because before that the pager and views may not be set up.
            if (!pendingFirstVisible && event.getPostAction() == 2) {

                if (UserSession.isLoggedIn()) {
                    requestContentBehavior();
                }

            }

        }
    }

    /**
     * Cache key for behavior counts with the session token appended, so each token has its own
     * cached entry.
     */
    public static String behaviorStatisticsKey() {
        return "content/behaviorStatistics" + UserSession.getToken();
    }

    /**
     * Fills the tab counters from the disk cache asynchronously when a cached entity exists. The
     * array order (favorite, history, content, discuss) must match tabTitles.
     */
    private void loadBehaviorStatistics() {
        DiskCache.getInstance().getObjectAsync(behaviorStatisticsKey(), ContentBehaviorEntity.class, entity -> {
            if (entity != null) {
                int[] itemCount = {entity.getFavoriteCount(), entity.getHistoryCount(), entity.getContentCount(),
                        entity.getDisCussCount()};
                tabLayout.setStateCount(itemCount);
            }
        });
    }

    private void refreshLoginState() {
        DiskCache.getInstance().contains("ball_tv");

        if (UserSession.isLoggedIn()) {
            showLoggedInState();
        } else {
            showUnloginLayout();
        }
    }

    /**
     * Renders the logged-in header and pager. A session that reports logged in but has no user
     * object is treated as invalid: it logs out, shows a toast and returns before touching the
     * views.
     */
    private void showLoggedInState() {
        final User user = UserSession.getCurrentUser();
        if (user == null) {
            // invalid state
            UserSession.logoutAndNotify(getActivity());
            ToastUtils.showError(R.string.toast_login_invalid);
            return;
        }

        // The adapter and tabs are attached only once. Later refreshes only update the avatar and
        // title.
        if (viewPager.getAdapter() == null) {
            // init viewpager
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupTabs(viewPager, tabTitles);
            // An offscreen limit of 3 keeps all four pages alive on either side of the current
            // one, which is why children can be reloaded or skinned while off screen.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setPageMargin((int) AppUtils.dpToPx(4.f));
        }

        if (!TextUtils.isEmpty(user.getHeadUrl())) {
            // Requests a square thumbnail sized to the avatar's layout width.
            String url = CommonUtils.getSquareThumbUrl(
                    user.getHeadUrl(), avatarView.getLayoutParams().width);

            avatarView.displayUrl(url);
        } else {
            avatarView.setImageResource(R.drawable.ic_default_head_big);
        }

        collapsingToolbar.setTitle(user.getNickName());

        tabLayout.setVisibility(View.VISIBLE);

        // Removes the sign-in overlay that showUnloginLayout inflated, if present, before
        // revealing the profile coordinator.
        View unloginView = ((ViewGroup) findView(R.id.layout_root)).findViewById(R.id.layout_unlogin);
        if (unloginView != null) {
            ((ViewGroup) findViewCached(R.id.layout_root)).removeView(unloginView);
        }

        findViewCached(R.id.layout_coordinator_mine).setVisibility(View.VISIBLE);
    }

    /**
     * The profile coordinator is made INVISIBLE rather than removed, so its views stay bound. The
     * sign-in overlay is inflated into layout_root only if it isn't already there, which avoids
     * stacking copies on repeated refreshes.
     */
    private void showUnloginLayout() {
        findViewCached(R.id.layout_coordinator_mine).setVisibility(View.INVISIBLE);

        final ViewGroup rootView = findViewCached(R.id.layout_root);
        if (rootView.findViewById(R.id.layout_unlogin) == null) {
            // With attachToRoot true, inflate returns rootView itself, so the lookups below search
            // the whole root.
            View loginLayout = LayoutInflater.from(getContext()).inflate(
                    R.layout.layout_mine_unlogin, rootView, true);

            if (UiUtils.isKitKatOrLater(getActivity())) {
                View topBarLayout = loginLayout.findViewById(R.id.layout_un_login_title_bar);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBarLayout.getLayoutParams();
                // On KitKat and later, the title bar is shifted down by the status bar height,
                // added to its existing top margin.
                params.topMargin = params.topMargin + StatusBarUtils.getStatusBarHeight(App.appContext);
            }

            View settingIcon = loginLayout.findViewById(R.id.btn_unlogin_setting);
            settingIcon.setOnClickListener(this);

            TextView loginButton = loginLayout.findViewById(R.id.btn_login);
            loginButton.setTypeface(UiUtils.getTypeface(App.appContext), Typeface.BOLD);
            loginButton.setOnClickListener(this);
        }
    }

    /**
     * Starts a profile fetch only when logged in and the "getMineInfo" throttle key allows it
     * (interval 600000). It returns true only when a request was started, and loadVisibleData
     * redisplays the cached avatar otherwise.
     */
    private boolean requestUserInfo() {

        boolean needRequest = false;
        if (UserSession.isLoggedIn()) {
            if (ThrottleUtils.isAllowed("getMineInfo", 600000L)) {
                // allow to fetch from server
                Subscription subscription = HairballApi.getUserProfile(UserSession.getUserId(),
                        new ErrorHandlingSubscriber<User>(getContext()) {
                            @Override
                            public void onNext(User user) {
                                super.onNext(user);
                                if (user != null) {
                                    // Phone and token missing from the server copy are filled from
                                    // the current session before it replaces the stored user, so
                                    // they are not lost.
                                    if (user.getPhone() == null) {
                                        user.setPhone(UserSession.getPhone());
                                    }
                                    if (user.getToken() == null) {
                                        user.setToken(UserSession.getToken());
                                    }
                                    UserSession.setCurrentUser(user);
                                    refreshLoginState();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                super.onError(throwable);
                                // The layout is refreshed on failure as well, so the screen still
                                // reflects the stored session.
                                refreshLoginState();
                            }
                        });
                addSubscription(subscription);

                needRequest = true;
            }
        }
        return needRequest;
    }

    /**
     * Cancels any behavior request still running before starting a new one, so at most one
     * response updates the counts.
     */
    private void requestContentBehavior() {
        if (behaviorSubscription != null && !behaviorSubscription.isUnsubscribed()) {
            behaviorSubscription.unsubscribe();
            removeSubscription(behaviorSubscription);
        }
        if (UserSession.isLoggedIn()) {
            behaviorSubscription = HairballApi.getUserBehavior(
                    new ErrorHandlingSubscriber<ContentBehaviorEntity>(getContext(), false) {

                        @Override
                        public void onNext(ContentBehaviorEntity behaviorEntity) {
                            super.onNext(behaviorEntity);
                            if (behaviorEntity != null) {

                                int[] itemCount = {behaviorEntity.getFavoriteCount(), behaviorEntity.getHistoryCount(),
                                        behaviorEntity.getContentCount(), behaviorEntity.getDisCussCount()};
                                tabLayout.setStateCount(itemCount);

                                // Children are reloaded only when a previous result exists and a
                                // count differs. The first response after creation reloads
                                // nothing. History is compared with getHistoryAllCount, and the
                                // favorites page (index 0) is never reloaded here.
                                if (MineFragment.this.behaviorEntity != null) {
                                    if (MineFragment.this.behaviorEntity.getHistoryAllCount() != behaviorEntity.getHistoryAllCount()) {
                                        // history changed
                                        com.allaren.base.ui.BaseFragment fragment = pageFragments.get(1);
                                        // A page that has not been added to the FragmentManager
                                        // yet is skipped.
                                        if (fragment instanceof Reloadable && fragment.isAdded()) {
                                            ((Reloadable) fragment).reload();
                                        }
                                    }

                                    if (MineFragment.this.behaviorEntity.getContentCount() != behaviorEntity.getContentCount()) {
                                        // content changed
                                        com.allaren.base.ui.BaseFragment fragment = pageFragments.get(2);
                                        if (fragment instanceof Reloadable && fragment.isAdded()) {
                                            ((Reloadable) fragment).reload();
                                        }
                                    }

                                    if (MineFragment.this.behaviorEntity.getDisCussCount() != behaviorEntity.getDisCussCount()) {
                                        // discuss changed
                                        com.allaren.base.ui.BaseFragment fragment = pageFragments.get(3);
                                        if (fragment instanceof Reloadable && fragment.isAdded()) {
                                            ((Reloadable) fragment).reload();
                                        }
                                    }
                                }

                                // Stores this response as the baseline for the next comparison.
                                MineFragment.this.behaviorEntity = behaviorEntity;
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                        }
                    });
            addSubscription(behaviorSubscription);
        }
    }

    /**
     * May run before onViewCreated has assigned notifyButton, so a null button is skipped.
     */
    public void setNotifyCircleVisible(boolean visible) {
        if (notifyButton != null) {
            notifyButton.setNeedNotifyCircle(visible);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        if (isDestroyedFlag()) {
            return;
        }

        if (UserSession.isLoggedIn()) {
            if (pagerAdapter != null && viewPager != null) {
                Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragment instanceof IndexCallback) {
                    ((IndexCallback) fragment).onIndexChanged(viewPager.getCurrentItem());
                }

                appBar.setExpanded(true);
            }
        }
    }

    @Override
    protected void triggerFirstVisible() {
        super.triggerFirstVisible();

        refreshLoginState();
    }

    @Override
    protected void loadVisibleData() {
        super.loadVisibleData();

        requestContentBehavior();

        // Indexes pageFragments by the pager position, which relies on the list and the adapter
        // sharing the same order.
        final com.allaren.base.ui.BaseFragment fragment = pageFragments.get(viewPager.getCurrentItem());
        if (fragment.isAdded()) {
            fragment.onBecomeVisible();
        }

        // update avatar and nickname
        if (!requestUserInfo()) {
            avatarView.redisplay();
        }

        setNotifyCircleVisible(UserSession.isServiceUnreadReply());
    }

    @Override
    public void onInvisible() {
        super.onInvisible();

        final com.allaren.base.ui.BaseFragment fragment = pageFragments.get(viewPager.getCurrentItem());
        if (fragment.isAdded()) {
            fragment.onInvisible();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the edit-info request triggers a refresh. Other codes and cancelled
        // results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case REQUEST_CODE_TO_EDIT_INFO:
                    refreshLoginState();
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Temporarily disables the tapped view so a double tap cannot launch two activities.
        UiUtils.disableClickTemporarily(v);

        switch (v.getId()) {

            case R.id.btn_setting:
            case R.id.btn_unlogin_setting:
                startActivity(new Intent(getContext(), SettingActivity.class));
                animateActivityExit();
                break;

            // The edit button checks login before opening the editor. The avatar entry below opens
            // it without a check.
            case R.id.btn_edit_info:
                if (UserSession.isLoggedIn()) {
                    startActivityForResult(
                            new Intent(getContext(), EditInfoActivity.class), REQUEST_CODE_TO_EDIT_INFO);
                    animateActivityExit();
                } else {
                    ToastUtils.showError(R.string.toast_login_not);
                }
                break;

            case R.id.iv_user_avatar:
                startActivityForResult(
                        new Intent(getContext(), EditInfoActivity.class), REQUEST_CODE_TO_EDIT_INFO);
                animateActivityExit();
                break;

            case R.id.btn_login:
                // to login
                InputValidator.checkLoggedIn();
                break;

        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        pageFragments.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the refresh before the first-visible pass.
        if (!pendingFirstVisible) {
            requestContentBehavior();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pageFragments != null) {
            try {
                for (com.allaren.base.ui.BaseFragment fragment : pageFragments) {
                    if (fragment != null && fragment.isAdded()) {

                        if (fragment instanceof UserFavoriteFragment) {
                            getChildFragmentManager().putFragment(outState, KEY_FRAGMENT_FAVORITE, fragment);
                        } else if (fragment instanceof HistoryFragment) {
                            getChildFragmentManager().putFragment(outState, KEY_FRAGMENT_HISTORY, fragment);
                        } else if (fragment instanceof PostFragment) {
                            getChildFragmentManager().putFragment(outState, KEY_FRAGMENT_POST, fragment);
                        } else if (fragment instanceof UserDiscussFragment) {
                            getChildFragmentManager().putFragment(outState, KEY_FRAGMENT_COMMENT, fragment);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before pagerAdapter is built below, because the adapter is constructed from
        // pageFragments.
        restoreFragments(savedInstanceState);

        ((HairBallCoordinatorLayout) findViewCached(R.id.layout_coordinator_mine)).setIntercept(false);
        tabLayout = findViewCached(R.id.layout_tab);

        avatarView = findViewCached(R.id.iv_user_avatar);

        viewPager = findViewCached(R.id.vp_main);
        viewPager.setBackgroundResource(R.color.black_aa);

        collapsingToolbar = findViewCached(R.id.collapsing_toolbar);

        notifyButton = findViewCached(R.id.btn_setting);
        // Shifts the notify circle down by 13dp on the settings button.
        notifyButton.extraOffsetY = (int) AppUtils.dpToPx(13.f);

        setClickListeners(this,
                R.id.btn_setting,
                R.id.iv_user_avatar,
                R.id.btn_edit_info);

        pagerAdapter = new HistoryPagerAdapter(getChildFragmentManager(), pageFragments);

        appBar = findViewCached(R.id.layout_appbar);

        avatarView.setOptionsByName(ImageStyle.CIRCLE);
        avatarView.setReuseEnabled(true);
        avatarView.getOptions().setLoadingImage(R.drawable.ic_default_head_big);

        // Maps the collapse progress to header effects: the background darkens, the avatar fades,
        // and past halfway it shrinks.
        appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            int absOffset = Math.abs(verticalOffset);
            final float current = absOffset;
            final float max = appBarLayout.getTotalScrollRange();

            // fraction goes from 0 when expanded to 1 when fully collapsed. For max 400 and offset
            // 100 it is 0.25, giving avatar alpha 0.75.
            float fraction = current / max;

            // background alpha change
            appBarLayout.setBackgroundColor(UiUtils.applyAlpha(0xaa000000, fraction));

            // avatar alpha change
            avatarView.setAlpha(1.f - fraction);

            // avatar scale change
            if (absOffset <= max / 2.f) {
                avatarView.setScaleX(1.0f);
                avatarView.setScaleY(1.0f);
            } else {
                // Scaling starts past half the range. For max 400 and absOffset 300, change is
                // (300-200)/400/2 = 0.125, giving scale 0.875. At full collapse the scale is 0.75.
                float change = (absOffset - max / 2.f) / max / 2.f;
                avatarView.setScaleX(1.0f - change);
                avatarView.setScaleY(1.0f - change);
            }

        });

        // Subscriptions are registered through addSubscription so the base class manages their
        // lifetime. Any FlagEvent re-evaluates the login layout.
        addSubscription(RxBus.getInstance().toObservable(FlagEvent.class)
                .subscribe(v -> refreshLoginState()));

        addSubscription(RxBus.getInstance().toObservable(ListTopChangeEvent.class)
                .subscribe(this::onListTopChanged));

        if (UiUtils.isKitKatOrLater(getActivity())) {
            CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            // On KitKat and later, the app bar is pushed below the status bar and the pager gets
            // bottom padding of the same height.
            appBarParams.topMargin = StatusBarUtils.getStatusBarHeight(App.appContext);

            viewPager.setPadding(0, 0, 0, appBarParams.topMargin);
        }

        // Shows cached counts right away, before any network fetch. This must come after tabLayout
        // is assigned above.
        loadBehaviorStatistics();
    }

    @Override
    public void applySkin() {
        for (com.allaren.base.ui.BaseFragment fragment : pageFragments) {
            if (fragment instanceof SkinSupportable && fragment.isAdded()) {
                ((SkinSupportable) fragment).applySkin();
            }
        }
    }

    @Override
    @NonNull
    public RectF getBounds() {
        final RectF rectF = new RectF(0, 0,
                UiUtils.getScreenWidth(),
                UiUtils.getScreenHeight());

        final Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof BoundsProvider) {
            RectF fBounds = ((BoundsProvider) fragment).getBounds();
            if (fBounds != null) {
                rectF.intersect(fBounds);
            }
        }

        return rectF;
    }

}
