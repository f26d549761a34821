/*
 * Shows whether the user may create a circle for free or by paying from their balance, then opens
 * CircleCreateInfoActivity with the matching type. start packs a result code and an award amount
 * into the intent, and initView passes them to updateRegisterState. That method sets the free
 * button's look and, before the daily opening hour, schedules a main-thread task that sets
 * canRegister when the hour arrives. onClick reads canRegister, registerCode and balance to show a
 * hint or an error, or to open the info screen and finish.
 */
package com.allaren.hairball.business.circle.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.allaren.base.ServerClock;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.model.entity.circle.CircleCreateCompetenceBean;
import com.allaren.hairball.widget.dialog.CreateHintDialog;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.Calendar;
import java.util.Date;

import rx.Subscription;

public class CircleCreateQualificationActivity extends BaseActivity implements View.OnClickListener {

    private TextView moneyRegisterButton;

    private TextView freeRegisterButton;

    private View freeCreateLayout;

    /**
     * Award amount from the intent; it is shown as the balance and compared with 1050 before a
     * paid creation.
     */
    private float balance;

    private TextView surplusView;

    /**
     * Result code from the intent: 599 hides the free section, and onClick gives 600 and 601 their
     * own responses.
     */
    private int registerCode;

    /**
     * Pending opening-time task, kept so that a later updateRegisterState can cancel it before
     * scheduling another.
     */
    private Subscription countDownSubscription;

    /**
     * True once the free round is open, either at setup or when the scheduled task runs.
     */
    private boolean canRegister;

    public static void start(Activity activity, CircleCreateCompetenceBean circleCreateCompetenceBean) {
        // A null bean yields code 599 and award 0, so the free section is hidden and the balance
        // shows 0.0.
        float awardNum = 0;
        int code = 599;
        if (circleCreateCompetenceBean != null) {
            awardNum = circleCreateCompetenceBean.getAward();
            code = circleCreateCompetenceBean.getCode();
        }
        Intent intent = new Intent(activity, CircleCreateQualificationActivity.class);
        intent.putExtra("type", code);
        intent.putExtra("total", awardNum);
        activity.startActivity(intent);
        if (activity instanceof com.allaren.base.ui.BaseActivity) {
            ((com.allaren.base.ui.BaseActivity) activity).animateFadeRightIn();
        }
    }

    @Override
    protected boolean isTitleBarEnabled() {
        return true;
    }

    private void updateRegisterState(int code, float total) {
        balance = total;
        registerCode = code;
        if (code == 599) {
            freeCreateLayout.setVisibility(View.GONE);
        } else {
            freeCreateLayout.setVisibility(View.VISIBLE);
            // If the round is open now, the button reads as ready, though code 601 still gets the
            // disabled look. If not, the button gets the disabled look and a task is scheduled for
            // the opening moment.
            canRegister = isRoundOpen();
            if (canRegister) {
                freeRegisterButton.setText("开始抢注");
                if (code == 601) {
                    freeRegisterButton.setBackgroundResource(R.drawable.ic_circle_create_btn_disable);
                    freeRegisterButton.setTextColor(getResources().getColor(R.color.text_circle_create_disable));
                } else {
                    freeRegisterButton.setBackgroundResource(R.drawable.ic_circle_create_btn_normal);
                    freeRegisterButton.setTextColor(getResources().getColor(R.color.text_circle_create_normal));
                }
            } else {
                freeRegisterButton.setBackgroundResource(R.drawable.ic_circle_create_btn_disable);
                freeRegisterButton.setText("13:00开抢");
                freeRegisterButton.setTextColor(getResources().getColor(R.color.text_circle_create_disable));
                // Cancels an earlier pending task so that two cannot fire.
                if (countDownSubscription != null && !countDownSubscription.isUnsubscribed()) {
                    countDownSubscription.unsubscribe();
                }
                // The delay comes from getMillisUntilOpening. When it fires, free creation is allowed and
                // the button takes the normal look, except that code 601 keeps the disabled look.
                countDownSubscription = TaskScheduler.scheduleDelayedOnMain(() -> {
                    canRegister = true;
                    boolean disabledLook = registerCode == 601;
                    freeRegisterButton.setBackgroundResource(disabledLook ? R.drawable.ic_circle_create_btn_disable : R.drawable.ic_circle_create_btn_normal);
                    freeRegisterButton.setText("开始抢注");
                    freeRegisterButton.setTextColor(getResources().getColor(disabledLook ? R.color.text_circle_create_disable : R.color.text_circle_create_normal));
                }, getMillisUntilOpening());
                addSubscription(countDownSubscription);
            }
        }
        // balance + "" prints the float in its default form: 1050 becomes 你的余额：1050.0MQT.
        surplusView.setText(String.format("你的余额：%sMQT", balance + ""));
    }


