package com.daldato.webview.stat;

import android.util.Log;

import com.daldato.stats.config.StatsConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's analytics reporter: each message (a JSON array of {"k": event, ...})
 * is logged and posted, one after another off the caller's thread, to StatsConfig's URL. Nothing
 * is sent before StatsConfig.init.
 */
public class StatReporter {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /** A ready message, e.g. WebUIFragment.buildMessage's. */
    public static void report(String message) {
        send(message);
    }

    public static void report(String event, String value, int count) {
        send(message(event, value, "n", count));
    }

    public static boolean reportEvent(String event, int prefId) {
        return reportEvent(event, null, prefId);
    }

    public static boolean reportEvent(String event, String arg, int prefId) {
        if (event == null || event.length() == 0) {
            return false;
        }
        return send(message(event, arg, "p", prefId));
    }

    public static void reportStart() {
        send(message("start", null, "n", 1));
    }

    public static void reportAlive() {
        send(message("alive", null, "n", 1));
    }

    public static void reportImmediate(String message) {
        send(message);
    }

    private static String message(String event, String value, String countKey, int count) {
        try {
            JSONObject jo = new JSONObject().put("k", event).put(countKey, count);
            if (value != null) {
                jo.put("v", value);
            }
            return new JSONArray().put(jo).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean send(final String message) {
        final String url = StatsConfig.statUrl;
        Log.d("StatReporter", message + " -> " + url);
        if (message == null || url == null) {
            return false;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(message.getBytes("UTF-8"));
                    out.close();
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("StatReporter", "stat not sent: " + e);
                }
            }
        });
        return true;
    }
}
