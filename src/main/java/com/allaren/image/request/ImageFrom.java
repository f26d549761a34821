package com.allaren.image.request;

/**
 * Where the shown image came from.
 */
public enum ImageFrom {
    NETWORK,
    DISK_CACHE,
    LOCAL,
    MEMORY_CACHE,
}
