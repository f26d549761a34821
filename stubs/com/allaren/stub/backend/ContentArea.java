package com.allaren.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): the feed and posts (pages,
 * likes, reads, recommendations, related posts, browse history, link parsing), comments and their
 * votes, comment and like notices, tags, search and favourites folders.
 */
final class ContentArea {

    private final BackendServer srv;
    private final Store db;
    private final Views v;

    ContentArea(BackendServer srv) {
        this.srv = srv;
        this.db = srv.db;
        this.v = srv.views;
    }

    JSONObject post(Object id) {
        JSONObject c = db.t("content").get(id);
        if (!v.visible(c)) throw Req.fail(404, "内容不存在或已删除");
        return c;
    }

    private List<JSONObject> visiblePosts() {
        List<JSONObject> rows = db.t("content").where(v::visible);
        rows.sort(Store.newest("publishTimeUnix"));
        return rows;
    }

    private JSONObject postPage(List<JSONObject> rows, Req r) {
        JSONObject out = v.page(rows, r, "publishTimeUnix", c -> v.postView(c, r));
        long min = Long.MAX_VALUE, max = 0;
        for (Object o : out.getJSONArray("list")) {
            long t = ((JSONObject) o).getLongValue("publishTimeUnix");
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        out.put("readStartTimeUnix", max == 0 ? 0 : min);
        out.put("readEndTimeUnix", max);
        return out;
    }

    private boolean hasLabel(JSONObject c, Object labelId) {
        JSONArray l = c.getJSONArray("labels");
        return l != null && l.stream().anyMatch(x -> Store.same(x, labelId));
    }

    private String reader(Req r) {
        return r.user != null ? "u" + r.uid() : "d" + r.s("device");
    }

    /** Link parsing: fetches the page (3 s) and reads its title and image; audio files become audio entries. */
    JSONObject analyse(String url) {
        JSONObject out = new JSONObject();
        String host = Views.host(url);
        String lower = url.toLowerCase();
        if (lower.matches(".*\\.(mp3|m4a|aac|wav|ogg)(\\?.*)?$")) {
            JSONObject a = new JSONObject();
            String file = url.replaceAll("\\?.*$", "");
            a.put("songName", file.substring(file.lastIndexOf('/') + 1));
            a.put("playUrl", url);
            a.put("stemFrom", host);
            JSONArray arr = new JSONArray();
            arr.add(a);
            out.put("audio", arr);
            return out;
        }
        String[] found = srv.unlocked(() -> fetchTitle(url));
        JSONObject l = new JSONObject();
        l.put("title", found[0] == null || found[0].isEmpty() ? host : found[0]);
        l.put("imgUrl", found[1]);
        l.put("stemFrom", host);
        JSONArray arr = new JSONArray();
        arr.add(l);
        out.put("link", arr);
        return out;
    }

    private static String[] fetchTitle(String url) {
        String title = null, img = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            try (InputStream in = con.getInputStream()) {
                byte[] buf = in.readNBytes(256 * 1024);
                String html = new String(buf, StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE).matcher(html);
                if (m.find()) title = m.group(1).trim();
                m = Pattern.compile("<meta[^>]+property=\"og:image\"[^>]+content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(html);
                if (m.find()) img = m.group(1);
            }
        } catch (Exception ignored) {
            // unreachable page: the link keeps its host as title
        }
        return new String[]{title, img};
    }

    JSONObject reanalyse(Req r) {
        JSONObject c = post(r.need("contentId"));
        JSONArray imgs = c.getJSONArray("imgs");
        if (imgs != null) for (Object o : imgs) {
            JSONObject m = (JSONObject) o;
            if (m.getString("linkUrl") != null) return analyse(m.getString("linkUrl"));
        }
        throw Req.fail(400, "该内容没有链接");
    }

    // ---- comments ----

    /** The new comment's reply: PostCommentActivity reads {"id"} from it. */
    static JSONObject idOf(JSONObject row) {
        JSONObject o = new JSONObject();
        o.put("id", row.getString("id"));
        return o;
    }

    JSONObject addDiscuss(Req r, boolean circle) {
        JSONObject me = r.me();
        AccountArea.notForbidden(me);
        JSONObject c = post(r.need("originalId"));
        if (c.getIntValue("isNoDiscuss") != 0) throw Req.fail(225, "该内容已关闭评论");
        if (circle && c.getIntValue("groupId") > 0 && v.member(c.get("groupId"), me.get("id")) == null)
            throw Req.fail(403, "加入圈子后才能评论");
        JSONObject parent = null;
        if (r.s("parentId") != null && !Store.same(r.s("parentId"), c.get("id"))) { // a top-level comment names the post as its parent
            parent = db.t("discuss").get(r.s("parentId"));
            if (parent == null || !Store.same(parent.get("originalId"), c.get("id"))) throw Req.fail(214, "回复的评论已不存在");
        }
        if (r.s("text") == null && r.s("picture") == null) throw Req.fail(400, "评论内容为空");
        JSONObject d = new JSONObject();
        for (String k : new String[]{"text", "picture", "pictureType", "picturePrintScreen", "clickContentId"}) d.put(k, r.s(k));
        d.put("pictureWidth", r.i("pictureWidth", 0));
        d.put("pictureHeight", r.i("pictureHeight", 0));
        d.put("discussType", r.i("discussType", 0));
        d.put("userId", me.getLong("id"));
        d.put("originalId", c.getLong("id"));
        d.put("circle", circle || c.getIntValue("groupId") > 0);
        d.put("createTimeUnix", Store.now());
        if (parent != null) {
            d.put("parentId", parent.getLong("id"));
            d.put("level", 2);
        } else d.put("level", 1);
        db.t("discuss").add(d);
        d.put("topId", parent == null ? d.getLong("id") : parent.getLong("topId"));
        return d;
    }

    private JSONObject discussList(Req r, String contentKey) {
        Object cid = r.need(contentKey);
        post(cid);
        List<JSONObject> rows = db.t("discuss").where(d -> d.getIntValue("level") == 1 && Store.same(d.get("originalId"), cid));
        rows.sort(Store.newest("createTimeUnix"));
        return v.page(rows, r, "createTimeUnix", d -> v.discussView(d, r, true));
    }

    /** Sets (1 like, 2 dislike: one of the two per user) or records (3 report) a vote. */
    private void vote(Req r, Object discussId, int op) {
        JSONObject me = r.me();
        if (db.t("discuss").get(discussId) == null) throw Req.fail(214, "评论已不存在");
        if (op < 1 || op > 3) throw Req.fail(400, "未知操作");
        db.t("votes").removeIf(x -> Store.same(x.get("discussId"), discussId) && Store.same(x.get("userId"), me.get("id"))
                && (op <= 2 ? x.getIntValue("operation") <= 2 : x.getIntValue("operation") == op));
        JSONObject row = new JSONObject();
        row.put("discussId", Store.toLong(discussId));
        row.put("userId", me.getLong("id"));
        row.put("operation", op);
        row.put("createTimeUnix", Store.now());
        db.t("votes").add(row);
    }

    private void unvote(Req r, Object discussId, int op) {
        JSONObject me = r.me();
        db.t("votes").removeIf(x -> Store.same(x.get("discussId"), discussId) && Store.same(x.get("userId"), me.get("id"))
                && x.getIntValue("operation") == op);
    }

    /** Comments by others on the user's posts (first level) or replying to the user's comments. */
    List<JSONObject> commentNotices(Long me, boolean circleOnly) {
        List<JSONObject> rows = db.t("discuss").where(d -> {
            if (Store.same(d.get("userId"), me) || (circleOnly && !d.getBooleanValue("circle"))) return false;
            if (d.get("parentId") != null) {
                JSONObject p = db.t("discuss").get(d.get("parentId"));
                return p != null && Store.same(p.get("userId"), me);
            }
            JSONObject c = db.t("content").get(d.get("originalId"));
            return c != null && Store.same(c.get("userId"), me);
        });
        rows.sort(Store.newest("createTimeUnix"));
        return rows;
    }

    /** Like notices: likes by others on the user's comments (type 1) and posts (type 2), one row per thing liked. */
    List<JSONObject> likeNotices(Req r) {
        Long me = r.uid();
        long read = r.user.getLongValue("readCorrelation");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : db.t("discuss").where(x -> Store.same(x.get("userId"), me))) {
            List<JSONObject> likes = db.t("votes").where(x -> Store.same(x.get("discussId"), d.get("id"))
                    && x.getIntValue("operation") == 1 && !Store.same(x.get("userId"), me));
            if (likes.isEmpty()) continue;
            likes.sort(Store.newest("createTimeUnix"));
            JSONObject latest = likes.get(0);
            JSONObject n = notice(1, likes.size(), latest, read);
            JSONObject c = db.t("content").get(d.get("originalId"));
            if (c != null) {
                n.put("contentTitle", c.getString("title"));
                n.put("contentTitleId", c.getString("id"));
            }
            JSONObject hb = new JSONObject();
            for (String k : new String[]{"text", "picture", "pictureType", "pictureWidth", "pictureHeight", "picturePrintScreen",
                    "clickContentId", "discussType", "level"}) hb.put(k, d.get(k));
            hb.put("likes", v.votes(d.get("id"), 1));
            hb.put("unlikes", v.votes(d.get("id"), 2));
            hb.put("nickName", v.nick(me));
            hb.put("headUrl", v.head(me));
            n.put("hbDiscuss", hb);
            out.add(n);
        }
        for (JSONObject c : db.t("content").where(x -> v.visible(x) && Store.same(x.get("userId"), me))) {
            List<JSONObject> likes = db.t("likes").where(x -> Store.same(x.get("contentId"), c.get("id")) && !Store.same(x.get("userId"), me));
            if (likes.isEmpty()) continue;
            likes.sort(Store.newest("createTimeUnix"));
            JSONObject n = notice(2, likes.size(), likes.get(0), read);
            n.put("contentTitle", c.getString("title"));
            n.put("contentTitleId", c.getString("id"));
            JSONArray imgs = c.getJSONArray("imgs");
            if (imgs != null && !imgs.isEmpty()) {
                JSONObject m = imgs.getJSONObject(0);
                n.put("firstUrl", m.getString("printScreen") != null ? m.getString("printScreen") : m.getString("fileUrl"));
                n.put("width", m.getIntValue("width"));
                n.put("height", m.getIntValue("height"));
            }
            out.add(n);
        }
        out.sort(Store.newest("updateTimeUnix"));
        return out;
    }

