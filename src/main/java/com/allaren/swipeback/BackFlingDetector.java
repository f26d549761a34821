/*
 * Wraps a GestureDetector that calls the activity's onBackPressed for a quick rightward fling that
 * starts near the left edge; handleTouch feeds it the touch events.
 */
package com.allaren.swipeback;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.allaren.base.util.DisplayUtils;

/**
 * Description: 手势滑动支持
 */
public class BackFlingDetector {

	private final Activity activity;
	private final GestureDetector detector;

	public BackFlingDetector(Activity activity) {
		this.activity = activity;

		detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			// Both limits come from the screen width: for 1080 px, a swipe must cover more than
			// 360 px and must start inside the first 216 px.
			private int swipeDistance = DisplayUtils.getScreenWidth(BackFlingDetector.this.activity) / 3;
			//一个敏感区域的范围
			private int edgeSize = DisplayUtils.getScreenWidth(BackFlingDetector.this.activity) / 5;

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				// A fling counts as "back" only if it starts in the edge zone, moves right by more
				// than the swipe distance, drifts vertically by less than that distance and is
				// faster than 1000 px/s on the x axis.
				if (e1.getX() < edgeSize && e2.getX() - e1.getX() > swipeDistance && Math.abs(e2.getY() - e1.getY()) < swipeDistance && velocityX > 1000) {

					BackFlingDetector.this.activity.onBackPressed();
				}

				return super.onFling(e1, e2, velocityX, velocityY);
			}

		});
	}

	/**
	 * @param ev 相应的touch事件
	 */
	public void handleTouch(MotionEvent ev) {
		if (detector != null) {
			detector.onTouchEvent(ev);
		}
	}

}
