/*
 * Shows why a circle was hidden and lets its owner report that the problem is fixed. The reason, a
 * type and an id come in through the intent, and isCreateAllowed refuses to open without a reason
 * or a positive id. A type of 1 opens with the button already in its pending state. Otherwise a
 * tap calls markInteractiveMsgRead with the id, switches the button to the same pending look, and
 * posts a CodeEvent carrying that id on RxBus.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.model.event.message.CodeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CircleViolationExplainActivity extends com.allaren.hairball.base.BaseActivity
{
    private TextView commitButton;
    private TextView bodyView;
    private String reason;
    private int violationType;
    private int violationId;
    /**
     * Shared by both paths that lock the button, so a later visit with type 1 shows the same text
     * as a submission just made.
     */
    private final String pendingText = "受理中..结果在系统通知查看";

    public static void start(BaseActivity activity, String reason, int type, int id)
    {
        Intent intent = new Intent(activity, CircleViolationExplainActivity.class);
        intent.putExtra("data", reason);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        activity.startActivityForResult(intent, 11);
        activity.animateFadeRightIn();
    }

    /**
     * With enabled false the button gets the same colours and text as after a successful submit,
     * but no click listener is installed.
     */
    private void updateCommitState(boolean enabled)
    {
        if (enabled)
        {
            commitButton.setClickable(true);
            commitButton.setAlpha(1.0f);
            commitButton.setOnClickListener(v ->
            {
                // The id is sent as a string; the button stays clickable while the request runs,
                // and nothing here handles a failure.
                addSubscription(HairballApi.markInteractiveMsgRead(String.valueOf(violationId), new LoadingSubscriber(App.appContext, true)
                {
                    public void onSuccess(String o)
                    {
                        super.onNext(o);
                        commitButton.setClickable(false);
                        commitButton.setTextColor(getResources().getColor(R.color.white_88));
                        commitButton.setBackgroundColor(getResources().getColor(R.color.theme_main_disable_color));
                        commitButton.setText(pendingText);
                        // Other parts of the app can subscribe to CodeEvent on RxBus to learn that
                        // this violation was submitted.
                        RxBus.getInstance().post(new CodeEvent(violationId));
                    }

                    @Override
                    public void onNext(Object o)
                    {
                        onSuccess((String) o);
                    }
                }));

            });
        }
        else
        {
            commitButton.setClickable(false);
            commitButton.setTextColor(getResources().getColor(R.color.white_88));
            commitButton.setBackgroundColor(getResources().getColor(R.color.theme_main_disable_color));
            commitButton.setText(pendingText);
        }
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        bodyView = findViewCached(R.id.tv_body);
        commitButton = findViewCached(R.id.btn_commit);
        bodyView.setText(String.format("%s隐藏期间，将不参与奖励分配，请圈主尽快修改，以获得正常收益。完成修改后，请点击以下按钮提交审核\"", reason));
        // Only type 1 starts locked; for example type 0 or 2 shows an active button.
        updateCommitState(violationType != 1);
    }

    @Override
    protected boolean isCreateAllowed()
    {
        reason = getIntent().getStringExtra("data");
        violationType = getIntent().getIntExtra("type", 0);
        violationId = getIntent().getIntExtra("id", 0);
        // Both checks are needed: the reason fills the body text and the id is what gets
        // submitted, so an empty reason or an id of 0 shows an error toast and the screen does not
        // open.
        if (TextUtils.isEmpty(reason) || violationId <= 0)
        {
            ToastUtils.showError("打开异常");
            return false;
        }

        return super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_violation;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }
}
