/*
 * Registers the account handlers on BackendServer through srv.on, each of which reads a Req and
 * either answers a JSON value or throws Req.fail with a numeric code. One-time codes live in the
 * codes table with one row per phone, because sending a new code first drops the older one.
 * useCode removes the row once the code matches, so a code serves one register, password reset or
 * phone change. Register, login and password reset each store a fresh token on the user row. Other
 * areas reach forbid, systemNotice and counts directly.
 */
package com.allaren.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): accounts - phone and
 * password, one-time codes (SMS or voice; readable through BackendServer.lastCode), tokens (one per
 * account: a new login ends the older session), profiles, behaviour counts, system notices, uploads.
 */
final class AccountArea {

    /** A one-time code stays valid this long. */
    static final long CODE_TTL = 5 * 60 * 1000L;

    private final BackendServer srv;
    private final Store db;
    private final SecureRandom random = new SecureRandom();

    AccountArea(BackendServer srv) {
        this.srv = srv;
        this.db = srv.db;
    }

    JSONObject byPhone(String phone) {
        return phone == null ? null : db.t("users").first(u -> phone.equals(u.getString("phone")));
    }

    private String newToken(JSONObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        u.put("token", token);
        return token;
    }

    private void sendCode(Req r, String channel) {
        String phone = r.need("phone");
        String code = String.format("%04d", random.nextInt(10_000));
        JSONObject row = new JSONObject();
        row.put("phone", phone);
        row.put("areaCode", r.s("areaCode"));
        row.put("code", code);
        row.put("channel", channel);
        row.put("expires", Store.now() + CODE_TTL);
        db.t("codes").removeIf(c -> phone.equals(c.getString("phone")));
        db.t("codes").add(row);
        srv.codeSent(phone, code);
    }

    /** Checks and uses up the phone's code: 218 wrong, 219 expired or none sent. */
    private void useCode(String phone, String code) {
        JSONObject row = db.t("codes").first(c -> phone.equals(c.getString("phone")));
        if (row == null || row.getLongValue("expires") < Store.now()) throw Req.fail(219, "验证码已过期，请重新获取");
        if (code == null || !code.equals(row.getString("code"))) throw Req.fail(218, "验证码错误");
        db.t("codes").remove(row.get("id"));
    }

    private void checkPassword(String password) {
        if (password == null || password.length() < 6) throw Req.fail(400, "密码至少6位");
    }

    void forbid(String phone, String reason) {
        JSONObject u = byPhone(phone);
        if (u == null) throw new IllegalArgumentException("no account " + phone);
        u.put("isForbidden", 1);
        systemNotice(u.getLong("id"), 1, reason == null ? "你的账号已被封禁" : reason);
    }

    void systemNotice(Long userId, int type, String text) {
        JSONObject n = new JSONObject();
        n.put("userId", userId);
        n.put("type", type);
        n.put("text", text);
        n.put("createTime", Store.now());
        db.t("sysnotices").add(n);
    }

    /** Writes by a forbidden account are refused with 223. */
    static void notForbidden(JSONObject u) {
        if (u.getIntValue("isForbidden") == 1) throw Req.fail(223, "账号已被封禁");
    }

    /** Place names by id: the server's area table, which the app ships as its assets/area.json (read from the working directory). */
    private Map<Integer, String> areaNames;

