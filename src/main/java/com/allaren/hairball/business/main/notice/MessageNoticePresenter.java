/*
 * Fetches the message-notice summary for the bound view and tells the server which kind of notice
 * was read. loadNotices stores the Context that later loadNoticesByType calls hand to their
 * subscribers, so loadNotices has to run first. Every request is registered through
 * addSubscription, and none is made while the device is offline.
 */
package com.allaren.hairball.business.main.notice;

import android.content.Context;
import android.support.annotation.NonNull;

import com.allaren.base.presenter.BasePresenter;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.response.MessageNoticeListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.helper.NetworkMonitor;

public class MessageNoticePresenter extends BasePresenter<MessageNoticeContract.View> implements MessageNoticeContract.Presenter {

    private Context context;

    @Override
    public void resume() {

    }

    @Override
    public void loadNoticesByType(int type) {
        if (!NetworkMonitor.getInstance().isConnected()) {
            return;
        }

        // Only the values 1, 0 and 2 start a request; any other type does nothing.
        if (type == 1) {
            addSubscription(HairballApi.markMessagesRead(new ErrorHandlingSubscriber<String>(context)));
        } else if (type == 0) {
            addSubscription(HairballApi.markForbiddenRead(new ErrorHandlingSubscriber<String>(context)));
        } else if (type == 2) {
            addSubscription(HairballApi.markAllNoticesRead(new ErrorHandlingSubscriber<String>(context)));
        }
    }

    @Override
    public void loadNotices(@NonNull Context context) {
        this.context = context;

        // Fetches only with a non-null context, a connection and a logged-in user; otherwise
        // nothing is requested and the view is not updated.
        if (context != null && NetworkMonitor.getInstance().isConnected() && UserSession.isLoggedIn()) {
            addSubscription(HairballApi.getMessageNotice(new ErrorHandlingSubscriber(context) {

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onNext(Object o) {
                    handleResponse((MessageNoticeListResponse) o);
                }

                public void handleResponse(MessageNoticeListResponse response) {
                    // The base subscriber still handles the response before the view gets it; a
                    // null response stops after that step.
                    super.onNext(response);

                    if (response != null) {
                        view.showNotices(response);
                    }
                }

            }));
        }
    }

    @Override
    public void pause() {

    }

}
