package com.allaren.hairball.business.common;

import com.allaren.base.util.RxBus;

/**
 * Tapping the bottom tab that is already shown: the reselected index is posted on RxBus as a
 * {@link ReselectEvent}, so any screen may react (scroll to top, refresh).
 */
public class TabReselectHandler {

    public static void onReselect(int index) {
        RxBus.getInstance().post(new ReselectEvent(index));
    }

    public static class ReselectEvent {

        private final int index;

        public ReselectEvent(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
