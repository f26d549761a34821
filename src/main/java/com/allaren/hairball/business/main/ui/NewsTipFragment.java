/*
 * Shows the message tab: a list of notice categories with unread counts, a login placeholder for
 * logged-out users, and a MainActivity badge that is on when the shown counts add up to more than
 * zero. Counts come from the presenter's load or from RxBus push events; each handler turns a push
 * into a one-category response with count 1 and passes it to showNotices. lastClearTime holds the
 * server time of the last loaded response, and pushes created before it are dropped. The adapter,
 * list and stub used by showNotices and updateLoginState are only created in onViewCreated, which
 * also subscribes to the events.
 */
package com.allaren.hairball.business.main.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.allaren.base.ServerClock;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseFragment;
import com.allaren.hairball.business.main.notice.MessageNoticeContract;
import com.allaren.hairball.business.main.notice.MessageNoticePresenter;
import com.allaren.hairball.business.msg.adapter.NotifyAdapter;
import com.allaren.hairball.business.msg.ui.CircleNoticeActivity;
import com.allaren.hairball.business.msg.ui.CommentNoticeActivity;
import com.allaren.hairball.business.msg.ui.NoticeCorrelationActivity;
import com.allaren.hairball.business.msg.ui.SystemNoticeActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.NotifyMessageBean;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.model.event.message.ContentMessageEvent;
import com.allaren.hairball.model.event.message.EmptyMessageEvent;
import com.allaren.hairball.model.event.message.TextMessageEvent;
import com.allaren.hairball.model.event.message.UserMessageEvent;
import com.allaren.hairball.model.response.MessageNoticeListResponse;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

/**
 * 消息 tab
 */
public class NewsTipFragment extends BaseFragment<MessageNoticeContract.Presenter> implements View.OnClickListener, MessageNoticeContract.View
{
    private NotifyAdapter adapter;
    private RecyclerView recyclerView;
    private ViewStub unloginStub;

    /**
     * Server time taken when the last non-push response was shown; push events with an earlier
     * creation time are discarded.
     */
    private long lastClearTime;

    private void onCircleEvent(TextMessageEvent event)
    {
        // A positive difference means the push predates the last load: lastClearTime 1000 and
        // create time 900 give 100 and the event is dropped, while equal times pass.
        long timeDiff = this.lastClearTime - event.getCreateTime();
        if (timeDiff > 0)
        {
            return;
        }
        MessageNoticeListResponse response = new MessageNoticeListResponse();
        MessageNoticeListResponse.CircleProfile circleProfile = new MessageNoticeListResponse.CircleProfile();
        // A single category with count 1 and the pushed text; isPush keeps showNotices from moving
        // lastClearTime.
        circleProfile.setCount(1);
        circleProfile.setText(event.getText());
        response.setCircleProfile(circleProfile);
        response.isPush = true;
        showNotices(response);
    }

    private void onCommentEvent(UserMessageEvent event)
    {
        long timeDiff = this.lastClearTime - event.getCreateTime();

        if (timeDiff > 0)
        {
            return;
        }
        MessageNoticeListResponse response = new MessageNoticeListResponse();
        MessageNoticeListResponse.BaseProfile baseProfile = new MessageNoticeListResponse.BaseProfile();
        baseProfile.setCount(1);
        // The shown text is built from the sender's nickname rather than taken from the event.
        baseProfile.setText(event.getUser().getNickName() + "给你发了一条评论");
        response.setDiscussProfile(baseProfile);
        response.isPush = true;
        showNotices(response);
    }

    private void onCorrelationEvent(EmptyMessageEvent event)
    {
        long timeDiff = this.lastClearTime - event.getCreateTime();
        if (timeDiff > 0)
        {
            return;
        }
        MessageNoticeListResponse response = new MessageNoticeListResponse();
        MessageNoticeListResponse.BaseProfile baseProfile = new MessageNoticeListResponse.BaseProfile();
        baseProfile.setCount(1);
        baseProfile.setText(event.getAlert());
        response.setCorrelationProfile(baseProfile);
        response.setCorrelationProfile(baseProfile);
        response.isPush = true;
        showNotices(response);
    }

    private void onNoticeEvent(ContentMessageEvent event)
    {
        // Same cutoff as the other push handlers, except that a dropped push is also logged.
        if ((this.lastClearTime - event.getCreateTime()) > 0)
        {
            Dispatcher.log("onSystemMessageEvent 消息模块接收到了一个推送, 但是是好久之前的就丢弃了...");
        }
        else
        {
            MessageNoticeListResponse response = new MessageNoticeListResponse();
            MessageNoticeListResponse.NoticeProfile baseProfile = new MessageNoticeListResponse.NoticeProfile();
            baseProfile.setCount(1);
            baseProfile.setText(event.getContent());
            response.setNoticeProfile(baseProfile);
            response.isPush = true;
            showNotices(response);
        }
    }

