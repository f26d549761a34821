package com.allaren.image.request;

/**
 * How far a request may go for its data: NET may download, LOCAL only uses the disk cache and
 * local files, MEMORY only the memory cache.
 */
public enum RequestLevel {
    NET,
    LOCAL,
    MEMORY,
}
