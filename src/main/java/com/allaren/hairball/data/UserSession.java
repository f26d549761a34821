/*
 * Keeps the signed-in user and several flags in shared preferences under USER_API, with in-memory
 * copies in front. The user is stored as fastjson text. getCurrentUser parses it once and reuses
 * the object, and derived getters such as getToken, getUserId and isLoggedIn all go through it.
 * Being logged in means having a non-empty token. Logging out writes an empty user string, drops
 * the cached unread flag and restarts push; logoutAndNotify clears drafts before that and posts an
 * event after it.
 */
package com.allaren.hairball.data;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.SpUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.component.push.PushManager;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.FlagEvent;
import com.allaren.hairball.utils.UserSettings;
import com.allaren.hairball.utils.status.PublishTask;
import com.allaren.base.util.Md5Utils;

import java.util.UUID;

public class UserSession {

    /**
     * Tri-state: null means the flag has not been read from preferences for the current login, so
     * isServiceUnreadReply loads it on demand; logout and a logged-out setServiceUnreadReply reset
     * it to null.
     */
    private static Boolean serviceUnreadReplyFlag;
    /**
     * Cache of the parsed stored user; setCurrentUser and saveUser update it together with the
     * stored text.
     */
    private static User currentUser;

    public UserSession() {
    }

    public static void logout() {
        // An empty string clears both the in-memory user and the stored one, which makes
        // isLoggedIn false.
        saveUser("");
        serviceUnreadReplyFlag = null;

        PushManager.getInstance().stopPush(App.appContext);
        // Push is restarted on the main thread 2000 ms after the stop.
        TaskScheduler.scheduleDelayedOnMain(() -> PushManager.getInstance().startPush(App.appContext, ""), 2000);
    }

    public static void setReadStartTime(long readStartTime) {
        SpUtils.putLong("USER_API", "readStartTime", readStartTime);
    }

    public static void logoutAndNotify(@Nullable Activity activity) {
        // Drafts are cleared before logout, and FlagEvent(false) is posted only after the session
        // is gone, so subscribers see the logged-out state.
        PublishTask.clearAllDrafts();
        logout();
        RxBus.getInstance().post(new FlagEvent(false));
    }

    /**
     * Writes the whole user as JSON, and later getCurrentUser calls in this process return this
     * same object.
     */
    public static void setCurrentUser(User user) {
        currentUser = user;
        SpUtils.putString("USER_API", "user", JSON.toJSONString(user));
    }

    public static void setUserPhone(String phone) {
        // Changes the cached user and saves it again; with no user the phone is dropped.
        User u = getCurrentUser();
        if (u != null) {
            u.setPhone(phone);
            setCurrentUser(u);
        }
    }

    public static void setServiceUnreadReply(boolean has) {
        if (isLoggedIn()) {
            serviceUnreadReplyFlag = has;
            String key = "serviceUnreadReply";
            // The key is passed through UserSettings.appendUserSuffix, unlike the read-time keys,
            // and the cached copy is set at the same time.
            SpUtils.putBoolean("USER_API", UserSettings.appendUserSuffix(key), has);
        } else {
            serviceUnreadReplyFlag = null;
        }
    }

    @Nullable
    public static User getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }

        // Reached when no user is cached; a missing, empty or unparsable string yields null, and
        // the next call tries again.
        String json = SpUtils.getString("USER_API", "user", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                currentUser = JSON.parseObject(json, User.class);
                return currentUser;
            } catch (Exception ignore) {
            }
        }

        return null;
    }

    public static void setReadEndTime(long readEndTime) {
        SpUtils.putLong("USER_API", "readEndTime", readEndTime);
    }

    public static void setListTopLastTime(String lastTime) {
        SpUtils.putString("USER_API", "listTopLastTime", lastTime);
    }

    public static void setServiceReply(boolean has) {
        if (isLoggedIn()) {
            String key = "serviceReply";
            SpUtils.putBoolean("USER_API", UserSettings.appendUserSuffix(key), has);
        }
    }

    public static String getUserId() {
        User user = getCurrentUser();
        // Returns an empty string, never null, when there is no user or no id.
        return user != null && user.getId() != null ? user.getId() : "";
    }

    public static boolean isCurrentUser(String id) {
        // Empty ids are rejected first; otherwise an empty id would equal the empty getUserId of a
        // logged-out session and count as current.
        return TextUtils.isEmpty(id) ? false : TextUtils.equals(getUserId(), id);
    }

    /**
     * On a parse failure the previous in-memory user stays while the new text is still stored.
     */
    private static void saveUser(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                currentUser = JSON.parseObject(json, User.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            currentUser = null;
        }

        SpUtils.putString("USER_API", "user", json);
    }

    public static boolean isLoggedIn() {
        // A user object without a token counts as logged out.
        return !TextUtils.isEmpty(getToken());
    }

    @Nullable
    public static String getToken() {
        User u = getCurrentUser();
        return u != null ? u.getToken() : null;
    }

    public static String getPhone() {
        User u = getCurrentUser();
        return u != null ? u.getPhone() : null;
    }

    /**
     * The read-window times default to 0 when never set, and their keys are shared across users
     * rather than passed through appendUserSuffix.
     */
    public static long getReadStartTime() {
        return SpUtils.getLong("USER_API", "readStartTime", 0L);
    }

    public static long getReadEndTime() {
        return SpUtils.getLong("USER_API", "readEndTime", 0L);
    }

    public static String getListTopLastTime() {
        return SpUtils.getString("USER_API", "listTopLastTime", null);
    }

    public static String getDeviceId() {
        // Created on the first call as the MD5 of a random UUID and then stored, so later calls
        // return the same id until preferences are cleared.
        String id = SpUtils.getString("USER_API", "device", "");

        if (TextUtils.isEmpty(id)) {
            id = Md5Utils.md5OfString(UUID.randomUUID().toString());
            SpUtils.putString("USER_API", "device", id);
        }

        return id;
    }

    public static boolean isTestAccount() {
        String phone = getPhone();
        // Matches two exact phone numbers or one prefix; a missing phone is never a test account.
        return !TextUtils.isEmpty(phone) && (phone.equals("13000000001") || phone.startsWith
                ("13900000") || phone.equals("17000000002"));
    }

    public static boolean isServiceUnreadReply() {
        // Preferences are read only while the flag is null; later calls use the cached value until
        // logout or a logged-out setter resets it.
        if (isLoggedIn()) {
            if (serviceUnreadReplyFlag == null) {
                String key = "serviceUnreadReply";
                serviceUnreadReplyFlag = SpUtils.getBoolean("USER_API", UserSettings
                                .appendUserSuffix(key),
                        false);
            }
            return serviceUnreadReplyFlag;
        }

        return false;
    }

    public static boolean isServiceReply() {
        // Unlike the unread flag, this one is read from preferences on each call.
        if (isLoggedIn()) {
            String key = "serviceReply";
            return SpUtils.getBoolean("USER_API", UserSettings
                            .appendUserSuffix(key),
                    false);
        }

        return false;
    }
}
