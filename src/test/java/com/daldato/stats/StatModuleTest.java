package com.daldato.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.daldato.stats.config.StatsConfig;
import com.daldato.webview.bridge.module.StatModule;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The page's dianxin_stat object reports to the stats service. */
@RunWith(RobolectricTestRunner.class)
public class StatModuleTest {

    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pageReportsEventsStartAliveAndImmediate() throws Exception {
        final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
        HttpServer stats = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stats.createContext("/stat", ex -> {
            posted.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        stats.start();
        try {
            IxroLiaActivity activity = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
            StatsConfig.init("http://127.0.0.1:" + stats.getAddress().getPort());
            StatModule stat = (StatModule) shadowOf(findWebView(activity.getWindow().getDecorView()))
                    .getJavascriptInterface("dianxin_stat");

            assertTrue(stat.reportEvent("open", 1));
            assertTrue(stat.re("share", "weibo", 2));
            assertFalse(stat.reportEvent("", 3));
            stat.rs();
            stat.reportAlive();
            stat.ri("[{\"k\":\"click\",\"url\":\"x\"}]");
            List<String> events = new ArrayList<String>();
            while (events.size() < 5) {
                String event = new JSONArray(posted.poll(10, TimeUnit.SECONDS)).getJSONObject(0).getString("k");
                if (!event.endsWith("url")) events.add(event); // the page's own loadurl/redirecturl
            }
            assertEquals("[open, share, start, alive, click]", events.toString());
        } finally {
            stats.stop(0);
        }
    }
}
