/*
 * Builds the main activity and the notification activity against BackendServer, after
 * AppTestSupport.reset has dropped singletons and static flags left by earlier tests. Nothing
 * loads in Robolectric's web view, so page events are fed by hand. pageStarted loads a URL and
 * reports its start, and progress and titles go through the shadow's chrome client. The tests
 * check top bar visibilities, loaded URLs, saved preferences and the activity that a back action
 * starts.
 */
package com.ixrolia.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldato.webui.WebUIFragment;
import com.ixrolia.app.AppTestSupport;
import com.ixrolia.app.R;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.SharedPrefs;
import com.ixrolia.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The launcher shows the top bar over the web view on the home page; page start,
 * title and the back button drive the top bar and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class IxroLiaActivityTest {
    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        backend = AppTestSupport.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static WebView webView(IxroLiaActivity activity) {
        return activity.getWebViewFragment().getWebView();
    }

    // A page is opened and the web engine reports its start.
    private static void pageStarted(WebView wv, String url) {
        // Loads first so that getLastLoadedUrl shows the URL, then reports the start as the engine
        // would.
        wv.loadUrl(url);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
    }

    private static int visibility(IxroLiaActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsHomePageUnderTopBarAndErrorPageOffline() {
        IxroLiaActivity a = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        assertTrue(IxroLiaActivity.resumed);
        WebView wv = webView(a);
        String home = shadowOf(wv).getLastLoadedUrl();
        // The home URL carries the "?vc=1&" query.
        assertTrue(home, home.startsWith(backend.url("home/index.html") + "?vc=1&"));

        pageStarted(wv, home);
        assertEquals(View.VISIBLE, visibility(a, R.id.main_home_icon));
        assertEquals(View.GONE, visibility(a, R.id.main_back_button));
        assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.main_title)).getText());
        assertEquals(View.VISIBLE, visibility(a, R.id.animated_loading_view));
        // The home load timeout is cleared by a finished load or the page's "success", else shows the error page for 408.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 50);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, visibility(a, R.id.animated_loading_view));
        // Advances the paused clock past the home load timeout. The finished load has cleared it,
        // so the URL stays home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(home, shadowOf(wv).getLastLoadedUrl());
        pageStarted(wv, home);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 50);
        // The page's "success" clears the timeout even though progress stopped at 50.
        a.getWebViewFragment().onPageStarted("success");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(home, shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        // This load stops at 50 with no success, so the timeout shows the error page with
        // errorCode 408.
        pageStarted(wv, home);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(WebUIFragment.errorPageUrl, shadowOf(wv).getLastLoadedUrl());
        assertEquals(408, (int) ReflectionHelpers.getField(a.getWebViewFragment(), "errorCode"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start of a page goes straight to the error page without
        // waiting for a timeout.
        shadowOf(cm).setActiveNetworkInfo(null);
        pageStarted(wv, backend.url("home/next.html"));
        assertEquals(WebUIFragment.errorPageUrl, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void lastUrlTipHidesOrOpensTheSavedPage() {
        String last = backend.url("home/index.html?page=2");
        SharedPrefs.setBoolean(app, AppConfig.PREF_SHOW_LAST_URL, true);
        SharedPrefs.setString(app, AppConfig.PREF_LAST_URL, last);
        IxroLiaActivity a = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        View tip = a.findViewById(R.id.lasturl_hint_view);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // Hiding the tip keeps the saved URL. Opening it loads the URL and clears the preference.
        a.findViewById(R.id.textview_hide_tip).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(last, SharedPrefs.getString(app, AppConfig.PREF_LAST_URL, null));

        a.findViewById(R.id.textview_open_url).performClick();
        assertEquals(last, shadowOf(webView(a)).getLastLoadedUrl());
        assertNull(SharedPrefs.getString(app, AppConfig.PREF_LAST_URL, null));
    }

    @Test
    public void pageStartAndTitleUpdateTopBarAndBackKeyAsksThePageFirst() {
        IxroLiaActivity a = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        WebView wv = webView(a);
        // A page other than home hides the home icon and shows the back button.
        pageStarted(wv, backend.url("home/list.html?level=1&manager=apps"));
        assertEquals(View.GONE, visibility(a, R.id.main_home_icon));
        assertEquals(View.VISIBLE, visibility(a, R.id.main_back_button));
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Top apps");
        assertEquals("Top apps", ((TextView) a.findViewById(R.id.main_title)).getText().toString());

        // A page that registered for back (native state 10) handles the back key itself.
        a.getWebViewFragment().registerNativeStateListener("10");
        a.onBackPressed();
        // The back script is posted, so it is loaded only after the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:jsOnBackPressed()", shadowOf(wv).getLastLoadedUrl());
        assertFalse(a.isFinishing());

        a.getWebViewFragment().unregisterNativeStateListener("10");
        // With the listener gone, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backButtonOfANotificationScreenReturnsToTheMainScreen() {
        String url = backend.url("home/promo.html");
        Intent intent = new Intent(app, IxroLiaNewActivity.class).putExtra("url", url)
                .putExtra("activity_start_from_notification", true);
        IxroLiaNewActivity a = Robolectric.buildActivity(IxroLiaNewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(webView(a)).getLastLoadedUrl());

        // The back button of a screen opened from a notification starts the main activity with
        // CLEAR_TOP and finishes itself.
        a.findViewById(R.id.main_back_button).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(IxroLiaActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }
}
