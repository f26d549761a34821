/*
 * Keeps a count of new updates for each circle, keyed by circle id and filled from the server.
 * fetchUpdates cancels any request still running. When the response list is non-null, it replaces
 * all counts and then notifies the single listener. getCount returns 0 for unknown ids, and
 * clearCount sets one id to 0 until the next fetch overwrites it. getInstance creates the shared
 * instance lazily and without synchronization.
 */
package com.allaren.hairball.business.circle.manager;

import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.allaren.hairball.App;
import com.allaren.hairball.model.entity.circle.CircleUpdateBean;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;

import java.util.List;

import rx.Subscription;

public class CircleUpdateManager {

    private static CircleUpdateManager instance;

    private final SparseIntArray counts = new SparseIntArray();
    private Subscription subscription;
    private UpdateListener listener;

    private CircleUpdateManager() {

    }

    public static CircleUpdateManager getInstance() {
        if (instance == null) {
            instance = new CircleUpdateManager();
        }
        return instance;
    }

    private void applyUpdates(@NonNull List<CircleUpdateBean> updates) {
        // Counts are replaced, not merged, so ids missing from the new response read as 0 again.
        // If an id appears twice, the later entry wins.
        counts.clear();

        for (CircleUpdateBean update : updates) {
            counts.put(update.getId(), update.getNum());
        }

        if (listener != null) {
            listener.onUpdated();
        }
    }

    public int getCount(int groupId) {
        return counts.get(groupId, 0);
    }

    public CircleUpdateManager setListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void fetchUpdates() {
        // Cancelling the earlier request keeps a slower, older response from overwriting newer
        // counts.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        subscription = HairballApi.getCircleUpdates(new ErrorHandlingSubscriber<ListResponse<CircleUpdateBean>>(App.appContext) {

            @Override
            public void onNext(ListResponse<CircleUpdateBean> response) {
                super.onNext(response);

                List<CircleUpdateBean> list = response.getList();
                // A null list leaves the old counts in place and does not notify the listener.
                if (list != null) {
                    applyUpdates(list);
                }
            }
        });
    }

    public void clearCount(int groupId) {
        counts.put(groupId, 0);
    }

    public interface UpdateListener {

        void onUpdated();
    }
}
