package com.allaren.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server (the HTTP API behind HairBallApi / FileApi at
 * .../api-client/), which can't be had. A small plain-Java server (JDK com.sun.net.httpserver +
 * fastjson), in memory, on 127.0.0.1 only. It answers every call in the app's envelope
 * {code, info, data, androidLowest} (code 200 = OK; 2002 no token, 211 unknown token, 212/218/219/220
 * login errors, 223 forbidden, 214/225 comment refused, 609/615-618 circle errors, 404 not found),
 * with a Date header on every reply. Form calls arrive as JSON bodies (the app rewrites them) and are
 * accepted as form bodies too; the token is the body key "token". All replies are computed from what
 * was stored or sent; a fresh server holds nothing.
 *
 * Start: {@code BackendServer s = BackendServer.start(0); s.getBaseUrl(); s.lastCode(phone); s.stop();}
 * or run {@code main} (optional port argument) which prints the base URL.
 */
public final class BackendServer {

    /** A handler: reads the call, returns the envelope's data (or throws Req.Fail). */
    interface H {
        Object run(Req r) throws Exception;
    }

    private static final class Route {
        final boolean login;
        final H h;

        Route(boolean login, H h) {
            this.login = login;
            this.h = h;
        }
    }

    static final int OK = 200;
    static final String PREFIX = "api-client/";

    final Store db = new Store();
    /** One call at a time touches the store. */
    final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
    final Views views;
    final AccountArea accounts;
    final ContentArea contents;
    final CircleArea circles;
    final AppArea app;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private String root;
    /** When set (main does), each one-time code is also printed, as the phone would show it. */
    private boolean printCodes;

    private BackendServer() {
        views = new Views(this);
        accounts = new AccountArea(this);
        contents = new ContentArea(this);
        circles = new CircleArea(this);
        app = new AppArea(this);
        accounts.register();
        contents.register();
        circles.register();
        app.register();
    }

    /** Starts a fresh server on 127.0.0.1 at the given port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.root = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.printCodes = true;
        System.out.println(s.getBaseUrl());
        System.out.flush();
    }

    /** The API base URL the app is pointed at (ends with "/"). */
    public String getBaseUrl() {
        return root + PREFIX;
    }

