/*
 * Hosts a CircleListTopFragment for one circle and keeps the title bar in step with changes to the
 * circle's name. The circle arrives either as a full CircleBasicInformationBean or as an id and
 * name through startById. isCreateAllowed reads these extras into fields. initView sets up the
 * status bar, the title and an RxBus subscription, and initData builds the fragment from the bean
 * when present, otherwise from the id. Change events about this circle from other senders update
 * the title.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;

import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.toast.ToastUtils;

/**
 * 兽圈详情
 */
public class CircleDetailActivity extends BaseActivity {

    private CircleBasicInformationBean circleBean;

    /**
     * -1 when neither an id extra nor a bean supplied an id.
     */
    private int circleId;

    private String circleName;

    private boolean isFirstCreate;

    private TextView titleView;

    CircleListTopFragment contentFragment;

    public static void startById(@NonNull com.allaren.base.ui.BaseActivity activity, int id, String name) {
        // Ids below 1 show a toast and start nothing.
        if (id < 1) {
            ToastUtils.showToast("无法跳转圈子");
        } else {
            Intent intent = new Intent(activity, CircleDetailActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            activity.startActivity(intent);
            activity.animateFadeRightIn();
        }
    }

    public static void start(@NonNull com.allaren.base.ui.BaseActivity activity, @NonNull CircleBasicInformationBean bean) {
        startWithFirstCreate(activity, bean, false);
    }

    /**
     * firstCreate is passed on to CircleListTopFragment to mark the visit right after creation.
     */
    public static void startWithFirstCreate(@NonNull com.allaren.base.ui.BaseActivity activity, @NonNull CircleBasicInformationBean bean, boolean firstCreate) {
        Intent intent = new Intent(activity, CircleDetailActivity.class);
        intent.putExtra("data", bean);
        intent.putExtra("is_first_create", firstCreate);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    /**
     * Applies only type 1 events for this circleId whose message is not this class's own name. The
     * title is set only when the new name differs from the current one.
     */
    private void onCircleInfoChanged(CircleInfoChangeEvent event) {
        if (event != null && event.getTargetId() == circleId && !event.getMessage()
                                                                      .equals(getClass().getName()) && event.getChangeType() == 1) {
            CircleBasicInformationBean newCircleBean = event.getCircle();
            if (newCircleBean != null && newCircleBean.getId() == newCircleBean.getId()) {
                String name = newCircleBean.getName();
                if (!titleView.getText()
                               .toString()
                               .equals(name)) {
                    titleView.setText(name);
                }
            }
        }
    }

    @Override
    protected boolean isTitleBarEnabled() { return true;}

    @Override
    protected void initView(Bundle savedInstanceState) {
        // On KitKat and later, the status bar is made transparent and the body view is adjusted
        // for it.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewCached(R.id.layout_body));
        }
        titleView = findViewCached(R.id.tv_title);
        titleView.setText(circleName);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        // Every CircleInfoChangeEvent posted on RxBus is passed to onCircleInfoChanged; the
        // subscription is handed to addSubscription.
        addSubscription(RxBus.getInstance()
                             .toObservable(CircleInfoChangeEvent.class)
                             .subscribe(circleInfoChangeEvent -> {
                                 onCircleInfoChanged(circleInfoChangeEvent);
                             }));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The bean path passes isFirstCreate on. The id path builds the fragment from circleId
        // alone, which is -1 when only a name was supplied.
        if (circleBean != null) {
            circleName = circleBean.getName();
            contentFragment = CircleListTopFragment.newInstanceWithFlag(this, circleBean, isFirstCreate);
        } else {
            contentFragment = CircleListTopFragment.newInstanceById(this, circleId);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_replace, contentFragment);//这个方法的第二个参数我们传入一个Fragment实例就OK啦
        transaction.commit();
        // Marks the fragment as visible right after its transaction is committed.
        contentFragment.setUserVisibleHint(true);
    }

    @Override
    protected boolean isCreateAllowed() {
        // Accepts the launch if any of three extras is usable: a bean, an id other than -1, or a
        // non-empty name. A bean's name replaces the name extra, and the bean's id is used only
        // when no id extra came. For example, startWithFirstCreate sends only the bean, so
        // circleId becomes the bean's id. The base check must also pass.
        boolean isValid = false;
        Parcelable parcelable = getIntent().getParcelableExtra("data");
        circleId = getIntent().getIntExtra("id", -1);
        circleName = getIntent().getStringExtra("name");
        if (parcelable instanceof CircleBasicInformationBean || circleId != -1 || !TextUtils.isEmpty(circleName)) {
            isValid = true;
            circleBean = (CircleBasicInformationBean) parcelable;
            if (circleBean != null) {
                circleName = circleBean.getName();
                if (circleId == -1) {
                    circleId = circleBean.getId();
                }
            }
            isFirstCreate = getIntent().getBooleanExtra("is_first_create", false);
        }

        return isValid && super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_circle_detail;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    @NonNull
    public RectF getBounds() {
        // Moves the top edge of the base bounds down by the status bar height.
        RectF rectF = super.getBounds();
        rectF.top += StatusBarUtils.getStatusBarHeight(App.appContext);
        return rectF;
    }

}
