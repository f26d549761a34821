package com.allaren.image.request;

/**
 * Order in which queued requests run; a higher priority runs first.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH,
    IMMEDIATE,
}
