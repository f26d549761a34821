/*
 * Splash screen that shows either the launch image or the app logo, then after a delay either
 * returns to the activity beneath it or opens MainActivity on tab 0 in a cleared task.
 * hasOtherTasks decides both that exit path and whether notifyFirstVisible runs the startup side
 * work: icon refresh, update check and loader-cache clearing.
 */
package com.allaren.hairball.business.main.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.main.view.bottombar.DynamicIconManager;
import com.allaren.hairball.component.loader.LoaderCache;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.push.PushManager;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.network.api.NetworkClient;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.LaunchPageHelper;
import com.allaren.hairball.utils.VersionUpdateHelper;
import com.allaren.hairball.widget.image.AdoreImageView;

public class HomeActivity extends BaseActivity {

    private String launchPicPath;

    /**
     * Other activities use this to put the splash over themselves with a fade-in from the right;
     * MainActivity does so on returning to the foreground.
     */
    public static void start(com.allaren.base.ui.BaseActivity self) {
        self.startActivity(new Intent(self, HomeActivity.class));

        self.animateFadeRightIn();
    }

    private void leaveSplash() {
        if (hasOtherTasks()) {
            // Going back here plays the fade-left animation and reveals the activity that started
            // the splash.
            onBackPressed();
        } else {
            // Resets the shared tab index so MainActivity opens on its first tab.
            MainActivity.currentIndex = 0;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            animateFadeRightIn();
            finish();
        }
    }

    private boolean hasOtherTasks() {
        // True only when activityFrom is not "NONE" and more than one activity is tracked; with
        // only this activity tracked it is false.
        return !"NONE".equals(activityFrom) && AppTaskManager.getInstance().getActivities().size() > 1;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        AdoreImageView ivStartPic = findViewCached(R.id.iv_start_pic);
        launchPicPath = LaunchPageHelper.getLaunchImagePath(self);

        if (!TextUtils.isEmpty(launchPicPath)) {
            ivStartPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivStartPic.getOptions().setDisplayer(ImageLoaderConfig.zoomInDisplayer);
            ivStartPic.displayUrl(launchPicPath);

        } else {
            ivStartPic.setScaleType(ImageView.ScaleType.CENTER);
            // Without a launch image the logo is centred and shifted by 22dp left padding and 65dp
            // bottom padding.
            ivStartPic.setPadding((int) AppUtils.dpToPx(22.0F), 0, 0, (int) AppUtils.dpToPx(65.0F));
            ivStartPic.setImageResource(R.drawable.logo);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        PushManager.getInstance().startPush(this, UserSession.getUserId());
    }

    @Override
    protected boolean isCreateAllowed() {
        // Cached requests are cancelled on every creation attempt, even a refused one.
        NetworkClient.cancelCachedRequests();

        // Allowed when activityFrom is set or at most one activity is tracked, and the intent
        // lacks FLAG_ACTIVITY_BROUGHT_TO_FRONT; e.g. activityFrom null with three tracked
        // activities returns false.
        return activityFrom != null || AppTaskManager.getInstance().getActivities().size() <= 1
                ? (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0 : false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();

        // Leaves after 1500 ms when the logo is shown, or 2500 ms when a launch image is shown.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> {
            leaveSplash();

        }, TextUtils.isEmpty(launchPicPath) ? 1500L : 2500L));

        if (!hasOtherTasks()) {
            DynamicIconManager.getInstance().refreshAsync(App.appContext);

            addSubscription(VersionUpdateHelper.checkUpdate(getApplicationContext()));
            addSubscription(TaskScheduler.scheduleDelayedOnMain(LoaderCache::clearAll, 300L));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        animateFadeLeftIn();
    }

}
