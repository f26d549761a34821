package com.allaren.stub.backend;

import com.alibaba.fastjson.JSONObject;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): one call as the handlers
 * see it - its parameters (form fields, JSON body keys and query fields merged; form values arrive
 * as strings), the user its token names (if any), an uploaded file, and the store.
 */
final class Req {

    /** A refusal in the app's envelope: code and info. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String info) {
            super(info);
            this.code = code;
        }
    }

    final BackendServer srv;
    final Store db;
    final String path;
    final JSONObject p;
    JSONObject user;
    String fileName;
    byte[] fileBytes;

    Req(BackendServer srv, String path, JSONObject params) {
        this.srv = srv;
        this.db = srv.db;
        this.path = path;
        this.p = params;
    }

    /** A non-empty string value or null ("null" counts as absent, as some clients send it). */
    String s(String k) {
        Object v = p.get(k);
        if (v == null) return null;
        String s = String.valueOf(v);
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    String need(String k) {
        String v = s(k);
        if (v == null) throw new Fail(400, "缺少参数 " + k);
        return v;
    }

    long l(String k, long def) {
        Long v = Store.toLong(s(k));
        return v == null ? def : v;
    }

    int i(String k, int def) {
        return (int) l(k, def);
    }

    boolean b(String k) {
        String v = s(k);
        return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v));
    }

    JSONObject obj(String k) {
        Object v = p.get(k);
        if (v instanceof JSONObject) return (JSONObject) v;
        return null;
    }

    int page() {
        return Math.max(1, i("pageNum", 1));
    }

    int size() {
        int n = i("pageSize", 20);
        return n <= 0 ? 20 : n;
    }

    /** The logged-in user; a call without a valid token is refused with the force-logout codes. */
    JSONObject me() {
        if (user == null) throw new Fail(s("token") == null ? 2002 : 211, s("token") == null ? "请先登录" : "登录已失效，请重新登录");
        return user;
    }

    /** The caller's user id, or null when not logged in. */
    Long uid() {
        return user == null ? null : user.getLong("id");
    }

    static Fail fail(int code, String info) {
        return new Fail(code, info);
    }
}
