/*
 * Contract for the layout's progress widget: start, show 0–100 progress, accept a retry click
 * handler.
 */
package com.allaren.component.versionupdate;

import android.support.annotation.IntRange;
import android.view.View;

public interface IUpdateProgress {

    void start();

    void setProgress(@IntRange(from = 0, to = 100) int progress);

    void setRetryListener(View.OnClickListener listener);

}
