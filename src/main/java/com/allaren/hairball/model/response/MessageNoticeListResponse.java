/*
 * Carries per-category message counts and texts for a notification list, with one profile for each
 * of five categories. Each category arrives under a JSON key that differs from its field name, and
 * the annotation is placed on both the getter and the setter so that reading and writing use the
 * same key. All profiles share a count and a text from BaseProfile; CircleProfile adds a list of
 * detail strings and NoticeProfile adds an integer type.
 */
package com.allaren.hairball.model.response;

import android.support.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class MessageNoticeListResponse {

    /**
     * JSON keys are group for circleProfile, UnReadLog for correlationProfile, discuss for
     * discussProfile, reply for feedbackReply and forbiddenLog for noticeProfile.
     */
    private CircleProfile circleProfile;
    private BaseProfile correlationProfile;
    private BaseProfile discussProfile;
    private BaseProfile feedbackReply;
    private NoticeProfile noticeProfile;

    /**
     * A public field with no key mapping, so it keeps its own name; it is not set anywhere in this
     * class.
     */
    public boolean isPush;

    @JSONField(name = "group")
    public CircleProfile getCircleProfile() {
        return this.circleProfile;
    }

    @JSONField(name = "UnReadLog")
    public BaseProfile getCorrelationProfile() {
        return this.correlationProfile;
    }

    @JSONField(name = "discuss")
    public BaseProfile getDiscussProfile() {
        return this.discussProfile;
    }

    @JSONField(name = "reply")
    public BaseProfile getFeedbackReply() {
        return this.feedbackReply;
    }

    @JSONField(name = "forbiddenLog")
    public NoticeProfile getNoticeProfile() {
        return this.noticeProfile;
    }

    @JSONField(name = "group")
    public void setCircleProfile(CircleProfile circleProfile) {
        this.circleProfile = circleProfile;
    }

    @JSONField(name = "UnReadLog")
    public void setCorrelationProfile(BaseProfile correlationProfile) {
        this.correlationProfile = correlationProfile;
    }

    @JSONField(name = "discuss")
    public void setDiscussProfile(BaseProfile discussProfile) {
        this.discussProfile = discussProfile;
    }

    @JSONField(name = "reply")
    public void setFeedbackReply(BaseProfile feedbackReply) {
        this.feedbackReply = feedbackReply;
    }

    @JSONField(name = "forbiddenLog")
    public void setNoticeProfile(NoticeProfile noticeProfile) {
        this.noticeProfile = noticeProfile;
    }

    @Override
    public String toString() {
        // Only noticeProfile, discussProfile and isPush are printed; the other three profiles are
        // left out of the log text.
        return "MessageNoticeListResponse{noticeProfile=" + this.noticeProfile + ", discussProfile=" + this.discussProfile + ", isPush=" + this.isPush + '}';
    }

    public static class CircleProfile extends MessageNoticeListResponse.BaseProfile {
        private ArrayList<String> details;

        public ArrayList<String> getDetails() {
            return this.details;
        }

        public void setDetails(ArrayList<String> details) {
            this.details = details;
        }
    }

    public static class NoticeProfile extends MessageNoticeListResponse.BaseProfile {
        private int type;

        public int getType() {
            return this.type;
        }

        /**
         * Returns this so that the setter can be chained.
         */
        public MessageNoticeListResponse.NoticeProfile setType(int type) {
            this.type = type;
            return this;
        }
    }

    /**
     * Kept through code shrinking, which matters because fastjson reaches the count and text
     * accessors by reflection.
     */
    @Keep
    public static class BaseProfile {
        private int count;
        private String text;

        public int getCount() {
            return this.count;
        }

        public String getText() {
            return this.text;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // All three profile types print with the same NoticeProfile prefix, and the subclass
            // fields details and type are not included.
            return "NoticeProfile{count=" + this.count + ", text='" + this.text + '\'' + '}';
        }
    }
}