    private String areaName(int id) {
        if (areaNames == null) {
            areaNames = new HashMap<>();
            try {
                addAreas(JSON.parseArray(new String(Files.readAllBytes(Paths.get("src/main/assets/area.json")), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // no table here: names stay as sent
            }
        }
        return areaNames.get(id);
    }

    private void addAreas(JSONArray list) {
        if (list != null) for (Object o : list) {
            areaNames.put(((JSONObject) o).getIntValue("id"), ((JSONObject) o).getString("name"));
            addAreas(((JSONObject) o).getJSONArray("childList"));
        }
    }

    JSONObject counts(Long userId) {
        JSONObject o = new JSONObject();
        o.put("contentCount", db.t("content").count(c -> srv.views.visible(c) && Store.same(c.get("userId"), userId)));
        o.put("disCussCount", db.t("discuss").count(d -> Store.same(d.get("userId"), userId)));
        o.put("favoriteCount", db.t("favitems").count(f -> f.getIntValue("status") == 1 && Store.same(f.get("userId"), userId)));
        List<JSONObject> hist = db.t("history").where(h -> Store.same(h.get("userId"), userId));
        o.put("historyCount", hist.size());
        int all = 0;
        for (JSONObject h : hist) all += h.getIntValue("times");
        o.put("historyAllCount", all);
        return o;
    }

    void register() {
        srv.on("user/getVerificationCode", false, r -> {
            sendCode(r, "sms");
            return "";
        });
        srv.on("user/getVoiceVerificationCode", false, r -> {
            sendCode(r, "voice");
            return "";
        });
        srv.on("user/isRegister", false, r -> {
            JSONObject o = new JSONObject();
            o.put("isRegister", byPhone(r.need("phone")) == null ? 0 : 1);
            return o;
        });
        srv.on("user/register", false, r -> {
            String phone = r.need("phone");
            if (byPhone(phone) != null) throw Req.fail(230, "该手机号已注册");
            if (r.s("password") != null) checkPassword(r.s("password"));
            useCode(phone, r.s("code"));
            JSONObject u = new JSONObject();
            u.put("phone", phone);
            u.put("areaCode", r.s("areaCode"));
            u.put("password", r.s("password"));
            u.put("nickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
            u.put("sex", 0);
            u.put("isMask", 0);
            u.put("isForbidden", 0);
            u.put("date", Store.now());
            u.put("device", r.s("device"));
            db.t("users").add(u);
            newToken(u);
            JSONObject o = new JSONObject();
            o.put("id", u.getString("id"));
            o.put("token", u.getString("token"));
            return o;
        });
        srv.on("user/login", false, r -> {
            JSONObject u = byPhone(r.need("phone"));
            if (u == null) throw Req.fail(220, "该手机号未注册");
            if (u.getString("password") == null || !u.getString("password").equals(r.s("password")))
                throw Req.fail(212, "密码错误");
            u.put("device", r.s("device"));
            newToken(u);
            return srv.views.userView(u, true);
        });
        srv.on("user/retrievePassword", false, r -> {
            String phone = r.need("phone");
            JSONObject u = byPhone(phone);
            if (u == null) throw Req.fail(220, "该手机号未注册");
            String pw = r.s("password");
            checkPassword(pw);
            if (r.s("confirmPassword") != null && !pw.equals(r.s("confirmPassword"))) throw Req.fail(400, "两次密码不一致");
            useCode(phone, r.s("code"));
            u.put("password", pw);
            newToken(u);
            return srv.views.userView(u, true);
        });
        srv.on("user/isPassword", true, r -> {
            String pw = r.me().getString("password");
            if (pw == null || !pw.equals(r.s("password"))) throw Req.fail(212, "密码错误");
            return "";
        });
        srv.on("user/editPhone", true, r -> {
            JSONObject me = r.me();
            String phone = r.need("phone");
            if (phone.equals(me.getString("phone"))) throw Req.fail(400, "新手机号与原手机号相同");
            if (byPhone(phone) != null) throw Req.fail(230, "该手机号已注册");
            useCode(phone, r.s("code"));
            me.put("phone", phone);
            if (r.s("areaCode") != null) me.put("areaCode", r.s("areaCode"));
            return phone;
        });
        srv.on("user/getInformation", false, r -> {
            String other = r.s("otherUserId");
            if (other == null || (r.user != null && other.equals(r.user.getString("id"))))
                return srv.views.userView(r.me(), true);
            JSONObject u = db.t("users").get(other);
            if (u == null) throw Req.fail(404, "用户不存在");
            return srv.views.userView(u, false);
        });
        srv.on("user/addInformation", true, r -> {
            JSONObject me = r.me();
            JSONObject src = new JSONObject();
            if (r.obj("user") != null) src.putAll(r.obj("user"));
            for (String k : r.p.keySet()) if (r.p.get(k) != null && !"user".equals(k)) src.put(k, r.p.get(k));
            String nick = src.getString("nickName");
            if (nick != null && db.t("users").first(u -> u != me && nick.equals(u.getString("nickName"))) != null)
                throw Req.fail(231, "昵称已被使用");
            for (String k : new String[]{"nickName", "headUrl", "signature", "provinceName", "cityName"}) {
                String v = src.getString(k);
                if (v != null && !v.isEmpty()) me.put(k, v);
            }
            for (String k : new String[]{"sex", "province", "city"})
                if (src.get(k) != null) me.put(k, src.getIntValue(k));
            for (String k : new String[]{"province", "city"})
                if (src.get(k) != null && areaName(src.getIntValue(k)) != null) me.put(k + "Name", areaName(src.getIntValue(k)));
            return me.getString("id");
        });
        srv.on("content/behaviorStatistics", true, r -> counts(r.uid()));
        srv.on("content/otherBehaviorStatistics", false, r -> {
            JSONObject u = db.t("users").get(r.need("otherUserId"));
            if (u == null) throw Req.fail(404, "用户不存在");
            return counts(u.getLong("id"));
        });
        srv.on("userCenter/messageForbidden", true, r -> {
            List<JSONObject> rows = db.t("sysnotices").where(n -> Store.same(n.get("userId"), r.uid()));
            rows.sort(Store.newest("createTime"));
            return srv.views.page(rows, r, "createTime", n -> {
                JSONObject o = new JSONObject();
                o.put("type", n.getIntValue("type"));
                o.put("text", n.getString("text"));
                o.put("createTime", n.getLongValue("createTime"));
                return o;
            });
        });
        srv.on("userCenter/forbiddenRead", true, r -> {
            r.me().put("readForbidden", Store.now());
            return "";
        });
        srv.on("upload/user", true, r -> {
            Object bytes = r.p.get("__file");
            if (!(bytes instanceof byte[])) throw Req.fail(400, "没有文件");
            JSONObject o = new JSONObject();
            o.put("url", srv.app.storeFile(r.uid(), r.p.getString("__fileName"), (byte[]) bytes));
            return o;
        });
    }
}
