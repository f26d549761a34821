package com.allaren.hairball.business.main.notice;

import android.content.Context;

import com.allaren.base.Identifiable;
import com.allaren.base.Refreshable;
import com.allaren.hairball.model.response.MessageNoticeListResponse;

/**
 * Ties the notice view and presenter to each other: the view is Refreshable over the Presenter,
 * and the presenter is Identifiable over View.
 */
public class MessageNoticeContract {

    public interface View extends Refreshable<Presenter> {

        void showNotices(MessageNoticeListResponse response);
    }

    public interface Presenter extends Identifiable<View> {

        void loadNoticesByType(int type);

        void loadNotices(Context context);
    }
}
