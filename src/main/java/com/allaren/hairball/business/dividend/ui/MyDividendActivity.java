/*
 * Shows the user's earnings header, which toggles between an MQT dividend view and a cash balance
 * view, above a paged ranking list. The first three ranks are also shown in dedicated header
 * views. Pages of 10 come from DividendApi.getRankList. Page 1 refreshes the header figures from
 * the response info and replaces the list, while later pages merge into it. Exchanging dividends
 * goes through a confirm dialog and exchangeAward, which moves the amounts locally, updates the
 * session user and posts a count-change event. A result with request code 27 updates balance and
 * withdrawal totals.
 */
package com.allaren.hairball.business.dividend.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;

import com.allaren.base.widget.recycler.decoration.DividerDecoration;

import com.allaren.hairball.business.dividend.adapter.DividendRankAdapter;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.HairballHeaderActivity;
import com.allaren.hairball.business.dividend.view.DividendRankingTopView;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.UserCenterCountChangeEvent;
import com.allaren.hairball.model.response.DividendRankResponse;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.ListUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;

import com.allaren.hairball.data.UserSession;

import com.allaren.hairball.network.api.DividendApi;

import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;

import com.allaren.hairball.business.dividend.view.ExchangeDialog;

import com.allaren.hairball.widget.header.CircleHeader;

import com.allaren.hairball.widget.toast.ToastUtils;

import com.allaren.base.util.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的/排行榜 收益
 */
public class MyDividendActivity extends HairballHeaderActivity implements View.OnClickListener {

    private TextView btnMqt, btnDividend;//MQT按钮 / 分红按钮
    private TextView tvSmallDes;//小标题：当前可分红 / 当前余额
    private TextView tvMqtValid;//可分红数量 / 当前余额
    private TextView tvMqtHistory;//待分红及累计已分红 / 累计提现
    private TextView btnConvertMoney;//获取分红 / 提现
    private View headerView;
    /**
     * Read from the "type" extra in isCreateAllowed, defaulting to true (MQT view) when the extra
     * is missing.
     */
    private boolean isMyEarnings;//true 显示MQT分红，false 显示余额
    /**
     * The six figures below are filled by applyInfo from page-1 responses and adjusted locally by
     * exchangeAward and onActivityResult.
     */
    private float exchangeableAward = 0;//可兑换分红
    private float unchangeableAward = 0;//未兑换分红
    private float changedAward = 0;//已兑换分红
    private float balance = 0;
    private float alreadyCashMoney = 0, exchangeableMoney = 0;

    /**
     * The page last requested; loadPage restores the previous value on error, so a retry asks for
     * the same page again.
     */
    private int currentPage;

    private List<DividendRankResponse.ListBean> rankList = new ArrayList<>();
    private DividendRankingTopView rankFirstView;
    private DividendRankingTopView rankSecondView;
    private DividendRankingTopView rankThirdView;

    @Override
    protected HeaderAndFooterAdapter createAdapter() {
        return buildAdapter();
    }

    public static void start(BaseActivity sourceActivity, boolean isMyEarnings) {
        // A null source gives a toast instead of a crash; no activity is started.
        if (sourceActivity == null) {
            ToastUtils.showToast("打开失败, 重启再试");
            return;
        }

        Intent intent = new Intent(sourceActivity.getApplicationContext(), MyDividendActivity.class);
        intent.putExtra("type", isMyEarnings);
        sourceActivity.startActivity(intent);
        sourceActivity.animateFadeRightIn();
    }

    @Override
    protected boolean isCreateAllowed() {
        isMyEarnings = getIntent().getBooleanExtra("type", true);
        return super.isCreateAllowed();
    }

