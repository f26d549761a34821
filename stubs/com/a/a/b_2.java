/*
 * Stand-in for videocache's CacheListener (com.danikula.videocache, obfuscated in this tree as
 * com.a.a.b_2; not served on Maven Central): told how much of a URL is cached.
 */
package com.a.a;

import java.io.File;

public interface b_2 {

    void a(File cacheFile, String url, int percentsAvailable);
}