    private JSONObject notice(int type, int total, JSONObject latest, long read) {
        JSONObject n = new JSONObject();
        long t = latest.getLongValue("createTimeUnix");
        n.put("noticeType", type);
        n.put("type", type);
        n.put("total", total);
        n.put("nickName", v.nick(latest.get("userId")));
        n.put("discussUserId", latest.getString("userId"));
        n.put("createTime", Views.time(t));
        n.put("updateTime", Views.time(t));
        n.put("updateTimeUnix", t);
        n.put("readStatus", t <= read);
        return n;
    }

    private static JSONObject profile(int count, String text) {
        JSONObject o = new JSONObject();
        o.put("count", count);
        o.put("text", text);
        return o;
    }

    // ---- favourites ----

    private JSONObject folderView(JSONObject f) {
        JSONObject o = new JSONObject();
        o.put("id", f.getString("id"));
        o.put("userId", f.getString("userId"));
        o.put("name", f.getString("name"));
        o.put("type", f.getString("type"));
        o.put("private", f.getBooleanValue("private"));
        o.put("createTime", Views.time(f.getLongValue("createTime")));
        List<JSONObject> items = db.t("favitems").where(x -> x.getIntValue("status") == 1 && Store.same(x.get("favoriteId"), f.get("id")));
        items.sort(Store.newest("createTime"));
        o.put("count", items.size());
        for (JSONObject it : items) {
            String cover = it.getString("imgUrl");
            int w = it.getIntValue("width"), h = it.getIntValue("height");
            if (cover == null && it.get("contentId") != null) {
                JSONObject c = db.t("content").get(it.get("contentId"));
                JSONArray imgs = c == null ? null : c.getJSONArray("imgs");
                if (imgs != null && !imgs.isEmpty()) {
                    JSONObject m = imgs.getJSONObject(0);
                    cover = m.getString("printScreen") != null ? m.getString("printScreen") : m.getString("fileUrl");
                    w = m.getIntValue("width");
                    h = m.getIntValue("height");
                }
            }
            if (cover != null) {
                o.put("coverUrl", cover);
                o.put("width", w);
                o.put("height", h);
                break;
            }
        }
        return o;
    }

