/*
 * Shows a system notification for a push message while the app is in the foreground and does
 * nothing in the background. Each supported type maps to a MainActivity intent with a "type"
 * extra, plus a "sub_type" for 6001 to 6003, and the notification carries that intent as its
 * action.
 */
package com.allaren.hairball.component.push.handler;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.AppTaskManager;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.component.notify.NotificationHelper;
import com.allaren.hairball.component.push.PushMessageType.MessageType;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.message.ArticleTipBean;
import com.allaren.hairball.model.message.NotifyConfig;
import com.allaren.hairball.model.message.PushReceiverResponse;

public class NotificationHandler implements PushHandler
{

    @Override
    @WorkerThread
    public void handle(PushReceiverResponse response) {
        // Returns early when AppTaskManager reports that the app is in the background, so no
        // config is built then.
        if (AppTaskManager.getInstance().isBackground()) {
            return;
        }
        NotifyConfig config = buildNotifyConfig(response);
        if (config != null) {
            // Showing the notification is handed to TaskScheduler instead of running on this
            // worker thread.
            TaskScheduler.schedule(() -> new NotificationHelper(App.appContext, config).show());
        }
    }

    @Nullable
    private static NotifyConfig buildNotifyConfig(PushReceiverResponse response) {
        if (response == null) {
            return null;
        }

        @MessageType
        int type = response.getType();

        // Every config is built with 0 and the current user id, then given the time, title and
        // type copied from the response.
        NotifyConfig config = new NotifyConfig(0, UserSession.getUserId());
        config.setCreateTime(response.getTime());
        config.setTitle(response.getAlert());
        config.setType(response.getType());
        JSONObject body = response.getBody();
        if (type == 1000) {
            config.setBody(body.getString("text"));
            Intent intent = new Intent(App.appContext, MainActivity.class);
            // Type 1000 opens MainActivity with type 98, 2000 with 97, 3000 with 99 plus the
            // article id, and 6001, 6002 and 6003 with 96 plus sub_type 0, 1 or 2.
            intent.putExtra("type", 98);
            config.setActionIntent(intent);
        } else if (type == 2000) {
            Intent intent = new Intent(App.appContext, MainActivity.class);
            intent.putExtra("type", 97);
            config.setActionIntent(intent);
            config.setBody(body.getString("text"));
        } else if (type == 3000) {
            ArticleTipBean tipData;
            try {
                // Parsing is guarded again here, and a null result or a null articleId drops the
                // notification instead of throwing.
                tipData = JSONObject.parseObject(body.toJSONString(), ArticleTipBean.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (tipData == null || tipData.getArticleId() == null) {
                return null;
            }
            // The article picture becomes a MediaBean with its reported width and height and a
            // fixed "jpg" file type. The description becomes the notification body.
            MediaBean img = new MediaBean();
            img.setUrl(tipData.getPicture());
            img.setWidth(tipData.getPictureWidth());
            img.setHeight(tipData.getPictureHeight());
            img.setFileType("jpg");
            Intent intent = new Intent(App.appContext, MainActivity.class);
            intent.putExtra("type", 99);
            intent.putExtra("id", tipData.getArticleId());
            config.setActionIntent(intent);
            config.setImg(img);
            config.setBody(tipData.getDescribe());
        } else if (type == 5000) {
            // ignore
            return null;
        } else if (type == 6001) {
            Intent intent = new Intent(App.appContext, MainActivity.class);
            intent.putExtra("type", 96);
            // sub_type tells the three 600x types apart, since all of them share type 96.
            intent.putExtra("sub_type", 0);
            config.setBody(body.getString("text"));
            config.setActionIntent(intent);
        } else if (type == 6002) {
            Intent intent = new Intent(App.appContext, MainActivity.class);
            intent.putExtra("type", 96);
            intent.putExtra("sub_type", 1);
            config.setBody(body.getString("text"));
            config.setActionIntent(intent);
        } else if (type == 6003) {
            Intent intent = new Intent(App.appContext, MainActivity.class);
            intent.putExtra("type", 96);
            intent.putExtra("sub_type", 2);
            config.setBody(body.getString("text"));
            config.setActionIntent(intent);
        } else {
            // Any type not listed returns null, as 5000 does above, so handle shows nothing.
            return null;
        }
        return config;
    }

}
