/*
 * Shows a tab strip and view pager whose page 0 is a fixed recommend page and whose later pages
 * each show one circle from a static list shared by all instances. loadCircles fetches that list
 * from HairballApi while a user is logged in and empties it otherwise. Each change to the list is
 * followed by notifyPagesChanged, which refreshes the pager and the tab titles. Page position p
 * maps to list index p - 1, and the page count, titles, page creation, item ids and item positions
 * all rely on that offset. RxBus events subscribed in onViewCreated drive reloads, edits and page
 * jumps, and the list is kept across recreation through the saved instance state.
 */
package com.allaren.hairball.business.main.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.ui.BaseFragment;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballPagerFragment;
import com.allaren.hairball.base.callback.IndexCallback;
import com.allaren.hairball.business.circle.ui.CircleListTopFragment;
import com.allaren.hairball.business.circle.ui.CircleRecommendFragment;
import com.allaren.hairball.business.circle.ui.CircleSortActivity;
import com.allaren.hairball.business.discover.ui.SearchCircleActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.ThrottleUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.viewpager.HairballViewPager;
import com.allaren.hairball.widget.viewpager.PagerSlidingTab;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子页面
 */
public class CircleTabFragment extends HairballPagerFragment implements IndexCallback
{
    /**
     * Static, so every instance and any caller of getCircles or syncCircleFromCache sees the same
     * list; pager positions 1 and up map to its indexes 0 and up.
     */
    private static List<CircleBasicInformationBean> circles = new ArrayList<>();

    private View searchBar;
    private View sortButton;
    private AppBarLayout appBar;
    private PagerSlidingTab tabs;
    /**
     * Set true by a failed load and false by any successful response; loadVisibleData and
     * refreshIfVisible retry while it is true.
     */
    private boolean needsRefresh;

    /**
     * Reloads only when all three conditions hold: the toggle flag is true, the app is in the
     * foreground and the last load failed.
     */
    private void refreshIfVisible(boolean isFront)
    {
        if (isFront && AppTaskManager.getInstance().isAppInForeground() && needsRefresh)
        {
            loadCircles();
        }
    }

