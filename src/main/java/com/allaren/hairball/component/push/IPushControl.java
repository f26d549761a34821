/*
 * Base for a push service backend. Subclasses report a numeric type and start or stop the service,
 * and the shared state field records whether the service has started.
 */
package com.allaren.hairball.component.push;

import android.content.Context;

import com.allaren.hairball.component.push.jg.JPushControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class IPushControl
{

    @Retention(RetentionPolicy.SOURCE)
    @interface PushType
    {}

    /**
     * Starts as UNSTART and changes only through setState, and only when the type passed in equals
     * this control's own type.
     */
    PushState state = PushState.UNSTART;

    protected abstract int getType();

    protected abstract void stopPush(Context context);

    protected abstract void startPush(Context context, String alias);

    public void setState(int type, PushState state) {
        if (type == getType()) {
            this.state = state;
        }
    }

    public enum PushState
    {
        START, UNSTART
    }

    public static class PushControlFactory
    {
        // Only the JPush control exists, so the type is not used.
        public static IPushControl create(@PushType int type) {
            return new JPushControl();
        }
    }

}
