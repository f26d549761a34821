/*
 * Holds launch images read from a JSON property named list. Each LaunchImage has an id, an Android
 * URL, and start and end times mapped from startTimeUnix and endTimeUnix. Setters return this for
 * chaining.
 */
package com.allaren.hairball.model.response;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * 启动页广告
 */
public class LaunchPicResponse {

	private List<LaunchImage> launchImages;

	@JSONField(name = "list")
	public List<LaunchImage> getLaunchImages() {
		return launchImages;
	}

	@JSONField(name = "list")
	public LaunchPicResponse setLaunchImages(List<LaunchImage> launchImages) {
		this.launchImages = launchImages;
		return this;
	}

	/**
	 * Implements Serializable, so it can go through Java serialization; the outer class does not.
	 */
	public static class LaunchImage implements Serializable {

		private String id;

		private String androidUrl;

		private long startTime;

		private long endTime;

		public String getAndroidUrl() {
			// Never returns null: a null or empty androidUrl becomes "".
			return TextUtils.isEmpty(androidUrl) ? "" : androidUrl;
		}

		/**
		 * Stored as a long with no unit conversion.
		 */
		@JSONField(name = "endTimeUnix")
		public long getEndTime() {
			return endTime;
		}

		public String getId() {
			return id;
		}

		@JSONField(name = "startTimeUnix")
		public long getStartTime() {
			return startTime;
		}

		public LaunchImage setAndroidUrl(String androidUrl) {
			this.androidUrl = androidUrl;
			return this;
		}

		@JSONField(name = "endTimeUnix")
		public LaunchImage setEndTime(long endTime) {
			this.endTime = endTime;
			return this;
		}

		public LaunchImage setId(String id) {
			this.id = id;
			return this;
		}

		@JSONField(name = "startTimeUnix")
		public LaunchImage setStartTime(long startTime) {
			this.startTime = startTime;
			return this;
		}

	}
}