    /**
     * 根据缓存的圈子信息同步更新圈子对象
     *
     * @param circle 不完整的圈子对象
     * @return 是否成功替换数据
     */
    public static boolean syncCircleFromCache(CircleBasicInformationBean circle)
    {
        boolean ret = true;

        if (circle == null || circles == null || circles.isEmpty())
        {
            ret = false;
        }
        else
        {
            int id = circle.getId();
            CircleBasicInformationBean cache;
            ret = false;
            // Linear search by id that stops at the first match, so with duplicate ids only the
            // earliest cached entry is copied into the argument through cloneThis.
            for (int i = 0; i < circles.size(); i++)
            {
                cache = circles.get(i);
                if (cache.getId() == id)
                {
                    circle.cloneThis(cache);
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Branches on the event's change type: one type reloads the list, one removes a circle, one
     * renames a tab, one sends a new order to the server, one jumps to a circle's page, and any
     * other type does nothing.
     */
    private void handleCircleInfoChange(CircleInfoChangeEvent event)
    {
        final int changeType = event.getChangeType();
        if (changeType == 6)
        {
            loadCircles();
        }
        else if (changeType == 7)
        {
            int targetId = event.getTargetId();
            // A target id of 1 or below leaves the list unchanged.
            if (targetId <= 1)
            {
                return;
            }
            int index = -1;
            for (int i = 0; i < circles.size(); i++)
            {
                if (circles.get(i).getId() == targetId)
                {
                    index = i;
                    break;
                }
            }
            if (index > -1)
            {
                // Removing shifts the later circles down one index; notifyPagesChanged then lets
                // getItemPosition give their pages new positions and drop the removed page.
                circles.remove(index);
                notifyPagesChanged();
            }
        }
        else if (changeType == 1)
        {
            CircleBasicInformationBean circle = event.getCircle();
            CircleBasicInformationBean cache;
            for (int i = 0; i < circles.size(); i++)
            {
                cache = circles.get(i);
                // The tab strip is redrawn only for a real rename, and the first id match ends the
                // loop.
                if (cache.getId() == circle.getId() && !cache.getName().equals(circle.getName()))
                {
                    cache.setName(circle.getName());
                    tabs.updateTabs();
                    break;
                }
            }
        }
        else if (changeType == 8)
        {
            final List<CircleBasicInformationBean> list = event.getCircles();

            // List equals compares the elements in order, so an identical order sends no request;
            // a null or empty list is also ignored.
            if (!circles.equals(list) && list != null && !list.isEmpty())
            {
                final StringBuilder builder = new StringBuilder();
                // Ids are joined in reverse list order, so a list with ids 5, 8, 2 yields "2,8,5".
                for (int i = list.size() - 1; i >= 0; i--)
                {
                    builder.append(list.get(i).getId());
                    if (i > 0)
                    {
                        builder.append(",");
                    }
                }
                addSubscription(HairballApi.getCircleNotice(builder.toString(), new ErrorHandlingSubscriber<String>(App.appContext)
                {
                    @Override
                    public void onNext(String s)
                    {
                        super.onNext(s);
                        // The local order is replaced only after the request succeeds; on error
                        // the old order stays and a toast reports the failure.
                        circles.clear();
                        circles.addAll(list);
                        notifyPagesChanged();
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        super.onError(throwable);
                        ToastUtils.showToast("排序失败");
                    }
                }));
            }
        }
        else if (changeType == 9)
        {
            int targetId = event.getTargetId();
            int targetPos = -1;
            for (int i = 0; i < circles.size(); i++)
            {
                if (circles.get(i).getId() == targetId)
                {
                    targetPos = i;
                    break;
                }
            }
            if (targetPos != -1)
            {
                // Adds 1 because page 0 is the recommend page: a circle at list index 2 opens page
                // 3 without animation. An unknown id leaves the page as it is.
                getViewPager().setCurrentItem(targetPos + 1, false);
            }
        }
    }

    /**
     * A true flag reloads the list for the signed-in user; false empties it and hides the sort
     * button without a request.
     */
    private void handleLoginChange(FlagEvent event)
    {
        // 登陆
        if (event.getFlag())
        {
            loadCircles();
        }
        // 退出
        else
        {
            circles.clear();
            notifyPagesChanged();
            sortButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Valid only for positions 1 through circles.size(); position 0 would read index -1.
     */
    private CircleBasicInformationBean getCircleAt(int position)
    {
        return circles.get(position - 1);
    }

    /**
     * Returns the live static list itself, so callers see, and can cause, every change made to it.
     */
    public static List<CircleBasicInformationBean> getCircles()
    {
        return circles;
    }

    private void loadCircles()
    {
        // When logged out, the pages and button are touched only if the list still holds circles,
        // so repeated calls on an empty list do nothing.
        if (!UserSession.isLoggedIn())
        {
            // 清除页面数据
            if (!circles.isEmpty())
            {
                circles.clear();
                notifyPagesChanged();
                sortButton.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Requests with arguments 1 and 50; the callback clears needsRefresh on any response
            // and sets it on error, so a later visit or toggle retries after a failure.
            addSubscription(HairballApi.getCircleBasicList(1, 50, new ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>>(getContext())
            {
                @Override
                public void onNext(ListResponse<CircleBasicInformationBean> listResponse)
                {
                    super.onNext(listResponse);
                    needsRefresh = false;
                    List<CircleBasicInformationBean> list = listResponse.getList();
                    // A null result keeps the current circles and the sort button as they are. An
                    // empty result clears the circles and hides the sort button.
                    if (list != null && !list.isEmpty())
                    {
                        sortButton.setVisibility(View.VISIBLE);
                        circles.clear();
                        circles.addAll(list);
                        notifyPagesChanged();
                    }
                    else if (list != null)
                    {
                        circles.clear();
                        notifyPagesChanged();
                        sortButton.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onError(Throwable throwable)
                {
                    super.onError(throwable);
                    needsRefresh = true;
                }
            }));
        }
    }

    @Override
    public void onIndexChanged(int newIndex)
    {
        // Forwards to the current page only if it also implements IndexCallback, passing the
        // position getItemPosition computes for that page.
        final BaseFragment page = getCurrentPage();
        if (page instanceof IndexCallback)
        {
            ((IndexCallback) page).onIndexChanged(getItemPosition(getCurrentPage()));
        }
    }

    @Override
    protected int getItemPosition(BaseFragment page)
    {
        // The recommend page always stays at position 0.
        if (page instanceof CircleRecommendFragment)
        {
            return 0;
        }
        else
        {
            // A circle page is located by indexOf on its "data" argument, which relies on the
            // bean's equals, and shifted by 1 for the recommend page.
            Parcelable circle = page.getArguments().getParcelable("data");
            if (circle != null && circle instanceof CircleBasicInformationBean)
            {
                int index = circles.indexOf(circle);
                // PagerAdapter.POSITION_NONE is returned when the page's circle is no longer in
                // the list.
                return index < 0 ? PagerAdapter.POSITION_NONE : index + 1;
            }
        }

        return PagerAdapter.POSITION_NONE;
    }

    @Override
    protected long getItemId(int position)
    {
        // Page 0 gets the fixed id -1000 and circle pages use their circle's object id, so a
        // page's id follows its circle rather than its position.
        return position == 0 ? -1000 : getCircleAt(position).getObjectId();
    }

    @Override
    protected void triggerFirstVisible()
    {
        super.triggerFirstVisible();
        // On first visibility the list is loaded without checking the throttle.
        loadCircles();
    }

    @Override
    protected BaseFragment createPage(int position)
    {
        // createPage is only valid while position - 1 indexes the current list.
        return position == 0 ? CircleRecommendFragment.newInstance() : CircleListTopFragment.newInstance(activity, getCircleAt(position));
    }

    @Override
    protected void loadVisibleData()
    {
        super.loadVisibleData();

        // Reloads when the "refreshCircleData" throttle allows it, with a window of 10 * 60 * 1000
        // ms (ten minutes), or when the last load failed.
        if (ThrottleUtils.isAllowedAndUpdate("refreshCircleData", 10 * 60 * 1000, false) || needsRefresh)
        {
            loadCircles();
        }
    }

    @Override
    protected CharSequence getPageTitle(int position)
    {
        if (position == 0)
        {
            return "推荐";
        }
        else
        {
            // Names longer than four characters are cut to their first four, so a six-character
            // name shows four; null names pass through unchanged.
            String name = getCircleAt(position).getName();
            if (name != null && name.length() > 4)
            {
                name = name.substring(0, 4);
            }
            return name;
        }
    }

    @Override
    protected int getPageCount()
    {
        // This method only turns pager scrolling on, once at least one circle exists.
        if (circles.size() > 0)
        {
            ((HairballViewPager) getViewPager()).setScanScroll(true);
        }

        // The extra page is the recommend page, so an empty list still yields one page.
        return circles.size() + 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_circle, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // The cast holds because the field is created as an ArrayList and is only cleared or
            // added to afterwards.
            outState.putParcelableArrayList("circles", (ArrayList<CircleBasicInformationBean>) circles);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        sortButton = findViewCached(R.id.btn_sort);
        // 仅仅清空, 并不加载
        circles.clear();
        notifyPagesChanged();

        appBar = findViewCached(R.id.layout_appbar);

        // On KitKat or later the app bar is pushed below the status bar, and the pager gets the
        // same height as bottom padding.
        if (UiUtils.isKitKatOrLater(getActivity()))
        {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(App.appContext);
            getViewPager().setPadding(0, 0, 0, layoutParams.topMargin);
        }

        // ViewPager keeps two pages on each side of the current one alive.
        getViewPager().setOffscreenPageLimit(2);

        searchBar = findViewCached(R.id.search_bar);

        tabs = findViewCached(R.id.tab_circle_sliding);
        tabs.setViewPager(getViewPager());
        // A click on the visible tab is passed to the current page if it implements IndexCallback.
        tabs.setOnVisiableTabClick(position ->
        {
            final BaseFragment page = getCurrentPage();
            if (page instanceof IndexCallback)
            {
                ((IndexCallback) page).onIndexChanged(position);
            }
        });

        appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) ->
        {
            int absOffset = Math.abs(verticalOffset);
            float range = appBarLayout.getTotalScrollRange();

            // Full opacity when not collapsed or when the bar cannot scroll, which also avoids
            // dividing by zero; otherwise alpha falls linearly, so an offset of -60 with a range
            // of 120 gives 0.5.
            if (absOffset == 0 || range == 0)
            {
                searchBar.setAlpha(1);
            }
            else
            {
                searchBar.setAlpha(1f - absOffset / range);
            }
        });

        // Runs after the clear above, so a saved list replaces the emptied one and its pages are
        // rebuilt.
        if (savedInstanceState != null)
        {
            final ArrayList<CircleBasicInformationBean> cache = savedInstanceState.getParcelableArrayList("circles");
            if (cache != null)
            {
                circles.clear();
                circles.addAll(cache);
                notifyPagesChanged();
            }
        }

        // These handlers run only after the views above are found, since they use sortButton, tabs
        // and the pager.
        addSubscription(RxBus.getInstance().toObservable(FlagEvent.class).subscribe(event -> handleLoginChange(event)));
        addSubscription(RxBus.getInstance().toObservable(CircleInfoChangeEvent.class).subscribe(event -> handleCircleInfoChange(event)));
        addSubscription(RxBus.getInstance().toObservable(ToggleEvent.class).subscribe(event -> refreshIfVisible(event.flag)));

        searchBar.setOnClickListener(v -> SearchCircleActivity.start(activity));

        sortButton.setOnClickListener(v ->
        {
            UiUtils.hideKeyboard(v);
            // An empty list shows a toast instead of opening the sort screen.
            if (circles.isEmpty())
            {
                ToastUtils.showToast("加入个圈子再试");
            }
            else
            {
                CircleSortActivity.start((BaseActivity) getContext(), (ArrayList<CircleBasicInformationBean>) circles);
            }
        });
    }

    @Override
    protected void notifyPagesChanged()
    {
        super.notifyPagesChanged();

        if (tabs != null)
        {
            tabs.updateTabs();
        }
    }
}
