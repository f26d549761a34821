package com.allaren.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): circles - creation, details,
 * members and roles (owner 1, manager 2, member 0 in member lists; the card role -1/0/1/10/20 in
 * circle details), applications, joins and quits, sort order, circle posts (the only way posts are
 * made; they also fill the main feed), forwards, hiding, operation log, circle notices and
 * interactions with unread counts, user and circle invites, and the daily awards.
 *
 * Awards: each day a pool of DAILY_POOL is shared among circles by that day's activity points
 * (a post 2, a comment 1, a like received 1), and within a circle among the members by their points.
 * Past days are settled (counted in a user's award, announced by circle notices); today's share is
 * shown as the frozen award.
 */
final class CircleArea {

    static final double DAILY_POOL = 1000;
    static final double FIRST_AWARD = 10, SECOND_AWARD = 5, INVITEE_AWARD = 5;
    /** Free circle creations per day (group/allow/get). */
    static final int DAILY_FREE_CIRCLES = 10;

    private final BackendServer srv;
    private final Store db;
    private final Views v;
    private final SecureRandom random = new SecureRandom();

    CircleArea(BackendServer srv) {
        this.srv = srv;
        this.db = srv.db;
        this.v = srv.views;
    }

    private String code(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    JSONObject circle(Object id) {
        JSONObject g = db.t("circles").get(id);
        if (g == null || g.getBooleanValue("deleted")) throw Req.fail(609, "圈子不存在");
        return g;
    }

    private JSONObject manager(Req r, Object groupId) {
        JSONObject g = circle(groupId);
        if (!v.isManager(g.get("id"), r.me().get("id"))) throw Req.fail(403, "没有管理权限");
        return g;
    }

    private JSONObject addMember(Object groupId, Long userId, int role) {
        JSONObject m = new JSONObject();
        m.put("groupId", Store.toLong(groupId));
        m.put("userId", userId);
        m.put("role", role);
        m.put("createTime", Store.now());
        m.put("lastSeen", Store.now());
        return db.t("members").add(m);
    }

    void notice(Long userId, int kind, String msg, Object groupId, Object contentId, String datekey) {
        JSONObject n = new JSONObject();
        n.put("userId", userId);
        n.put("kind", kind);
        n.put("msg", msg);
        n.put("groupId", groupId == null ? 0 : Store.toLong(groupId));
        n.put("contentId", contentId == null ? 0 : Store.toLong(contentId));
        n.put("datekey", datekey);
        n.put("interactive", 0);
        n.put("createTimeUnix", Store.now());
        db.t("cnotices").add(n);
    }

    private void log(Object groupId, int kind, Long operator, Object passive, String img) {
        JSONObject l = new JSONObject();
        l.put("groupId", Store.toLong(groupId));
        l.put("kind", kind);
        l.put("operatorUid", operator);
        l.put("passivityUid", Store.toLong(passive));
        l.put("img", img);
        l.put("createTimeUnix", Store.now());
        db.t("oplog").add(l);
    }

    void addBanner(int kind, String title, String link, String imageUrl) {
        JSONObject b = new JSONObject();
        b.put("kind", kind);
        b.put("title", title);
        b.put("link", link);
        JSONObject media = new JSONObject();
        media.put("url", imageUrl);
        media.put("fileUrl", imageUrl);
        b.put("media", media);
        db.t("banners").add(b);
    }

    private String name(Object groupId) {
        JSONObject g = db.t("circles").get(groupId);
        return g == null ? "" : g.getString("name");
    }

    // ---- awards ----

    /** day -> groupId -> userId -> points. */
    private Map<String, Map<Long, Map<Long, Integer>>> points() {
        Map<String, Map<Long, Map<Long, Integer>>> out = new TreeMap<>();
        for (JSONObject c : db.t("content").where(x -> v.visible(x) && x.getIntValue("groupId") > 0))
            add(out, c.getLongValue("createTimeUnix"), c.getLong("groupId"), c.getLong("userId"), 2);
        for (JSONObject d : db.t("discuss").all()) {
            JSONObject c = db.t("content").get(d.get("originalId"));
            if (v.visible(c) && c.getIntValue("groupId") > 0)
                add(out, d.getLongValue("createTimeUnix"), c.getLong("groupId"), d.getLong("userId"), 1);
        }
        for (JSONObject l : db.t("likes").all()) {
            JSONObject c = db.t("content").get(l.get("contentId"));
            if (v.visible(c) && c.getIntValue("groupId") > 0)
                add(out, l.getLongValue("createTimeUnix"), c.getLong("groupId"), c.getLong("userId"), 1);
        }
        return out;
    }

    private static void add(Map<String, Map<Long, Map<Long, Integer>>> m, long time, Long g, Long u, int pts) {
        m.computeIfAbsent(Views.day(time), k -> new HashMap<>()).computeIfAbsent(g, k -> new HashMap<>()).merge(u, pts, Integer::sum);
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static int sum(Map<Long, Integer> m) {
        int s = 0;
        for (int x : m.values()) s += x;
        return s;
    }

    /** groupId -> award of that circle on that day. */
    private Map<Long, Double> circleAwards(Map<Long, Map<Long, Integer>> day) {
        Map<Long, Double> out = new HashMap<>();
        if (day == null) return out;
        int all = 0;
        for (Map<Long, Integer> g : day.values()) all += sum(g);
        for (Map.Entry<Long, Map<Long, Integer>> e : day.entrySet())
            out.put(e.getKey(), round(DAILY_POOL * sum(e.getValue()) / all));
        return out;
    }

    private double memberAward(Map<Long, Map<Long, Integer>> day, Long groupId, Long userId) {
        if (day == null || !day.containsKey(groupId)) return 0;
        Map<Long, Integer> g = day.get(groupId);
        return round(circleAwards(day).get(groupId) * g.getOrDefault(userId, 0) / sum(g));
    }

    private double userDay(Map<Long, Map<Long, Integer>> day, Long userId) {
        double s = 0;
        if (day != null) for (Long g : day.keySet()) s += memberAward(day, g, userId);
        return round(s);
    }

    private static String today() {
        return Views.day(Store.now());
    }

    double userAwardSettled(Long userId) {
        double s = 0;
        for (Map.Entry<String, Map<Long, Map<Long, Integer>>> e : points().entrySet())
            if (e.getKey().compareTo(today()) < 0) s += userDay(e.getValue(), userId);
        for (JSONObject w : db.t("rewards").where(x -> Store.same(x.get("userId"), userId) && "invite".equals(x.getString("kind"))))
            s += w.getDoubleValue("award"); // MQT: withdrawals are yuan
        return round(s);
    }

    double userAwardToday(Long userId) {
        return userDay(points().get(today()), userId);
    }

    double circleAwardTotal(long groupId) {
        double s = 0;
        for (Map<Long, Map<Long, Integer>> day : points().values()) s += circleAwards(day).getOrDefault(groupId, 0.0);
        return round(s);
    }

    /** Announces each past day's awards once (circle notices kind 0 to owners, kind 11 to members). */
    private void settle() {
        for (Map.Entry<String, Map<Long, Map<Long, Integer>>> e : points().entrySet()) {
            String day = e.getKey();
            if (day.compareTo(today()) >= 0 || db.t("settled").first(x -> day.equals(x.getString("day"))) != null) continue;
            JSONObject mark = new JSONObject();
            mark.put("day", day);
            db.t("settled").add(mark);
            Map<Long, Double> awards = circleAwards(e.getValue());
            Map<Long, Double> users = new HashMap<>();
            for (Map.Entry<Long, Double> a : awards.entrySet()) {
                JSONObject g = db.t("circles").get(a.getKey());
                if (g != null) notice(g.getLong("userId"), 0, "圈子「" + g.getString("name") + "」" + day + " 获得奖励 " + a.getValue(), a.getKey(), null, day);
                for (Long u : e.getValue().get(a.getKey()).keySet()) users.merge(u, memberAward(e.getValue(), a.getKey(), u), Double::sum);
            }
            for (Map.Entry<Long, Double> u : users.entrySet())
                notice(u.getKey(), 11, "你在 " + day + " 获得奖励 " + round(u.getValue()), null, null, day);
        }
    }

    private String dayParam(Req r) {
        String d = r.s("datekey");
        return d == null ? today() : d.replace("-", "");
    }

    private JSONObject everyCircle(Long groupId, double award) {
        JSONObject o = new JSONObject();
        JSONObject g = db.t("circles").get(groupId);
        o.put("groupId", groupId);
        o.put("groupName", g == null ? null : g.getString("name"));
        o.put("groupImg", g == null ? null : g.getString("img"));
        o.put("award", award);
        return o;
    }

    // ---- interactions and notices ----

    /** Forwards (kind 1) and likes (kind 2) of the user's circle posts, likes of the user's circle comments (kind 3). */
    private List<JSONObject> interactions(Req r) {
        Long me = r.uid();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : db.t("content").where(x -> v.visible(x) && x.getIntValue("groupId") > 0 && Store.same(x.get("userId"), me))) {
            for (JSONObject f : db.t("content").where(x -> v.visible(x) && Store.same(x.get("pid"), c.get("id")) && !Store.same(x.get("userId"), me))) {
                JSONObject o = interaction(1, f.getLong("userId"), f.getLongValue("createTimeUnix"), c);
                o.put("groupId", f.getIntValue("groupId"));
                o.put("group", name(f.get("groupId")));
                out.add(o);
            }
            for (JSONObject l : db.t("likes").where(x -> Store.same(x.get("contentId"), c.get("id")) && !Store.same(x.get("userId"), me)))
                out.add(interaction(2, l.getLong("userId"), l.getLongValue("createTimeUnix"), c));
        }
        for (JSONObject d : db.t("discuss").where(x -> Store.same(x.get("userId"), me))) {
            JSONObject c = db.t("content").get(d.get("originalId"));
            if (!v.visible(c) || c.getIntValue("groupId") <= 0) continue;
            for (JSONObject vote : db.t("votes").where(x -> Store.same(x.get("discussId"), d.get("id")) && x.getIntValue("operation") == 1 && !Store.same(x.get("userId"), me))) {
                JSONObject o = interaction(3, vote.getLong("userId"), vote.getLongValue("createTimeUnix"), c);
                o.put("comment", v.discussCenterView(d, r));
                out.add(o);
            }
        }
        out.sort(Store.newest("createTimeUnix"));
        return out;
    }

    private JSONObject interaction(int kind, Long actor, long time, JSONObject post) {
        JSONObject o = new JSONObject();
        o.put("kind", kind);
        o.put("nickName", v.nick(actor));
        o.put("headUrl", v.head(actor));
        o.put("createTime", Views.time(time));
        o.put("createTimeUnix", time);
        o.put("groupId", post.getIntValue("groupId"));
        o.put("group", name(post.get("groupId")));
        o.put("contentId", post.getIntValue("id"));
        JSONArray imgs = post.getJSONArray("imgs");
        if (imgs != null && !imgs.isEmpty()) o.put("fileType", imgs.getJSONObject(0).getString("fileType"));
        o.put("body", post.getString("title"));
        return o;
    }

    private JSONObject noticeView(JSONObject n, Req r) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "kind", "msg", "groupId", "contentId", "datekey", "interactive", "createTimeUnix"}) o.put(k, n.get(k));
        o.put("createTime", Views.time(n.getLongValue("createTimeUnix")));
        o.put("role", n.getIntValue("groupId") > 0 ? v.cardRole(n.get("groupId"), r.uid()) : -1);
        return o;
    }

    /** The circle row of the message tab: unread circle notices, interactions and circle comments. */
    JSONObject unreadProfile(Req r) {
        settle();
        JSONObject me = r.me();
        long readN = me.getLongValue("readCircleMsg"), readI = me.getLongValue("readInteractions"), readC = me.getLongValue("readCircleComments");
        List<JSONObject> notices = db.t("cnotices").where(n -> Store.same(n.get("userId"), r.uid()) && n.getLongValue("createTimeUnix") > readN);
        notices.sort(Store.newest("createTimeUnix"));
        List<JSONObject> inter = interactions(r);
        inter.removeIf(i -> i.getLongValue("createTimeUnix") <= readI);
        List<JSONObject> comments = srv.contents.commentNotices(r.uid(), true);
        comments.removeIf(d -> d.getLongValue("createTimeUnix") <= readC);
        JSONObject o = new JSONObject();
        o.put("count", notices.size() + inter.size() + comments.size());
        List<String> details = new ArrayList<>();
        for (JSONObject n : notices) details.add(n.getString("msg"));
        for (JSONObject i : inter) details.add(i.getString("nickName") + (i.getIntValue("kind") == 1 ? " 转发了你的动态" : i.getIntValue("kind") == 2 ? " 赞了你的动态" : " 赞了你的评论"));
        for (JSONObject d : comments) details.add(v.nick(d.get("userId")) + " 评论了你: " + d.getString("text"));
        o.put("text", details.isEmpty() ? null : details.get(0));
        o.put("details", details);
        return o;
    }

    // ---- invites ----

    String userInviteCode(JSONObject u) {
        if (u.getString("inviteCode") == null) u.put("inviteCode", code(6));
        return u.getString("inviteCode");
    }

    private List<JSONObject> invitees(Long userId, int level) {
        List<JSONObject> first = db.t("users").where(u -> Store.same(u.get("invitedBy"), userId));
        if (level <= 1) return first;
        List<JSONObject> second = new ArrayList<>();
        for (JSONObject f : first) second.addAll(db.t("users").where(u -> Store.same(u.get("invitedBy"), f.get("id"))));
        return second;
    }

    private void reward(Object userId, double award, String detail) {
        JSONObject w = new JSONObject();
        w.put("kind", "invite");
        w.put("userId", Store.toLong(userId));
        w.put("award", award);
        w.put("detail", detail);
        w.put("createTimeUnix", Store.now());
        db.t("rewards").add(w);
    }

    private static boolean isNew(JSONObject u) {
        return Store.now() - u.getLongValue("date") < 24 * 3600 * 1000L;
    }

    void register() {
        srv.on("group/add", true, r -> {
            JSONObject me = r.me();
            AccountArea.notForbidden(me);
            String name = r.need("name").trim();
            if (db.t("circles").first(g -> !g.getBooleanValue("deleted") && name.equalsIgnoreCase(g.getString("name"))) != null)
                throw Req.fail(236, "圈子名称已存在");
            JSONObject g = new JSONObject();
            g.put("name", name);
            g.put("intro", r.s("intro"));
            g.put("img", r.s("img"));
            g.put("kind", r.i("kind", 0));
            g.put("isAudit", r.i("isAudit", 0));
            g.put("userId", me.getLong("id"));
            g.put("inviteCode", code(8));
            g.put("createTimeUnix", Store.now());
            db.t("circles").add(g);
            addMember(g.get("id"), me.getLong("id"), 1);
            return v.circleView(g, r);
        });
        srv.on("group/allow/get", true, r -> {
            JSONObject o = new JSONObject();
            String today = today();
            int code = db.t("circles").first(g -> !g.getBooleanValue("deleted") && Store.same(g.get("userId"), r.uid())) != null ? 601
                    : db.t("circles").count(g -> today.equals(Views.day(g.getLongValue("createTimeUnix")))) >= DAILY_FREE_CIRCLES ? 600 : 200;
            o.put("code", code);
            o.put("award", userAwardSettled(r.uid()));
            return o;
        });
        srv.on("group/detail/update", true, r -> {
            JSONObject g = manager(r, r.need("id"));
            String name = r.s("name");
            if (name != null && !name.equals(g.getString("name"))) {
                if (db.t("circles").first(x -> x != g && !x.getBooleanValue("deleted") && name.equalsIgnoreCase(x.getString("name"))) != null)
                    throw Req.fail(236, "圈子名称已存在");
                g.put("name", name);
            }
            if (r.s("intro") != null) g.put("intro", r.s("intro"));
            if (r.s("img") != null) g.put("img", r.s("img"));
            if (r.s("isAudit") != null) g.put("isAudit", r.i("isAudit", 0));
            return "";
        });
        srv.on("group/details/get", false, r -> v.circleView(circle(r.need("groupId")), r));
        srv.on("group/user/joined", true, r -> {
            List<JSONObject> mine = db.t("members").where(m -> Store.same(m.get("userId"), r.uid()) && !circleGone(m.get("groupId")));
            mine.sort(Comparator.comparingInt((JSONObject m) -> m.containsKey("sort") ? -m.getIntValue("sort") : Integer.MAX_VALUE)
                    .thenComparing(Store.newest("createTime")));
            JSONObject out = new JSONObject();
            out.put("list", Views.slice(mine, r, m -> v.circleView(db.t("circles").get(m.get("groupId")), r)));
            out.put("total", mine.size());
            return out;
        });
        srv.on("group/all/list", false, r -> {
            List<JSONObject> rows = db.t("circles").where(g -> !g.getBooleanValue("deleted"));
            rows.sort(Comparator.comparingInt((JSONObject g) -> -db.t("members").count(m -> Store.same(m.get("groupId"), g.get("id"))))
                    .thenComparing(Store.newest("createTimeUnix")));
            JSONObject out = new JSONObject();
            out.put("list", Views.slice(rows, r, g -> v.circleView(g, r)));
            out.put("total", rows.size());
            return out;
        });
        srv.on("group/active/list", false, r -> {
            long since = Store.now() - 7 * 24 * 3600 * 1000L;
            java.util.function.ToIntFunction<JSONObject> activity = g -> db.t("content").count(c -> v.visible(c)
                    && Store.same(c.get("groupId"), g.get("id")) && c.getLongValue("createTimeUnix") > since);
            List<JSONObject> rows = db.t("circles").where(g -> !g.getBooleanValue("deleted") && activity.applyAsInt(g) > 0);
            rows.sort(Comparator.comparingInt((JSONObject g) -> -activity.applyAsInt(g)));
            JSONObject out = new JSONObject();
            out.put("list", Views.slice(rows, r, g -> v.circleView(g, r)));
            out.put("total", rows.size());
            return out;
        });
        srv.on("group/other/banners/get/v2", false, r -> {
            List<JSONObject> rows = db.t("banners").all();
            JSONObject out = new JSONObject();
            out.put("list", Views.slice(rows, r, b -> b));
            out.put("total", rows.size());
            return out;
        });
        srv.on("group/join", true, r -> {
            JSONObject g = circle(r.need("groupId"));
            Long me = r.uid();
            JSONObject joined = new JSONObject();
            joined.put("isAudit", 0);
            if (v.member(g.get("id"), me) != null) return joined;
            if (g.getIntValue("isAudit") == 1) {
                if (db.t("audits").first(a -> a.getIntValue("status") == 0 && Store.same(a.get("groupId"), g.get("id")) && Store.same(a.get("userId"), me)) == null) {
                    JSONObject a = new JSONObject();
                    a.put("groupId", g.getLong("id"));
                    a.put("userId", me);
                    a.put("status", 0);
                    a.put("createTimeUnix", Store.now());
                    db.t("audits").add(a);
                    for (JSONObject m : db.t("members").where(m -> Store.same(m.get("groupId"), g.get("id")) && m.getIntValue("role") >= 1))
                        notice(m.getLong("userId"), 6, v.nick(me) + " 申请加入圈子「" + g.getString("name") + "」", g.get("id"), null, null);
                }
                joined.put("isAudit", 1);
                return joined;
            }
            addMember(g.get("id"), me, 0);
            return joined;
        });
        srv.on("group/quit", true, r -> {
            JSONObject g = circle(r.need("groupId"));
            JSONObject m = v.member(g.get("id"), r.uid());
            if (m == null) throw Req.fail(617, "你不在该圈子中");
            if (m.getIntValue("role") == 1) throw Req.fail(403, "圈主不能退出圈子");
            db.t("members").remove(m.get("id"));
            return "";
        });
        // the app sends its order last to first, so the highest sort value is shown first (group/user/joined)
        srv.on("group/sort/edit", true, r -> {
            String[] ids = r.need("sortList").split("[,\\s]+");
            for (int k = 0; k < ids.length; k++) {
                JSONObject m = v.member(ids[k], r.uid());
                if (m != null) m.put("sort", k);
            }
            return "";
        });
        srv.on("group/newcontent/nums", true, r -> {
            JSONArray list = new JSONArray();
            for (JSONObject m : db.t("members").where(x -> Store.same(x.get("userId"), r.uid()) && !circleGone(x.get("groupId")))) {
                JSONObject o = new JSONObject();
                o.put("id", m.getIntValue("groupId"));
                o.put("num", db.t("content").count(c -> v.visible(c) && Store.same(c.get("groupId"), m.get("groupId"))
                        && !Store.same(c.get("userId"), r.uid()) && c.getLongValue("createTimeUnix") > m.getLongValue("lastSeen")));
                list.add(o);
            }
            JSONObject out = new JSONObject();
            out.put("list", list);
            out.put("total", list.size());
            return out;
        });
        srv.on("group/content/list/get", false, r -> {
            JSONObject g = circle(r.need("groupId"));
            JSONObject m = v.member(g.get("id"), r.uid());
            if (m != null && r.page() == 1) m.put("lastSeen", Store.now());
            List<JSONObject> rows = db.t("content").where(c -> v.visible(c) && Store.same(c.get("groupId"), g.get("id")));
            rows.sort(Store.newest("publishTimeUnix"));
            JSONObject out = v.page(rows, r, "publishTimeUnix", c -> v.postView(c, r));
            out.put("groupDetail", v.circleView(g, r));
            return out;
        });
        srv.on("group/content/add", true, r -> {
            JSONObject me = r.me();
            AccountArea.notForbidden(me);
            JSONObject g = circle(r.need("groupId"));
            if (v.member(g.get("id"), me.get("id")) == null) throw Req.fail(403, "加入圈子后才能发帖");
            JSONArray imgs = r.p.getJSONArray("imgs");
            if ((imgs == null || imgs.isEmpty()) && r.s("title") == null) throw Req.fail(400, "内容为空");
            return newPost(r, g, r.s("title"), imgs, r.p.getJSONArray("labels"), null).getString("id");
        });
        srv.on("group/content/forward", true, r -> {
            JSONObject me = r.me();
            AccountArea.notForbidden(me);
            JSONObject g = circle(r.need("groupId"));
            if (v.member(g.get("id"), me.get("id")) == null) throw Req.fail(403, "加入圈子后才能转发");
            JSONObject src = srv.contents.post(r.need("id"));
            JSONObject orig = src.get("pid") != null && v.visible(db.t("content").get(src.get("pid"))) ? db.t("content").get(src.get("pid")) : src;
            JSONArray labelIds = new JSONArray();
            JSONArray labels = orig.getJSONArray("labels");
            if (labels != null) labelIds.addAll(labels);
            String title = r.s("title") != null ? r.s("title") : orig.getString("title");
            return newPost(r, g, title, orig.getJSONArray("imgs"), labelIds, orig.getLong("id")).getString("id");
        });
        srv.on("group/content/detail/get", false, r -> {
            JSONObject c = srv.contents.post(r.need("contentId"));
            if (c.getIntValue("groupId") > 0) circle(c.get("groupId"));
            return v.postView(c, r);
        });
        srv.on("group/content/like/add", true, r -> srv.contents.toggleLike(r, r.need("contentId")));
        srv.on("group/content/hide", true, r -> {
            JSONObject c = srv.contents.post(r.need("id"));
            JSONObject g = manager(r, c.get("groupId"));
            c.put("removeStatus", 1);
            c.put("removeReason", r.s("removeReason"));
            c.put("removeTime", Store.now());
            c.put("removePerson", r.uid());
            JSONArray imgs = c.getJSONArray("imgs");
            String img = imgs == null || imgs.isEmpty() ? null : imgs.getJSONObject(0).getString("fileUrl");
            log(g.get("id"), 4, r.uid(), c.get("userId"), img);
            notice(c.getLong("userId"), 2, "你在圈子「" + g.getString("name") + "」的动态「" + (c.getString("title") == null ? "" : c.getString("title"))
                    + "」因违规被删除。", g.get("id"), c.get("id"), null);
            return "";
        });
        srv.on("group/other/report/add", true, r -> {
            JSONObject rep = new JSONObject();
            rep.put("objectId", r.need("objectId"));
            rep.put("type", r.i("type", 0));
            rep.put("userId", r.uid());
            rep.put("createTimeUnix", Store.now());
            db.t("reports").add(rep);
            return "";
        });
        srv.on("group/users", false, r -> {
            JSONObject g = circle(r.need("groupId"));
            List<JSONObject> rows = db.t("members").where(m -> Store.same(m.get("groupId"), g.get("id")));
            rows.sort(Comparator.comparingInt((JSONObject m) -> m.getIntValue("role") == 0 ? 3 : m.getIntValue("role"))
                    .thenComparingLong(m -> m.getLongValue("createTime")));
            return v.page(rows, r, null, m -> memberView(m.getIntValue("id"), m.get("userId"), m.getIntValue("role"), m.getLongValue("createTime")));
        });
        srv.on("group/audit/list", true, r -> {
            JSONObject g = manager(r, r.need("groupId"));
            List<JSONObject> rows = db.t("audits").where(a -> a.getIntValue("status") == 0 && Store.same(a.get("groupId"), g.get("id")));
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, "createTimeUnix", a -> memberView(a.getIntValue("id"), a.get("userId"), 0, a.getLongValue("createTimeUnix")));
        });
        srv.on("group/audit/agree", true, r -> audit(r, true));
        srv.on("group/audit/refuse", true, r -> audit(r, false));
        srv.on("group/remove/member", true, r -> {
            JSONObject g = manager(r, r.need("groupId"));
            JSONObject m = v.member(g.get("id"), r.need("passivityUid"));
            if (m == null) throw Req.fail(617, "该用户已不在圈子中");
            int mine = v.member(g.get("id"), r.uid()).getIntValue("role");
            if (m.getIntValue("role") == 1 || (m.getIntValue("role") == 2 && mine != 1)) throw Req.fail(403, "没有权限移除该成员");
            db.t("members").remove(m.get("id"));
            log(g.get("id"), 1, r.uid(), m.get("userId"), null);
            notice(m.getLong("userId"), 7, "你已被移出圈子「" + g.getString("name") + "」", g.get("id"), null, null);
            return "";
        });
        srv.on("group/manager/set", true, r -> {
            JSONObject g = circle(r.need("groupId"));
            JSONObject mine = v.member(g.get("id"), r.uid());
            if (mine == null || mine.getIntValue("role") != 1) throw Req.fail(403, "只有圈主可以设置管理员");
            JSONObject m = v.member(g.get("id"), r.need("passivityUid"));
            if (m == null) throw Req.fail(617, "该用户已不在圈子中");
            if (m.getIntValue("role") == 1) throw Req.fail(400, "圈主不能设为管理员");
            boolean set = m.getIntValue("role") == 0;
            m.put("role", set ? 2 : 0);
            log(g.get("id"), set ? 2 : 3, r.uid(), m.get("userId"), null);
            notice(m.getLong("userId"), set ? 8 : 9, (set ? "你已被设为圈子「" : "你已被取消圈子「") + g.getString("name") + "」的管理员", g.get("id"), null, null);
            return set ? "2" : "0";
        });
        srv.on("group/operation/list", true, r -> {
            JSONObject g = circle(r.need("groupId"));
            if (!v.isManager(g.get("id"), r.uid())) throw Req.fail(615, "只有圈主和管理员可以查看");
            List<JSONObject> rows = db.t("oplog").where(l -> Store.same(l.get("groupId"), g.get("id")));
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, "createTimeUnix", l -> {
                JSONObject o = copy(l);
                o.put("nickName", v.nick(l.get("operatorUid")));
                o.put("headUrl", v.head(l.get("operatorUid")));
                o.put("pNickName", v.nick(l.get("passivityUid")));
                o.put("createTime", Views.time(l.getLongValue("createTimeUnix")));
                o.put("updateTime", o.getString("createTime"));
                return o;
            });
        });

        srv.on("group/other/msg/list/get", true, r -> {
            settle();
            List<JSONObject> rows = db.t("cnotices").where(n -> Store.same(n.get("userId"), r.uid()));
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, "createTimeUnix", n -> noticeView(n, r));
        });
        srv.on("group/other/msg/update", true, r -> {
            r.me().put("readCircleMsg", Store.now());
            return "";
        });
        srv.on("group/other/msg/interactive/update", true, r -> {
            JSONObject n = db.t("cnotices").get(r.need("msgId"));
            if (n == null || !Store.same(n.get("userId"), r.uid())) throw Req.fail(404, "消息不存在");
            n.put("interactive", 1);
            return "";
        });
        srv.on("group/other/interactions/get", true, r -> v.page(interactions(r), r, "createTimeUnix", i -> i));
        srv.on("group/other/interactions/update", true, r -> {
            r.me().put("readInteractions", Store.now());
            return "";
        });

        srv.on("group/other/invite/page", true, r -> {
            JSONObject me = r.me();
            JSONObject o = new JSONObject();
            o.put("inviteCode", userInviteCode(me));
            o.put("inviteUrl", srv.getRootUrl() + "share/invite?code=" + userInviteCode(me));
            JSONArray all = new JSONArray();
            for (int level = 1; level <= 2; level++) {
                List<JSONObject> users = invitees(r.uid(), level);
                JSONObject lv = new JSONObject();
                lv.put("level", level);
                lv.put("total", users.size());
                JSONArray list = new JSONArray();
                for (int k = 0; k < users.size() && k < 10; k++) {
                    JSONObject u = new JSONObject();
                    u.put("id", users.get(k).getString("id"));
                    u.put("nickName", users.get(k).getString("nickName"));
                    u.put("headUrl", users.get(k).getString("headUrl"));
                    list.add(u);
                }
                lv.put("list", list);
                all.add(lv);
            }
            o.put("allUser", all);
            o.put("firstAward", FIRST_AWARD);
            o.put("secondAward", SECOND_AWARD);
            o.put("inviteeAward", INVITEE_AWARD);
            double got = 0;
            for (JSONObject w : db.t("rewards").where(x -> Store.same(x.get("userId"), r.uid()) && "invite".equals(x.getString("kind")))) got += w.getDoubleValue("award");
            o.put("inviteAllAward", round(got));
            o.put("received", me.get("invitedBy") != null);
            String device = me.getString("device");
            o.put("existsDevice", device != null && db.t("users").first(u -> u != me && u.get("invitedBy") != null && device.equals(u.getString("device"))) != null);
            o.put("isNewUser", isNew(me));
            o.put("newUser", isNew(me));
            return o;
        });
        srv.on("group/other/invitee/list", true, r -> {
            List<JSONObject> users = invitees(r.uid(), r.i("level", 1));
            JSONObject out = new JSONObject();
            out.put("list", Views.slice(users, r, u -> {
                JSONObject o = new JSONObject();
                o.put("nickName", u.getString("nickName"));
                o.put("headUrl", u.getString("headUrl"));
                return o;
            }));
            return out;
        });
        srv.on("group/other/invite/entry", true, r -> {
            JSONObject me = r.me();
            String code = r.need("inviteCode").trim().toUpperCase();
            JSONObject inviter = db.t("users").first(u -> code.equals(u.getString("inviteCode")));
            if (inviter == null) throw Req.fail(404, "邀请码不存在");
            if (inviter == me) throw Req.fail(400, "不能填写自己的邀请码");
            if (me.get("invitedBy") != null) throw Req.fail(703, "你已经填写过邀请码");
            if (!isNew(me)) throw Req.fail(701, "只有新用户可以填写邀请码");
            String device = me.getString("device");
            if (device != null && db.t("users").first(u -> u != me && u.get("invitedBy") != null && device.equals(u.getString("device"))) != null)
                throw Req.fail(702, "该设备已领取过邀请奖励");
            me.put("invitedBy", inviter.getLong("id"));
            reward(me.get("id"), INVITEE_AWARD, "填写邀请码奖励");
            reward(inviter.get("id"), FIRST_AWARD, "邀请好友 " + me.getString("nickName") + " 奖励");
            if (inviter.get("invitedBy") != null)
                reward(inviter.get("invitedBy"), SECOND_AWARD, "好友 " + inviter.getString("nickName") + " 邀请新用户奖励");
            return String.valueOf(INVITEE_AWARD);
        });
        srv.on("group/invite/add", true, r -> {
            String code = r.need("inviteCode").trim().toUpperCase();
            JSONObject g = db.t("circles").first(x -> !x.getBooleanValue("deleted") && code.equals(x.getString("inviteCode")));
            if (g == null) throw Req.fail(609, "邀请码对应的圈子不存在");
            if (v.member(g.get("id"), r.uid()) == null) {
                addMember(g.get("id"), r.uid(), 0);
                db.t("audits").removeIf(a -> a.getIntValue("status") == 0 && Store.same(a.get("groupId"), g.get("id")) && Store.same(a.get("userId"), r.uid()));
            }
            return v.circleView(g, r);
        });

        srv.on("group/other/award/allot", false, r -> {
            String day = dayParam(r);
            Map<Long, Double> awards = circleAwards(points().get(day));
            List<Map.Entry<Long, Double>> rows = new ArrayList<>(awards.entrySet());
            rows.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
            JSONObject out = new JSONObject();
            JSONArray list = new JSONArray();
            int from = (r.page() - 1) * r.size();
            for (int k = from; k < rows.size() && k < from + r.size(); k++) list.add(everyCircle(rows.get(k).getKey(), rows.get(k).getValue()));
            out.put("list", list);
            double total = 0;
            for (double d : awards.values()) total += d;
            JSONObject t = new JSONObject();
            t.put("realAward", round(total));
            out.put("todayTotalAward", t);
            return out;
        });
        srv.on("group/other/user/daily/award", true, r -> {
            String day = dayParam(r);
            Map<Long, Map<Long, Integer>> pts = points().get(day);
            JSONObject out = new JSONObject();
            JSONObject detail = new JSONObject();
            detail.put("curDate", day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6));
            detail.put("todayAward", userDay(pts, r.uid()));
            detail.put("totalAward", round(userAwardSettled(r.uid()) + userAwardToday(r.uid())));
            out.put("awardDetail", detail);
            List<JSONObject> rows = new ArrayList<>();
            if (pts != null) for (Long g : pts.keySet()) {
                double a = memberAward(pts, g, r.uid());
                if (a > 0) rows.add(everyCircle(g, a));
            }
            rows.sort((a, b) -> Double.compare(b.getDoubleValue("award"), a.getDoubleValue("award")));
            out.put("list", Views.slice(rows, r, x -> x));
            out.put("total", rows.size());
            return out;
        });
        srv.on("group/other/award/detail", false, r -> {
            JSONObject g = circle(r.need("groupId"));
            Long gid = g.getLong("id");
            String day = dayParam(r);
            Map<Long, Map<Long, Integer>> pts = points().get(day);
            JSONObject out = new JSONObject();
            JSONObject detail = new JSONObject();
            detail.put("curDate", day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6));
            detail.put("todayAward", (int) Math.round(circleAwards(pts).getOrDefault(gid, 0.0)));
            detail.put("totalAward", (int) Math.round(circleAwardTotal(gid)));
            out.put("awardDetail", detail);
            out.put("groupDetail", v.circleView(g, r));
            List<JSONObject> rows = new ArrayList<>();
            if (pts != null && pts.containsKey(gid)) for (Long u : pts.get(gid).keySet()) {
                JSONObject m = v.member(gid, u);
                JSONObject o = new JSONObject();
                o.put("nickName", v.nick(u));
                o.put("headUrl", v.head(u));
                o.put("role", m == null ? 0 : m.getIntValue("role"));
                o.put("award", memberAward(pts, gid, u));
                rows.add(o);
            }
            rows.sort((a, b) -> Double.compare(b.getDoubleValue("award"), a.getDoubleValue("award")));
            out.put("list", Views.slice(rows, r, x -> x));
            return out;
        });
        srv.on("group/other/award/before", false, r -> {
            JSONObject g = circle(r.need("groupId"));
            Long gid = g.getLong("id");
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<String, Map<Long, Map<Long, Integer>>> e : points().entrySet()) {
                if (e.getKey().compareTo(today()) >= 0) continue;
                double a = circleAwards(e.getValue()).getOrDefault(gid, 0.0);
                if (a <= 0) continue;
                JSONObject o = new JSONObject();
                String d = e.getKey();
                o.put("createTime", d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6));
                o.put("award", a);
                rows.add(0, o);
            }
            JSONObject out = new JSONObject();
            out.put("groupDetail", v.circleView(g, r));
            out.put("list", Views.slice(rows, r, x -> x));
            return out;
        });
        srv.on("group/other/user/award/list/get", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<String, Map<Long, Map<Long, Integer>>> e : points().entrySet()) {
                if (e.getKey().compareTo(today()) >= 0) continue;
                for (Long g : e.getValue().keySet()) {
                    double a = memberAward(e.getValue(), g, r.uid());
                    if (a <= 0) continue;
                    JSONObject o = new JSONObject();
                    o.put("detail", "圈子「" + name(g) + "」" + e.getKey() + " 奖励");
                    o.put("award", a);
                    o.put("createTimeUnix", java.time.LocalDate.parse(e.getKey(), java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                            .plusDays(1).atStartOfDay(Views.ZONE).toInstant().toEpochMilli());
                    rows.add(o);
                }
            }
            for (JSONObject w : db.t("rewards").where(x -> Store.same(x.get("userId"), r.uid()))) {
                JSONObject o = new JSONObject();
                o.put("detail", w.getString("detail"));
                o.put("award", w.getDoubleValue("award"));
                o.put("createTimeUnix", w.getLongValue("createTimeUnix"));
                rows.add(o);
            }
            rows.sort(Store.newest("createTimeUnix"));
            return v.page(rows, r, null, x -> x);
        });
    }

    static JSONObject copy(JSONObject src) {
        JSONObject o = new JSONObject();
        o.putAll(src);
        return o;
    }

    private boolean circleGone(Object groupId) {
        JSONObject g = db.t("circles").get(groupId);
        return g == null || g.getBooleanValue("deleted");
    }

    private JSONObject memberView(int id, Object userId, int role, long time) {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("userId", String.valueOf(userId));
        o.put("nickName", v.nick(userId));
        o.put("headUrl", v.head(userId));
        o.put("role", role);
        o.put("createTime", Views.time(time));
        return o;
    }

    private String audit(Req r, boolean agree) {
        JSONObject g = manager(r, r.need("groupId"));
        JSONObject a = db.t("audits").get(r.need("auditId"));
        if (a == null || a.getIntValue("status") != 0 || !Store.same(a.get("groupId"), g.get("id"))) throw Req.fail(618, "该申请已处理");
        a.put("status", agree ? 1 : 2);
        a.put("handledBy", r.uid());
        if (agree && v.member(g.get("id"), a.get("userId")) == null) addMember(g.get("id"), a.getLong("userId"), 0);
        notice(a.getLong("userId"), agree ? 3 : 4, (agree ? "你已加入圈子「" : "你加入圈子「") + g.getString("name") + (agree ? "」" : "」的申请未通过"), g.get("id"), null, null);
        return "";
    }

    private JSONObject newPost(Req r, JSONObject g, String title, JSONArray imgs, JSONArray labels, Long pid) {
        JSONObject c = new JSONObject();
        long now = Store.now();
        c.put("userId", r.uid());
        c.put("groupId", g.getLong("id"));
        c.put("title", title);
        JSONArray labelIds = new JSONArray();
        if (labels != null) for (Object l : labels) {
            Object id = l instanceof JSONObject ? ((JSONObject) l).get("id") : l;
            if (db.t("labels").get(id) != null) labelIds.add(Store.toLong(id));
        }
        c.put("labels", labelIds);
        c.put("transpond", pid != null);
        if (pid != null) c.put("pid", pid);
        c.put("createTimeUnix", now);
        c.put("publishTimeUnix", now);
        c.put("modifyTime", now);
        c.put("removeStatus", 0);
        db.t("content").add(c);
        JSONArray media = new JSONArray();
        if (imgs != null) for (Object o : imgs) {
            JSONObject m = copy((JSONObject) o);
            m.remove("contentId");
            m.put("id", c.getLong("id") * 100 + media.size());
            media.add(m);
        }
        c.put("imgs", media);
        return c;
    }
}
