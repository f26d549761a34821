package com.allaren.hairball.config;

/**
 * Build flags (the Gradle build generated these; the Maven build keeps them here).
 */
public final class BuildConfig
{
    public static final boolean DEBUG = false;
    /** Ask the image CDN for sized copies of large pictures on mobile networks. */
    public static final boolean ENABLE_CDN_SIZES = true;
}
