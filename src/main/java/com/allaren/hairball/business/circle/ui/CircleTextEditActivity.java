/*
 * Edits either a circle's name or its intro in a single text field, chosen by the "type" extra,
 * and returns the text to the caller through the activity result with a request code that depends
 * on that type. isCreateAllowed reads the extras and rejects unknown types, initEditText sets the
 * limits and title for the type, and the save button sends control down one of two paths. A name
 * is first sent to the server with updateCircle and only returned once that call succeeds, while
 * an intro is returned at once. Both paths end in finishWithResult, which puts the type and the
 * current text in the result.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.view.View;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.filter.SpannedCleanInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CircleTextEditActivity extends com.allaren.hairball.base.BaseActivity
{
    /**
     * Request code used when the name is edited; the caller tells the two edits apart by this code
     * and by the "type" extra in the result.
     */
    public static final int CIRCLE_TEXT_EDIT_NAME = 16;
    public static final int CIRCLE_TEXT_EDIT_INTRO = 17;
    private boolean enabled = true;
    private TextView titleView;
    private TextView subView;
    private TextView saveButton;
    private EditText bodyEdit;

    /**
     * Stays at 10 only if the type matches neither case in initEditText; that cannot happen once
     * isCreateAllowed has rejected unknown types.
     */
    private int maxLength = 10;
    private int editType = 0;
    public static final int TEXT_TYPE_NAME = 1;
    public static final int TEXT_TYPE_INTRO = 2;
    private String initialText = "";

    private CircleBasicInformationBean circleInfo;

    /**
     * Chooses the request code from the type, so TEXT_TYPE_INTRO is started with 17; any other
     * value falls back to 0. No circle bean is passed here, so a name edit opened this way cannot
     * be saved.
     */
    public static void startForType(@TEXT_TYPE int type, String data, @NonNull BaseActivity activity)
    {
        Intent intent = new Intent();
        intent.setClass(activity, CircleTextEditActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("type", type);
        int requestCode = 0;
        if (type == TEXT_TYPE_NAME)
        {
            requestCode = CIRCLE_TEXT_EDIT_NAME;
        } else if (type == TEXT_TYPE_INTRO)
        {
            requestCode = CIRCLE_TEXT_EDIT_INTRO;
        }
        activity.startActivityForResult(intent, requestCode);
        activity.animateFadeRightIn();
    }

    /**
     * Always opens the name editor, with the current name as the starting text and the whole bean
     * as "data_sub", which saveName needs for the id and the fields it sends back unchanged.
     */
    public static void startForCircle(@NonNull CircleBasicInformationBean data, @NonNull BaseActivity activity)
    {
        Intent intent = new Intent();
        intent.setClass(activity, CircleTextEditActivity.class);
        intent.putExtra("data", data.getName());
        intent.putExtra("data_sub", data);
        intent.putExtra("type", TEXT_TYPE_NAME);
        activity.startActivityForResult(intent, CIRCLE_TEXT_EDIT_NAME);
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
        bodyEdit = findViewCached(R.id.et_body);
        subView = findViewCached(R.id.tv_sub);
        saveButton.setText("保存");
        saveButton.setTextColor(getResources().getColor(R.color.white));
        saveButton.setVisibility(View.VISIBLE);

        initEditText();
        // The button is made unclickable before any request so repeated taps cannot send more than
        // one save; each failure path turns it back on.
        saveButton.setOnClickListener(v ->
        {
            if (!NetworkStateUtils.isNetworkAvailable(App.appContext))
            {
                ToastUtils.showToast(App.appContext.getResources().getString(R.string.toast_network_non));
                return;
            }
            saveButton.setClickable(false);
            switch (editType)
            {
                // Returns rather than breaks because saving a name is asynchronous and
                // finishWithResult is called from the success callback; falling through would
                // close the screen before the server answered.
                case TEXT_TYPE_NAME:
                    saveName();
                    return;
                // Intro and any other type fall through to finishWithResult straight away.
                case TEXT_TYPE_INTRO:
                    saveIntro();
                    break;
                default:
                    break;
            }
            finishWithResult();
        });
    }

    private void initEditText()
    {
        // Requires a non-null "data" extra, because its length is used to put the cursor after the
        // existing text.
        editType = getIntent().getIntExtra("type", 0);
        String data = getIntent().getStringExtra("data");
        bodyEdit.setText(data);
        bodyEdit.setSelection(data.length());
        switch (editType)
        {
            case TEXT_TYPE_NAME:
                // Name length comes from a resource and the name also gets
                // SpannedCleanInputFilter; the intro has a fixed limit of 200 and extra line
                // spacing for multi-line text.
                maxLength = getResources().getInteger(R.integer.circle_name_length);
                bodyEdit.addFilter(new SpannedCleanInputFilter());
                bodyEdit.setLineSpacing(0, 1.0f);
                titleView.setText("圈名");
                subView.setVisibility(View.VISIBLE);
                break;
            case TEXT_TYPE_INTRO:
                maxLength = 200;
                bodyEdit.setLineSpacing(AppUtils.dpToPx(3.0f), 1.0f);
                titleView.setText("圈子介绍");
                break;
            default:
                break;
        }

        // These two filters are added for every type, after the type-specific one, so a name ends
        // up with three filters and an intro with two.
        bodyEdit.addFilter(new InputFilter.LengthFilter(maxLength));
        bodyEdit.addFilter(new StringCleanInputFilter());
    }


    /**
     * Saving a name needs the bean from startForCircle; without it, or with a blank name, an error
     * toast is shown and the button is enabled again.
     */
    private void saveName()
    {
        if (circleInfo == null)
        {
            ToastUtils.showError("获取圈子信息失败.无法修改圈名");
            saveButton.setClickable(true);

            return;
        }
        if (CommonUtils.isBlank(bodyEdit.getText().toString()))
        {
            ToastUtils.showError("圈子名称不能为空");
            saveButton.setClickable(true);

            return;
        }
        // Sends the new name together with the bean's current intro, image and audit flag, so only
        // the name changes on the server.
        addSubscription(HairballApi.updateCircle(circleInfo.getId(), bodyEdit.getText().toString(), circleInfo.getIntro(), circleInfo.getImg(), circleInfo.isAudit(), new LoadingSubscriber(App.appContext, true)
                {
                    public void onSuccess(String s)
                    {
                        super.onNext(s);
                        finishWithResult();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        super.onError(e);
                        saveButton.setClickable(true);
                    }

                    // Every result is routed through onSuccess as a String, so a successful update
                    // ends in finishWithResult.
                    @Override
                    public void onNext(Object o)
                    {
                        onSuccess((String) o);
                    }
                })
        );
    }


    private void saveIntro()
    {
        // the intro is only handed back through the activity result
    }

    /**
     * The result holds the edit type and the field's current text; onBackPressed then closes the
     * screen with the fade animation.
     */
    private void finishWithResult()
    {
        Intent intent = new Intent();
        intent.putExtra("type", editType);
        intent.putExtra("data", bodyEdit.getText().toString());
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    protected boolean isCreateAllowed()
    {
        // Returning false for any type other than name or intro stops creation before the view is
        // built.
        switch (getIntent().getIntExtra("type", 0))
        {
            case TEXT_TYPE_NAME:
                break;
            case TEXT_TYPE_INTRO:
                break;
            default:
                return false;
        }
        initialText = getIntent().getStringExtra("data");
        // The bean is kept only when the extra really is a CircleBasicInformationBean; otherwise
        // circleInfo stays null.
        Parcelable obj = getIntent().getParcelableExtra("data_sub");
        if (obj instanceof CircleBasicInformationBean)
        {
            circleInfo = (CircleBasicInformationBean) obj;
        }
        return super.isCreateAllowed();

    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_edit;
    }

    @Override
    protected void notifyFirstVisible()
    {
        super.notifyFirstVisible();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    /**
     * Marker annotation on the type parameter of startForType; it declares no members and does not
     * itself limit the values passed.
     */
    public @interface TEXT_TYPE
    {
    }
}
