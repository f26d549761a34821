package com.allaren.base.ui;

/**
 * <p>
 * UID注册提供者
 * <p>
 */

public interface UidProvider {

    /**
     * Must return a non-empty value. A newer activity of the same class with an equal uid finishes
     * the older ones.
     */
    String getUid();
}
