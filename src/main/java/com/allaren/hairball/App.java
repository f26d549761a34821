/*
 * Sets up the app process as a Tinker application-like object. Base-context attachment installs
 * MultiDex and Tinker, and onCreate runs the rest of startup only in the main process. When
 * settings allow it, startup also watches foreground changes to look for a circle invite on the
 * clipboard. joinCircleTask is shared by checkClipboardInvite, openClipboardInvite and the
 * listener's background branch, so at most one delayed check is pending, and it is cancelled when
 * the app leaves the foreground.
 */
package com.allaren.hairball;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;

import com.allaren.base.AppGlobal;
import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.business.circle.ui.CircleInviteActivity;
import com.allaren.hairball.business.main.ui.HomeActivity;
import com.allaren.hairball.component.analytics.Tracker;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.ProcessUtils;
import com.allaren.hairball.utils.UserSettings;
import com.allaren.hairball.utils.helper.BuglyHelper;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.utils.skin.SkinViewInflater;
import com.allaren.hairball.utils.skin.SupportViewInflater;
import com.allaren.skin.SkinManager;
import com.allaren.swipeback.ActivityTracker;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import java.util.HashMap;
import java.util.TimeZone;

import rx.Subscription;

public class App extends DefaultApplicationLike
{

	/**
	 * Set in onCreate for the main process only; openClipboardInvite reads it to parse the
	 * clipboard.
	 */
	public static Context appContext;

	private static RefWatcher refWatcher;
	/**
	 * Handle of the pending delayed invite check, or null when none is pending; cleared when the
	 * check runs or the app goes to the background.
	 */
	private Subscription joinCircleTask;

	@Nullable
	public static RefWatcher getRefWatcher()
	{
		return refWatcher;
	}

	/**
	 * Kept from shrinking because TinkerApp names this class as a string for the loader to create
	 * with this argument list.
	 */
	@Keep
	public App(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime,
	           Intent tinkerResultIntent)
	{
		super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onBaseContextAttached(Context base)
	{
		super.onBaseContextAttached(base);

		// Runs at base-context attachment, ahead of onCreate and the rest of startup.
		MultiDex.install(base);

		Beta.installTinker(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Secondary processes stop here, so neither appContext nor any of the setup below exists
		// in them.
		if (!ProcessUtils.isMainProcess(getApplication()))
		{
			return;
		}
		appContext = getApplication();
		initApp();
		initOthers();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks)
	{
		getApplication().registerActivityLifecycleCallbacks(callbacks);
	}

	private void initApp()
	{
		try
		{
			// Forces the process-wide default time zone to GMT+8 for later date handling; a
			// failure is only printed and startup goes on.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AppGlobal.setFontPath("font/custom.ttf");
		AppGlobal.init(getApplication(), false);
		initSkin();
		initImageLoader();
		ActivityTracker.getInstance().register(getApplication());

		NetworkMonitor.getInstance().setListening(true);

		Tracker.init();
		// The setting is read once, at startup, so the invite listener is registered or skipped
		// for the whole run.
		if (UserSettings.shouldShowCircleInvite(getApplication()))
		{
			// Returning to the foreground checks the clipboard again; going to the background
			// cancels any pending check and clears the handle so the next check can schedule anew.
			AppTaskManager.getInstance().addForegroundListener(isFront -> {
				if (isFront)
				{
					checkClipboardInvite();
				}
				else
				{
					if (joinCircleTask != null && !joinCircleTask.isUnsubscribed())
					{
						joinCircleTask.unsubscribe();
					}
					joinCircleTask = null;
				}
			});
			// Also checks once right away at startup.
			checkClipboardInvite();
		}
	}

	private void initImageLoader()
	{
		ImageLoaderConfig imageLoaderCfg = new ImageLoaderConfig();
		imageLoaderCfg.initLoader(getApplication());
		imageLoaderCfg.initDisplayStyles();
	}

	private void initOthers()
	{
		ErrorReporter.ensureContext(getApplication());
		BuglyHelper.init(getApplication());
		initShare();
		com.c.a.b_2.a().a(getApplication());
	}

	private void initShare()
	{
		// Maps each sharing platform key to its app identifier for ShareClient to initialize its
		// SDKs.
		HashMap<String, String> shareCfg = new HashMap<>();
		shareCfg.put("share_sina", "YOUR_SINA_APP_KEY");
		shareCfg.put("share_qq", "YOUR_QQ_APP_ID");
		shareCfg.put("share_wechat", "YOUR_WECHAT_APP_ID");
		ShareClient.getInstance(getApplication()).initSdks(shareCfg);
	}

	private void initSkin()
	{
		SkinManager.with(getApplication())
		           .addInflater(new SkinViewInflater())
		           .addInflater(new SupportViewInflater())
		           .loadSkin();
	}

	/**
	 * If the top activity is the home page or there is none, openClipboardInvite runs on the main
	 * thread 2500 ms later with a null activity, so the top activity is looked up again at that
	 * time. Otherwise the invite opens at once on the current top activity.
	 */
	private void checkClipboardInvite()
	{
		// A check still waiting is kept, so its handle stays cancellable and the invite opens once.
		if (joinCircleTask != null && !joinCircleTask.isUnsubscribed())
		{
			return;
		}
		BaseActivity activity = AppTaskManager.getInstance().getTopActivity();
		// on the home page or without any page, wait before showing the invite
		if (activity instanceof HomeActivity || activity == null)
		{
			joinCircleTask = TaskScheduler.scheduleDelayedOnMain(() -> openClipboardInvite(null), 2500L);
		}
		else
		{
			openClipboardInvite(activity);
		}
	}

	/**
	 * Clears the handle first so a later check is not blocked by this finished task. When no
	 * invite can be parsed from the clipboard, nothing opens.
	 */
	private void openClipboardInvite(BaseActivity activity)
	{
		joinCircleTask = null;
		CircleInviteActionBean bean = CommonUtils.parseInviteFromClipboard(appContext);
		if (bean != null)
		{
			CircleInviteActivity.start(activity == null ? AppTaskManager.getInstance().getTopActivity() : activity, bean);
		}
	}
}
