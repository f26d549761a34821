package com.allaren.hairball.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.allaren.base.util.DisplayUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Screen, view, animation and input helpers of the app. Screen sizes and the click guard come
 * from {@link DisplayUtils}.
 */
public class UiUtils {

    public static final Interpolator linearInterpolator = new LinearInterpolator();
    public static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final Interpolator decelerate2Interpolator = new DecelerateInterpolator(2f);
    public static final Interpolator overshoot12Interpolator = new OvershootInterpolator(1.2f);

    /**
     * Screen height over width (about 1.78 on a 1080x1920 portrait screen), read once from the
     * system display metrics.
     */
    public static final float screenScale;
    /**
     * Screen width over height (about 0.56 on a 1080x1920 portrait screen): a width/height ratio
     * below it is taller than the screen.
     */
    public static final float zoomRatioThreshold;

    static {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        screenScale = shortSide > 0 ? (float) longSide / shortSide : 1f;
        zoomRatioThreshold = longSide > 0 ? (float) shortSide / longSide : 1f;
    }

    /**
     * Placeholder colours for images that are still loading, picked by URL.
     */
    private static final int[] PLACEHOLDER_COLORS = {
            0xFFE8E8E8, 0xFFE3E6EA, 0xFFEAE6E1, 0xFFE4E9E3, 0xFFE9E4EA, 0xFFE1E7EA
    };

    private static final long CLICK_GUARD_MILLIS = 300;
    private static final Map<View, Long> lastClickTimes = new WeakHashMap<>();

    // ---------------- screen -------------------------------------------------------

    public static int getScreenWidth() {
        return DisplayUtils.getScreenWidth();
    }

    public static int getScreenWidth(Context context) {
        return DisplayUtils.getScreenWidth(context);
    }

    public static int getScreenHeight() {
        return DisplayUtils.getScreenHeight();
    }

    public static int getScreenHeight(Context context) {
        return DisplayUtils.getScreenHeight(context);
    }

