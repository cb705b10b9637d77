/*
 * Sends a form-encoded POST to BASE_URL plus an endpoint on a new worker thread and delivers the
 * parsed JSON reply to a Callback on the main looper. post makes the main-thread Handler and the
 * full URL before the thread starts, request does the network work, and the choice between
 * onSuccess and onError is made only after parsing, so callers never touch views from the worker
 * thread.
 */
package com.brinozo.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts form fields to the backend off the main thread. The reply {"code", "msg", "data"} comes
 * back on the main thread: onSuccess for code 200, onError with the reply's msg otherwise.
 */
public class ApiClient {

    // 后端地址
    public static String BASE_URL = "http://127.0.0.1:8080/";

    public interface Callback {
        void onSuccess(JSONObject json);
        void onError(String msg);
    }

    public static void post(String endpoint, Map<String, String> params, Callback cb) {
        Handler handler = new Handler(Looper.getMainLooper());
        // BASE_URL is read once here, so changing it later does not redirect a post already
        // started; the endpoint is appended as is, so BASE_URL must end with "/", e.g. "…:8080/" +
        // "login.php".
        String url = BASE_URL + endpoint;
        new Thread(() -> {
            JSONObject json;
            try {
                json = new JSONObject(request(url, params));
            } catch (Exception e) {
                handler.post(() -> cb.onError("网络错误"));
                return;
            }
            handler.post(() -> {
                // A missing or non-numeric code reads as -1, so only an explicit 200 counts as
                // success.
                if (json.optInt("code", -1) == 200) {
                    cb.onSuccess(json);
                } else {
                    cb.onError(json.optString("msg", "请求失败"));
                }
            });
        }).start();
    }

    private static String request(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Pairs are joined as k1=v1&k2=v2 in the map's iteration order; an empty map sends an
            // empty body.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // Bytes are collected whole and decoded once, so a multi-byte UTF-8 character
                // split across two 4096-byte chunks still decodes correctly.
                for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
