package com.allaren.skin;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.allaren.base.util.common.ActivityLifecycleAdapter;
import com.allaren.skin.inflater.SkinLayoutInflater;
import com.allaren.skin.inflater.SkinViewCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's one skin: colours and drawables come from the app's resources. Each activity's
 * LayoutInflater gets a {@link SkinLayoutInflater}, so layout views are created through the added
 * view creators.
 */
public class SkinManager {

    private static volatile SkinManager instance;

    private final Application application;
    private final List<SkinViewCreator> inflaters = new ArrayList<>();
    private final Map<Activity, SkinLayoutInflater> layoutInflaters = new WeakHashMap<>();

    private SkinManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                // Runs before the activity's onCreate, so the factory is set before AppCompat's
                install(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Before API 29 there is no pre-created callback: only an inflater with no factory yet
                if (!layoutInflaters.containsKey(activity)
                        && activity.getLayoutInflater().getFactory() == null) {
                    install(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                layoutInflaters.remove(activity);
            }
        });
    }

    public static SkinManager with(Application application) {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager(application);
                }
            }
        }
        return instance;
    }

    public static SkinManager getInstance() {
        return instance;
    }

    public SkinManager addInflater(SkinViewCreator inflater) {
        inflaters.add(inflater);
        return this;
    }

    /**
     * Applies the skin to the skinnable views of every open activity.
     */
    public void loadSkin() {
        for (SkinLayoutInflater layoutInflater : new ArrayList<>(layoutInflaters.values())) {
            layoutInflater.applySkin();
        }
    }

    @Nullable
    public SkinLayoutInflater getSkinLayoutInflater(AppCompatActivity activity) {
        return layoutInflaters.get(activity);
    }

    public int getColor(@ColorRes int resId) {
        return ContextCompat.getColor(application, resId);
    }

    public Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(application, resId);
    }

    private void install(Activity activity) {
        SkinLayoutInflater layoutInflater = new SkinLayoutInflater(activity, inflaters);
        activity.getLayoutInflater().setFactory2(layoutInflater);
        layoutInflaters.put(activity, layoutInflater);
    }
}
