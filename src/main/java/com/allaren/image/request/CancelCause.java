package com.allaren.image.request;

/**
 * Why a request was cancelled.
 */
public enum CancelCause {
    /** The view got another request. */
    BE_REPLACED,
    /** The view left the window. */
    ON_DETACHED_FROM_WINDOW,
    /** Downloading is paused, so a request that needs the network stops. */
    PAUSE_DOWNLOAD,
    /** The request may only use local data, and none was found. */
    REQUEST_LEVEL_IS_LOCAL,
    /** Cancelled by the caller. */
    NORMAL,
}