    @Override
    protected View createHeaderView() {

        // Inflated without a parent, so RecyclerView layout params are set by hand to keep the
        // header full width.
        headerView = getLayoutInflater().inflate(R.layout.layout_head_dividend_my_earnings, null, false);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rankFirstView = headerView.findViewById(R.id.rank_first);
        rankSecondView = headerView.findViewById(R.id.rank_second);
        rankThirdView = headerView.findViewById(R.id.rank_three);
        btnMqt = headerView.findViewById(R.id.btn_mqt);//MQT按钮
        btnDividend = headerView.findViewById(R.id.btn_dividend);//分红按钮
        tvSmallDes = headerView.findViewById(R.id.tv_small_des);//当前可分红 or 当前余额
        tvMqtValid = headerView.findViewById(R.id.tv_mqt_valid);//可分红数量 or 当前余额
        tvMqtHistory = headerView.findViewById(R.id.tv_mqt_history);//待分红及累计已分红 or 累计提现
        btnConvertMoney = headerView.findViewById(R.id.btn_convert_money);//获取分红 或者 提现 按钮
        tvMqtValid.setTypeface(Typeface.DEFAULT_BOLD);
        btnDividend.setOnClickListener(this);
        btnMqt.setOnClickListener(this);
        btnConvertMoney.setOnClickListener(this);
        // With init = true, the views are only rendered in the current mode and the mode is not
        // flipped.
        refreshViews(isMyEarnings, true);
        return headerView;
    }

    private void applyInfo(DividendRankResponse.InfoBean info) {
        // A missing info block zeroes all six figures, so the header shows 0 rather than values
        // left from an earlier load.
        if (info == null) {
            exchangeableAward = unchangeableAward = changedAward = balance = alreadyCashMoney = exchangeableMoney = 0;
        } else {
            exchangeableAward = info.getExchangeableAward();
            unchangeableAward = info.getUnchangeableAward();
            changedAward = info.getChangedAward();
            balance = info.getBalance();
            alreadyCashMoney = info.getAlreadyCashMoney();
            exchangeableMoney = info.getExchangeableMoney();
        }
        refreshViews(isMyEarnings, true);
    }

    private void refreshViews(boolean isMyEarnings, boolean init) {
        // For a non-init call the argument must equal the current mode, and the call then flips
        // it. For example, in MQT mode (true), refreshViews(true, false) switches to balance,
        // while refreshViews(false, false) returns at once.
        if (!init && isMyEarnings == !this.isMyEarnings) {
            return;
        }

        if (!init) {
            this.isMyEarnings = !this.isMyEarnings;
        }

        // The mode flip above has already happened, so a call made before the header views exist
        // changes the mode but renders nothing.
        if (btnMqt == null || btnDividend == null || tvMqtHistory == null || tvMqtValid == null || tvSmallDes == null || btnConvertMoney == null) {
            return;
        }
        tvSmallDes.setText(this.isMyEarnings ? "当前可分红 (MQT)" : "当前余额");
        tvMqtValid.setText(NumFormatUtils.formatTwoDecimals(this.isMyEarnings ? exchangeableAward : balance));
        tvMqtHistory.setText(this.isMyEarnings ? "待分红  +" + NumFormatUtils.formatTwoDecimals(unchangeableAward) + "    累计已分红  +" + NumFormatUtils.formatTwoDecimals(changedAward) : "累计提现  +" + NumFormatUtils.formatTwoDecimals(alreadyCashMoney));
        btnConvertMoney.setText(this.isMyEarnings ? "获取分红" : "提现");
        // The active tab's text is white and the inactive one uses the pale purple.
        btnMqt.setTextColor(this.isMyEarnings ? Color.WHITE : 0xFFCAB5FF);
        btnDividend.setTextColor(this.isMyEarnings ? 0xFFCAB5FF : Color.WHITE);
    }


    protected DividendRankAdapter buildAdapter() {
        // Created once and kept; it wraps rankList directly, so list changes must be followed by
        // an adapter notify call.
        if (adapter == null) {
            adapter = new DividendRankAdapter(this, getRecyclerView(), rankList);
        }
        return (DividendRankAdapter) adapter;
    }

