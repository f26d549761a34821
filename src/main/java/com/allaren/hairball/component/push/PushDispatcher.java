/*
 * Turns a raw push JSON string into a PushReceiverResponse and drops it if parsing fails or the
 * body lacks the fields its type needs. It then hands the response to each registered handler in
 * order. Every handler sees the same response object, and one handler throwing does not stop the
 * next.
 */
package com.allaren.hairball.component.push;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.component.push.PushMessageType.MessageType;
import com.allaren.hairball.component.push.handler.EventHandler;
import com.allaren.hairball.component.push.handler.NotificationHandler;
import com.allaren.hairball.component.push.handler.PushHandler;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.message.PushReceiverResponse;

import java.util.ArrayList;
import java.util.List;

public class PushDispatcher
{

    private static final List<PushHandler> handlers;

    private static int status;

    static {
        // The order matters: the notification handler runs before the event handler for every
        // message.
        handlers = new ArrayList<>(2);
        handlers.add(new NotificationHandler());
        handlers.add(new EventHandler());
        status = 0;
    }

    @WorkerThread
    public static void dispatch(String json) {

        PushReceiverResponse response = parseResponse(json);
        if (response == null) {
            return;
        }

        // Exceptions are caught per handler, so a failure in NotificationHandler still lets
        // EventHandler post its event.
        for (PushHandler handler : handlers) {
            try {
                handler.handle(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types 1000, 2000, 6001, 6002 and 6003 are rejected while logged out, and of these, 2000 also
     * needs a "user" entry besides "text". Type 3000 needs a non-empty articleId. Any other type,
     * such as 5000, passes once the body is non-null.
     */
    private static boolean isValid(JSONObject body, @MessageType int type) {
        boolean valid = true;

        if (body == null) {
            valid = false;
        } else if (!UserSession.isLoggedIn() && (type == 1000 ||
                type == 2000 || type == 6003 ||
                type == 6002 || type == 6001)) {
            valid = false;
        } else if (type == 1000) {
            if (body.get("text") == null) {
                valid = false;
            }
        } else if (type == 2000) {
            if (body.get("text") == null || body.get("user") == null) {
                valid = false;
            }
        } else if (type == 6002 || type == 6003 || type == 6001) {
            if (body.get("text") == null) {
                valid = false;
            }
        } else if (type == 3000) {
            if (TextUtils.isEmpty(body.getString("articleId"))) {
                valid = false;
            }
        }

        return valid;
    }

    @Nullable
    @WorkerThread
    private static PushReceiverResponse parseResponse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            PushReceiverResponse response;
            try {
                response = JSONObject.parseObject(json, PushReceiverResponse.class);
                if (response == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Validation happens here, before any handler runs, so the handlers can read the
            // checked body fields without null checks.
            if (!isValid(response.getBody(), response.getType())) {
                return null;
            }
            return response;
        }
    }

}
