/*
 * Builds reply objects from store rows. page takes rows already sorted newest first, drops rows
 * newer than the "time" snapshot sent on pages after the first, and slice cuts out the requested
 * page before applying the view function. postView and circleView look up the author, media,
 * labels, circle and forwarded source, and count likes, comments, favourites and forwards by
 * scanning whole tables, so their cost grows with the store. Roles come from the members and
 * audits tables, and cardRole maps them to the card's codes. discussView nests the replies that
 * share a top id, oldest first, one level deep, and times are formatted in the Asia/Shanghai zone.
 */
package com.allaren.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): turns stored rows into the
 * reply shapes the app's model classes read (keys = their setters / JSONField names), computing
 * counts and the caller's own state (liked, collected, role ...) from the store on each call.
 */
final class Views {

    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZONE);

    /** A post counts as recommended ("hot", status 2) from this many likes plus comments. */
    static final int HOT_SCORE = 3;

    private final BackendServer srv;
    private final Store db;

    Views(BackendServer srv) {
        this.srv = srv;
        this.db = srv.db;
    }

    static String time(long ms) {
        return TIME.format(Instant.ofEpochMilli(ms));
    }

    static String day(long ms) {
        return DAY.format(Instant.ofEpochMilli(ms));
    }

    /** One page of rows (already sorted newest first) as {list, total, time}; on later pages "time" pins the snapshot, page 1 starts a fresh one. */
    JSONObject page(List<JSONObject> rows, Req r, String timeKey, Function<JSONObject, Object> view) {
        long snap = r.page() == 1 ? 0 : r.l("time", 0);
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject row : rows) if (snap <= 0 || timeKey == null || row.getLongValue(timeKey) <= snap) kept.add(row);
        JSONObject out = new JSONObject();
        out.put("list", slice(kept, r, view));
        out.put("total", kept.size());
        out.put("time", String.valueOf(snap > 0 ? snap : Store.now()));
        return out;
    }

    static JSONArray slice(List<JSONObject> rows, Req r, Function<JSONObject, Object> view) {
        JSONArray list = new JSONArray();
        int from = (r.page() - 1) * r.size();
        for (int k = from; k < rows.size() && k < from + r.size(); k++) list.add(view.apply(rows.get(k)));
        return list;
    }

    JSONObject user(Object id) {
        return db.t("users").get(id);
    }

    String nick(Object id) {
        JSONObject u = user(id);
        return u == null ? null : u.getString("nickName");
    }

    String head(Object id) {
        JSONObject u = user(id);
        return u == null ? null : u.getString("headUrl");
    }

    JSONObject userView(JSONObject u, boolean self) {
        JSONObject o = new JSONObject();
        o.put("id", u.getString("id"));
        for (String k : new String[]{"nickName", "headUrl", "sex", "signature", "province", "city", "provinceName",
                "cityName", "isMask", "isForbidden", "date"})
            if (u.containsKey(k)) o.put(k, u.get(k));
        o.put("createTimeUnix", u.getLongValue("date")); // registered at
        o.put("award", srv.circles.userAwardSettled(u.getLong("id")));
        o.put("freezeAward", srv.circles.userAwardToday(u.getLong("id")));
        o.put("contentCount", db.t("content").count(c -> visible(c) && Store.same(c.get("userId"), u.get("id"))));
        o.put("groupCount", db.t("members").count(m -> Store.same(m.get("userId"), u.get("id"))));
        o.put("commentCount", db.t("discuss").count(d -> Store.same(d.get("userId"), u.get("id"))));
        o.put("inviteCode", srv.circles.userInviteCode(u));
        o.put("inviteUrl", srv.getRootUrl() + "share/invite?code=" + o.getString("inviteCode"));
        if (self) {
            o.put("token", u.getString("token"));
            o.put("phone", u.getString("phone"));
        }
        return o;
    }

    boolean visible(JSONObject c) {
        return c != null && c.getIntValue("removeStatus") == 0 && !c.getBooleanValue("deleted");
    }

    int likeCount(Object contentId) {
        return db.t("likes").count(l -> Store.same(l.get("contentId"), contentId));
    }

    int discussCount(Object contentId) {
        return db.t("discuss").count(d -> Store.same(d.get("originalId"), contentId));
    }

    int score(JSONObject c) {
        return likeCount(c.get("id")) + discussCount(c.get("id"));
    }

    JSONObject labelView(JSONObject l) {
        JSONObject o = new JSONObject();
        // no "recommend": the app reads it as the editors' own tag (编辑推荐), which no stored tag is
        for (String k : new String[]{"id", "name", "imgUrl", "parentId", "level", "status"}) o.put(k, l.get(k));
        return o;
    }

    JSONObject mediaView(JSONObject m, Object contentId) {
        JSONObject o = CircleArea.copy(m);
        o.put("contentId", String.valueOf(contentId));
        if (m.getString("fileUrl") != null) o.put("url", m.getString("fileUrl"));
        return o;
    }

    JSONObject postView(JSONObject c, Req r) {
        Object id = c.get("id");
        Long me = r.uid();
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(id));
        o.put("userId", c.getString("userId"));
        o.put("nickName", nick(c.get("userId")));
        o.put("headUrl", head(c.get("userId")));
        o.put("title", c.getString("title"));
        o.put("titleSource", c.getString("title"));
        o.put("likeCount", likeCount(id));
        o.put("discussCount", discussCount(id));
        o.put("browseCount", c.getIntValue("browseCount"));
        o.put("createTimeUnix", c.getLongValue("createTimeUnix"));
        o.put("publishTimeUnix", c.getLongValue("publishTimeUnix"));
        o.put("modifyTime", time(c.getLongValue("modifyTime")));
        o.put("shareUrl", srv.getRootUrl() + "share/content?id=" + id);
        o.put("status", score(c) >= HOT_SCORE ? 2 : 1);
        o.put("removeStatus", c.getIntValue("removeStatus"));
        if (c.getIntValue("removeStatus") != 0) {
            o.put("removeReason", c.getString("removeReason"));
            o.put("removeTime", time(c.getLongValue("removeTime")));
            o.put("removePerson", nick(c.get("removePerson")));
        }
        o.put("isNoDiscuss", c.getIntValue("isNoDiscuss"));
        JSONArray imgs = new JSONArray();
        JSONArray stored = c.getJSONArray("imgs");
        if (stored != null) for (Object m : stored) imgs.add(mediaView((JSONObject) m, id));
        o.put("imgs", imgs);
        if (!imgs.isEmpty()) {
            JSONObject first = imgs.getJSONObject(0);
            o.put("type", first.getString("fileType"));
            if (first.getString("linkUrl") != null) {
                o.put("link", first.getString("linkUrl"));
                o.put("domain", host(first.getString("linkUrl")));
            }
        }
        o.put("like", me != null && db.t("likes").first(l -> Store.same(l.get("contentId"), id) && Store.same(l.get("userId"), me)) != null);
        JSONObject fav = me == null ? null : db.t("favitems").first(f -> f.getIntValue("status") == 1
                && Store.same(f.get("userId"), me) && Store.same(f.get("contentId"), id) && f.getIntValue("contentType") == 1);
        o.put("collect", fav != null);
        if (fav != null) o.put("favoriteContentId", fav.getString("id"));
        o.put("collectCount", db.t("favitems").count(f -> f.getIntValue("status") == 1 && Store.same(f.get("contentId"), id)));
        o.put("transpond", c.getBooleanValue("transpond"));
        o.put("transpondCount", db.t("content").count(x -> Store.same(x.get("pid"), id)));
        JSONArray labels = new JSONArray();
        JSONArray lids = c.getJSONArray("labels");
        if (lids != null) for (Object l : lids) {
            JSONObject lab = db.t("labels").get(l);
            if (lab != null) labels.add(labelView(lab));
        }
        o.put("labels", labels);
        int groupId = c.getIntValue("groupId");
        if (groupId > 0) {
            o.put("bigType", "group");
            o.put("groupId", groupId);
            JSONObject g = db.t("circles").get(groupId);
            if (g != null) o.put("groupDetail", circleView(g, r));
        }
        if (c.get("pid") != null) {
            o.put("pid", c.getIntValue("pid"));
            JSONObject src = db.t("content").get(c.get("pid"));
            if (src != null) {
                JSONObject pb = new JSONObject();
                pb.put("nickName", nick(src.get("userId")));
                pb.put("headUrl", head(src.get("userId")));
                pb.put("groupId", src.getIntValue("groupId"));
                JSONObject sg = db.t("circles").get(src.get("groupId"));
                if (sg != null) pb.put("groupName", sg.getString("name"));
                o.put("pidBean", pb);
            }
        }
        return o;
    }

    static String host(String url) {
        try {
            return java.net.URI.create(url.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /** Server member role: 1 owner, 2 manager, 0 member; null when not a member. */
    JSONObject member(Object groupId, Object userId) {
        if (userId == null) return null;
        return db.t("members").first(m -> Store.same(m.get("groupId"), groupId) && Store.same(m.get("userId"), userId));
    }

    boolean isManager(Object groupId, Object userId) {
        JSONObject m = member(groupId, userId);
        return m != null && m.getIntValue("role") >= 1;
    }

    /** The role as the circle card reads it: -1 stranger, 0 member, 1 applying, 10 owner, 20 manager. */
    int cardRole(Object groupId, Long userId) {
        JSONObject m = member(groupId, userId);
        if (m != null) return m.getIntValue("role") == 1 ? 10 : m.getIntValue("role") == 2 ? 20 : 0;
        if (userId != null && db.t("audits").first(a -> a.getIntValue("status") == 0
                && Store.same(a.get("groupId"), groupId) && Store.same(a.get("userId"), userId)) != null) return 1;
        return -1;
    }

    JSONObject circleView(JSONObject g, Req r) {
        Object id = g.get("id");
        JSONObject o = new JSONObject();
        o.put("id", g.getIntValue("id"));
        o.put("name", g.getString("name"));
        o.put("intro", g.getString("intro"));
        o.put("img", g.getString("img"));
        o.put("kind", g.getIntValue("kind"));
        o.put("userId", g.getString("userId"));
        o.put("nickName", nick(g.get("userId")));
        int role = cardRole(id, r.uid());
        o.put("role", role);
        o.put("audit", g.getIntValue("isAudit") == 1);
        if (role == 10 || role == 20)
            o.put("auditCount", db.t("audits").count(a -> a.getIntValue("status") == 0 && Store.same(a.get("groupId"), id)));
        if (role == 0 || role == 10 || role == 20) o.put("inviteCode", g.getString("inviteCode"));
        o.put("award", srv.circles.circleAwardTotal(g.getIntValue("id")));
        o.put("contentNum", db.t("content").count(c -> visible(c) && Store.same(c.get("groupId"), id)));
        List<JSONObject> members = db.t("members").where(m -> Store.same(m.get("groupId"), id));
        o.put("userNum", members.size());
        List<String> heads = new ArrayList<>();
        for (JSONObject m : members) {
            String h = head(m.get("userId"));
            if (h != null && heads.size() < 5) heads.add(h);
        }
        o.put("userHeadList", heads);
        o.put("createTimeUnix", g.getLongValue("createTimeUnix"));
        o.put("groupInfoUrl", srv.getRootUrl() + "share/group?id=" + id);
        return o;
    }

    /** Whether a commenter is outside the circle of the post commented on (false outside circles). */
    boolean outsider(JSONObject post, Object userId) {
        return post != null && post.getIntValue("groupId") > 0 && member(post.get("groupId"), userId) == null;
    }

    int votes(Object discussId, int op) {
        return db.t("votes").count(v -> Store.same(v.get("discussId"), discussId) && v.getIntValue("operation") == op);
    }

    int myVote(Object discussId, Long me) {
        if (me == null) return 0;
        JSONObject v = db.t("votes").first(x -> Store.same(x.get("discussId"), discussId) && Store.same(x.get("userId"), me)
                && x.getIntValue("operation") <= 2);
        return v == null ? 0 : v.getIntValue("operation");
    }

    private void discussBody(JSONObject d, JSONObject o) {
        for (String k : new String[]{"text", "picture", "pictureType", "pictureWidth", "pictureHeight", "picturePrintScreen",
                "clickContentId", "discussType", "level", "originalId", "createTimeUnix"})
            o.put(k, d.get(k));
        o.put("id", d.getString("id"));
        o.put("userId", d.getString("userId"));
        o.put("nickName", nick(d.get("userId")));
        o.put("headUrl", head(d.get("userId")));
    }

    JSONObject discussView(JSONObject d, Req r, boolean withChilds) {
        JSONObject o = new JSONObject();
        discussBody(d, o);
        JSONObject post = db.t("content").get(d.get("originalId"));
        o.put("createTime", time(d.getLongValue("createTimeUnix")));
        o.put("likes", votes(d.get("id"), 1));
        o.put("unlikes", votes(d.get("id"), 2));
        o.put("isOperation", myVote(d.get("id"), r.uid()));
        o.put("outsider", outsider(post, d.get("userId")));
        o.put("topId", d.getString("topId"));
        if (d.get("parentId") != null) {
            JSONObject parent = db.t("discuss").get(d.get("parentId"));
            o.put("parentId", d.getString("parentId"));
            if (parent != null) {
                o.put("parentUserId", parent.getString("userId"));
                o.put("parentNickName", nick(parent.get("userId")));
                o.put("parentIsOutsider", outsider(post, parent.get("userId")));
            }
        }
        if (withChilds) {
            List<JSONObject> childs = db.t("discuss").where(x -> Store.same(x.get("topId"), d.get("id")) && !Store.same(x.get("id"), d.get("id")));
            childs.sort((a, b) -> Long.compare(a.getLongValue("createTimeUnix"), b.getLongValue("createTimeUnix")));
            JSONArray arr = new JSONArray();
            for (JSONObject c : childs) arr.add(discussView(c, r, false));
            o.put("childs", arr);
        }
        return o;
    }

    /** A comment as the notice lists read it (DiscussCenterBean), with the post and the comment replied to. */
    JSONObject discussCenterView(JSONObject d, Req r) {
        JSONObject o = new JSONObject();
        discussBody(d, o);
        JSONObject post = db.t("content").get(d.get("originalId"));
        o.put("outsider", outsider(post, d.get("userId")));
        JSONObject parent = d.get("parentId") == null ? null : db.t("discuss").get(d.get("parentId"));
        if (parent != null) {
            o.put("parentDiscussType", parent.getIntValue("discussType"));
            o.put("parentText", parent.getString("text"));
            o.put("parentPicture", parent.getString("picture"));
            o.put("parentPictureType", parent.getString("pictureType"));
            o.put("parentPicturePrintScreen", parent.getString("picturePrintScreen"));
        }
        if (post != null) o.put("content", postView(post, r));
        return o;
    }
}