    /** A folder the caller may read: own, or another's public one. */
    private JSONObject folder(Req r, Object id) {
        JSONObject f = db.t("favorites").get(id);
        if (f == null || (f.getBooleanValue("private") && !Store.same(f.get("userId"), r.uid())))
            throw Req.fail(404, "收藏夹不存在");
        return f;
    }

    private JSONObject ownFolder(Req r, Object id) {
        JSONObject f = folder(r, id);
        if (!Store.same(f.get("userId"), r.me().get("id"))) throw Req.fail(403, "不是你的收藏夹");
        return f;
    }

    /** type "0" = the default folder (made on a collect with no folder named; can't be renamed), "1" = one the user made. */
    private JSONObject newFolder(Long userId, String name, boolean priv, String type) {
        if (db.t("favorites").first(f -> Store.same(f.get("userId"), userId) && name.equals(f.getString("name"))) != null)
            throw Req.fail(232, "收藏夹名称已存在");
        JSONObject f = new JSONObject();
        f.put("userId", userId);
        f.put("name", name);
        f.put("type", type);
        f.put("private", priv);
        f.put("createTime", Store.now());
        return db.t("favorites").add(f);
    }

    private JSONObject favItemView(JSONObject it, Req r) {
        JSONObject o = new JSONObject();
        o.put("id", it.getString("id"));
        o.put("favoriteId", it.getString("favoriteId"));
        o.put("contentType", it.getIntValue("contentType"));
        if (it.getIntValue("contentType") == 1) {
            JSONObject c = db.t("content").get(it.get("contentId"));
            if (v.visible(c)) o.put("content", v.postView(c, r));
        } else {
            JSONObject m = new JSONObject();
            m.put("url", it.getString("imgUrl"));
            m.put("fileUrl", it.getString("imgUrl"));
            m.put("imgUrlSource", it.getString("sourceUrl"));
            m.put("fileType", it.getString("fileType"));
            m.put("width", it.getIntValue("width"));
            m.put("height", it.getIntValue("height"));
            m.put("contentId", it.getString("contentId"));
            o.put("media", m);
        }
        return o;
    }

