/*
 * Stand-in for GSYVideoPlayer's request header holder (obfuscated in this tree as
 * com.shuyu.gsyvideoplayer.c_2; not served on Maven Central): the HTTP headers every player sends.
 */
package com.shuyu.gsyvideoplayer;

import java.util.HashMap;
import java.util.Map;

public class c_2 {

    private static final Map<String, String> HEADERS = new HashMap<>();

    /** The shared header map (empty unless someone puts headers in it). */
    public static Map<String, String> a() {
        return HEADERS;
    }
}
