/*
 * Routes intents marked as coming from a notification to a notice screen chosen by the integer
 * "type" extra. Intents without the "FROM_NOTIFY" marker return false and are left unhandled.
 * Every marked intent returns true, even when its type matches no branch or the account check
 * fails. Types 97 and 98 are tied to an account: the "user_id" extra must equal the session user,
 * and a read-mark request is sent before the screen opens.
 */
package com.allaren.hairball.component.route.handler;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.business.msg.ui.CircleNoticeActivity;
import com.allaren.hairball.business.msg.ui.CommentNoticeActivity;
import com.allaren.hairball.business.msg.ui.SystemNoticeActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.widget.toast.ToastUtils;

public class NoticeIntentHandler implements IntentHandler
{

    @Override
    public boolean handle(BaseActivity activity, @NonNull Intent intent)
    {
        String from = intent.getStringExtra("KEY_ACTIVITY_FROM");
        // The constant is on the left, so a missing extra (null) simply fails the match.
        if (!"FROM_NOTIFY".equals(from))
        {
            return false;
        }
        // The default -1 is used when the extra is absent; it matches no branch, so the intent is
        // consumed without navigation.
        int noticeType = intent.getIntExtra("type", -1);
        if (noticeType == 97 || noticeType == 98)
        {
            String userId = intent.getStringExtra("user_id");
            // Covers an absent id, a logged-out session and a different account; the intent still
            // counts as handled, so the user sees only the error toast.
            if (TextUtils.isEmpty(userId) || !UserSession.isLoggedIn() || !userId.equals(UserSession.getUserId()))
            {
                ToastUtils.showError(R.string.toast_notify_open_user_different);
                return true;
            }
            if (noticeType == 97)
            {
                // The read-mark request joins the activity's subscriptions and is not awaited; the
                // screen opens straight away.
                activity.addSubscription(HairballApi.markMessagesRead(new ErrorHandlingSubscriber<String>(activity)));
                activity.startActivity(new Intent(activity, CommentNoticeActivity.class));
            } else
            {
                activity.addSubscription(HairballApi.markForbiddenRead(new ErrorHandlingSubscriber<String>(activity)));
                activity.startActivity(new Intent(activity, SystemNoticeActivity.class));
            }
        } else if (noticeType == 99)
        {
            String id = intent.getStringExtra("id");
            // The id extra is passed on as is, even when it is absent.
            DetailActivity.startById(activity, id);

            //打点
            EventReporter.report(activity, AnalyticsEvent.CLICK_NOTICE_NEWS);
        } else if (noticeType == 96)
        {
            // sub_type falls back to 0 when the extra is absent.
            int subType = intent.getIntExtra("sub_type", 0);
            CircleNoticeActivity.start(activity, subType);
        }
        return true;
    }
}
