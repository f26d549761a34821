/*
 * Holds the source-only MessageType annotation that marks int push message type values.
 */
package com.allaren.hairball.component.push;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PushMessageType
{

    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType
    {}

}