    // ---- search ----

    private static boolean has(String s, String key) {
        return s != null && key != null && s.toLowerCase().contains(key.toLowerCase());
    }

    private JSONObject section(List<JSONObject> rows, Req r, java.util.function.Function<JSONObject, Object> view) {
        JSONObject o = new JSONObject();
        o.put("list", Views.slice(rows, r, view));
        o.put("total", rows.size());
        return o;
    }

    void register() {
        srv.on("content/getContent", false, r -> {
            List<JSONObject> rows = visiblePosts();
            String order = r.s("orderBy");
            if ("2".equals(order) || "hot".equalsIgnoreCase(order))
                rows.sort(Comparator.comparingInt((JSONObject c) -> -v.score(c)).thenComparing(Store.newest("publishTimeUnix")));
            JSONObject out = postPage(rows, r);
            long last = r.l("lastTime", 0);
            out.put("updateCount", last <= 0 ? 0 : (int) rows.stream().filter(c -> c.getLongValue("publishTimeUnix") > last).count());
            out.put("stickList", new JSONArray());
            return out;
        });
        srv.on("content/getRecommend", false, r -> {
            String who = reader(r);
            long from = r.l("readStartTimeUnix", 0), to = r.l("readEndTimeUnix", 0);
            List<JSONObject> rows = visiblePosts();
            rows.removeIf(c -> v.score(c) < 1
                    || db.t("reads").first(x -> who.equals(x.getString("reader")) && Store.same(x.get("contentId"), c.get("id"))) != null
                    || (to > 0 && c.getLongValue("publishTimeUnix") >= from && c.getLongValue("publishTimeUnix") <= to));
            rows.sort(Comparator.comparingInt((JSONObject c) -> -v.score(c)).thenComparing(Store.newest("publishTimeUnix")));
            if (rows.size() > 10) rows = rows.subList(0, 10);
            JSONObject out = new JSONObject();
            JSONArray list = new JSONArray();
            long min = 0, max = 0;
            for (JSONObject c : rows) {
                list.add(v.postView(c, r));
                long t = c.getLongValue("publishTimeUnix");
                min = min == 0 ? t : Math.min(min, t);
                max = Math.max(max, t);
            }
            out.put("list", list);
            out.put("total", list.size());
            out.put("source", 1);
            out.put("startRecommentTime", min);
            out.put("endRecommentTime", max);
            out.put("time", String.valueOf(Store.now()));
            return out;
        });
        srv.on("content/read", false, r -> {
            JSONObject c = post(r.need("id"));
            String who = reader(r);
            if (db.t("reads").first(x -> who.equals(x.getString("reader")) && Store.same(x.get("contentId"), c.get("id"))) == null) {
                JSONObject row = new JSONObject();
                row.put("reader", who);
                row.put("contentId", c.getLong("id"));
                row.put("kind", r.i("kind", 0));
                row.put("createTimeUnix", Store.now());
                db.t("reads").add(row);
                c.put("browseCount", c.getIntValue("browseCount") + 1);
            }
            return String.valueOf(c.getIntValue("browseCount"));
        });
        srv.on("content/like", true, r -> like(r, r.need("contentId"), true));
        srv.on("content/cancelLike", true, r -> like(r, r.need("contentId"), false));
        srv.on("content/getCorrelation", false, r -> {
            JSONObject c = post(r.need("id"));
            JSONArray labels = c.getJSONArray("labels");
            List<JSONObject> rows = visiblePosts();
            rows.removeIf(x -> Store.same(x.get("id"), c.get("id")));
            java.util.function.ToIntFunction<JSONObject> shared = x -> {
                int n = 0;
                if (labels != null) for (Object l : labels) if (hasLabel(x, l)) n += 2;
                if (c.getIntValue("groupId") > 0 && c.getIntValue("groupId") == x.getIntValue("groupId")) n++;
                return n;
            };
            rows.removeIf(x -> shared.applyAsInt(x) == 0);
            rows.sort(Comparator.comparingInt((JSONObject x) -> -shared.applyAsInt(x)).thenComparing(Store.newest("publishTimeUnix")));
            JSONObject out = new JSONObject();
            JSONArray list = new JSONArray();
            for (int k = 0; k < rows.size() && k < 10; k++) list.add(v.postView(rows.get(k), r));
            out.put("list", list);
            out.put("total", list.size());
            out.put("time", String.valueOf(Store.now()));
            return out;
        });
        srv.on("content/getContentDetails", false, r -> v.postView(post(r.need("contentId")), r));
        srv.on("content/getMyselfContent", false, r -> {
            Object who = r.s("userId") != null ? r.s("userId") : r.me().get("id");
            List<JSONObject> rows = visiblePosts();
            rows.removeIf(c -> !Store.same(c.get("userId"), who));
            return postPage(rows, r);
        });
        srv.on("content/getConBylabId", false, r -> {
            String label = r.need("labelId");
            List<JSONObject> rows = visiblePosts();
            rows.removeIf(c -> !hasLabel(c, label));
            return postPage(rows, r);
        });
        srv.on("content/getAnalysis", true, r -> analyse(r.need("url")));
        srv.on("content/updateAnalysis", true, this::reanalyse);
        srv.on("group/content/update/analysis", true, this::reanalyse);

        srv.on("browseHisory/add", true, r -> {
            JSONObject c = post(r.need("contentId"));
            JSONObject h = db.t("history").first(x -> Store.same(x.get("userId"), r.uid()) && Store.same(x.get("contentId"), c.get("id")));
            if (h == null) {
                h = new JSONObject();
                h.put("userId", r.uid());
                h.put("contentId", c.getLong("id"));
                db.t("history").add(h);
            }
            h.put("times", h.getIntValue("times") + 1);
            h.put("createTimeUnix", Store.now());
            return "";
        });
        srv.on("browseHisory/query", true, r -> {
            List<JSONObject> rows = db.t("history").where(x -> Store.same(x.get("userId"), r.uid()) && v.visible(db.t("content").get(x.get("contentId"))));
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, "createTimeUnix", h -> v.postView(db.t("content").get(h.get("contentId")), r));
        });

