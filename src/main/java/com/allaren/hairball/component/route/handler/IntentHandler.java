/*
 * Contract for routing an incoming Intent from an activity; implementations return true when they
 * consume it.
 */
package com.allaren.hairball.component.route.handler;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.allaren.base.ui.BaseActivity;

public interface IntentHandler
{

    boolean handle(BaseActivity activity, @NonNull Intent intent);

}
