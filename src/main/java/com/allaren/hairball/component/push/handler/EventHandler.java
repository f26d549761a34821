/*
 * Converts a validated push response into an app event and posts it on the RxBus. The event class
 * depends on the message type, and types not listed post nothing.
 */
package com.allaren.hairball.component.push.handler;

import android.support.annotation.WorkerThread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.component.push.PushMessageType.MessageType;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.message.ArticleTipEvent;
import com.allaren.hairball.model.event.message.BaseMessageEvent;
import com.allaren.hairball.model.event.message.ContentMessageEvent;
import com.allaren.hairball.model.event.message.EmptyMessageEvent;
import com.allaren.hairball.model.event.message.TextMessageEvent;
import com.allaren.hairball.model.event.message.UserMessageEvent;
import com.allaren.hairball.model.message.ArticleTipBean;
import com.allaren.hairball.model.message.PushReceiverResponse;

public class EventHandler implements PushHandler
{
    @Override
    @WorkerThread
    public void handle(PushReceiverResponse response) {
        BaseMessageEvent event = null;

        @MessageType
        int type = response.getType();
        long time = response.getTime();
        String title = response.getAlert();
        JSONObject body = response.getBody();

        // Each branch reads body fields that PushDispatcher.isValid already checked; for example,
        // type 2000 needs both "text" and "user".
        if (type == 1000) {
            event = new ContentMessageEvent(time, title);
            ((ContentMessageEvent) event).setContent(body.getString("text"));
        } else if (type == 2000) {
            event = new UserMessageEvent(time, title);
            ((UserMessageEvent) event).setExtra(body.getString("text"));
            ((UserMessageEvent) event).setUser(JSON.parseObject(body.getJSONObject("user").toJSONString(), User.class));
        } else if (type == 5000) {
            // Type 5000 carries no body data, so only the time and title travel with the event.
            event = new EmptyMessageEvent(time, title);
        } else if (type == 3000) {
            event = new ArticleTipEvent(time, title);
            // The whole body maps onto ArticleTipBean; the dispatcher has already ensured that
            // articleId is non-empty.
            ArticleTipBean tip = JSONObject.parseObject(body.toJSONString(), ArticleTipBean.class);
            ((ArticleTipEvent) event).setArticleTip(tip);
        } else if (type == 6002 || type == 6003
                || type == 6001) {
            // Types 6001, 6002 and 6003 all produce the same event class, carrying only time,
            // title and text.
            event = new TextMessageEvent(time, title);
            ((TextMessageEvent) event).setText(body.getString("text"));
        }
        if (event != null) {
            RxBus.getInstance().post(event);
        }
    }
}