    /**
     * The shorter screen side: the screen width in portrait.
     */
    public static int getCompactWidth() {
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static RectF getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static RectF getViewRect(View view) {
        return getScreenRect(view);
    }

    // ---------------- status bar -------------------------------------------------------

    /**
     * Translucent status bars exist from KitKat (API 19) on.
     */
    public static boolean isKitKatOrLater(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsTranslucentStatusBar(Context context) {
        return isKitKatOrLater(context);
    }

    public static boolean isImmersiveStatusBar(Context context) {
        return isKitKatOrLater(context);
    }

    /**
     * Whether the screen has a display cutout (notch), as the window reports it from API 28 on.
     * False before the window is attached and on older systems.
     */
    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    // ---------------- layout -------------------------------------------------------

    public static void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    public static void setLayoutSizeF(View view, float width, float height) {
        setLayoutSize(view, (int) width, (int) height);
    }

    // ---------------- colour -------------------------------------------------------

    /**
     * Scales the colour's own alpha by fraction: 0x80000000 at 0.5 gives 0x40000000.
     */
    public static int applyAlpha(int color, float fraction) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        int alpha = Math.round(Color.alpha(color) * fraction);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Replaces the colour's alpha with fraction of full: 0xFF885DBC at 0.5 gives 0x80885DBC.
     */
    public static int withAlpha(int color, float fraction) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        int alpha = Math.round(255 * fraction);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Color.parseColor, also taking the hex digits without the leading '#'. Throws
     * IllegalArgumentException on anything else.
     */
    public static int parseColor(String input) {
        String value = input.trim();
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }

    /**
     * The placeholder colour shown while the image at url loads; the same url always gets the
     * same colour.
     */
    public static int getPlaceholderColor(String url) {
        if (TextUtils.isEmpty(url)) {
            return PLACEHOLDER_COLORS[0];
        }
        return PLACEHOLDER_COLORS[(url.hashCode() & 0x7FFFFFFF) % PLACEHOLDER_COLORS.length];
    }

    // ---------------- typeface -------------------------------------------------------

    public static Typeface getTypeface(Context context) {
        return DisplayUtils.getTypeface(context);
    }

    public static Typeface getCustomTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(context);
    }

    // ---------------- animation -------------------------------------------------------

    /**
     * Shakes the view sideways by amplitude pixels, ending where it started.
     */
    public static void shake(View view, float amplitude) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX",
                0, amplitude, -amplitude, amplitude, -amplitude, amplitude / 2, -amplitude / 2, 0);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Starts and returns a short left-right rotation wobble of the view.
     */
    public static ObjectAnimator wobbleRotate(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0, -20f, 20f, -10f, 10f, 0);
        animator.setDuration(500);
        animator.start();
        return animator;
    }

    /**
     * Turns the view (an arrow) half a turn, to 180 degrees.
     */
    public static void rotateHalf(View view) {
        view.animate().cancel();
        view.animate().rotation(180f).setDuration(200).start();
    }

    /**
     * Turns the view on through the rest of the full turn, back to its start.
     */
    public static void rotateRemaining(View view) {
        view.animate().cancel();
        view.animate().rotation(360f).setDuration(200).withEndAction(() -> view.setRotation(0f)).start();
    }

    /**
     * Shows (slides down into place) or hides (slides up by its height, then GONE) the view.
     */
    public static void slideAway(View view, long duration, boolean show) {
        view.animate().cancel();
        if (show) {
            view.setVisibility(View.VISIBLE);
            if (view.getHeight() > 0 && view.getTranslationY() == 0) {
                view.setTranslationY(-view.getHeight());
            }
            view.animate().translationY(0).setInterpolator(decelerateInterpolator).setDuration(duration).start();
        } else {
            view.animate().translationY(-view.getHeight()).setInterpolator(accelerateInterpolator)
                    .setDuration(duration).withEndAction(() -> view.setVisibility(View.GONE)).start();
        }
    }

    /**
     * Animates the next layout change of the group's children.
     */
    public static void playTransition(ViewGroup sceneRoot) {
        if (sceneRoot != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(sceneRoot);
        }
    }

    // ---------------- list scrolling -------------------------------------------------------

    /**
     * The list's vertical scroll offset in pixels.
     */
    public static int getScrollOffset(RecyclerView recyclerView) {
        return recyclerView.computeVerticalScrollOffset();
    }

    public static int getScrollPosition(RecyclerView recyclerView) {
        return getScrollOffset(recyclerView);
    }

    /**
     * Back to the top: a list further down than position jumps to position first, then scrolls
     * smoothly to the first item.
     */
    public static void scrollToTopFrom(RecyclerView recyclerView, int position) {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).findFirstVisibleItemPosition() > position) {
            lm.scrollToPosition(position);
        }
        recyclerView.smoothScrollToPosition(0);
    }

    public static void scrollToTop(RecyclerView recyclerView, int position) {
        scrollToTopFrom(recyclerView, position);
    }

    /**
     * Jumps so that the item at position is at the top of the list.
     */
    public static void scrollToPosition(RecyclerView recyclerView, int position) {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    public static void scrollToPositionSmooth(RecyclerView recyclerView, int position) {
        if (recyclerView == null) return;
        recyclerView.smoothScrollToPosition(position);
    }

    // ---------------- click guard -------------------------------------------------------

    /**
     * Disables clicks on the view for 300 ms.
     */
    public static void disableClickTemporarily(View view) {
        DisplayUtils.disableClickTemporarily(view);
    }

    /**
     * True if the view was clicked less than intervalMillis ago; otherwise records this click
     * and disables the view's clicks for intervalMillis.
     */
    public static boolean isRapidClick(View view, long intervalMillis) {
        long now = SystemClock.uptimeMillis();
        Long last = lastClickTimes.get(view);
        if (last != null && now - last < intervalMillis) {
            return true;
        }
        lastClickTimes.put(view, now);
        DisplayUtils.disableClickTemporarily(view, intervalMillis);
        return false;
    }

    public static boolean isFastClick(View view) {
        return isRapidClick(view, CLICK_GUARD_MILLIS);
    }

    public static void onViewClick(View view) {
        disableClickTemporarily(view);
    }

    public static void handleViewClick(View view) {
        disableClickTemporarily(view);
    }

    public static void handleClick(View view) {
        disableClickTemporarily(view);
    }

    public static void guardClick(View view) {
        disableClickTemporarily(view);
    }

    public static void preventRapidClick(View view) {
        disableClickTemporarily(view);
    }

    public static void preventDoubleClick(View view) {
        disableClickTemporarily(view);
    }

    public static void preventRepeatedClick(View view) {
        disableClickTemporarily(view);
    }

    public static void ignoreRapidClick(View view) {
        disableClickTemporarily(view);
    }

    public static void ignoreFastClick(View view) {
        disableClickTemporarily(view);
    }

    public static void debounceClick(View view) {
        disableClickTemporarily(view);
    }

    public static void applyClickEffect(View view) {
        disableClickTemporarily(view);
    }

    public static void cancelPressedState(View view) {
        if (view != null) {
            view.setPressed(false);
        }
    }

    // ---------------- input -------------------------------------------------------

    public static void hideSoftInput(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        hideSoftInput(view);
    }

    /**
     * Switches the field between hidden and plain password text, keeping the cursor at the end.
     */
    public static void togglePasswordVisibility(EditText editText) {
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        editText.setSelection(editText.getText().length());
    }

    /**
     * Shows the message as the field's error and focuses the field.
     */
    public static void showError(EditText editText, String message) {
        editText.requestFocus();
        editText.setError(message);
    }

    public static void setErrorRes(EditText editText, int messageRes) {
        showError(editText, editText.getContext().getString(messageRes));
    }

    // ---------------- system -------------------------------------------------------

    /**
     * Opens the dialer with the number; false if no app can dial.
     */
    public static boolean dial(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the app op (AppOpsManager's numeric code, e.g. 11 post notification, 24 system
     * alert window) is allowed for this app. Before API 19, and where the check can't be made,
     * it counts as allowed.
     */
    public static boolean checkAppOp(Context context, int op) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) method.invoke(manager, op, android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Whether the app may draw floating windows. When it may not and request is true, the
     * system permission screen is opened for result with request code 11.
     */
    public static boolean requestFloatWindowPermission(Activity activity, boolean request) {
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.canDrawOverlays(activity)
                : checkAppOp(activity, 24);
        if (!granted && request && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivityForResult(intent, 11);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return granted;
    }
}
