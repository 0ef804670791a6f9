package com.daldato.appupdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.daldato.d.g.ab;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's update library manager (obfuscated, outside code). One instance per
 * application context. Checks the update info at UpdateConfig's URL, keeps the last info,
 * downloads the apk with progress to the registered h listeners and installs it through the
 * package-archive view intent. Network work runs on its own thread; every listener is called on
 * the main thread.
 */
public class ah {
    private static ah instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<h> listeners = new CopyOnWriteArrayList<h>();
    private volatile boolean checkCancelled;
    private volatile boolean downloadCancelled;
    private volatile boolean downloading;

    private ah(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("dx_update", Context.MODE_PRIVATE);
        ab.a(context);
    }

    public static synchronized ah a(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ah(app);
        }
        return instance;
    }

    /** Records a stat event of the update flow. */
    public void a(String event) {
        prefs.edit().putInt("stat_" + event, prefs.getInt("stat_" + event, 0) + 1).commit();
        Log.i("DXUpdate", "stat " + event);
    }

    /** Checks the update info over HTTP; answers update available, no update or network error. */
    public void a(final d listener) {
        checkCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ag info = null;
                try {
                    String url = UpdateConfig.infoUrl + "?pkg=" + context.getPackageName() + "&vc=" + versionCode();
                    String body = new String(read(open(url).getInputStream()), "UTF-8");
                    info = parse(body);
                    // Only an update newer than the installed version is kept.
                    if (info.a > versionCode()) {
                        prefs.edit().putString("info", body).commit();
                    } else {
                        prefs.edit().remove("info").commit();
                    }
                } catch (Exception e) {
                    Log.w("DXUpdate", "check failed: " + e);
                }
                final ag result = info;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (checkCancelled) {
                            return;
                        }
                        if (result == null) {
                            listener.a();
                        } else if (result.a > versionCode()) {
                            listener.a(result.a, result.b, result.d, result.c, result.e);
                        } else {
                            listener.b();
                        }
                    }
                });
            }
        }).start();
    }

    /** Drops the answer of the running check. */
    public void c() {
        checkCancelled = true;
    }

    /** Cancels the running download; it completes with result 1. */
    public void d() {
        downloadCancelled = true;
    }

    /** The user declined the update on the ask screen. */
    public void f() {
        a("dl-cancel");
    }

    /** Whether the update still has to be downloaded (no complete apk of the last info). */
    public boolean k() {
        ag info = l();
        return info == null || !isComplete(info, apkFile(info));
    }

    /** The last update info fetched, or null. */
    public ag l() {
        try {
            String body = prefs.getString("info", null);
            return body == null ? null : parse(body);
        } catch (Exception e) {
            return null;
        }
    }

    /** The markets that can deliver the update. */
    public List<ao> m() {
        List<ao> items = new ArrayList<ao>();
        items.add(new ao(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        return items;
    }

    public void a(h listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void b(h listener) {
        listeners.remove(listener);
    }

    /** Downloads the apk of the last info; ac hears whether a download started. */
    public void a(ac listener) {
        final ag info = l();
        if (info == null || info.a <= versionCode()) {
            if (listener != null) {
                listener.h();
            }
            return;
        }
        if (listener != null) {
            listener.g();
        }
        if (downloading) {
            return;
        }
        downloading = true;
        downloadCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(info);
            }
        }).start();
    }

    /** Installs the downloaded apk of the last info; v hears the outcome (may be null). */
    public void a(v listener) {
        ag info = l();
        File file = info == null ? null : apkFile(info);
        if (file == null || !file.isFile()) {
            if (listener != null) listener.c();
            return;
        }
        if (info.a <= versionCode()) {
            if (listener != null) listener.e();
            return;
        }
        if (!isComplete(info, file)) {
            if (listener != null) listener.d();
            return;
        }
        if (listener != null) listener.f();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        a("install");
    }

    private void download(ag info) {
        final File file = apkFile(info);
        final String fn = file.getAbsolutePath();
        int result = 0;
        long done = 0;
        long total = -1;
        if (!ab.a()) {
            result = 2;
        } else if (file.getParentFile() == null || !(file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
            result = 9;
        } else {
            HttpURLConnection conn = null;
            OutputStream out = null;
            try {
                conn = open(new URL(new URL(UpdateConfig.infoUrl), (String) info.e.get("url")).toString());
                int code = conn.getResponseCode();
                if (code != 200) {
                    result = code >= 400 && code < 500 ? 6 : 5;
                } else {
                    total = conn.getContentLength();
                    try {
                        out = new FileOutputStream(file);
                    } catch (IOException e) {
                        result = 7;
                    }
                    if (out != null) {
                        final long size = total;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                for (h l : listeners) l.a(context, fn, 0L, size);
                            }
                        });
                        InputStream in = conn.getInputStream();
                        byte[] buf = new byte[1024];
                        long lastPercent = -1;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            if (downloadCancelled) {
                                result = 1;
                                break;
                            }
                            try {
                                out.write(buf, 0, n);
                            } catch (IOException e) {
                                result = 3;
                                break;
                            }
                            done += n;
                            if (total > 0 && done * 100 / total != lastPercent) {
                                lastPercent = done * 100 / total;
                                final long soFar = done;
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (h l : listeners) l.a(context, soFar, size);
                                    }
                                });
                            }
                        }
                        if (result == 0 && total > 0 && done != total) {
                            result = 5;
                        }
                    }
                }
            } catch (IOException e) {
                Log.w("DXUpdate", "download failed: " + e);
                if (result == 0) result = 4;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException ignore) {
                }
                if (conn != null) conn.disconnect();
            }
        }
        if (result != 0) {
            file.delete();
        }
        downloading = false;
        final int code = result;
        main.post(new Runnable() {
            @Override
            public void run() {
                // No network: the download may be tried again in a minute.
                for (h l : listeners) {
                    l.a(context, fn, code == 0, code == 2 ? 60 : 0, code == 0 ? Uri.fromFile(file).toString() : null, code);
                }
            }
        });
    }

    private File apkFile(ag info) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), "update/" + context.getPackageName() + "-" + info.a + ".apk");
    }

    private static boolean isComplete(ag info, File file) {
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        try {
            return file.length() == Long.parseLong((String) info.e.get("update-file-size"));
        } catch (Exception e) {
            return true;
        }
    }

    private int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static ag parse(String body) throws Exception {
        JSONObject jo = new JSONObject(body);
        ag info = new ag();
        info.a = jo.getInt("vc");
        info.b = jo.getString("vn");
        info.c = jo.optInt("pri");
        info.d = jo.optString("dspt");
        Map<String, String> nodes = new HashMap<String, String>();
        for (Iterator it = jo.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            nodes.put(key, jo.getString(key));
        }
        info.e = nodes;
        return info;
    }
}