    private void updateLoginState()
    {
        // Logged out, the list is made INVISIBLE and the stub VISIBLE; the first time, that
        // inflates the stub and fires the inflate listener that wires the login button.
        if (UserSession.isLoggedIn())
        {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.unloginStub.setVisibility(View.GONE);
        }
        else
        {
            this.recyclerView.setVisibility(View.INVISIBLE);
            this.unloginStub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showNotices(MessageNoticeListResponse response)
    {
        // Only a loaded response moves the cutoff forward; a shown push leaves it in place so a
        // later-arriving push created after the last load is still shown.
        if (!response.isPush)
        {
            this.lastClearTime = ServerClock.getInstance().getServerTime();
        }
        // The adapter receives the whole response before the badge total is worked out.
        this.adapter.updateCounts(response);

        MessageNoticeListResponse.BaseProfile baseProfile = response.getDiscussProfile();
        MessageNoticeListResponse.NoticeProfile noticeProfile = response.getNoticeProfile();
        MessageNoticeListResponse.BaseProfile correlationProfile = response.getCorrelationProfile();
        MessageNoticeListResponse.BaseProfile circleProfile = response.getCircleProfile();

        // Sums the categories, treating a missing one as 0; a push with one profile of count 1
        // turns the badge on, and a load whose counts total 0 turns it off.
        int count = 0;
        if (baseProfile != null)
        {
            count += baseProfile.getCount();
        }
        if (noticeProfile != null)
        {
            count += noticeProfile.getCount();
        }
        if (correlationProfile != null)
        {
            count += correlationProfile.getCount();
        }
        if (circleProfile != null)
        {
            count += circleProfile.getCount();
        }

        boolean hasDot = count > 0;
        final FragmentActivity activity = getActivity();
        // The badge is only set when the host is MainActivity.
        if (activity instanceof MainActivity)
        {
            ((MainActivity) activity).setDiscussBadge(hasDot);
        }
    }

    @Override
    protected void triggerFirstVisible()
    {
        super.triggerFirstVisible();
        // The list or the login placeholder is chosen on first visibility.
        updateLoginState();
    }

    public void clearBadge(int pos)
    {
        // Clears the count for message type pos, which the click handler passes as 0 to 3.
        this.adapter.clearCount(pos);
    }

    @Override
    protected void loadVisibleData()
    {
        super.loadVisibleData();
        // Notices are reloaded each time the fragment becomes visible.
        loadNotices();
    }

    @Override
    protected Class<? extends MessageNoticeContract.Presenter> getPresenterClass()
    {
        return MessageNoticePresenter.class;
    }

    public void loadNotices()
    {
        // The request is skipped while no presenter exists.
        if (presenter != null)
        {
            presenter.loadNotices(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_login)
        {
            // The login button is the only view that routes clicks here.
            InputValidator.checkLoggedIn();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_news_tip, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (UiUtils.isKitKatOrLater(getActivity()))
        {
            // On KitKat or later the title bar's top margin grows by the status bar height.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewCached(R.id.layout_title_bar).getLayoutParams();
            layoutParams.topMargin += StatusBarUtils.getStatusBarHeight(App.appContext);
        }

        unloginStub = findView(R.id.stub_unlogin);
        // The login button exists only after the stub inflates, so its click listener is attached
        // in the inflate callback.
        unloginStub.setOnInflateListener((stub, inflated) -> inflated.findViewById(R.id.btn_login).setOnClickListener(NewsTipFragment.this));

        recyclerView = findViewCached(R.id.recycler_main);

        recyclerView.setLayoutManager(new FixLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        adapter = new NotifyAdapter(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.hideLoadMore();

        adapter.setOnItemClickListener((item, itemView, position) ->
        {
            // Logged-out users get an error toast and no screen opens.
            if (!UserSession.isLoggedIn())
            {
                ToastUtils.showError(R.string.toast_login_not);
            }
            else
            {
                int msgType;
                final Intent intent = new Intent();
                // The row position selects both the target screen and the message type 0 to 3; any
                // other position does nothing.
                switch (position)
                {
                    case 0:
                        msgType = 0;
                        intent.setClass(getActivity(), SystemNoticeActivity.class);
                        break;
                    case 1:
                        msgType = 1;
                        intent.setClass(getActivity(), CommentNoticeActivity.class);
                        ((MainActivity) activity).markNoticeRead(msgType);
                        break;
                    case 2:
                        msgType = 2;
                        intent.setClass(getActivity(), NoticeCorrelationActivity.class);
                        ((MainActivity) activity).markNoticeRead(msgType);
                        break;
                    case 3:
                        msgType = 3;
                        intent.setClass(getActivity(), CircleNoticeActivity.class);
                        if (item instanceof NotifyMessageBean)
                        {
                            // The circle screen also receives the item's detail strings under
                            // "data" when the item is a NotifyMessageBean.
                            intent.putStringArrayListExtra("data", ((NotifyMessageBean) item).getDetail());
                        }
                        ((MainActivity) activity).markNoticeRead(msgType);
                        break;
                    default:
                        return;
                }

                // Only a category with unread items is cleared and reloaded by type, so opening a
                // category that is already read sends no request.
                if (this.adapter.hasUnread(msgType))
                {
                    clearBadge(msgType);
                    presenter.loadNoticesByType(msgType);
                }
                // The tab badge goes off once the adapter reports nothing unread in any category.
                if (!this.adapter.hasAnyUnread())
                {
                    if (activity instanceof MainActivity)
                    {
                        ((MainActivity) activity).setDiscussBadge(false);
                    }
                }

                // The screen opens after the counts are cleared, then MainActivity is asked to
                // refresh its badges.
                startActivity(intent);

                ((MainActivity) activity).refreshBadges();
            }
        });
        // Each push type has its own handler; a login change only switches between the list and
        // the placeholder and does not reload notices.
        addSubscription(RxBus.getInstance().toObservable(UserMessageEvent.class).subscribe(event -> onCommentEvent(event)));
        addSubscription(RxBus.getInstance().toObservable(EmptyMessageEvent.class).subscribe(event -> onCorrelationEvent(event)));
        addSubscription(RxBus.getInstance().toObservable(ContentMessageEvent.class).subscribe(event -> onNoticeEvent(event)));
        addSubscription(RxBus.getInstance().toObservable(TextMessageEvent.class).subscribe(event -> onCircleEvent(event)));
        addSubscription(RxBus.getInstance().toObservable(FlagEvent.class).subscribe(event -> updateLoginState()));
    }
}
