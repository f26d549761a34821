/*
 * Immutable event that carries one of four type constants and an enabled flag; the single-argument
 * constructor sets the flag to true.
 */
package com.allaren.hairball.model.event;

import android.support.annotation.IntDef;

public class UserCenterCountChangeEvent
{
    /**
     * The IntDef check is applied only by lint on annotated parameters; at runtime any int is
     * accepted and returned unchanged by getEventType.
     */
    @IntDef({TYPE_FIRST, TYPE_SECOND, TYPE_THIRD, TYPE_FOURTH})
    public @interface UserCenterEventType
    {
    }

    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;

    private boolean enabled = true;
    private int eventType = TYPE_FIRST;

    public UserCenterCountChangeEvent(@UserCenterEventType int eventType, boolean enabled)
    {
        this.eventType = eventType;
        this.enabled = enabled;
    }

    public UserCenterCountChangeEvent(@UserCenterEventType int eventType)
    {
        this(eventType, true);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getEventType()
    {
        return eventType;
    }
}
