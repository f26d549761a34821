/*
 * Event with no fields, so only its type carries meaning to subscribers.
 */
package com.allaren.hairball.model.event;

/**
 * 不携带数据的事件
 */

public class PlainEvent {

    public PlainEvent() {

    }
}
