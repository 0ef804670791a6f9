package com.daldato.webui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.daldato.webview.bridge.module.InfoModule;
import com.daldato.webview.bridge.module.WindowModule;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.view.WebViewFragment;
import com.ixrolia.backend.BackendServer;
import com.ixrolia.backend.DXBackendConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web screen: page load, error page, back handling, special URLs, permission. */
@RunWith(RobolectricTestRunner.class)
public class WebUIFragmentTest {
    static BackendServer backend;
    ActivityController<IxroLiaActivity> ctl;
    IxroLiaActivity act;
    WebViewFragment f;
    WebView wv;
    ShadowWebView sw;
    String home;

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void start() {
        DXBackendConfig.initBackends(backend.url(""));
        ctl = Robolectric.buildActivity(IxroLiaActivity.class).setup();
        act = ctl.get();
        f = act.getWebViewFragment();
        wv = f.getWebView();
        sw = shadowOf(wv);
        home = sw.getLastLoadedUrl();
        open(home);
    }

    @After
    public void stop() {
        ctl.pause().stop().destroy();
    }

    // the web view commits url and tells its clients
    void open(String url) {
        sw.pushEntryToHistory(url);
        sw.getWebViewClient().onPageStarted(wv, url, null);
        sw.getWebChromeClient().onReceivedTitle(wv, "T " + url);
        sw.getWebChromeClient().onProgressChanged(wv, 100);
        sw.getWebViewClient().onPageFinished(wv, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the back key as the activity gets it; false when the screen closed
    boolean back() {
        act.onBackPressed();
        return !act.isFinishing();
    }

    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return sw.getLastLoadedUrl();
    }

    @Test
    public void homePageLoadsWithNetParamsAndErrorPageWhenOffline() {
        assertTrue(home, home.startsWith(backend.url("home/index.html?vc=")));
        View loading = act.findViewById(R.id.animated_loading_view);
        sw.getWebViewClient().onPageStarted(wv, home + "&p=2", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        sw.getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, loading.getVisibility());

        sw.getWebViewClient().onReceivedError(wv, -6, "refused", home);
        assertEquals(WebUIFragment.errorPageUrl, sw.getLastLoadedUrl());
        assertTrue(f.isErrorPageUrl(wv.getUrl()));

        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        wv.loadUrl(home);
        sw.getWebViewClient().onPageStarted(wv, home, null);
        assertEquals(WebUIFragment.errorPageUrl, sw.getLastLoadedUrl());
        assertEquals(-2, f.errorCode);
    }

    @Test
    public void backGoesToPageScriptThenHistorySkippingErrorPage() {
        open(home + "&level=1");
        assertTrue(back());
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals(home, wv.getUrl());

        open(backend.url("home/a.html"));
        sw.getWebViewClient().onReceivedError(wv, -2, "lookup", wv.getUrl());
        sw.pushEntryToHistory(WebUIFragment.errorPageUrl);
        assertTrue(back());
        assertEquals(home, wv.getUrl());

        WindowModule window = (WindowModule) sw.getJavascriptInterface("dianxin_windowctrl");
        window.registNativeStateListener("10");
        assertTrue(back());
        assertEquals("javascript:jsOnBackPressed()", lastScript());
        window.unRegistNativeStateListener("10");
        assertFalse(back());
    }

    @Test
    public void errorPageWithNothingBehindLeavesTheScreen() {
        sw.getWebViewClient().onReceivedError(wv, -2, "lookup", home);
        sw.pushEntryToHistory(WebUIFragment.errorPageUrl);
        assertFalse(f.handleBack());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void specialUrlsOpenTheirApps() {
        String[][] cases = {{"tel:123", Intent.ACTION_DIAL, "tel:123"}, {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2"},
                {"mailto:a@b.c", Intent.ACTION_VIEW, "mailto:a@b.c"}, {"wtai://wp/mc;777", Intent.ACTION_VIEW, "tel:777"}};
        for (String[] c : cases) {
            assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(wv, c[0]));
            Intent i = shadowOf(act).getNextStartedActivity();
            assertEquals(c[1], i.getAction());
            assertEquals(c[2], i.getDataString());
        }
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(wv, "sms:555?body=hi"));
        Intent sms = shadowOf(act).getNextStartedActivity();
        assertEquals("555", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(wv, backend.url("home/b.html")));
    }

    @Test
    public void foreignPagesAreRefusedAndRegistrationsReplayedForOwnPages() {
        InfoModule info = (InfoModule) sw.getJavascriptInterface("dianxin_info");
        WindowModule window = (WindowModule) sw.getJavascriptInterface("dianxin_windowctrl");
        assertTrue(info.getSessionID().length() > 0);

        open("http://example.com/page.html");
        assertEquals("", info.getImei());
        assertEquals("", info.getSessionID());
        Intent ask = shadowOf(act.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.daldato.dxhot.intent.PRELOAD", ask.getAction());
        window.registNativeStateListener("10");
        assertFalse(f.backEnabled);

        // an own page starts while the web view still shows the foreign one: refused, then replayed
        sw.getWebViewClient().onPageStarted(wv, home + "&x=1", null);
        window.registNativeStateListener("10");
        sw.getWebViewClient().onPageFinished(wv, home + "&x=1");
        assertTrue(back());
        assertEquals("javascript:jsOnBackPressed()", lastScript());
    }
}
