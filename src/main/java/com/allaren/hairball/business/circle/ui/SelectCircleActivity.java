/*
 * Lets the user pick one of the circles passed in to share the given media into. A tap on a circle
 * checks for an existing draft for that circle; if there is one, a dialog asks before going on,
 * otherwise it goes straight on. publishToGroup saves the media as a new draft for the circle,
 * finds MainActivity in the app's activity stack and starts PostContentActivity from it for that
 * circle, then this screen closes. The list is fixed: no paging or refresh is done here.
 */
package com.allaren.hairball.business.circle.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseRefreshStateListActivity;
import com.allaren.hairball.business.circle.adapter.CircleTransmitAdapter;
import com.allaren.hairball.business.listtop.ui.PostContentActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.utils.status.PublishTask;
import com.allaren.hairball.widget.dialog.ConfirmDialog;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择圈子,作为分享圈子的选择
 */
public class SelectCircleActivity extends BaseRefreshStateListActivity
{
    private List<CircleBasicInformationBean> circles = new ArrayList<>();
    /**
     * Required to be non-null by isCreateAllowed, though it may be empty.
     */
    ArrayList<PublishMediaBean> mediaList;

    public static void start(@NonNull BaseActivity activity, @NonNull ArrayList<CircleBasicInformationBean> circles, @NonNull ArrayList<PublishMediaBean> mediaList)
    {
        Intent intent = new Intent(activity, SelectCircleActivity.class);
        intent.putParcelableArrayListExtra("data", circles);
        intent.putParcelableArrayListExtra("data_sub", mediaList);
        activity.startActivity(intent);
        activity.animateFadeRightIn();
    }

    //分享数据
    private static void publishToGroup(@NonNull BaseActivity activity, @Nullable List<PublishMediaBean> mediaList, int groupId)
    {
        if (mediaList != null && mediaList.size() > 0)
        {
            //分享草稿
            PostContentEntity entity = new PostContentEntity();
            entity.setGroupId(groupId);
            entity.setToken(UserSession.getToken());
            entity.setImgs(mediaList);
            PublishTask.saveDraft(entity);
        }
        //获取mainactivity
        BaseActivity baseActivity = null;
        // The whole stack is walked with no break, so if more than one MainActivity is present the
        // last one found is used.
        for (Activity candidate : AppTaskManager.getInstance().getActivityStack())
        {
            if (candidate instanceof MainActivity)
            {
                baseActivity = ((BaseActivity) candidate);
            }
        }
        if (baseActivity == null)
        {
            ToastUtils.showError("客户端发布出现异常");
            return;
        }
        //开始发布
        Intent intent = new Intent(baseActivity, PostContentActivity.class);
        intent.putExtra("type", -1);
        intent.putExtra("id", groupId);
        baseActivity.startActivityForResult(intent, 8);
        activity.animateFadeRightIn();
    }

    protected CircleTransmitAdapter getCircleAdapter()
    {
        if (adapter == null)
        {
            adapter = new CircleTransmitAdapter(this, getRecyclerView(), circles);
            ((CircleTransmitAdapter) adapter).setOnItemClickListener((item, view, position) ->
            {
                int id = ((CircleBasicInformationBean) item).getId();
                // With no draft for the circle there is nothing to lose, so the share goes ahead
                // without asking.
                if (PublishTask.loadDraft(id) == null)
                {
                    publishToGroup(this, mediaList, id);
                    onBackPressed();
                    return;
                }

                // Continuing replaces the circle's draft with the shared media; the cancel
                // callback publishes nothing and keeps this screen open so another circle can be
                // chosen.
                new ConfirmDialog(this)
                        .setMessage("你有未发布的草稿，继续分享将清空草稿箱")
                        .setConfirmText("继续")
                        .setCancelText("重选")
                        .setConfirmCallback(() ->
                        {
                            publishToGroup(this, mediaList, id);
                            onBackPressed();
                            return true;
                        })
                        .setCancelCallback((ConfirmDialog.CancelCallback) () -> true)
                        .show();

            });

            ((CircleTransmitAdapter) adapter).showLoadFailed("", false);
        }
        return ((CircleTransmitAdapter) adapter);
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return getCircleAdapter();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        TextView titleView = findViewCached(R.id.tv_title);
        titleView.setText("选择分享圈子");
    }

    @Override
    protected void bindStatusView(CommonStatusView v)
    {
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    @Override
    protected boolean isCreateAllowed()
    {
        circles = getIntent().getParcelableArrayListExtra("data");
        mediaList = getIntent().getParcelableArrayListExtra("data_sub");

        // Opens only with a non-null media list and at least one circle to choose from.
        return mediaList != null && circles != null && !circles.isEmpty() && super.isCreateAllowed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_select;
    }

    @Override
    public void onRefresh()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }
}