        srv.on("discuss/add", true, r -> idOf(addDiscuss(r, false)));
        srv.on("group/comment/add", true, r -> idOf(addDiscuss(r, true)));
        srv.on("discuss/list/v3", false, r -> discussList(r, "originalId"));
        srv.on("group/comment/list/get", false, r -> discussList(r, "contentId"));
        srv.on("discuss/addOperation", true, r -> {
            vote(r, r.need("discussId"), r.i("operation", 0));
            return "";
        });
        srv.on("discuss/removeOperation", true, r -> {
            unvote(r, r.need("discussId"), r.i("operation", 0));
            return "";
        });
        srv.on("group/content/comment/like/add", true, r -> {
            int op = r.i("operation", 1);
            if (op == 0) {
                unvote(r, r.need("commentId"), 1);
                unvote(r, r.need("commentId"), 2);
            } else vote(r, r.need("commentId"), op);
            return "";
        });
        srv.on("discuss/centerDiscuss/v2", false, r -> {
            Object who = r.s("centerUserId") != null ? r.s("centerUserId") : r.me().get("id");
            List<JSONObject> rows = db.t("discuss").where(d -> Store.same(d.get("userId"), who));
            rows.sort(Store.newest("createTimeUnix"));
            return Views.slice(rows, r, d -> {
                JSONObject o = v.discussView(d, r, false);
                o.remove("childs");
                return o;
            });
        });
        srv.on("discuss/messageDiscuss/v2", true, r ->
                v.page(commentNotices(r.uid(), false), r, "createTimeUnix", d -> v.discussCenterView(d, r)));
        srv.on("group/comment/message/list/get", true, r ->
                v.page(commentNotices(r.uid(), true), r, "createTimeUnix", d -> v.discussCenterView(d, r)));
        srv.on("discuss/messageRead", true, r -> {
            r.me().put("readDiscuss", Store.now());
            return "";
        });
        srv.on("group/comment/message/read", true, r -> {
            r.me().put("readCircleComments", Store.now());
            return "";
        });
        srv.on("discussNotice/get", true, r -> {
            List<JSONObject> rows = likeNotices(r);
            JSONObject out = new JSONObject();
            out.put("list", Views.slice(rows, r, n -> n));
            out.put("total", rows.size());
            out.put("time", String.valueOf(Store.now()));
            return out;
        });
        srv.on("discussNotice/updateReadStatusAll", true, r -> {
            r.me().put("readCorrelation", Store.now());
            return "";
        });
        srv.on("discuss/messageCount", true, r -> {
            JSONObject me = r.me();
            JSONObject out = new JSONObject();
            long readD = me.getLongValue("readDiscuss");
            List<JSONObject> comments = commentNotices(r.uid(), false);
            comments.removeIf(d -> d.getLongValue("createTimeUnix") <= readD);
            out.put("discuss", profile(comments.size(), comments.isEmpty() ? null : comments.get(0).getString("text")));
            List<JSONObject> likes = likeNotices(r);
            likes.removeIf(n -> n.getBooleanValue("readStatus"));
            out.put("UnReadLog", profile(likes.size(), likes.isEmpty() ? null : likes.get(0).getString("nickName") + " 赞了你"));
            out.put("reply", srv.app.unreadReplies(me));
            long readF = me.getLongValue("readForbidden");
            List<JSONObject> sys = db.t("sysnotices").where(n -> Store.same(n.get("userId"), r.uid()) && n.getLongValue("createTime") > readF);
            sys.sort(Store.newest("createTime"));
            JSONObject forb = profile(sys.size(), sys.isEmpty() ? null : sys.get(0).getString("text"));
            forb.put("type", sys.isEmpty() ? 0 : sys.get(0).getIntValue("type"));
            out.put("forbiddenLog", forb);
            out.put("group", srv.circles.unreadProfile(r));
            return out;
        });

