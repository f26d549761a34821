/*
 * Registers the app-level handlers and also holds the operator-side calls that fill their tables:
 * versions, tabs, launch images and feedback replies. The TV handlers build everything from
 * visible posts. videos() collects each video attachment with its post and a yyMMddHH hour key,
 * sorted by publish time, and the timetable and content handlers group those by key. Each uploaded
 * file gets a stored name built from its id, its image size when ImageIO can read it, and its byte
 * count, and serveFile answers by that name with either the whole body or a single range. The
 * dividend handlers read settled and same-day award from srv.circles and turn MQT into yuan
 * through money.
 */
package com.allaren.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): the app itself - version
 * (update/get and the envelope's androidLowest), bottom-tab config, launch images, feedback with the
 * service team's replies, the TV channel (its categories are the tags, its programme the video posts
 * by the hour they were made), uploaded files served back by URL (with Range), and the share pages.
 */
final class AppArea {

    private final BackendServer srv;
    private final Store db;
    private final Views v;

    AppArea(BackendServer srv) {
        this.srv = srv;
        this.db = srv.db;
        this.v = srv.views;
    }

    // ---- version, config, launch images (operator side) ----

    /** size = the APK's bytes as the operator gives them (0: read from the file when the stand-in stores it). */
    void publishVersion(String version, int versionCode, String lowest, String text, String url, int size, boolean force) {
        JSONObject o = new JSONObject();
        o.put("version", version);
        o.put("versionCode", versionCode);
        o.put("lowest", lowest);
        o.put("lowestCode", lowest == null ? 0 : Integer.parseInt("0" + lowest.replaceAll("\\D", "")));
        o.put("text", text);
        o.put("url", url);
        if (size > 0) o.put("size", size);
        o.put("leftBtnGone", force);
        o.put("createTime", Store.now());
        db.t("versions").add(o);
    }

    private JSONObject latestVersion() {
        List<JSONObject> all = db.t("versions").all();
        all.sort(Comparator.comparingInt((JSONObject x) -> -x.getIntValue("versionCode")));
        return all.isEmpty() ? null : all.get(0);
    }

    /** The lowest version still served (the envelope's androidLowest), or null when none was published. */
    String lowest() {
        JSONObject latest = latestVersion();
        return latest == null ? null : latest.getString("lowest");
    }

    void addLaunchImage(String imageUrl, long start, long end) {
        JSONObject o = new JSONObject();
        o.put("androidUrl", imageUrl);
        o.put("startTimeUnix", start);
        o.put("endTimeUnix", end);
        db.t("launch").add(o);
    }

    void addBottomTabConfig(JSONObject cfg) {
        db.t("tabs").add(cfg);
    }

    void replyFeedback(String feedbackId, String text) {
        JSONObject f = db.t("feedback").get(feedbackId);
        if (f == null) throw new IllegalArgumentException("no feedback " + feedbackId);
        JSONObject rep = new JSONObject();
        rep.put("feedbackId", f.getLong("id"));
        rep.put("description", text);
        rep.put("disposePerson", "客服");
        rep.put("genre", "1");
        rep.put("status", "1");
        rep.put("createTimeUnix", Store.now());
        db.t("replies").add(rep);
    }

