/*
 * Event object that carries an add or remove type and optional text.
 */
package com.allaren.hairball.model.event.other;

import android.support.annotation.IntDef;

public class FavoriteEvent
{
    @IntDef({TYPE_ADD, TYPE_REMOVE})
    public @interface FavoriteEventType
    {
    }


    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;

    private String content;
    private final int type;

    public FavoriteEvent(@FavoriteEventType int type)
    {
        this.type = type;
    }

    public FavoriteEvent(@FavoriteEventType int type, String content)
    {
        this.type = type;
        this.content = content;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Returns an empty string when no text was given, as with the one-argument constructor, so
     * callers never receive null.
     */
    public String getContent()
    {
        return content == null ? "" : content;
    }
}