    /**
     * Open from 13:00 until midnight by the server clock's hour in the default Calendar; from
     * 00:00 to 12:59 this returns false.
     */
    private boolean isRoundOpen() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ServerClock.getInstance()
                                    .getDate());
        return calendar.get(Calendar.HOUR_OF_DAY) >= 13;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TextView) findViewCached(R.id.tv_title)).setText("创建圈子");
        freeRegisterButton = findViewById(R.id.btn_circle_free_register);
        moneyRegisterButton = findViewById(R.id.btn_circle_money_register);
        freeCreateLayout = findViewById(R.id.layout_free_create);
        surplusView = findViewById(R.id.tv_surplus);
        TextView firstTextView = findViewById(R.id.tv_first_title);


        SpannableStringBuilder style = new SpannableStringBuilder();
        ForegroundColorSpan span = new ForegroundColorSpan(0xFFFFFA2B);
        String firstTitle = "每天13:00开放10个创建圈子的名额，免费福利，先到先得";
        style.append(firstTitle);
        // Indices 2 to 7 colour exactly "13:00" in firstTitle.
        style.setSpan(span, 2, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        firstTextView.setText(style);
        // Missing extras fall back to 599 and 0, the same values start uses for a null bean.
        updateRegisterState(getIntent().getIntExtra("type", 599), getIntent().getFloatExtra("total", 0));

        setClickListeners(this, R.id.btn_circle_free_register, R.id.btn_circle_money_register);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_circle_create_qualification;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_circle_free_register:
                // The !canRegister check comes first, so before opening time every code gets the
                // first hint. Once open, 600 gets the second hint and 601 only an error toast,
                // whose break leaves the switch before the dialog line.
                if (!canRegister || registerCode == 601 || registerCode == 600) {
                    String title;
                    String content;
                    if (!canRegister) {
                        title = getResources().getString(R.string.circle_create_hint_one_title);
                        content = getResources().getString(R.string.circle_create_hint_one_content);
                    } else if (registerCode == 600) {
                        title = getResources().getString(R.string.circle_create_hint_two_title);
                        content = getResources().getString(R.string.circle_create_hint_two_content);
                    } else {
                        ToastUtils.showError("朋友，给别人留个发财的机会吧!");
                        break;
                    }
                    new CreateHintDialog(self, title, content).show();
                } else {
                    // Free creation passes true, which CircleCreateInfoActivity turns into circle
                    // type 1; finish removes this screen from the back stack.
                    CircleCreateInfoActivity.start(this, true);
                    finish();
                }
                break;

            case R.id.btn_circle_money_register:

                // Paid creation needs a balance of at least 1050; the free-round state is not
                // consulted here.
                if (balance < 1050) {
                    ToastUtils.showError("余额不足，多赚点奖励再来吧");
                    break;
                }
                CircleCreateInfoActivity.start(this, false);
                finish();
                break;
        }
    }

    /**
     * Returns the milliseconds from the device clock's current time to the next 13:00. That is
     * today's 13:00 if the hour is before 13, otherwise midnight today plus 37 hours. At 10:30:00
     * it is 9,000,000; at 15:00:00 it is 79,200,000. It prints the current time and the result to
     * standard output.
     */
    public long getMillisUntilOpening() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        System.out.println("当前时间: " + calendar.toString() + "\r\n 时间戳:" + calendar.getTimeInMillis());

        Calendar calStart = Calendar.getInstance();//结束点
        calStart.setTime(calendar.getTime());
        long subTime = 0;

        if (hour < 13) {
            calStart.set(Calendar.HOUR_OF_DAY, 13);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            calStart.set(Calendar.MILLISECOND, 0);
            subTime = calStart.getTimeInMillis() - calendar.getTimeInMillis();
            System.out.println("    ----当前时间还没发生");
        } else {
            calStart.set(Calendar.HOUR_OF_DAY, 0);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            calStart.set(Calendar.MILLISECOND, 0);
            // (13 + 24) hours is 133,200,000 ms, within int range, so the int product does not
            // overflow before it is widened.
            subTime = calStart.getTimeInMillis() + (13 + 24) * 60 * 60 * 1000 - calendar.getTimeInMillis();
            System.out.println("    ----当前时间已经过去");
        }
        // The hours, minutes and seconds split only feeds the printed text. For example, 9,000,000
        // ms gives 150 minutes, 2 hours, 1,800,000 ms left over, 30 minutes and 0 seconds.
        long totalMinutes = subTime / (60 * 1000);
        long hours = totalMinutes / 60;
        long restMillis = subTime - hours * 60 * 60 * 1000;
        long minutes = restMillis / (60 * 1000);
        long seconds = (subTime - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / 1000;
        String leftTime = hours + "   小时, " + minutes + " 分钟 " + seconds + " 秒";
        System.out.println("结果: " + leftTime);
        return subTime;
    }
}
