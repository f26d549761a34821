package com.allaren.hairball.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.allaren.base.util.SpUtils;
import com.allaren.hairball.model.response.LaunchPicResponse;

import java.util.List;

/**
 * The launch page (splash image) to show now, chosen from the launch images kept under
 * {@link #PREFS}/{@link #KEY_IMAGES} as the JSON list of {@link LaunchPicResponse.LaunchImage}.
 */
public class LaunchPageHelper {

    public static final String PREFS = "LAUNCH_PAGE";
    public static final String KEY_IMAGES = "launchImages";

    /**
     * The first kept launch image with an image url whose start and end times (unix seconds)
     * include now; null if there is none.
     */
    @Nullable
    public static LaunchPicResponse.LaunchImage getLaunchPage(Context context) {
        String json = SpUtils.getString(PREFS, KEY_IMAGES, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        List<LaunchPicResponse.LaunchImage> images;
        try {
            images = JSON.parseArray(json, LaunchPicResponse.LaunchImage.class);
        } catch (Exception e) {
            return null;
        }
        if (images == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        for (LaunchPicResponse.LaunchImage image : images) {
            if (image != null && !TextUtils.isEmpty(image.getAndroidUrl())
                    && image.getStartTime() <= now && now <= image.getEndTime()) {
                return image;
            }
        }
        return null;
    }

    /**
     * The image url of the launch page to show now, or null.
     */
    @Nullable
    public static String getLaunchImagePath(Context context) {
        LaunchPicResponse.LaunchImage image = getLaunchPage(context);
        return image == null ? null : image.getAndroidUrl();
    }
}
