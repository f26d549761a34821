/*
 * Immutable event carrying one boolean flag fixed at construction.
 */
package com.allaren.hairball.model.event;

public class FlagEvent {

    private boolean flag;

    public FlagEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
