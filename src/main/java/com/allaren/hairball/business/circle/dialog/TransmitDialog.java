/*
 * Shows a bottom dialog listing the user's circles so that one article (a ListTopBean) can be
 * forwarded into a chosen circle. The static show checks login state, the article id and the
 * circle list before it builds the dialog. createView inflates the layout, and onContentViewReady
 * then calls setupViews to wire the list and the tap handler. Tapping a circle fetches the
 * article's detail JSON, adds the circle's id as "groupId" and posts that JSON to the forward
 * endpoint. Each network callback ends by dismissing, and dismiss hides the host activity's
 * loading indicator when there is one.
 */
package com.allaren.hairball.business.circle.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.RxBus;
import com.allaren.base.widget.refresh.SwipeRefreshLayout;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.adapter.CircleTransmitAdapter;
import com.allaren.hairball.business.main.ui.CircleTabFragment;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.base.BottomDialog;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.List;

public class TransmitDialog extends BottomDialog {

    /**
     * Circle list taken from CircleTabFragment.getCircles() and handed straight to the adapter as
     * its data.
     */
    private final List<CircleBasicInformationBean> circles;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CircleTransmitAdapter adapter;

    private final ListTopBean transmitBean;

    /**
     * Set only when the context is a BaseActivity; otherwise it stays null and no loading
     * indicator is shown or hidden.
     */
    private BaseActivity hostCallback;

    public TransmitDialog(@NonNull Context context, @NonNull List<CircleBasicInformationBean> circles, ListTopBean transmitBean) {
        super(context, R.style.transparent_dialog);

        this.circles = circles;
        this.transmitBean = transmitBean;
        if (context instanceof BaseActivity) {
            this.hostCallback = (BaseActivity) context;
        }
    }

    @Nullable
    public static TransmitDialog show(Activity activity, ListTopBean transmitBean) {
        if (!UserSession.isLoggedIn()) {
            ToastUtils.showToast("请先登录");
            return null;
        }

        if (transmitBean == null || TextUtils.isEmpty(transmitBean.getId())) {
            ToastUtils.showToast("文章获取失败");
            return null;
        }

        List<CircleBasicInformationBean> circles = CircleTabFragment.getCircles();
        if (circles.isEmpty()) {
            ToastUtils.showToast("没有可以转发的圈子");
            return null;
        }

        TransmitDialog dialog = new TransmitDialog(activity, circles, transmitBean);
        dialog.show();
        return dialog;
    }

    private void setupViews() {
        this.recyclerView = findViewById(R.id.recycler_view);

        // Vertical list built on the application context rather than the dialog's context.
        this.recyclerView.setLayoutManager(new FixLinearLayoutManager(App.appContext, LinearLayoutManager.VERTICAL, false));
        this.adapter = new CircleTransmitAdapter(getContext(), recyclerView, circles);
        this.recyclerView.setAdapter(adapter);
        adapter.showLoadFailed("", false);

        // Offline taps show a toast and return; the dialog stays open so the user can try again.
        adapter.setOnItemClickListener((item, view, position) -> {
            if (!NetworkStateUtils.isNetworkConnected(getContext())) {
                ToastUtils.showToast(getContext().getString(R.string.network_non));
                return;
            }

            // Turned on before the request and turned off again in dismiss, which every callback
            // below reaches.
            if (hostCallback != null) {
                hostCallback.showLoading();
            }

            // Two chained requests. First the article's simple detail is fetched as a raw JSON
            // string, and only that string is forwarded, with the target circle added to it.
            HairballApi.getCircleContentDetailSimple(transmitBean.getId(), new LoadingSubscriber<String>(App.appContext) {

                @Override
                public void onNext(String response) {
                    super.onNext(response);
                    if (TextUtils.isEmpty(response)) {
                        ToastUtils.showToast("文章为空, 转发失败");
                        TransmitDialog.this.dismiss();
                        return;
                    }

                    // The adapter is built over circles, so the tapped item is cast to the circle
                    // type.
                    final CircleBasicInformationBean circle = (CircleBasicInformationBean) item;
                    JSONObject jsonObject = JSON.parseObject(response);
                    // Captured as a final local so the nested forward callback can post it in the
                    // event.
                    final int groupId = circle.getId();
                    jsonObject.put("groupId", groupId);

                    HairballApi.forwardCircleContent(jsonObject, new LoadingSubscriber<String>(App.appContext, true) {

                        @Override
                        public void onNext(String response) {
                            super.onNext(response);

                            ToastUtils.showToast("转发成功");

                            ListTopBean forwardBean;
                            try {
                                // A JSON round-trip makes a separate copy so that raising the
                                // count does not change transmitBean. For example, a count of 5
                                // becomes 6 on the copy while transmitBean keeps 5. If the copy
                                // fails, the original object is raised instead.
                                forwardBean = JSON.parseObject(JSON.toJSONString(transmitBean), ListTopBean.class);
                            } catch (Exception e) {
                                forwardBean = transmitBean;
                            }

                            forwardBean.setTranspondCount(forwardBean.getTranspondCount() + 1);

                            // 通知转发圈子的信息变化
                            RxBus.getInstance().post(new CircleInfoChangeEvent(2, groupId,
                                    null, TransmitDialog.class.getName()));
                            // 通知显示列表中转发数变化
                            RxBus.getInstance().post(new CircleInfoChangeEvent(4, forwardBean.getGroupId(),
                                    forwardBean, TransmitDialog.class.getName()));

                            TransmitDialog.this.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            TransmitDialog.this.dismiss();
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    ToastUtils.showToast("文章获取失败, 稍后再试");
                    TransmitDialog.this.dismiss();
                }
            });
        });

        // The list is fixed, so pull-to-refresh is switched off.
        setRefreshEnabled(false);
    }

    @Override
    protected int getHeight() {
        // Half of getScreenHeight(). For example, 1920 gives 960.
        return (int) (UiUtils.getScreenHeight() * 0.5f);
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        return View.inflate(context, R.layout.dialog_circle_transmit, null);
    }

    @Override
    protected void onContentViewReady(View view) {
        super.onContentViewReady(view);
        setupViews();
    }

    protected void setRefreshEnabled(boolean enabled) {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    /**
     * Looks up swipe_refresh lazily and caches it; the result may be null, which is why
     * setRefreshEnabled checks it.
     */
    protected SwipeRefreshLayout getRefreshLayout() {
        if (refreshLayout == null) {
            this.refreshLayout = findViewById(R.id.swipe_refresh);
        }
        return refreshLayout;
    }

    @Override
    public void dismiss() {
        if (hostCallback != null) {
            hostCallback.hideLoading();
        }
        super.dismiss();
    }
}
