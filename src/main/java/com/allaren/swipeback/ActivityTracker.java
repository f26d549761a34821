/*
 * Keeps the live activities in creation order through Application lifecycle callbacks, so the
 * activity just below the newest one can be looked up for the swipe-back preview. Creation appends
 * an activity and destruction removes it; the other callbacks do nothing.
 */
package com.allaren.swipeback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Vector;

/**
 * Description: 记录app生命周期内所有的Activity</p>
 * 目的: 获取前一个Activity, 用以实现Activity预览
 *
 */
	public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

		/**
		 * A single shared tracker is created at class load, and it records nothing until
		 * register() has been called with the Application.
		 */
		private static ActivityTracker instance = new ActivityTracker();
		private Vector<Activity> activities = new Vector<>();

		public static ActivityTracker getInstance() {
			return instance;
		}

		public synchronized void register(Application application) {
			if (application != null) {
				application.registerActivityLifecycleCallbacks(this);
			}
		}

		/**
		 * 获取前一个Activity
		 */
		public Activity getPreviousActivity() {
			// Returns the second-to-last entry in creation order, or null when fewer than two
			// activities are alive.
			return activities.size() > 1 ? activities.get(activities.size() - 2) : null;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// The check stops an activity from being added twice.
			if (activities.indexOf(activity) == -1) {
				activities.add(activity);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			activities.remove(activity);
		}
	}
