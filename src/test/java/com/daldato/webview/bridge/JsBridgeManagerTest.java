/*
 * Drives each bridge object of the main activity's web view the way page script would. Each test
 * takes a bridge by its registered name and checks either what it returns or the javascript: URL
 * it loads back into the web view. One BackendServer serves the whole class. Each test also gets a
 * loopback HttpServer whose handler counts hits per path and echoes the method with the query or
 * body, and the activity is built with a replayed start and finish of its home page. waitFor spins
 * the main looper, because bridge results are posted there from other threads. download passes the
 * download service's start intent to a service built by hand, since Robolectric does not run
 * started services by itself.
 */
package com.daldato.webview.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.daldato.downloadmgr.provider.DownloadService;
import com.daldato.webview.bridge.module.*;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.view.WebViewFragment;
import com.ixrolia.backend.BackendServer;
import com.ixrolia.backend.DXBackendConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Callable;

/** The page's bridge objects on the main screen's web view, called as page script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridgeManagerTest.WallpaperShadow.class)
public class JsBridgeManagerTest {
    /**
     * Static so it is started once in startBackend and stopped once in stopBackend.
     */
    static BackendServer backend;
    HttpServer server;
    /**
     * Synchronized because the HttpServer handler updates it on server threads while test threads
     * read it.
     */
    final Map<String, Integer> hits = Collections.synchronizedMap(new HashMap<String, Integer>());
    String base;
    ActivityController<IxroLiaActivity> ctl;
    IxroLiaActivity act;
    WebViewFragment f;
    WebView wv;
    ShadowWebView sw;
    /**
     * The first URL the activity loaded. It is replayed as the current page and is the base for
     * the history steps in the window test.
     */
    String home;

    // Robolectric 4.18.1's own WallpaperManager shadow needs a class of SDK 36; this one keeps the bitmap set
    @Implements(android.app.WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static because the test cannot reach the shadow instance. applyWallpaper's assertion
         * reads the bitmap from here.
         */
        static android.graphics.Bitmap set;

        @Implementation
        protected void setBitmap(android.graphics.Bitmap bitmap) {
            set = bitmap;
        }
    }

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void start() throws Exception {
        // /content answers method:query-or-body, /once refuses the first time, /forbid always
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request is answered as method, colon, then the body, or the raw query when the body
        // is empty. A GET with no query therefore gives "GET:null", because getRawQuery returns
        // null.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // merge starts a path at 1, so n is 1 on its first request and counts up after that.
            int n = hits.merge(path, 1, Integer::sum);
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            byte[] out = (ex.getRequestMethod() + ":" + (body.isEmpty() ? ex.getRequestURI().getRawQuery() : body)).getBytes("UTF-8");
            // && binds tighter than ||, so this means /forbid, or /once on its first hit only.
            boolean refuse = path.equals("/forbid") || path.equals("/once") && n == 1;
            // A length of -1 sends no body with the 403.
            ex.sendResponseHeaders(refuse ? 403 : 200, refuse ? -1 : out.length);
            if (!refuse) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // screens other tests left open stay in the static registry of Robolectric's shared sandbox
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.daldato.webview.util.FragmentTracker.class, "listeners").clear();
        // Set before the activity is built so that its first load goes to this class's backend.
        DXBackendConfig.initBackends(backend.url(""));
        ctl = Robolectric.buildActivity(IxroLiaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        attach();
        // Replays the start and finish of the URL the activity loaded, so the bridges see a
        // finished page, and keeps that URL as home.
        open(home = sw.getLastLoadedUrl());
    }

    @After
    public void stop() {
        server.stop(0);
        // ctl is null when a test has already destroyed the activity itself, as the window test
        // does, so it is not torn down twice.
        if (ctl != null) ctl.pause().stop().destroy();
    }

    void attach() {
        act = ctl.get();
        f = act.getWebViewFragment();
        wv = f.getWebView();
        sw = shadowOf(wv);
    }

    /**
     * Robolectric's web view loads nothing. The history entry makes getUrl and the back and
     * forward calls see this URL, and the two client calls stand in for the engine's page events.
     */
    void open(String url) {
        sw.pushEntryToHistory(url);
        sw.getWebViewClient().onPageStarted(wv, url, null);
        sw.getWebViewClient().onPageFinished(wv, url);
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        // The cast is unchecked. T comes from the caller's variable type, so a wrong type fails
        // with ClassCastException at the assignment.
        return (T) sw.getJavascriptInterface(name);
    }

    /**
     * Up to 200 rounds of idling the main looper, checking, then sleeping 50 ms, which is about 10
     * s. Null and Boolean.FALSE mean not yet; any other value is returned, so a caller can wait
     * for an Intent and get it back.
     */
    static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    void awaitScript(String script) throws Exception {
        // Only the most recent load counts, and it must equal the script exactly.
        waitFor(() -> script.equals(sw.getLastLoadedUrl()));
    }

    // through the page's dianxin_download, the download service run as Android would
    File download(String url, int type) throws Exception {
        DownloadModule dl = bridge("dianxin_download");
        // The JSON is built by concatenation, so the URL must contain no quote.
        dl.startDownload("{\"downloadURL\":\"" + url + "\",\"title\":\"t\",\"description\":\"d\",\"type\":" + type + "}");
        // startDownload asks for the service off the test thread, so this waits until a start is
        // recorded.
        Intent service = waitFor(() -> shadowOf(act.getApplication()).getNextStartedService());
        // Runs the recorded intent as one start command, with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // The downloaded path is read only once the status reads 4.
        waitFor(() -> dl.getDownloadStatus(url) == 4);
        return new File(dl.getDownloadedPath(url));
    }

    @Test
    public void infoTellsDeviceNetworkBatteryAndSession() throws Exception {
        InfoModule info = bridge("dianxin_info");
        assertEquals(act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName, info.getVersionName());
        assertEquals(Locale.getDefault().toString(), info.getLocale());
        assertEquals(String.valueOf(TimeZone.getDefault().getRawOffset()), info.getTimeZone());
        assertEquals(Build.MODEL, info.getModel());
        assertEquals(act.getResources().getDisplayMetrics().widthPixels, info.getScreenWidth());
        // before a layout the screen's size stands in (asked off the main thread, which must not hang)
        assertEquals(info.getScreenWidth(), (int) java.util.concurrent.CompletableFuture.supplyAsync(info::getWebViewWidth).get(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(info.getScreenHeight(), (int) java.util.concurrent.CompletableFuture.supplyAsync(info::getWebViewHeight).get(5, java.util.concurrent.TimeUnit.SECONDS));
        // Robolectric's web view is never laid out: give it the frame a layout would
        ReflectionHelpers.setField(wv, "mRight", 300);
        ReflectionHelpers.setField(wv, "mBottom", 400);
        assertEquals(300, info.getWebViewWidth());
        assertEquals(400, info.getWebViewHeight());
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the Wi-Fi network active the module reports 3 and "wifi". A mobile network of
        // subtype 13 gives 2.
        assertEquals(3, info.getNetworkState());
        assertEquals("wifi", info.getNetworkType());
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, info.getNetworkState());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        // registerStats takes total, free and available blocks as 100, 20 and 10. The expected
        // value uses 10, so the module reports available blocks, not free ones.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info.getInternalFreeSpace());
        act.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 80));
        // A level of 40 on a scale of 80 gives 50.
        assertEquals(50, info.getBatteryLevel());
        assertTrue(info.getToken().length() > 0);
        // the manifest's channel and the lc.txt asset
        assertEquals("ixrolia", ((com.daldato.download.util.DeviceInfo) ReflectionHelpers.getField(info, "deviceInfo")).getChannelId());
        assertTrue(home, home.contains("&ch=ixrolia&"));
        assertEquals("default", info.getLC());

        String sid = info.getSessionID();
        assertEquals(32, sid.length());
        assertEquals(sid, info.getSessionID());
        // Reacquiring is asynchronous. The new id shows up through getSessionID and is announced
        // to the page through jsOnSessionIDChanged.
        info.reacquireSessionID();
        waitFor(() -> !sid.equals(info.getSessionID()));
        awaitScript("javascript:jsOnSessionIDChanged('" + info.getSessionID() + "')");

        info.setWebAppParams("app=1");
        String args = info.getUrlArgs("http://h/p");
        // Cleared right away so that the parameters do not reach the later calls in this test. The
        // assertion shows them appended after the module's own vc= arguments.
        info.setWebAppParams("");
        assertTrue(args, args.startsWith("http://h/p?vc=") && args.endsWith("&app=1"));
        // Once the page is on example.com, getWifiMac returns an empty string.
        open("http://example.com/page.html");
        assertEquals("", info.getWifiMac());
    }

    @Test
    public void downloadFetchesReportsProgressAndOffersTheApk() throws Exception {
        DownloadModule dl = bridge("dianxin_download");
        WindowModule w = bridge("dianxin_windowctrl");
        // Registered before the download starts, so the page is listening when the progress script
        // is sent.
        w.registNativeStateListener("40");
        String url = backend.url("files/app.apk");
        assertEquals(new File("stubs/backend/files/app.apk").length(), download(url, 2).length());
        long size = new File("stubs/backend/files/app.apk").length();
        // The URL's slashes appear as \/ in the JSON. At the end totalBytes and currentBytes both
        // equal the file's size.
        awaitScript("javascript:jsOnProgressChanged('{\"downloads\":[{\"url\":\"" + url.replace("/", "\\/")
                + "\",\"totalBytes\":" + size + ",\"currentBytes\":" + size + "}]}')");
        // This download used type 2, and the test expects the installer intent to start once it
        // finishes.
        Intent install = waitFor(() -> shadowOf(act.getApplication()).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(dl.getDownloadedImageURLs().contains(url.replace("/", "\\/")));
        // Pausing a URL that was never downloaded returns false.
        assertFalse(dl.pauseDownload(backend.url("files/none")));
        assertTrue(dl.cancelDownload(url));
        // After the cancel, the status moves off 4.
        waitFor(() -> dl.getDownloadStatus(url) != 4);
    }

    @Test
    public void packageSendsIntentsListsPackagesInstallsAnd() throws Exception {
        PackageModule pk = bridge("dianxin_package");
        String pkg = act.getPackageName();
        // extras is a JSON array held in a string, hence the double escaping. The entry of type
        // int, key n and value "7" becomes getIntExtra("n") == 7.
        pk.sendIntent("{\"sendFlag\":0,\"packageName\":\"" + pkg + "\",\"className\":\"a.B\",\"extras\":"
                + "\"[{\\\"type\\\":\\\"int\\\",\\\"key\\\":\\\"n\\\",\\\"value\\\":\\\"7\\\"}]\"}");
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals("a.B", started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("n", 0));
        // by package name alone: its launcher activity, with the extras
        pk.sendIntent("{\"sendFlag\":0,\"packageName\":\"" + pkg + "\",\"extras\":"
                + "\"[{\\\"type\\\":\\\"int\\\",\\\"key\\\":\\\"n\\\",\\\"value\\\":\\\"8\\\"}]\"}");
        started = shadowOf(act).getNextStartedActivity();
        assertEquals(IxroLiaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("n", 0));
        // a service by its action: the one that answers it
        android.content.ComponentName svc = new android.content.ComponentName("com.example.svc", "com.example.svc.S");
        shadowOf(act.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(act.getPackageManager()).addIntentFilterForService(svc, new android.content.IntentFilter("com.example.START"));
        pk.sendIntent("{\"sendFlag\":1,\"action\":\"com.example.START\"}");
        assertEquals(svc, shadowOf(act.getApplication()).getNextStartedService().getComponent());
        pk.sendIntent("{\"sendFlag\":3,\"action\":\"x.NEWS\",\"uri\":\"http://u\"}");
        // The sendFlag 3 send is the first broadcast recorded here.
        Intent news = shadowOf(act.getApplication()).getBroadcastIntents().get(0);
        assertEquals("x.NEWS", news.getAction());
        List<Intent> pings = new ArrayList<>();
        act.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                pings.add(i);
            }
        }, new android.content.IntentFilter("x.y.PING"));
        // Flags 3 and 2 both reach a registered receiver. Delivery is posted to the main looper,
        // so the count is 2 only after the idle.
        pk.sendIntent("{\"sendFlag\":3,\"action\":\"x.y.PING\"}");
        pk.sendIntent("{\"sendFlag\":2,\"action\":\"x.y.PING\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pings.size());
        assertTrue(pk.getPackageList().contains("\"packageName\":\"" + pkg + "\""));
        assertEquals(act.getPackageManager().getPackageInfo(pkg, 0).versionCode, pk.getVersionCode(pkg));
        assertEquals(pkg, pk.getPackageState(pkg));
        assertEquals("", pk.getPackageState("no.such.app"));
        // Returns true even for a package that is not installed, and starts ACTION_DELETE for it.
        assertTrue(pk.removePackage("com.example.game"));
        assertEquals(Intent.ACTION_DELETE, shadowOf(act).getNextStartedActivity().getAction());

        String apk = backend.url("files/app.apk");
        // Type 0 starts no installer. installPackage finds the file by its download URL and opens
        // it as a file URI.
        File file = download(apk, 0);
        assertTrue(pk.installPackage(apk));
        assertEquals(Uri.fromFile(file), shadowOf(act).getNextStartedActivity().getData());
        String image = backend.url("files/image.png");
        download(image, 0);
        assertTrue(pk.applyWallpaper(image));
        // The bitmap handed to setBitmap is twice the display width.
        assertEquals(act.getResources().getDisplayMetrics().widthPixels * 2, WallpaperShadow.set.getWidth());
        open("http://example.com/page.html");
        // Off the app's page, the package queries answer with empty strings.
        assertEquals("", pk.getPackageState(pkg));
        assertEquals("", pk.getVersionName(pkg));
    }

    @Test
    public void storageKeepsPreferencesAndMapDataOverSavedState() {
        StorageModule st = bridge("dianxin_storage");
        st.writeSharePreference("k", "v");
        st.putMapData("m", "1");
        assertEquals("1", st.getMapData("m"));
        // recreate makes a new activity, fragment and web view, so attach rebinds the fields and
        // the bridge is fetched again. Map data comes back through saved state and the preference
        // through storage.
        ctl.recreate();
        attach();
        st = bridge("dianxin_storage");
        assertEquals("1", st.getMapData("m"));
        assertEquals("v", st.readSharePreference("k"));
    }

    @Test
    public void miscSharesAndFetchesAsyncContent() throws Exception {
        MiscModule misc = bridge("dianxin_misc");
        misc.miscShare("{\"subject\":\"s\",\"title\":\"t\",\"body\":\"b\"}");
        // The share starts a chooser, and the send intent is its EXTRA_INTENT.
        Intent text = shadowOf(act.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("b", text.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        String image = backend.url("files/image.png");
        File file = download(image, 0);
        Thread.sleep(1001);
        misc.miscShare("{\"uri\":\"" + image + "\",\"body\":\"b\"}");
        Intent withImage = shadowOf(act.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), withImage.getParcelableExtra(Intent.EXTRA_STREAM));

        String content = base + "/content";
        // With the last flag true, session arguments are added to the query, so the echo starts
        // with "GET:vc=" and ends with the session id.
        misc.getAsyncContent(content, false, true);
        waitFor(() -> sw.getLastLoadedUrl().startsWith("javascript:jsOnAsyncContentSuccess('GET:vc="));
        assertTrue(sw.getLastLoadedUrl().contains("&sid=" + ((InfoModule) bridge("dianxin_info")).getSessionID() + "', '" + content + "')"));
        // With "post", the JSON params are sent form-encoded in the body, and the space becomes +.
        misc.getAsyncContent(content, "{\"q\":\"a b\"}", false, false, "post", false, false);
        awaitScript("javascript:jsOnAsyncContentSuccess('POST:q=a+b', '" + content + "')");
        // With "get" and the flag true, the same params go into the query instead.
        misc.getAsyncContent(content, "{\"q\":\"a b\"}", false, false, "get", true, false);
        awaitScript("javascript:jsOnAsyncContentSuccess('GET:q=a+b', '" + content + "')");
        // The apostrophe is escaped as \' in both arguments, so the single-quoted script strings
        // stay whole.
        misc.getAsyncContent(content + "?q=it's", false, false);
        awaitScript("javascript:jsOnAsyncContentSuccess('GET:q=it\\'s', '" + content + "?q=it\\'s')");
        // session args and params encoded in the url together
        misc.getAsyncContent(content, "{\"q\":\"a b\"}", false, true, "get", true, false);
        waitFor(() -> sw.getLastLoadedUrl().startsWith("javascript:jsOnAsyncContentSuccess('GET:vc="));
        assertTrue(sw.getLastLoadedUrl().endsWith("&sid=" + ((InfoModule) bridge("dianxin_info")).getSessionID() + "&q=a+b', '" + content + "')"));

        // /once is refused and then retried once. The second hit succeeds, so hits reads 2.
        misc.getAsyncContent(base + "/once", false, false);
        awaitScript("javascript:jsOnAsyncContentSuccess('GET:null', '" + base + "/once')");
        assertEquals(2, (int) hits.get("/once"));
        // /forbid is refused on both tries. The fail callback gets 'null' after the one retry.
        misc.getAsyncContent(base + "/forbid", false, false);
        awaitScript("javascript:jsOnAsyncContentFail('null', '" + base + "/forbid')");
        assertEquals(2, (int) hits.get("/forbid"));
    }

    @Test
    public void windowControlsActAndNativeStatesReachThePage() throws Exception {
        WindowModule w = bridge("dianxin_windowctrl");
        for (String code : new String[]{"20", "30", "60", "80", "90", "100", "110"}) w.registNativeStateListener(code);
        // keys reach the web view's key listener
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(wv, "mListenerInfo"), "mOnKeyListener");
        // onKey returns true for the menu key and sends jsOnMenuPressed to the page.
        assertTrue(keys.onKey(wv, KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        awaitScript("javascript:jsOnMenuPressed()");
        keys.onKey(wv, KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        awaitScript("javascript:jsOnSearchPressed()");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The connectivity broadcast makes the page hear the same codes that getNetworkState
        // gives: 3 for Wi-Fi and 2 for the mobile network.
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        awaitScript("javascript:jsOnNetworkChanged(3)");
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lte);
        shadowOf((android.telephony.TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(13);
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lte));
        awaitScript("javascript:jsOnNetworkChanged(2)");
        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        awaitScript("javascript:jsOnSDCardStateChanged(false)");

        w.showToast("hi");
        waitFor(() -> "hi".equals(ShadowToast.getTextOfLatestToast()));
        w.setPageToken("tok");
        // The page token is appended to the session URL as &_id=.
        assertTrue(f.getUrlWithSession().endsWith("&_id=tok"));
        View loading = act.findViewById(R.id.animated_loading_view);
        w.showProgress(true);
        waitFor(() -> loading.getVisibility() == View.VISIBLE);
        w.reload();
        waitFor(() -> sw.getReloadInvocations() == 1);
        // Adds a second history entry, so backward, forward and backOrForward(-1) move between
        // these two URLs.
        open(home + "&p=2");
        w.backward();
        waitFor(() -> home.equals(wv.getUrl()));
        w.forward();
        waitFor(() -> (home + "&p=2").equals(wv.getUrl()));
        w.backOrForward(-1);
        waitFor(() -> home.equals(wv.getUrl()));
        w.openNewWindow("http://x/y");
        Intent window = waitFor(() -> shadowOf(act).getNextStartedActivity());
        assertEquals("http://x/y", window.getStringExtra("url"));

        // jsOnPause is sent on pause and jsOnDestory, spelled as the page expects it, on stop.
        ctl.pause();
        awaitScript("javascript:jsOnPause()");
        w.finishActivity();
        waitFor(() -> act.isFinishing());
        ctl.stop();
        awaitScript("javascript:jsOnDestory()");
        ctl.destroy();
        // Nulled so that stop in @After does not tear the destroyed activity down again.
        ctl = null;
    }
}
