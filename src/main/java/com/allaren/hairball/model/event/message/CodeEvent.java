/*
 * Immutable event carrying one int value set at construction.
 */
package com.allaren.hairball.model.event.message;

/**
 * 携带一个整型值的事件
 */
public class CodeEvent {

    private int value;

    public CodeEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
