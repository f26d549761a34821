/*
 * Lets the user switch a circle's audit flag on or off, editing a CircleBasicInformationBean
 * passed in the "data" extra. isCreateAllowed unpacks the bean and seeds needRule from it. The two
 * choice rows change needRule and swap the check icons. On save, needRule is compared with the
 * bean's flag. Only a changed choice, with a network available, toggles the flag and returns the
 * bean as the activity result; an unchanged choice just closes.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;

import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CircleRuleEditActivity extends BaseActivity implements View.OnClickListener
{

    private TextView titleView;

    private TextView saveButton;

    /**
     * Pending choice shown in the UI. It is written back to info only on save.
     */
    private boolean needRule = false;

    private CircleBasicInformationBean info;

    private View noRuleIcon;

    private View yesRuleIcon;

    public static void start(@NonNull CircleBasicInformationBean info, @NonNull com.allaren.base.ui.BaseActivity activity)
    {
        Intent in = new Intent();
        in.setClass(activity, CircleRuleEditActivity.class);
        in.putExtra("data", info);
        // Started for a result with request code 18; on save the caller receives the edited bean
        // under the "data" extra.
        activity.startActivityForResult(in, 18);
        activity.animateFadeRightIn();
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
        titleView = findViewCached(R.id.tv_title);
        saveButton = findViewCached(R.id.btn_title_save);
        noRuleIcon = findViewCached(R.id.iv_circle_rule_no);
        yesRuleIcon = findViewCached(R.id.iv_circle_rule_yes);

        titleView.setText("加入设置");
        saveButton.setTextColor(getResources().getColor(R.color.white));
        saveButton.setText("保存");
        saveButton.setVisibility(View.VISIBLE);

        showRuleChoice();

        setClickListeners(this, R.id.btn_title_save, R.id.layout_need_rule,
                R.id.layout_no_rule);
    }

    @Override
    protected boolean isCreateAllowed()
    {
        Parcelable parcelableExtra = getIntent().getParcelableExtra("data");
        // A missing or wrong-typed extra (the instanceof test also rejects null) shows a toast and
        // blocks creation. Otherwise the base class rule decides.
        if (parcelableExtra == null || !(parcelableExtra instanceof CircleBasicInformationBean))
        {
            ToastUtils.showToast("获取圈子信息失败");
            return false;
        }
        info = (CircleBasicInformationBean) parcelableExtra;
        needRule = info.isAudit();
        return super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_rule_edit;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    /**
     * Exactly one of the two icons is visible, matching needRule.
     */
    private void showRuleChoice()
    {
        if (needRule)
        {
            noRuleIcon.setVisibility(View.INVISIBLE);
            yesRuleIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            yesRuleIcon.setVisibility(View.INVISIBLE);
            noRuleIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The result is set before onBackPressed finishes the activity, so the caller receives it.
     */
    private void finishWithResult()
    {
        Intent data = new Intent();

        data.putExtra("data", info);

        setResult(RESULT_OK, data);
        onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.layout_no_rule:
                needRule = false;
                showRuleChoice();
                break;
            case R.id.layout_need_rule:
                needRule = true;
                showRuleChoice();
                break;
            case R.id.btn_title_save:
                // Nothing changed, so the activity closes without setting a result.
                if (needRule == info.isAudit())
                {
                    onBackPressed();
                    return;
                }

                if (!NetworkStateUtils.isNetworkAvailable(App.appContext))
                {
                    ToastUtils.showToast(App.appContext.getResources().getString(R.string.toast_network_non));
                    return;
                }
                // needRule differs from the current flag at this point, so toggling the flag is
                // the same as assigning needRule.
                info.setAudit(!info.isAudit());
                finishWithResult();
                break;
        }
    }
}
