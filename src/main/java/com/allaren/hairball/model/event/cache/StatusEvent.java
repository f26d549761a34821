/*
 * Immutable cache event pairing an int code with an enabled flag, both fixed by the constructor
 * and only readable afterwards.
 */
package com.allaren.hairball.model.event.cache;

/**
 * 状态事件
 */

public class StatusEvent {

    private int code;
    private boolean enabled;

    public StatusEvent(int code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    public int getCode() {
        return code;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
