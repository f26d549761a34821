/*
 * Cache event with one public boolean flag, set by the constructor and still writable afterwards.
 */
package com.allaren.hairball.model.event.cache;

public class ToggleEvent {

    public boolean flag = false;

    public ToggleEvent(boolean flag) {

        this.flag = flag;
    }
}
