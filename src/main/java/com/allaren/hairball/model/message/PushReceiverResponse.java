/*
 * Holds one push envelope: a numeric type, a long time, alert text, and a body kept as a fastjson
 * JSONObject. The body is left untyped here. Turning it into a concrete bean is up to the code
 * that reads type.
 */
package com.allaren.hairball.model.message;

import com.alibaba.fastjson.JSONObject;

/**
 * Envelope of a received push message; the body stays a JSON object for the handlers.
 */
public class PushReceiverResponse {

    private int type;
    private long time;
    private String alert;
    /**
     * Null when the push carries no body, so readers must check it before converting.
     */
    private JSONObject body;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

}