    JSONObject unreadReplies(JSONObject me) {
        long read = me.getLongValue("readReplies");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject f : db.t("feedback").where(x -> Store.same(x.get("userId"), me.get("id"))))
            rows.addAll(db.t("replies").where(x -> Store.same(x.get("feedbackId"), f.get("id")) && x.getLongValue("createTimeUnix") > read));
        rows.sort(Store.newest("createTimeUnix"));
        JSONObject o = new JSONObject();
        o.put("count", rows.size());
        o.put("text", rows.isEmpty() ? null : rows.get(0).getString("description"));
        return o;
    }

    private JSONObject feedbackView(JSONObject f) {
        JSONObject o = new JSONObject();
        o.put("id", f.getString("id"));
        o.put("userId", f.getString("userId"));
        o.put("type", f.getString("type"));
        o.put("description", f.getString("description"));
        o.put("contact", f.getString("contact"));
        o.put("img", f.getString("img"));
        o.put("genre", "0");
        o.put("createTime", Views.time(f.getLongValue("createTimeUnix")));
        List<JSONObject> reps = db.t("replies").where(x -> Store.same(x.get("feedbackId"), f.get("id")));
        reps.sort(Store.newest("createTimeUnix"));
        JSONArray list = new JSONArray();
        for (JSONObject rep : reps) {
            JSONObject x = CircleArea.copy(rep);
            x.put("id", rep.getString("id"));
            x.put("createTime", Views.time(rep.getLongValue("createTimeUnix")));
            x.put("userId", f.getString("userId"));
            list.add(x);
        }
        o.put("replyList", list);
        if (!reps.isEmpty()) o.put("disposePerson", reps.get(0).getString("disposePerson"));
        return o;
    }

    // ---- TV: categories = tags having video posts; an hour's programme = the video posts of that hour ----

    private static boolean isVideo(JSONObject m) {
        String t = m.getString("fileType");
        return t != null && (t.equalsIgnoreCase("video") || t.equalsIgnoreCase("mp4"));
    }

    /** The TV's time key: the hour a post was made, as the app reads it (yyMMddHH). */
    private static final java.time.format.DateTimeFormatter HOUR = java.time.format.DateTimeFormatter.ofPattern("yyMMddHH").withZone(Views.ZONE);

    /** Every video of a visible post: {media, post, day = its hour key}. categoryId <= 0 = all tags. */
    private List<JSONObject> videos(int categoryId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : db.t("content").where(v::visible)) {
            JSONArray labels = c.getJSONArray("labels");
            if (categoryId > 0 && (labels == null || labels.stream().noneMatch(x -> Store.same(x, categoryId)))) continue;
            JSONArray imgs = c.getJSONArray("imgs");
            if (imgs != null) for (Object o : imgs) if (isVideo((JSONObject) o)) {
                JSONObject e = new JSONObject();
                e.put("media", o);
                e.put("post", c);
                e.put("day", HOUR.format(java.time.Instant.ofEpochMilli(c.getLongValue("publishTimeUnix"))));
                out.add(e);
            }
        }
        out.sort(Comparator.comparingLong(e -> e.getJSONObject("post").getLongValue("publishTimeUnix")));
        return out;
    }

    private JSONObject dayBean(int categoryId, String day, List<JSONObject> vids) {
        JSONObject o = new JSONObject();
        o.put("categoryId", categoryId);
        o.put("datekey", day);
        // title and cover: those of the hour's first video
        for (JSONObject e : vids) if (day.equals(e.getString("day"))) {
            JSONObject m = e.getJSONObject("media");
            o.put("title", m.getString("description") != null ? m.getString("description") : e.getJSONObject("post").getString("title"));
            o.put("imgUrl", m.getString("printScreen"));
            break;
        }
        o.put("watchState", 0);
        return o;
    }

    private boolean tvLiked(Req r, Object id) {
        String who = r.user != null ? "u" + r.uid() : "d" + r.s("device");
        return db.t("tvlikes").first(x -> who.equals(x.getString("who")) && Store.same(x.get("tvContentId"), id)) != null;
    }

    private JSONObject findVideo(Object id) {
        for (JSONObject e : videos(0)) if (Store.same(e.getJSONObject("media").get("id"), id)) return e;
        throw Req.fail(404, "视频不存在");
    }

    /** What one settled MQT is worth in the dividend, in yuan. */
    static final double YUAN_PER_MQT = 0.1;

    private static double money(double mqt) {
        return Math.round(mqt * YUAN_PER_MQT * 100) / 100.0;
    }

    // ---- files ----

    String storeFile(Long userId, String name, byte[] bytes) {
        String ext = name == null || !name.contains(".") ? "bin" : name.substring(name.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
        JSONObject f = new JSONObject();
        f.put("userId", userId);
        f.put("original", name);
        f.put("size", bytes.length);
        db.t("files").add(f);
        String dims = "";
        try {
            BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) dims = "_" + img.getWidth() + "x" + img.getHeight();
        } catch (Throwable ignored) {
            // not an image the JDK reads: served without size tokens
        }
        String stored = "f" + f.getLong("id") + dims + "_s" + bytes.length + "_." + ext.toLowerCase();
        f.put("name", stored);
        db.blobs.put(f.getLong("id"), bytes);
        return srv.getRootUrl() + "files/" + stored;
    }

    void serveFile(HttpExchange ex, String name) throws IOException {
        JSONObject f = db.t("files").first(x -> name.equals(x.getString("name")));
        if (f == null) {
            BackendServer.send(ex, 404, "text/plain; charset=utf-8", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = db.blobs.get(f.getLong("id"));
        String type = URLConnection.guessContentTypeFromName(name);
        type = type == null ? "application/octet-stream" : type;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int from = se[0].isEmpty() ? 0 : Integer.parseInt(se[0].trim());
            int to = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Integer.parseInt(se[1].trim()), bytes.length - 1) : bytes.length - 1;
            if (from >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                BackendServer.send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            BackendServer.send(ex, 206, type, java.util.Arrays.copyOfRange(bytes, from, to + 1));
            return;
        }
        BackendServer.send(ex, 200, type, bytes);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The web page a shared link opens: the post, circle or invite it names. */
    void sharePage(HttpExchange ex, String what, JSONObject q) throws IOException {
        String title, body;
        if (what.startsWith("content")) {
            JSONObject c = db.t("content").get(q.get("id"));
            if (!v.visible(c)) {
                BackendServer.send(ex, 404, "text/html; charset=utf-8", "<html><body>内容不存在</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            title = c.getString("title");
            StringBuilder sb = new StringBuilder("<p>" + esc(v.nick(c.get("userId"))) + "</p>");
            JSONArray imgs = c.getJSONArray("imgs");
            if (imgs != null) for (Object o : imgs) {
                JSONObject m = (JSONObject) o;
                String u = m.getString("printScreen") != null ? m.getString("printScreen") : m.getString("fileUrl");
                if (u != null) sb.append("<img src=\"").append(esc(u)).append("\">");
            }
            body = sb.toString();
        } else if (what.startsWith("group")) {
            JSONObject g = db.t("circles").get(q.get("id"));
            if (g == null || g.getBooleanValue("deleted")) {
                BackendServer.send(ex, 404, "text/html; charset=utf-8", "<html><body>圈子不存在</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            title = g.getString("name");
            body = "<p>" + esc(g.getString("intro")) + "</p>";
        } else {
            title = "邀请码 " + q.getString("code");
            body = "<p>下载应用并填写邀请码 " + esc(q.getString("code")) + "</p>";
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        BackendServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void register() {
        srv.on("update/get", false, r -> {
            JSONObject latest = latestVersion();
            // nothing published: a reply with no version and no URL, which the app reads as "already the newest"
            if (latest == null) return new JSONObject();
            JSONObject o = CircleArea.copy(latest);
            o.remove("id");
            o.remove("createTime");
            String url = o.getString("url");
            if (!o.containsKey("size") && url != null && url.startsWith(srv.getRootUrl() + "files/")) {
                JSONObject f = db.t("files").first(x -> url.endsWith("/" + x.getString("name")));
                if (f != null) o.put("size", f.getIntValue("size"));
            }
            return o;
        });
        srv.on("config/getBottomtabList", false, r -> {
            long now = Store.now();
            List<JSONObject> rows = db.t("tabs").where(t -> (t.getLongValue("startTimeUnix") <= now)
                    && (t.getLongValue("endTimeUnix") == 0 || t.getLongValue("endTimeUnix") >= now));
            JSONObject out = new JSONObject();
            JSONArray list = new JSONArray();
            for (JSONObject t : rows) {
                JSONObject o = CircleArea.copy(t);
                o.put("id", t.getString("id"));
                list.add(o);
            }
            out.put("list", list);
            out.put("total", list.size());
            return out;
        });
        srv.on("startPage/image/v2", false, r -> {
            long now = Store.now();
            JSONArray list = new JSONArray();
            for (JSONObject l : db.t("launch").where(x -> x.getLongValue("endTimeUnix") >= now)) {
                JSONObject o = CircleArea.copy(l);
                o.put("id", l.getString("id"));
                list.add(o);
            }
            JSONObject out = new JSONObject();
            out.put("list", list);
            return out;
        });
        srv.on("feedback/add", true, r -> {
            String text = r.s("describe") != null ? r.s("describe") : r.s("details");
            if (text == null) throw Req.fail(400, "请填写反馈内容");
            JSONObject f = new JSONObject();
            f.put("userId", r.uid());
            f.put("type", r.s("type"));
            f.put("description", text);
            f.put("details", r.s("details"));
            f.put("contact", r.s("contact"));
            f.put("img", r.s("img"));
            f.put("createTimeUnix", Store.now());
            return db.t("feedback").add(f).getString("id");
        });
        srv.on("feedback/getListByUid", true, r -> {
            r.me().put("readReplies", Store.now());
            List<JSONObject> rows = db.t("feedback").where(f -> Store.same(f.get("userId"), r.uid()));
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, "createTimeUnix", this::feedbackView);
        });
        srv.on("discuss/haveReply", true, r -> {
            JSONObject o = new JSONObject();
            o.put("flag", db.t("feedback").first(f -> Store.same(f.get("userId"), r.uid())
                    && db.t("replies").first(x -> Store.same(x.get("feedbackId"), f.get("id"))) != null) != null);
            return o;
        });

        srv.on("television/timeTable", false, r -> {
            int cat = r.i("categoryId", 0);
            List<JSONObject> vids = videos(cat);
            TreeSet<String> days = new TreeSet<>();
            for (JSONObject e : vids) days.add(e.getString("day"));
            String key = r.s("datekey"), rule = r.s("rule");
            List<String> picked = new ArrayList<>();
            if (key != null && "after".equals(rule)) picked.addAll(days.tailSet(key, false));
            else {
                picked.addAll(key == null ? days.descendingSet() : days.headSet(key, !"before".equals(rule)).descendingSet());
            }
            JSONArray list = new JSONArray();
            for (int k = 0; k < picked.size() && k < r.size(); k++) list.add(dayBean(cat, picked.get(k), vids));
            JSONObject out = new JSONObject();
            out.put("list", list);
            out.put("total", days.size());
            return out;
        });
        srv.on("television/timeContent", false, r -> {
            int cat = r.i("categoryId", 0);
            String day = r.s("datekey");
            if (day != null && day.isEmpty()) day = null;
            JSONObject out = new JSONObject();
            JSONArray tags = new JSONArray();
            for (JSONObject l : db.t("labels").all()) {
                if (videos(l.getIntValue("id")).isEmpty()) continue;
                JSONObject t = new JSONObject();
                t.put("id", l.getIntValue("id"));
                t.put("name", l.getString("name"));
                t.put("imgUrl", l.getString("imgUrl"));
                t.put("requestTime", String.valueOf(Store.now()));
                tags.add(t);
            }
            JSONObject category = new JSONObject();
            category.put("list", tags);
            out.put("category", category);
            // No tag (-1, first load): the channel starts on the first listed tag.
            if (cat <= 0 && !tags.isEmpty()) cat = tags.getJSONObject(0).getIntValue("id");
            List<JSONObject> vids = videos(cat);
            if (day == null && !vids.isEmpty()) day = vids.get(vids.size() - 1).getString("day");
            out.put("tagId", cat);
            JSONArray contents = new JSONArray();
            if (day != null) {
                out.put("dateKey", Integer.parseInt(day));
                out.put("datekeyBean", dayBean(cat, day, vids));
                for (JSONObject e : vids) if (day.equals(e.getString("day"))) {
                    JSONObject m = e.getJSONObject("media"), c = e.getJSONObject("post");
                    JSONObject o = new JSONObject();
                    o.put("id", m.getIntValue("id"));
                    o.put("sid", m.getString("id"));
                    o.put("categoryId", cat);
                    o.put("title", m.getString("description") != null ? m.getString("description") : c.getString("title"));
                    o.put("thumbnailUrl", m.getString("printScreen"));
                    o.put("linkUrl", m.getString("fileUrl") != null ? m.getString("fileUrl") : m.getString("linkUrl"));
                    o.put("shareUrl", srv.getRootUrl() + "share/content?id=" + c.get("id"));
                    o.put("like", tvLiked(r, m.get("id")));
                    contents.add(o);
                }
            }
            out.put("tvContents", contents);
            if (day != null) out.put("time", Integer.parseInt(day));
            return out;
        });
        srv.on("television/like", false, r -> {
            JSONObject e = findVideo(r.need("tvContentId"));
            Object id = e.getJSONObject("media").get("id");
            String who = r.user != null ? "u" + r.uid() : "d" + r.s("device");
            JSONObject row = db.t("tvlikes").first(x -> who.equals(x.getString("who")) && Store.same(x.get("tvContentId"), id));
            if (row == null) {
                row = new JSONObject();
                row.put("who", who);
                row.put("tvContentId", id);
                db.t("tvlikes").add(row);
            }
            row.put("count", row.getIntValue("count") + Math.max(1, r.i("count", 1)));
            int total = 0;
            for (JSONObject x : db.t("tvlikes").where(x -> Store.same(x.get("tvContentId"), id))) total += x.getIntValue("count");
            return String.valueOf(total);
        });
        srv.on("television/cancelLike", false, r -> {
            String who = r.user != null ? "u" + r.uid() : "d" + r.s("device");
            String id = r.need("tvContentId");
            db.t("tvlikes").removeIf(x -> who.equals(x.getString("who")) && Store.same(x.get("tvContentId"), id));
            return "";
        });
        srv.on("television/analysisVideo", false, r -> {
            JSONObject m = findVideo(r.need("sid")).getJSONObject("media");
            JSONObject o = new JSONObject();
            o.put("playUrl", m.getString("fileUrl") != null ? m.getString("fileUrl") : m.getString("linkUrl"));
            o.put("toDo", "play");
            return o;
        });
        srv.on("television/addDefeatTvlink", false, r -> {
            JSONObject o = new JSONObject();
            o.put("url", r.need("url"));
            o.put("reporter", r.user != null ? "u" + r.uid() : "d" + r.s("device"));
            o.put("createTimeUnix", Store.now());
            db.t("brokenlinks").add(o);
            return "";
        });

        // ---- dividend (api.DividendApi): ranking by settled award, Alipay binding, withdrawal, records ----
        // Settled MQT is what can be exchanged; its money is MQT x YUAN_PER_MQT.
        srv.on("dividend/rank/list", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject u : db.t("users").all()) {
                JSONObject o = new JSONObject();
                o.put("nickName", u.getString("nickName"));
                o.put("headUrl", u.getString("headUrl"));
                o.put("money", money(srv.circles.userAwardSettled(u.getLong("id"))));
                if (o.getDoubleValue("money") > 0) rows.add(o);
            }
            rows.sort((a, b) -> Double.compare(b.getDoubleValue("money"), a.getDoubleValue("money")));
            JSONObject me = r.me(), info = new JSONObject();
            info.put("exchangeableAward", srv.circles.userAwardSettled(r.uid()));
            info.put("exchangeableMoney", money(srv.circles.userAwardSettled(r.uid())));
            info.put("unchangeableAward", srv.circles.userAwardToday(r.uid()));
            info.put("balance", me.getDoubleValue("balance"));
            info.put("alreadyCashMoney", me.getDoubleValue("cashed"));
            JSONObject out = new JSONObject();
            out.put("info", info);
            out.put("list", Views.slice(rows, r, x -> x));
            return out;
        });
        srv.on("dividend/alipay/authInfo", true, r -> {
            JSONObject o = new JSONObject();
            o.put("authInfo", "apiname=com.alipay.account.auth&target_id=" + r.uid());
            return o;
        });
        srv.on("dividend/alipay/bind", true, r -> {
            r.me().put("alipay", r.need("authCode"));
            return "";
        });
        srv.on("dividend/withdraw", true, r -> {
            JSONObject me = r.me();
            int amount = r.i("amount", 0);
            if (me.getString("alipay") == null) throw Req.fail(400, "请先绑定支付宝");
            if (amount <= 0 || amount > me.getDoubleValue("balance")) throw Req.fail(400, "余额不足");
            me.put("balance", me.getDoubleValue("balance") - amount);
            me.put("cashed", me.getDoubleValue("cashed") + amount);
            JSONObject w = new JSONObject();
            w.put("kind", "withdraw");
            w.put("userId", r.uid());
            w.put("award", -amount);
            w.put("detail", "提现到支付宝");
            w.put("createTimeUnix", Store.now());
            db.t("rewards").add(w);
            return "";
        });
        srv.on("dividend/record/list", true, r -> {
            // money moves only: the MQT invite rewards are not yuan
            List<JSONObject> rows = db.t("rewards").where(x -> Store.same(x.get("userId"), r.uid()) && "withdraw".equals(x.getString("kind")));
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, null, x -> x);
        });
    }
}
