/*
 * Sends an AnalyticsEvent to Tracker.onEvent by its event name, adding its label only when
 * isWithLabel is true, and ignores a null context or event.
 */
package com.allaren.hairball.component.analytics;

import android.content.Context;

public class EventReporter {

    public static void report(Context context, AnalyticsEvent event) {
        if (context == null || event == null) {
            return;
        }

        Tracker.onEvent(context, event.getEventName(), event.isWithLabel() ? event.getLabel() : "");
    }

}
