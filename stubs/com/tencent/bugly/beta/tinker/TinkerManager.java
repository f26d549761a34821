package com.tencent.bugly.beta.tinker;

/** Stand-in for Bugly Beta's Tinker manager: no patch is loaded, so there is no patch id. */
public class TinkerManager {

    public static String getTinkerId() {
        return "";
    }

    public static String getNewTinkerId() {
        return "";
    }
}
