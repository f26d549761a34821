/*
 * One step in PushDispatcher's chain; each handler receives every validated response, in
 * registration order.
 */
package com.allaren.hairball.component.push.handler;

import android.support.annotation.WorkerThread;

import com.allaren.hairball.model.message.PushReceiverResponse;

public interface PushHandler
{

    @WorkerThread
    void handle(PushReceiverResponse response);

}