        srv.on("label/getLabels", false, r -> {
            List<JSONObject> rows = db.t("labels").all();
            java.util.function.ToIntFunction<JSONObject> uses = l -> db.t("content").count(c -> v.visible(c) && hasLabel(c, l.get("id")));
            rows.sort(Comparator.comparingInt((JSONObject l) -> -uses.applyAsInt(l)).thenComparing(Store.newest("createTime")));
            return Views.slice(rows, r, v::labelView);
        });
        srv.on("label/searchLabels", false, r -> {
            String name = r.s("name");
            List<JSONObject> rows = db.t("labels").where(l -> name == null || has(l.getString("name"), name));
            return Views.slice(rows, r, v::labelView);
        });
        srv.on("label/add", true, r -> {
            String name = r.need("name").trim();
            JSONObject l = db.t("labels").first(x -> name.equalsIgnoreCase(x.getString("name")));
            if (l == null) {
                l = new JSONObject();
                l.put("name", name);
                l.put("level", 1);
                l.put("parentId", 0);
                l.put("status", 1);
                l.put("userId", r.uid());
                l.put("createTime", Store.now());
                db.t("labels").add(l);
            }
            return v.labelView(l);
        });

        srv.on("search/get", false, r -> {
            String key = r.need("keyword");
            String type = r.s("type") == null ? "all" : r.s("type");
            List<JSONObject> posts = visiblePosts();
            posts.removeIf(c -> !has(c.getString("title"), key));
            List<JSONObject> labels = db.t("labels").where(l -> has(l.getString("name"), key));
            List<JSONObject> groups = db.t("circles").where(g -> !g.getBooleanValue("deleted") && (has(g.getString("name"), key) || has(g.getString("intro"), key)));
            JSONObject out = new JSONObject();
            if ("suggest".equals(r.s("kind"))) {
                Set<String> words = new LinkedHashSet<>();
                for (JSONObject l : labels) words.add(l.getString("name"));
                for (JSONObject g : groups) words.add(g.getString("name"));
                for (JSONObject c : posts) words.add(c.getString("title"));
                List<String> list = new ArrayList<>(words);
                out.put("keywords", new ArrayList<>(list.subList(0, Math.min(list.size(), r.size()))));
                return out;
            }
            boolean all = "all".equals(type);
            if (all || "title".equals(type) || "content".equals(type)) out.put("title", section(posts, r, c -> v.postView(c, r)));
            if (all || "label".equals(type)) out.put("label", section(labels, r, v::labelView));
            if (all || "group".equals(type) || "circle".equals(type)) out.put("circle", section(groups, r, g -> v.circleView(g, r)));
            return out;
        });

