/*
 * Declares a single no-argument reload hook for implementers to define.
 */
package com.allaren.hairball.base.callback;

public interface Reloadable {
    void reload();
}