    String getRootUrl() {
        return root;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- what an operator or a person with the phone can see or do (tests and tries use these) ----

    /** The last one-time code sent to this phone (by SMS or voice), as its owner would read it; null if none. */
    public String lastCode(String phone) {
        lock.lock();
        try {
            return lastCodes.get(phone);
        } finally {
            lock.unlock();
        }
    }

    void codeSent(String phone, String code) {
        lastCodes.put(phone, code);
        if (printCodes) System.out.println("code to " + phone + ": " + code);
    }

    /** Publishes an app version (what update/get answers). force = the user can't skip it. */
    public void publishVersion(String version, int versionCode, String lowest, String text, String url, boolean force) {
        publishVersion(version, versionCode, lowest, text, url, 0, force);
    }

    /** The same for an APK served elsewhere: size = its bytes (the app offers no version without them). */
    public void publishVersion(String version, int versionCode, String lowest, String text, String url, int size, boolean force) {
        lock.lock();
        try {
            app.publishVersion(version, versionCode, lowest, text, url, size, force);
        } finally {
            lock.unlock();
        }
    }

    /** Adds a launch image shown between the two times (ms). */
    public void addLaunchImage(String imageUrl, long startMs, long endMs) {
        lock.lock();
        try {
            app.addLaunchImage(imageUrl, startMs, endMs);
        } finally {
            lock.unlock();
        }
    }

    /** Adds a bottom-tab configuration (MainIconConfigResponse JSON: properties, background, startTimeUnix ...). */
    public void addBottomTabConfig(String json) {
        lock.lock();
        try {
            app.addBottomTabConfig(JSON.parseObject(json));
        } finally {
            lock.unlock();
        }
    }

    /** Adds a banner on the circles tab. */
    public void addBanner(int kind, String title, String link, String imageUrl) {
        lock.lock();
        try {
            circles.addBanner(kind, title, link, imageUrl);
        } finally {
            lock.unlock();
        }
    }

    /** Forbids an account (its writes get code 223) and sends it a system notice. */
    public void forbidUser(String phone, String reason) {
        lock.lock();
        try {
            accounts.forbid(phone, reason);
        } finally {
            lock.unlock();
        }
    }

    /** Answers a feedback as the service team. */
    public void replyFeedback(String feedbackId, String text) {
        lock.lock();
        try {
            app.replyFeedback(feedbackId, text);
        } finally {
            lock.unlock();
        }
    }

    /** The number of rows in a store table (for checks). */
    public int count(String table) {
        lock.lock();
        try {
            return db.t(table).all().size();
        } finally {
            lock.unlock();
        }
    }

    // ---- plumbing ----

    /** Runs slow outside work (fetching a page) with the store lock let go. */
    <T> T unlocked(java.util.function.Supplier<T> work) {
        int held = lock.getHoldCount();
        for (int k = 0; k < held; k++) lock.unlock();
        try {
            return work.get();
        } finally {
            for (int k = 0; k < held; k++) lock.lock();
        }
    }

    void on(String path, boolean login, H h) {
        routes.put(path, new Route(login, h));
    }

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            if (path.startsWith(PREFIX)) path = path.substring(PREFIX.length());
            else if (path.startsWith("client/")) path = path.substring("client/".length());
            if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) {
                lock.lock();
                try {
                    if (path.startsWith("files/")) app.serveFile(ex, path.substring(6));
                    else if (path.startsWith("share/")) app.sharePage(ex, path.substring(6), query(ex));
                    else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } finally {
                    lock.unlock();
                }
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            JSONObject env = new JSONObject();
            byte[] reply;
            Route route = routes.get(path);
            if (route == null) {
                env.put("code", 404);
                env.put("info", "无此接口: " + path);
                reply = JSON.toJSONString(env).getBytes(StandardCharsets.UTF_8);
            } else {
                Req r = new Req(this, path, params(ex, body));
                lock.lock();
                try {
                    try {
                        String token = r.s("token");
                        if (token != null) r.user = db.t("users").first(u -> token.equals(u.getString("token")));
                        if (route.login) r.me();
                        Object data = route.h.run(r);
                        env.put("code", OK);
                        env.put("info", "成功");
                        env.put("data", data);
                    } catch (Req.Fail f) {
                        env.put("code", f.code);
                        env.put("info", f.getMessage());
                    }
                    String lowest = app.lowest();
                    // update/get itself carries the lowest version in its data: the app asks it when androidLowest stops every other call
                    if (lowest != null && !"update/get".equals(path)) env.put("androidLowest", lowest);
                    reply = JSON.toJSONString(env).getBytes(StandardCharsets.UTF_8);
                } finally {
                    lock.unlock();
                }
            }
            send(ex, 200, "application/json; charset=utf-8", reply);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject env = new JSONObject();
            env.put("code", 500);
            env.put("info", "服务器错误: " + e);
            send(ex, 500, "application/json; charset=utf-8", env.toJSONString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static JSONObject query(HttpExchange ex) {
        JSONObject p = new JSONObject();
        form(ex.getRequestURI().getRawQuery(), p);
        return p;
    }

    private static void form(String s, JSONObject into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** Query fields, then the body: JSON, form or multipart (a "parameter" JSON part plus one file part). */
    private JSONObject params(HttpExchange ex, byte[] body) {
        JSONObject p = query(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            int semi = boundary.indexOf(';');
            if (semi >= 0) boundary = boundary.substring(0, semi);
            // the boundary is case-sensitive: take it from the original header
            String orig = ex.getRequestHeaders().getFirst("Content-Type");
            int bi = orig.toLowerCase().indexOf("boundary=");
            boundary = orig.substring(bi + 9, bi + 9 + boundary.length());
            multipart(body, boundary, p);
        } else if (text.startsWith("{")) {
            p.putAll(JSON.parseObject(text));
        } else if (!text.isEmpty()) {
            form(text, p);
        }
        return p;
    }

    private static void multipart(byte[] body, String boundary, JSONObject into) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = next - 2;
            byte[] content = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
            String name = headerParam(headers, "name"), file = headerParam(headers, "filename");
            if ("parameter".equals(name)) {
                String s = new String(content, StandardCharsets.UTF_8).trim();
                if (s.startsWith("{")) into.putAll(JSON.parseObject(s));
            } else if (file != null || name != null) {
                into.put("__fileName", file != null ? file : name);
                into.put("__file", content);
            }
            at = next;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Helper for handlers: a JSON array of ints/longs from a List. */
    static JSONArray arr(List<?> items) {
        return new JSONArray(new java.util.ArrayList<>(items));
    }
}
