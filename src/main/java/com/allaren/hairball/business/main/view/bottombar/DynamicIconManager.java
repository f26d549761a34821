/*
 * Builds the five bottom-bar tabs, the top icon and the bar background from a remotely fetched
 * icon config, and falls back to bundled resources and skin colours. fetchRemoteConfig stores the
 * config JSON in shared preferences, downloads its icons into per-URL files and then sets
 * latestIdHash. applyConfig reads that JSON back, checks that the config has started and its icon
 * files exist, rebuilds the cached drawables and records the config id hash in displayedIdHash.
 * The synchronized getters rebuild lazily whenever the two hashes differ.
 */
package com.allaren.hairball.business.main.view.bottombar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.SpUtils;
import com.allaren.base.util.Md5Utils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.MainIconConfigResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpImageListener;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.request.DownloadResult;
import com.allaren.skin.SkinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DynamicIconManager {

    /**
     * Shared instance returned by getInstance; its tab list and hash fields are the state the
     * getters and fetchRemoteConfig share.
     */
    private static final DynamicIconManager instance = new DynamicIconManager();

    /**
     * Default titles for tab positions 1 to 5; position 3 has no title and uses the camera icon in
     * both states. The array length also bounds the valid property index range in isResponseValid.
     */
    private static final String[] titles = new String[]{"榜单", "圈子", "", "消息", "我的"};

    /**
     * Default checked-state icons, parallel to titles by array position (tab index minus one).
     */
    private static final int[] selectIconRes = new int[]{
            R.drawable.ic_list_select,
            R.drawable.ic_circle_select,
            R.drawable.ic_main_camera,
            R.drawable.ic_news_select,
            R.drawable.ic_my_select};

    private static final int[] unselectIconRes = new int[]{
            R.drawable.ic_list_unselect,
            R.drawable.ic_circle_unselect,
            R.drawable.ic_main_camera,
            R.drawable.ic_news_unselect,
            R.drawable.ic_my_unselect};

    /**
     * Skin colours are read once when the class loads, so these defaults do not follow later skin
     * changes.
     */
    @ColorInt
    private static final int themeColor = SkinManager.getInstance().getColor(R.color.theme_first_color);
    @ColorInt
    private static final int normalTextColor = SkinManager.getInstance().getColor(R.color.main_text);
    @ColorInt
    private static final int grayTextColor = SkinManager.getInstance().getColor(R.color.main_text_hint);

    public static final long validFromTime = DateUtils.getCurrentTime() - 1000L;
    public static final long validUntilTime = DateUtils.getCurrentTime() + 10 * 60 * 1000L;

    /**
     * Replaced with a new list on each rebuild rather than cleared, so a list returned earlier by
     * getTabItems keeps its old items.
     */
    private List<TabItemInfo> tabItems = new ArrayList<>();
    private Drawable topIconDrawable;
    private Drawable backgroundDrawable;
    /**
     * Hash of the config id the cached drawables were built from; 0 after a default build and -1
     * before any build.
     */
    private volatile int displayedIdHash = -1;
    /**
     * Hash of the newest config accepted from the server, or 0 after resetConfig; when it differs
     * from displayedIdHash the getters call applyConfig again.
     */
    private volatile int latestIdHash = -1;

    /**
     * Display data for one tab; index is 1-based and matches the server property index.
     */
    static class TabItemInfo {

        private int index;
        String title;
        @ColorInt
        int checkedColor;
        @ColorInt
        int normalColor;
        @ColorInt
        int notifyColor;

        Drawable selectedIcon;
        Drawable unselectedIcon;
    }

    public static DynamicIconManager getInstance() {
        return instance;
    }

    public DynamicIconManager() {
    }

    /**
     * Falls back to the skin's main text colour when the string is empty or UiUtils cannot parse
     * it.
     */
    private int parseNormalColor(String input) {
        int color;
        if (TextUtils.isEmpty(input)) {
            color = normalTextColor;
        } else {
            try {
                color = UiUtils.parseColor(input);
            } catch (Exception e) {
                e.printStackTrace();
                color = normalTextColor;
            }
        }
        return color;
    }

    /**
     * Same as parseNormalColor but falls back to the hint text colour.
     */
    private int parseGrayColor(String input) {
        int color;
        if (TextUtils.isEmpty(input)) {
            color = grayTextColor;
        } else {
            try {
                color = UiUtils.parseColor(input);
            } catch (Exception e) {
                e.printStackTrace();
                color = grayTextColor;
            }
        }
        return color;
    }

    /**
     * Starts from a fixed ARGB default and keeps it for an empty or unparsable string.
     */
    private int parseNotifyColor(String input) {
        int color = 0xff885dbc;
        if (!TextUtils.isEmpty(input)) {
            try {
                color = UiUtils.parseColor(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return color;
    }

    /**
     * Unlike the helpers above, parse failures propagate here; applyConfig catches them around the
     * background colour.
     */
    private int parseColor(String input) {
        return UiUtils.parseColor(input);
    }

    /**
     * Uses an icon only if it was already downloaded to its MD5-named cache file; nothing is
     * fetched here. Otherwise returns the bundled resource, or null when defResId is 0, as for the
     * top icon and background image.
     */
    private Drawable loadIconDrawable(@NonNull Context context, @Nullable String url, @DrawableRes int defResId) {
        if (!TextUtils.isEmpty(url)) {
            File iconFile = getIconCacheFile(context, url);
            if (iconFile.isFile() && iconFile.exists()) {
                return BitmapUtils.loadDrawable(context, iconFile);
            }
        }

        return defResId == 0 ? null : context.getResources().getDrawable(defResId);
    }

    /**
     * Theme colour at alpha 239 of 255, about 94% opaque.
     */
    private void applyDefaultBackground() {
        backgroundDrawable = new ColorDrawable(themeColor);
        backgroundDrawable.setAlpha(239);
    }

    /**
     * A URL always maps to the same file, md5(url).png in the mainConfig dir, which preloadIcons
     * writes and both isResponseValid and loadIconDrawable read.
     */
    @NonNull
    private File getIconCacheFile(Context context, @NonNull String url) {
        return new File(getCacheDir(context), Md5Utils.md5OfString(url) + ".png");
    }

    @Nullable
    private MainIconConfigResponse readCachedResponse() {
        // The last config stored by fetchRemoteConfig; empty when none was stored or resetConfig
        // removed it.
        String cachedStr = SpUtils.getString("VERSION_INFO", "dynamic_icon_json", null);
        if (TextUtils.isEmpty(cachedStr)) {
            return null;
        }
        // A parse failure yields null, so applyConfig falls back to the defaults.
        try {
            return JSONObject.parseObject(cachedStr, MainIconConfigResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    private MainIconConfigResponse.IconProperty findPropertyByIndex(List<MainIconConfigResponse.IconProperty> properties, int index) {
        if (properties != null) {
            for (MainIconConfigResponse.IconProperty iconProperty : properties) {
                if (iconProperty.getIndex() == index) {
                    return iconProperty;
                }
            }
        }
        return null;
    }

    /**
     * 设置默认的样式
     */
    private void initDefaultTabs(Context context) {
        topIconDrawable = context.getResources().getDrawable(R.drawable.ic_list_to_top);

        // A new list rather than a cleared one, so a list handed out earlier is left unchanged.
        tabItems = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            TabItemInfo item = new TabItemInfo();
            item.index = i + 1;
            item.selectedIcon = context.getResources().getDrawable(selectIconRes[i]);
            item.unselectedIcon = context.getResources().getDrawable(unselectIconRes[i]);
            item.title = titles[i];
            item.checkedColor = normalTextColor;
            item.normalColor = grayTextColor;
            item.notifyColor = 0xff885dbc;
            tabItems.add(item);
        }
    }

    private File getCacheDir(Context context) {
        return FileCacheHelper.getFilesSubDir(context, "mainConfig");
    }

    /**
     * Returns second when first is null or empty, e.g. a property with a blank title keeps the
     * default title.
     */
    private String firstNonEmpty(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return first;
    }

    /**
     * A config is usable only when the response's own check passes, every property index is within
     * 1..titles.length, and every URL to load is non-empty with a non-empty cached file. A config
     * whose icons are still downloading therefore fails here and the defaults are shown.
     */
    private boolean isResponseValid(Context context, @NonNull MainIconConfigResponse response) {
        if (!response.checkRemoteDataValid()) {
            return false;
        }

        List<MainIconConfigResponse.IconProperty> properties = response.getProperties();
        if (properties != null) {
            for (MainIconConfigResponse.IconProperty property : properties) {
                if (property.getIndex() > titles.length || property.getIndex() < 1) {
                    return false;
                }
            }
        }

        for (String url : response.getLoadUrlList()) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            File iconFile = getIconCacheFile(context, url);
            if (FileUtils.isEmptyFile(iconFile)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rebuilds on first use or after a newer config was accepted; the instance lock keeps this
     * from interleaving with applyConfig running on the IO scheduler.
     */
    @NonNull
    public synchronized List<TabItemInfo> getTabItems(@NonNull Context context) {
        if (tabItems.isEmpty() || displayedIdHash != latestIdHash) {
            applyConfig(context);
        }
        return tabItems;
    }

    @Nullable
    public synchronized Drawable getTopIconDrawable(@NonNull Context context) {
        if (topIconDrawable == null || displayedIdHash != latestIdHash) {
            applyConfig(context);
        }
        return topIconDrawable;
    }

    @NonNull
    public synchronized Drawable getBackgroundDrawable(@NonNull Context context) {
        if (backgroundDrawable == null || displayedIdHash != latestIdHash) {
            applyConfig(context);
        }
        return backgroundDrawable;
    }

    /**
     * Setting latestIdHash to 0 makes it differ from the non-zero hash of a remote config on
     * screen, so the next getter rebuilds and, finding no stored JSON, shows the defaults.
     */
    protected synchronized void resetConfig() {
        SpUtils.remove("VERSION_INFO", "dynamic_icon_json");
        latestIdHash = 0;
    }

    /**
     * Builds the drawables on the IO scheduler so file decoding stays off the caller's thread; the
     * results are read later through the getters.
     */
    public void refreshAsync(Context context) {
        TaskScheduler.scheduleOnIo(() -> applyConfig(context));
    }

    public synchronized void applyConfig(Context context) {
        final MainIconConfigResponse response = readCachedResponse();
        // A stored config whose start time is still ahead is held back, and the defaults show
        // until then.
        if (response == null
                || DateUtils.getCurrentTime() < response.getStartTime()
                || !isResponseValid(context, response)) {

            applyDefaultBackground();
            initDefaultTabs(context);
            // Both hashes become 0, so the getters see no pending change and keep the defaults.
            displayedIdHash = 0;
            latestIdHash = 0;
        } else {
            tabItems = new ArrayList<>();
            // Works on a copy so removing matched properties leaves the response's own list
            // untouched; removal only shrinks later searches.
            List<MainIconConfigResponse.IconProperty> properties = new ArrayList<>(response.getProperties());
            for (int i = 0; i < titles.length; i++) {
                MainIconConfigResponse.IconProperty property = findPropertyByIndex(properties, i + 1);
                if (property != null) {
                    properties.remove(property);
                }

                TabItemInfo item = new TabItemInfo();
                item.index = i + 1;
                // Each attribute falls back on its own, so a property may override just the title
                // or just one icon.
                item.title = firstNonEmpty(property == null ? null : property.getTitle(), titles[i]);
                item.checkedColor = parseNormalColor(property == null ? null : property.getTextCheckColor());
                item.normalColor = parseGrayColor(property == null ? null : property.getTextUnCheckColor());
                item.notifyColor = parseNotifyColor(property == null ? null : property.getNotifyPointColor());
                item.selectedIcon = loadIconDrawable(context, property == null ? null : property.getIconCheckUrl(), selectIconRes[i]);
                item.unselectedIcon = loadIconDrawable(context, property == null ? null : property.getIconUnCheckUrl(), unselectIconRes[i]);
                tabItems.add(item);
            }

            // No bundled default: the top icon stays null unless its image is cached.
            topIconDrawable = loadIconDrawable(context, response.getTopIconUrl(), 0);

            MainIconConfigResponse.BackgroundBean background = response.getBackground();
            backgroundDrawable = null;
            if (background != null) {
                // An image URL takes precedence over a colour, and either gets the config's alpha,
                // e.g. alpha 0.5 gives (int) 127.5 = 127.
                if (!TextUtils.isEmpty(background.getImgUrl())) {
                    backgroundDrawable = loadIconDrawable(context, background.getImgUrl(), 0);
                } else if (!TextUtils.isEmpty(background.getColor())) {
                    try {
                        backgroundDrawable = new ColorDrawable(parseColor(background.getColor()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (backgroundDrawable != null) {
                    backgroundDrawable.setAlpha((int) (255f * background.getAlpha()));
                }
            }
            // Covers a missing background, an image that is not cached and an unparsable colour.
            if (backgroundDrawable == null) {
                applyDefaultBackground();
            }

            // Equal hashes mark the drawables as built from this config, so the getters stop
            // rebuilding.
            displayedIdHash = response.getId().hashCode();
            latestIdHash = response.getId().hashCode();
        }
    }

    /**
     * Only the first entry of the returned list is used. An empty answer, a null entry or an entry
     * failing checkRemoteDataValid clears the stored config. A valid entry is compared as JSON
     * with the stored string; in both branches missing icons are downloaded before latestIdHash is
     * set, so the rebuild that follows finds the files.
     */
    public void fetchRemoteConfig(Context context) {
        HairballApi.getMainIcons(new ErrorHandlingSubscriber<ListResponse<MainIconConfigResponse>>(App.appContext) {
            @Override
            public void onNext(ListResponse<MainIconConfigResponse> listResponse) {
                super.onNext(listResponse);

                if (listResponse == null || listResponse.getList() == null || listResponse.getList().isEmpty()) {
                    resetConfig();
                } else {
                    MainIconConfigResponse response = listResponse.getList().get(0);
                    if (response == null) {
                        resetConfig();
                    } else {
                        // Moves the JSON comparison and the synchronous icon downloads off the
                        // calling thread if it is not already a background one.
                        TaskScheduler.runNowIfBackground(() -> {
                            if (response.checkRemoteDataValid()) {
                                String cachedStr = JSON.toJSONString(response);
                                if (TextUtils.equals(cachedStr, SpUtils.getString("VERSION_INFO", "dynamic_icon_json", ""))) {
                                    preloadIcons(context, response);
                                    // The update takes the instance lock so it cannot interleave
                                    // with a getter or applyConfig.
                                    synchronized (DynamicIconManager.this) {
                                        latestIdHash = response.getId().hashCode();
                                    }
                                } else {
                                    SpUtils.putString("VERSION_INFO", "dynamic_icon_json", cachedStr);
                                    // A changed config wipes the icon dir, dropping files of the
                                    // old config before this one's icons are fetched.
                                    FileUtils.deleteRecursively(getCacheDir(context), null);
                                    preloadIcons(context, response);
                                    synchronized (DynamicIconManager.this) {
                                        latestIdHash = response.getId().hashCode();
                                    }
                                }
                            } else {
                                resetConfig();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Downloads each URL synchronously on the calling worker thread and skips files that already
     * have content. An empty URL ends the loop, so URLs after it are not fetched and
     * isResponseValid keeps rejecting the config.
     */
    @WorkerThread
    private void preloadIcons(Context context, @NonNull MainIconConfigResponse response) {
        // load all icons
        for (String url : response.getLoadUrlList()) {
            if (TextUtils.isEmpty(url)) {
                break;
            }

            // save a file which named by MD5(url)
            final File file = getIconCacheFile(context, url);
            if (!FileUtils.isEmptyFile(file)) {
                continue;
            }
            // Removes an empty leftover file before downloading into its place.
            FileUtils.deleteFile(file);
            ImageLoader.with(App.appContext)
                    .download(url, new NoOpImageListener() {

                        @Override
                        public void onCompleted(DownloadResult imageResult) {
                            DiskCache.Entry output = imageResult.getCacheEntry();
                            if (output == null || output.getFile() == null) {
                                return;
                            }

                            TaskScheduler.runNowIfBackground(() -> {
                                // When the move fails, any file left at the target is deleted so a
                                // partial file is not taken for a cached icon.
                                if (!FileUtils.moveFile(output.getFile(), file)
                                        && file.exists()) {
                                    FileUtils.deleteFile(file);
                                }
                            });
                        }
                    })
                    .sync()
                    .commit();
        }
    }

    /**
     * Reads without the lock; both fields are volatile, so a caller sees the latest written value.
     */
    public int getDisplayedIdHash() {
        return displayedIdHash;
    }

    public int getLatestIdHash() {
        return latestIdHash;
    }
}
