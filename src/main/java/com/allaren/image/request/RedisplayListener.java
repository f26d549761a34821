package com.allaren.image.request;

/**
 * Lets a caller change the options of the last request before it is displayed again.
 */
public interface RedisplayListener {

    void onPreCommit(String uri, DisplayOptions options);
}
