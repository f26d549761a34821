/*
 * Robolectric test that a bottom-bar config, published on the backend with a validity window
 * around now, is fetched by DynamicIconManager and applied by a new ButtonGroupLayout. One of its
 * entries, index 3, carries only a checked icon URL. upload posts a hand-built multipart request
 * to upload/user and returns data.url from the reply, so the config can point at images the
 * backend serves. The manager is a singleton, so its config is reset in finally to keep later
 * tests from seeing it.
 */
package com.allaren.hairball.business.main.view.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A server bottom-bar config whose centre item has only a checked icon (which it allows) is shown. */
@RunWith(RobolectricTestRunner.class)
public class DynamicIconManagerTest {

    /**
     * Fixed image bytes sent as the body of each file part.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Uploads the picture as the app's file client does; returns the URL the stand-in serves it at. */
    private static String upload(User user, String name) throws Exception {
        // A boundary built from nanoTime differs between calls, and the body must not contain it.
        String b = "----b" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.start().getBaseUrl() + "upload/user").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts: "parameter", a JSON object holding the token, then the file part whose field
        // name and filename are both the given name. The final delimiter ends with "--" to close
        // the body.
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"parameter\"\r\nContent-Type: application/json; charset=utf-8\r\n\r\n{\"token\":\""
                + user.getToken() + "\"}\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
                + "\"\r\nContent-Type: multipart/form-data\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(PNG);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // getInputStream throws an IOException on an HTTP error status, so a failed upload fails
        // the test here.
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("url");
        }
    }

    @Test
    public void serverConfigWithCentreCheckedIconOnlyIsApplied() throws Exception {
        User me = TestBackend.signIn("13900070041", "pw123456");
        JSONObject cfg = new JSONObject();
        // The window began a minute ago and ends 15 seconds from now, so the config counts as
        // current when it is fetched.
        cfg.put("startTimeUnix", System.currentTimeMillis() - 60_000);
        cfg.put("endTimeUnix", System.currentTimeMillis() + 15_000);
        // Index 1 carries a title, both text colours and both icons; index 3 has only the checked
        // icon.
        cfg.put("properties", JSON.parseArray("[{\"index\":1,\"title\":\"榜单\",\"textCheckColor\":\"#aa0000\",\"textUnCheckColor\":\"#00aa00\","
                + "\"iconCheckUrl\":\"" + upload(me, "a.png") + "\",\"iconUnCheckUrl\":\"" + upload(me, "b.png") + "\"},"
                + "{\"index\":3,\"iconCheckUrl\":\"" + upload(me, "c.png") + "\"}]"));
        TestBackend.start().addBottomTabConfig(cfg.toJSONString());

        DynamicIconManager icons = DynamicIconManager.getInstance();
        try {
            icons.fetchRemoteConfig(RuntimeEnvironment.getApplication());
            // Waits until the latest hash is neither -1 nor 0, the values this test treats as no
            // fetched config.
            TestBackend.waitFor(() -> icons.getLatestIdHash() != -1 && icons.getLatestIdHash() != 0);
            ButtonGroupLayout bar = new ButtonGroupLayout(RuntimeEnvironment.getApplication());
            // The bar is built after the fetch, so the config it displays must be the latest one.
            assertEquals(icons.getLatestIdHash(), icons.getDisplayedIdHash());
            bar.setSelectedIndex(1);
            TextView list = (TextView) bar.getChildAt(0);
            assertEquals("榜单", list.getText().toString());
            // With index 1 selected, child 0 shows the unchecked colour: #00aa00 with full alpha,
            // 0xff00aa00.
            assertEquals(0xff00aa00, list.getCurrentTextColor());
            assertTrue(bar.getChildAt(2) instanceof ImageView);
        } finally {
            // Runs even when an assertion fails, so the singleton never keeps this config.
            icons.resetConfig();
        }
    }
}