    //因为有前3名因此 底部头部都有margin 不添加分割线
    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Draws a line colour only for positions from 1 up to size - 4. For example, with 13
        // entries, positions 1 to 9 get the line and the rest are transparent.
        return new DividerDecoration.Builder(this)
                .setMargin((int) AppUtils.dpToPx(5), 0)
                .setSize((int) AppUtils.dpToPx(0.5f))
                .setColorProvider((position, parent) -> position > 0 && position < (rankList.size() - 3) ? getResources().getColor(R.color.global_split_line_light) : Color.TRANSPARENT)
                .build();
    }

    @Override
    protected void bindStatusView(CommonStatusView csv) {
        // Blank texts with a transparent colour hide the status view's empty, error and no-network
        // messages.
        csv.setEmptyContent("", "", R.color.transparent);
        csv.setErrorContent("", "", R.color.transparent);
        csv.setNoNetworkContent("", "", R.color.transparent);
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    @Override
    public void onLoadMore() {
        loadPage(currentPage + 1);
    }


    private void loadPage(final int page) {
        // Kept so onError can roll currentPage back.
        int prePage = currentPage;
        currentPage = page;
        addSubscription(DividendApi.getRankList(page, 10, new ErrorHandlingSubscriber(App.appContext) {
            @Override
            public void onNext(Object o) {
                handleResponse((DividendRankResponse) o);
            }

            public void handleResponse(DividendRankResponse response) {
                // Calls the base subscriber's handling before the response is used here.
                super.onNext(response);

                List<DividendRankResponse.ListBean> list = response.getList();
                // A null list ends loading and hides load-more without applying the info block or
                // touching rankList.
                if (list == null) {
                    onLoadComplete(0, false);
                    ((DividendRankAdapter) adapter).hideLoadMore();
                    return;
                }

                // Page 1 replaces all data: header figures, the full list and the top-three views.
                if (page == 1) {
                    applyInfo(response.getInfo());
                    ((DividendRankAdapter) adapter).hideLoadMore();

                    onLoadComplete(1500L, false);
                    rankList.clear();
                    rankList.addAll(list);
                    ((DividendRankAdapter) adapter).notifyDataSetChanged();
                    bindRankTop(list);
                } else {
                    // An empty later page shows the end message; currentPage stays at the page
                    // that came back empty.
                    if (list.isEmpty()) {
                        ((DividendRankAdapter) adapter).showEndMessage("没有更多内容");
                    } else {
                        ((DividendRankAdapter) adapter).resetLoadMore();

                        // Every replaced item and inserted range is passed to updateRange so only
                        // those rows refresh.
                        ListUtils.mergeList(rankList, list, false, new ListUtils.OnChangeListener() {
                            @Override
                            public void onItemReplaced(int position) {
                                ((DividendRankAdapter) adapter).updateRange(position, 1);
                            }

                            @Override
                            public void onItemRangeInserted(int position, int count) {
                                ((DividendRankAdapter) adapter).updateRange(position, count);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                MyDividendActivity.this.currentPage = prePage;
                // A failed first page ends the refresh with the error flag; a failed later page
                // offers click-to-load instead.
                if (page == 1) {
                    onLoadComplete(0, true);
                } else {
                    ((DividendRankAdapter) adapter).showClickToLoad();
                }
            }

        }));

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_dividend_my_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.tv_title)).setText("我的收益");
        // On notched screens the status bar is made transparent and the title bar is padded down
        // below it.
        if (UiUtils.hasNotch(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.setTopPaddingForStatusBar(self, findViewById(R.id.layout_title_bar));
        }
        setClickListeners(this, R.id.btn_look_detail, R.id.btn_look_query);

        // Tapping the title opens the same exchange dialog as the convert button, in either mode,
        // but only when there is something to exchange.
        findViewCached(R.id.tv_title).setOnClickListener(view -> {
            if (exchangeableAward <= 0) {
                ToastUtils.showToast("没有可分红的MQT");
                return;
            }
            ExchangeDialog dialog = new ExchangeDialog(this, exchangeableAward, exchangeableMoney);
            dialog.setListener(new ExchangeDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    exchangeAward();
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        });
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        if (getSwipeRefreshLayout() != null) {
            CircleHeader headerView = new CircleHeader(this, false, true);
            getSwipeRefreshLayout().setHeaderView(headerView);
        }
        // The first refresh starts 300 ms later on the main thread instead of directly in
        // initView.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(this::startRefresh, 300));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_look_detail:
                //交易明细
                UserAwardDetailActivity.start(this);
                break;
            case R.id.btn_look_query:
                //分红答疑
                WebActivity.start(MyDividendActivity.this, "http://app.example/statics/bonus_qa.html", "分红答疑");
                break;
            case R.id.btn_mqt:
                //MQT
                if (!isMyEarnings) {
                    refreshViews(false, false);
                }
                break;
            case R.id.btn_dividend:
                //分红金钱
                if (isMyEarnings) {
                    refreshViews(true, false);
                }
                break;
            case R.id.btn_convert_money:
                //获取分红 / 提现
                if (isMyEarnings) {
                    if (exchangeableAward <= 0) {
                        ToastUtils.showToast("没有可分红的MQT");
                        return;
                    }

                    ExchangeDialog dialog = new ExchangeDialog(this, exchangeableAward, exchangeableMoney);
                    dialog.setListener(new ExchangeDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            exchangeAward();
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    User user = UserSession.getCurrentUser();
                    if (user == null) {
                        ToastUtils.showToast("获取登录状态异常!");
                        return;
                    }
                    WithdrawDepositsActivity.start(this, user.getSignInCount(), alreadyCashMoney, balance);
                }
                break;
        }
    }

    /**
     * Applies the exchange locally. For example, 10 MQT exchangeable with 5.0 money makes
     * changedAward +10 and balance +5.0, with both exchangeable values reset to 0.
     */
    private void exchangeAward() {
        changedAward += exchangeableAward;
        exchangeableAward = 0;
        balance += exchangeableMoney;
        exchangeableMoney = 0;
        // Called from MQT mode, this flips the header to the balance view showing the new balance.
        refreshViews(true, false);
        User user = UserSession.getCurrentUser();
        if (user != null) {
            user.setExchangeableAward(0);
            user.setBalance(balance);
            // The session user is written back and an event is posted so other screens holding the
            // counts can refresh.
            UserSession.setCurrentUser(user);
            RxBus.getInstance().post(new UserCenterCountChangeEvent(UserCenterCountChangeEvent.TYPE_FOURTH));
        }
    }



    private void bindRankTop(List<DividendRankResponse.ListBean> list) {
        // Makes sure the three rank views exist before they are reset.
        if (headerView == null) {
            createHeaderView();//初始化headerView
        }
        // Clears all three views first, so an empty or short list leaves the unused slots blank.
        rankFirstView.resetContent();
        rankSecondView.resetContent();
        rankThirdView.resetContent();
        if (list == null || list.isEmpty()) {
            return;
        }
        // Binds at most the first three entries. With fewer entries, the unused top views stay
        // cleared.
        for (int i = 0; i < 3; i++) {
            if (list.size() - 1 < i) {
                break;
            }
            DividendRankResponse.ListBean bean = list.get(i);
            if (i == 0) {
                rankFirstView.resetContent();
                rankFirstView.bindRanking(bean.getHeadUrl(), bean.getNickName(), bean.getMoney());
            } else if (i == 1) {
                rankSecondView.resetContent();
                rankSecondView.bindRanking(bean.getHeadUrl(), bean.getNickName(), bean.getMoney());
            } else {
                rankThirdView.resetContent();
                rankThirdView.bindRanking(bean.getHeadUrl(), bean.getNickName(), bean.getMoney());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras missing from the result read as -1 and are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 27) {
            float alreadyCashMoney = data.getFloatExtra("history", -1);
            float validMoney = data.getFloatExtra("valid", -1);
            // Updates only when both values differ from the current ones. For example, a balance
            // of 20 becoming 15 and a cash total of 5 becoming 10 qualifies, but a change to just
            // one of them does not.
            if (validMoney != -1 && alreadyCashMoney != -1 && validMoney != this.balance &&
                    alreadyCashMoney != this.alreadyCashMoney) {//有变化刷新
                this.alreadyCashMoney = alreadyCashMoney;
                this.balance = validMoney;
                // init = true re-renders in the current mode without flipping it; the handled
                // result does not reach the superclass.
                refreshViews(true, true);
                return;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
