/*
 * Failure reasons that ImageRequest passes to its listeners' onError.
 */
package com.allaren.image.request;

/**
 * Why a request failed.
 */
public enum ErrorCause {
    URI_INVALID,
    URI_NO_SUPPORT,
    DOWNLOAD_FAIL,
    DISK_CACHE_FAIL,
    DECODE_FAIL,
    DECODE_BOUNDS_ERROR,
    PROCESS_FAIL,
}