        srv.on("favorite/query", false, r -> {
            Object who = r.s("userId") != null ? r.s("userId") : r.me().get("id");
            boolean own = Store.same(who, r.uid());
            List<JSONObject> rows = db.t("favorites").where(f -> Store.same(f.get("userId"), who) && (own || !f.getBooleanValue("private")));
            JSONArray out = new JSONArray();
            for (JSONObject f : rows) out.add(folderView(f));
            return out;
        });
        srv.on("favorite/details", false, r -> folderView(folder(r, r.need("favoriteId"))));
        srv.on("favorite/add", true, r -> {
            JSONObject o = new JSONObject();
            o.put("id", newFolder(r.uid(), r.need("name").trim(), "1".equals(r.s("privacy")), "1").getString("id"));
            return o;
        });
        srv.on("favorite/modify", true, r -> {
            JSONObject f = ownFolder(r, r.need("id"));
            String name = r.s("name");
            if (name != null && !name.equals(f.getString("name"))) {
                if (db.t("favorites").first(x -> x != f && Store.same(x.get("userId"), r.uid()) && name.equals(x.getString("name"))) != null)
                    throw Req.fail(232, "收藏夹名称已存在");
                f.put("name", name);
            }
            if (r.s("privacy") != null) f.put("private", "1".equals(r.s("privacy")));
            return f.getString("id");
        });
        srv.on("favorite/collect", true, r -> {
            JSONObject f;
            if (r.s("favoriteId") != null) f = ownFolder(r, r.s("favoriteId"));
            else {
                f = db.t("favorites").first(x -> Store.same(x.get("userId"), r.uid()) && "默认收藏夹".equals(x.getString("name")));
                if (f == null) f = newFolder(r.uid(), "默认收藏夹", false, "0");
            }
            int type = r.i("contentType", 1);
            String cid = r.s("contentId"), img = r.s("imgUrl");
            if (cid != null) post(cid);
            else if (type == 1 || img == null) throw Req.fail(400, "缺少收藏内容");
            Object fid = f.get("id");
            JSONObject it = db.t("favitems").first(x -> x.getIntValue("status") == 1 && Store.same(x.get("favoriteId"), fid)
                    && x.getIntValue("contentType") == type && Store.same(x.get("contentId"), cid) && (type == 1 || Store.same(x.get("imgUrl"), img)));
            if (it == null) {
                it = new JSONObject();
                it.put("favoriteId", f.getLong("id"));
                it.put("userId", r.uid());
                it.put("contentType", type);
                it.put("contentId", cid == null ? null : Store.toLong(cid));
                it.put("imgUrl", img);
                it.put("sourceUrl", r.s("sourceUrl"));
                it.put("fileType", r.s("fileType"));
                it.put("width", r.i("width", 0));
                it.put("height", r.i("height", 0));
                it.put("status", 1);
                it.put("createTime", Store.now());
                db.t("favitems").add(it);
            }
            JSONObject out = new JSONObject();
            out.put("favoriteContentId", it.getString("id"));
            return out;
        });
        srv.on("favorite/updateStatus", true, r -> {
            JSONObject it = db.t("favitems").get(r.need("id"));
            if (it == null || it.getIntValue("status") != 1) throw Req.fail(404, "收藏内容不存在");
            if (!Store.same(it.get("userId"), r.uid())) throw Req.fail(403, "不是你的收藏");
            it.put("status", 0);
            return "";
        });
        srv.on("favorite/queryContent/v2", false, r -> {
            JSONObject f = folder(r, r.need("favoriteId"));
            List<JSONObject> rows = db.t("favitems").where(x -> x.getIntValue("status") == 1 && Store.same(x.get("favoriteId"), f.get("id")));
            rows.sort(Store.newest("createTime"));
            return v.page(rows, r, "createTime", it -> favItemView(it, r));
        });
    }

    private String like(Req r, Object contentId, boolean on) {
        JSONObject c = post(contentId);
        Long me = r.me().getLong("id");
        db.t("likes").removeIf(l -> Store.same(l.get("contentId"), c.get("id")) && Store.same(l.get("userId"), me));
        if (on) {
            JSONObject l = new JSONObject();
            l.put("contentId", c.getLong("id"));
            l.put("userId", me);
            l.put("maskId", r.s("maskId"));
            l.put("createTimeUnix", Store.now());
            db.t("likes").add(l);
        }
        return String.valueOf(v.likeCount(c.get("id")));
    }

    /** Toggles the caller's like on a post (the circle like button); returns the like count. */
    String toggleLike(Req r, Object contentId) {
        boolean liked = db.t("likes").first(l -> Store.same(l.get("contentId"), contentId) && Store.same(l.get("userId"), r.me().get("id"))) != null;
        return like(r, contentId, !liked);
    }
}
