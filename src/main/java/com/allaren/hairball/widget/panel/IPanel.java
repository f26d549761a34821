/*
 * Declares a marker interface holding a source-retained, memberless PanelState annotation.
 */
package com.allaren.hairball.widget.panel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IPanel
{
    @Retention(RetentionPolicy.SOURCE)
    @interface PanelState
    {

    }
}
