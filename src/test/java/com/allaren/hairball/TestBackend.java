package com.allaren.hairball;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.stub.backend.BackendServer;

import org.robolectric.shadows.ShadowLooper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in once per test JVM and points the app at it; helpers to wait for the UI. */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer start() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("hairball.baseUrl", server.getBaseUrl());
        }
        return server;
    }

    /** One POST to the stand-in, as the app sends it (a JSON body); returns the envelope's data. */
    public static Object call(String path, Map<String, Object> body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(start().getBaseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JSONObject envelope = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (envelope.getIntValue("code") != 200) {
                    throw new IllegalStateException(path + ": " + envelope);
                }
                return envelope.get("data");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers the phone on the stand-in (reading the SMS code it sent) unless it exists, logs in,
     * and keeps the user in the app's session as LoginActivity does.
     */
    public static User signIn(String phone, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("phone", phone);
        if (((JSONObject) call("user/isRegister", body)).getIntValue("isRegister") == 0) {
            body.put("areaCode", "86");
            call("user/getVerificationCode", body);
            body.put("code", server.lastCode(phone));
            body.put("password", password);
            call("user/register", body);
        }
        body.put("password", password);
        User user = JSON.parseObject(JSON.toJSONString(call("user/login", body)), User.class);
        UserSession.setCurrentUser(user);
        return user;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
