/*
 * Hosts a single WebView inside a fragment and wires it to page scripts. It creates and configures
 * the view, installs the key, long-click, focus, download, chrome and view-client listeners, and
 * attaches a JsBridgeManager. Page scripts opt in to native events by numeric code through
 * registerNativeStateListener. That sets the boolean flags that the lifecycle, key, network, SD
 * card and download-progress handlers check before firing JsInvoker events. Page-load callbacks
 * keep loadingUrl, currentUrl and baseUrl up to date, parse the query into urlParams, and switch
 * to the error page when the network is down. Codes saved under a loading URL are replayed when
 * that URL finishes loading.
 */
package com.daldato.webui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.daldato.webview.api.SessionInfoProvider;
import com.daldato.webview.bridge.JsBridgeManager;
import com.daldato.webview.bridge.JsInvoker;
import com.daldato.webview.bridge.module.WindowModule;
import com.daldato.webview.content.ContentLoader;
import com.daldato.webview.permission.PermissionChecker;
import com.daldato.webview.stat.StatReporter;
import com.ixrolia.app.util.AppUtils;
import com.daldato.webview.util.BitmapUtils;
import com.daldato.webview.util.NetworkUtils;
import com.daldato.webview.util.FragmentTracker;
import com.daldato.webview.util.Log2;
import com.daldato.webview.util.NetworkListener;
import com.daldato.util.TaskRunner;
import com.daldato.util.ToastUtils;
import com.daldato.webview.util.UrlUtils;
import com.daldato.webview.util.WebUICallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WEBUI基于WEBVIEW，功能如下：
 * 1.监听按键
 * 2.监听加载过程（进度及开始结束事件）
 * 3.监听网络与SD卡状态并通知WEBVIEW更新界面
 */
public class WebUIFragment extends Fragment implements WebUICallback, NetworkListener {
    /**
     * Shared by every instance and rebuilt in each onCreate. isErrorPageUrl and showErrorPage
     * compare against it, so it must be set before any page callback runs.
     */
    public static String errorPageUrl;
    /**
     * setUserAgent picks one of these templates by SDK level. The %s receives the version, locale,
     * model and build id that it assembles.
     */
    public static String[] userAgents = new String[]{"Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",
            "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.13",
            "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
            "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17"};

    public WebView webView;
    protected Handler handler;
    public boolean fromHome = false;
    private IntentFilter receiverFilter;
    private WebUIReceiver receiver;

    /**
     * Event flags, set and cleared through the numeric codes in registerNativeStateListener. Each
     * stays false until the page registers for it, and resetListeners clears them all.
     */
    protected boolean backEnabled = false;
    protected boolean menuEnabled = false;
    protected boolean searchEnabled = false;
    protected boolean progressEnabled = false;
    protected boolean asyncEnabled = false;
    protected boolean sdCardEnabled = false;
    protected boolean resumeEnabled = false;
    protected boolean stopEnabled = false;
    protected boolean destroyEnabled = false;
    protected boolean pauseEnabled = false;
    protected boolean networkEnabled = false;

    private Bundle arguments;
    private String loadingUrl;
    private String currentUrl;
    private String baseUrl;
    private String sessionId;
    private boolean attached;
    boolean ready = false;
    /**
     * Maps a loading URL to the set of codes saved for it by saveFailedRegist. It stays null until
     * the first save creates it.
     */
    protected Hashtable failedRegists;
    protected int errorCode;
    /**
     * Each new web view gets this base plus the running webViewCount as its id, so views from
     * successive onCreateView calls get distinct ids.
     */
    final int baseViewId = 2046820352;
    private JsBridgeManager bridgeManager;
    protected HashMap<String, String> urlParams = new HashMap<String, String>();
    /**
     * Set by handlePageStart and used only to log elapsed load time. It is -1 until a page starts.
     */
    long pageStartTime = -1;
    boolean skipNextSessionNotify = false;

    /**
     * A static count shared by all instances, raised once per onCreateView so view ids stay
     * distinct.
     */
    static int webViewCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is built here, but it is only registered in onResume and unregistered in
        // onPause.
        handler = new Handler();
        initReceiver();
        errorPageUrl = AppUtils.buildErrorPageUrl(getActivity(), 4);
    }

    private void initReceiver() {
        // Only wallpaper-change broadcasts are listened for, and WebUIReceiver handles them.
        receiverFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        receiver = new WebUIReceiver(this);
    }

    //初始化WebViewFragment，设置各项参数
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log2.info(this.toString());

        webViewCount++;
        // A view from an earlier onCreateView call is destroyed, with its bridge, before the new
        // one replaces it. initWebView always sets bridgeManager together with webView, so
        // bridgeManager is non-null here.
        if (webView != null) {
            webView.destroy();
            bridgeManager.destroy();
            Log2.info("old webView exists, destroy it ...");
        }

        FragmentActivity activity = getActivity();
        webView = new WebView(activity);
        webView.setId(baseViewId + webViewCount);
        // Listeners, settings and the bridge are set up, and loadInitialUrl starts the first load
        // if it finds a source, all before the view is wrapped and returned.
        initWebView(savedInstanceState);

        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.addView(webView);

        // From here on getActiveWebView returns the view, until onDestroyView clears the flag.
        attached = true;
        FragmentTracker.register(this);
        return wrapper;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(receiver);
        try {
            // The web view's onPause is called through reflection. Any reflection failure is
            // caught and ignored, which also skips the pause event to the page.
            Method method = this.webView.getClass().getDeclaredMethod("onPause");
            method.setAccessible(true);
            method.invoke(webView);
            if (pauseEnabled) {
                JsInvoker.firePause(webView);
            }
            Log2.info("WebViewFragment onPause done.");
        } catch (SecurityException e) {

        } catch (IllegalArgumentException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

    }

    @Override
    public void onResume() {
        try {
            // As in onPause, a reflection failure skips the resume event. The receiver
            // registration below runs after the try, so it happens either way.
            Method method = this.webView.getClass().getDeclaredMethod("onResume");
            method.setAccessible(true);
            method.invoke(webView);
            Log2.info("WebViewFragment onResume done.");
            if (resumeEnabled) {
                JsInvoker.fireResume(webView);
            }
        } catch (SecurityException e) {

        } catch (IllegalArgumentException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        super.onResume();
        getActivity().registerReceiver(receiver, receiverFilter);

        WebView.enablePlatformNotifications();
    }

    @Override
    public void onStop() {
        if (stopEnabled) {
            JsInvoker.fireStop(webView);
        }
        // The page only gets the destroy event when the activity is finishing, and only if it
        // registered code 110.
        if (getActivity().isFinishing()) {
            // the page hears of the destroy while its web view still runs
            notifyDestroy();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        attached = false;
        FragmentTracker.unregister(this);
        Log2.info(this.toString());
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (webView != null) {
            // Listeners and clients are cleared before the view is destroyed. The field is then
            // nulled, which onLowMemory and showErrorPage check for.
            webView.setOnKeyListener(null);
            webView.setOnClickListener(null);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        bridgeManager.destroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (webView != null) {
            webView.freeMemory();
        }
    }

    public void notifyDestroy() {
        if (destroyEnabled) {
            JsInvoker.fireDestroy(webView);
        }
    }

    public WebView getActiveWebView() {
        // Returns null between onDestroyView and the next onCreateView, even though webView may
        // still be set.
        return (attached ? webView : null);
    }


    /**
     * Appends the session id to baseUrl as an _id parameter, using & when the URL already has a ?
     * and ? otherwise. For example, p?a=1 with session 7 gives p?a=1&_id=7, and p gives p?_id=7.
     * With no session id or no base URL yet, baseUrl is returned unchanged.
     */
    public String getUrlWithSession() {
        if (sessionId == null) {
            return baseUrl;
        } else {
            if (baseUrl != null && baseUrl.lastIndexOf('?') != -1) {
                return baseUrl + "&_id=" + sessionId;
            } else if (baseUrl != null) {
                return baseUrl + "?_id=" + sessionId;
            } else {
                return baseUrl;
            }
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getLoadingUrl() {
        return loadingUrl;
    }


    @Override
    public void onSaveInstanceState(Bundle saveBundle) {
        super.onSaveInstanceState(saveBundle);
        // loadInitialUrl reads back currentUrl, fromHome and the bridge state saved here.
        webView.saveState(saveBundle);
        saveBundle.putString("currentUrl", currentUrl);
        saveBundle.putBoolean("fromHome", fromHome);
        bridgeManager.saveState(saveBundle);
    }


    private void initWebView(Bundle savedInstanceState) {
        webView.setOnKeyListener(new WebUIKeyListener(this));
        webView.setOnLongClickListener(new WebUILongClickListener(this));
        webView.setOnFocusChangeListener(new WebUIFocusListener(this));
        // setOverScrollMode exists only from API 9, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        webView.setVerticalScrollBarEnabled(false);

        setDownloadHandler(webView);


        configureSettings(webView);

        WebChromeClient chromeClient = new WebUIChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        WebViewClient client = new WebUIViewClient(this);
        webView.setWebViewClient(client);

        // The bridge must be attached before loadInitialUrl, which may restore its state and
        // starts the first load.
        bridgeManager = new JsBridgeManager(this);
        bridgeManager.attach(webView);
        loadInitialUrl(savedInstanceState, getActivity().getIntent());

    }

    /**
     * Uses the first source present, in this order: an intent url extra; an intent type extra,
     * which is handed to ContentLoader; a saved currentUrl, after restoring the bridge state; and
     * finally a url fragment argument. Each URL loaded directly is reported to StatReporter; the
     * type path is not.
     */
    protected void loadInitialUrl(Bundle savedInstanceState, Intent intent) {
        arguments = getArguments();
        if (intent.getStringExtra("url") != null) {
            String url = intent.getStringExtra("url");
            webView.loadUrl(url);
            StatReporter.report(
                    buildMessage("loadurl", url));
        } else if (intent.getStringExtra("type") != null) {
            ContentLoader.load(webView, intent.getStringExtra("type"));
        } else if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString("currentUrl");
            bridgeManager.restoreState(savedInstanceState);
            webView.loadUrl(currentUrl);
            StatReporter.report(
                    buildMessage("loadurl", currentUrl));
        } else if (arguments != null) {
            String url = arguments.getString("url");
            boolean isDx = arguments.getBoolean("dxinfo", false);
            // With dxinfo set, non-file URLs go through UrlUtils.buildUrl before loading. File
            // URLs, and all URLs when dxinfo is unset, load as given.
            if (isDx && !url.startsWith("file:")) {
                url = UrlUtils.buildUrl(getActivity(), url);
                webView.loadUrl(url);
                StatReporter.report(
                        buildMessage("loadurl", url));
            } else {
                webView.loadUrl(url);
                StatReporter.report(
                        buildMessage("loadurl", url));
            }
        }

        // fromHome comes from saved state when restoring, and otherwise from the intent,
        // defaulting to false.
        if (savedInstanceState != null) {
            fromHome = savedInstanceState.getBoolean("fromHome");
        } else {
            fromHome = intent.getBooleanExtra("fromHome", false);
        }
    }

    /**
     * 生成统计消息
     */

    public static String buildMessage(String key, Object value) {
        // Builds a one-element JSON array holding an object with k set to key and url set to
        // value; for example, key loadurl and value x give [{"k":"loadurl","url":"x"}]. Returns
        // null if building the JSON throws.
        JSONArray msg_array;
        String msg = null;
        try {
            msg_array = new JSONArray();
            JSONObject msg_object = new JSONObject();
            msg_object.put("k", key);
            msg_object.put("url", value);
            msg_array.put(msg_object);
            msg = msg_array.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return msg;
    }

    protected void setDownloadHandler(WebView view) {
        view.setDownloadListener(new WebUIDownloadListener(this));
    }

    private void configureSettings(WebView view) {
        WebSettings settings = view.getSettings();
        setUserAgent(view);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLightTouchEnabled(false);
        settings.setPluginsEnabled(false);
        settings.setSupportMultipleWindows(false);
        // The app cache gets 100 MB (104857600 bytes) when BitmapUtils.getCacheStatus returns
        // non-null, and 10 MB otherwise.
        if (BitmapUtils.getCacheStatus(view.getContext()) != null) {
            settings.setAppCacheMaxSize(100 * 1024 * 1024);
        } else {
            settings.setAppCacheMaxSize(10 * 1024 * 1024);
        }
        settings.setCacheMode(WebSettings.LOAD_NORMAL);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Keeps the view's own agent string if it starts with Mozilla. Otherwise it builds one from a
     * template chosen by SDK level.
     */
    protected synchronized void setUserAgent(WebView view) {
        WebSettings settings = view.getSettings();
        String ua = settings.getUserAgentString();

        StringBuffer sb = new StringBuffer();

        if (ua == null || !ua.startsWith("Mozilla")) {
            Locale locale = Locale.getDefault();

            String version = Build.VERSION.RELEASE;
            if (version.length() > 0) {
                sb.append(version);
            } else {
                sb.append("1.0");
            }

            sb.append("; ");

            String language = locale.getLanguage();
            if (language != null) {
                sb.append(language.toLowerCase());
                String country = locale.getCountry();
                if (country != null) {
                    sb.append("-");
                    sb.append(country.toLowerCase());
                }
            } else {
                sb.append("en");
            }

            // The model is only added when the codename is REL, that is, on a release build.
            if ("REL".equals(Build.VERSION.CODENAME)) {
                String model = Build.MODEL;
                if (model.length() > 0) {
                    sb.append("; ");
                    sb.append(model);
                }
            }

            String id = Build.ID;
            if (id.length() > 0) {
                sb.append(" Build/");
                sb.append(id);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ua = String.format(userAgents[0], sb);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ua = String.format(userAgents[1], sb);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                ua = String.format(userAgents[2], sb);
            } else {
                ua = String.format(userAgents[3], sb);
            }
        }

        // The suffix is appended in both cases, including to the view's own agent string.
        ua += " TAPAS-DXHOT";
        Log2.debug("default agent is :" + settings.getUserAgentString());
        settings.setUserAgentString(ua);
        Log2.debug("after set agent is :" + settings.getUserAgentString());
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        Log2.debug(networkInfo.toString());
        // The page update runs on the main thread as a NetworkStateTask, not inside this callback.
        TaskRunner.postToMain(new NetworkStateTask(this, networkInfo));
    }

    @Override
    public void onSdCardStateChanged(boolean mounted) {
        // Reaches the page only if it registered code 60.
        if (sdCardEnabled) {
            JsInvoker.fireSdCardStateChanged(webView, mounted);
        }

    }

    /**
     * Refills urlParams from the part after the first ?. That part is split on &, then each piece
     * on its first =, and pieces without = are skipped. For example, p?a=1&b&c=x=y gives a=1 and
     * c=x=y. With no ? in the URL, indexOf returns -1, so the whole URL is parsed as the query.
     */
    private synchronized void parseQuery(String url) {
        try {
            urlParams.clear();
            String parms = url.substring(url.indexOf("?") + 1);
            String[] pairs = parms.split("&");
            for (String kv : pairs) {
                int pos = kv.indexOf("=");
                if (pos == -1) {
                    continue;
                }
                String key = kv.substring(0, pos);
                String value = kv.substring(pos + 1);
                urlParams.put(key, value);
            }
        } catch (Exception e) {
            Log2.error("parseUrl failed ! " + e.getMessage());
        }
    }

    protected void handlePageStart(String url) {
        pageStartTime = System.currentTimeMillis();
        Log2.debug("onPageStarted url is :" + url);

        // remember loading url
        loadingUrl = url;

        // For the error page only loadingUrl changes; currentUrl, baseUrl and urlParams keep the
        // last real page.
        if (isErrorPageUrl(url)) {
            return;
        }

        parseQuery(url);

        // file: URLs update baseUrl but never currentUrl, so currentUrl and getReferer keep the
        // last non-file page.
        if (!url.startsWith("file:")) {
            currentUrl = url;
        }

        baseUrl = url;
        // When offline, a non-file page start is replaced by the error page with the host-lookup
        // error code.
        if (!NetworkUtils.isNetworkAvailable() && !url.startsWith("file:")) {
            showErrorPage(WebViewClient.ERROR_HOST_LOOKUP);
        }

    }

    protected boolean isHomePageUrl(String url) {
        return false;
    }

    protected void handlePageFinished(String url) {
        Log2.debug("onPageFinished url is :" + url + " \n use time is :"
                + (System.currentTimeMillis() - pageStartTime));
        loadingUrl = url;

        if (isErrorPageUrl(url)) {
            // do nothing
        } else {
            if (!url.startsWith("file:")) {
                currentUrl = url;
            }
        }

        Log2.debug("mCurrentURL is :" + currentUrl);

        // loadingUrl now holds the finished URL, so any codes saved for it are replayed.
        notifyFailedRegists();
    }

    protected void handleProgress(int newProgress) {
        Log2.debug("onProgressChanged newProgress is :" + newProgress
                + " \n use time is :" + (System.currentTimeMillis() - pageStartTime));
        return;
    }

    /**
     * Returns true when the URL was passed to another app or consumed here (tel, geo, mailto, sms,
     * wtai), and false to let the web view load it. Every URL is reported before the checks. A
     * missing handler app is only logged, and the URL still counts as handled.
     */
    protected boolean handleSpecialUrl(WebView view, String url) {
        StatReporter.report(buildMessage("redirecturl", url));
        if (url.startsWith("tel:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log2.error("Error dialing " + url + ": " + e.toString());
            }
            return true;
        }
        if (url.startsWith("geo:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getActivity().startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Log2.error("Error showing map " + url + ": " + e.toString());
            }
            return true;
        }
        if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log2.error("Error sending email " + url + ": " + e.toString());
            }
            return true;
        }
        if (url.startsWith("sms:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // For example, sms:123?body=hi sets address 123 and sms_body hi. A query that does
                // not start with body= adds no body.
                int parmIndex = url.indexOf('?');
                if (parmIndex == -1) {
                    String address = url.substring("sms:".length());
                    intent.putExtra("address", address);
                    intent.setData(Uri.parse("sms:" + address));
                    intent.setType("vnd.android-dir/mms-sms");
                    getActivity().startActivity(intent);
                } else {
                    String address = url.substring("sms:".length(), parmIndex);
                    intent.putExtra("address", address);
                    intent.setData(Uri.parse("sms:" + address));

                    Uri data = Uri.parse(url);
                    String query = data.getQuery();
                    if (query != null) {
                        String appendix = "body=";
                        if (query.startsWith(appendix)) {
                            intent.putExtra("sms_body", query.substring(appendix.length()));
                        }
                    }
                    intent.setType("vnd.android-dir/mms-sms");
                    getActivity().startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Log2.error("Error sending sms " + url + ":" + e.toString());
            }
            return true;
        }
        if (url.startsWith("wtai://wp/")) {
            if (url.startsWith("wtai://wp/mc;")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
                            + url.substring("wtai://wp/mc;".length())));
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log2.error("Error dialing " + url + ": " + e.toString());
                }
            }
            if (url.startsWith("wtai://wp/sd;")) {
            }
            if (url.startsWith("wtai://wp/ap;")) {
            }
            return true;
        }
        return false;
    }

    protected void onPageUpdate(WebView view, String title) {
    }

    /**
     * Maps the page's numeric code to one event flag: 10 back, 20 menu, 30 search, 40 download
     * progress, 50 async, 60 SD card, 70 resume, 80 network, 90 stop, 100 pause and 110 destroy.
     * Unknown numbers are ignored, and a non-numeric code is caught and logged.
     */
    public void registerNativeStateListener(String code) {
        try {
            int number = Integer.valueOf(code);
            switch (number) {
                case 10:
                    backEnabled = true;
                    return;
                case 20:
                    menuEnabled = true;
                    return;
                case 30:
                    searchEnabled = true;
                    return;
                case 40:
                    progressEnabled = true;
                    return;
                case 50:
                    asyncEnabled = true;
                    return;
                case 60:
                    sdCardEnabled = true;
                    return;
                case 70:
                    resumeEnabled = true;
                    return;
                case 80:
                    networkEnabled = true;
                    return;
                case 90:
                    stopEnabled = true;
                    return;
                case 100:
                    pauseEnabled = true;
                    return;
                case 110:
                    destroyEnabled = true;
                    return;
                default:
                    return;
            }

        } catch (Exception e) {
            Log2.error(e.getMessage());
        }
    }

    /**
     * Clears the flag for the same codes that registerNativeStateListener sets.
     */
    public void unregisterNativeStateListener(String code) {
        try {
            Log2.debug("unRegistNativeStateListener code is:" + code);
            int number = Integer.valueOf(code);
            switch (number) {
                case 10:
                    backEnabled = false;
                    return;
                case 20:
                    menuEnabled = false;
                    return;
                case 30:
                    searchEnabled = false;
                    return;
                case 40:
                    progressEnabled = false;
                    return;
                case 50:
                    asyncEnabled = false;
                    return;
                case 60:
                    sdCardEnabled = false;
                    return;
                case 70:
                    resumeEnabled = false;
                    return;
                case 80:
                    networkEnabled = false;
                    return;
                case 90:
                    stopEnabled = false;
                    return;
                case 100:
                    pauseEnabled = false;
                    return;
                case 110:
                    destroyEnabled = false;
                    return;
                default:
                    return;
            }

        } catch (Exception e) {
            Log2.error(e.getMessage());
        }

    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;

    }

    /**
     * Clears all eleven flags, so the page gets no native events until it registers again.
     */
    public void resetListeners() {
        backEnabled = false;
        menuEnabled = false;
        searchEnabled = false;
        progressEnabled = false;
        asyncEnabled = false;
        sdCardEnabled = false;
        resumeEnabled = false;
        stopEnabled = false;
        pauseEnabled = false;
        destroyEnabled = false;
        networkEnabled = false;

    }

    /**
     * When the page registered code 10 and a URL is loaded, the press goes to the page instead of
     * history. On the error page it steps back two entries, past the error page. With exactly two
     * history entries it returns false instead, leaving the key unconsumed.
     */
    public boolean handleBack() {
        String url = webView.getUrl();
        if (url != null && backEnabled) {
            JsInvoker.fireBackPressed(webView);
            return true;
        }

        if (webView.canGoBack()) {
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (isErrorPageUrl(url)) {
                if (backForwardList.getSize() == 2) {
                    return false;

                } else {
                    webView.goBackOrForward(-2);
                }
            } else {
                webView.goBack();
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the press to the page only if a URL is loaded and code 20 is registered; returning
     * false leaves the key unconsumed.
     */
    public boolean handleMenu() {
        String url = webView.getUrl();
        if (url != null && menuEnabled) {
            JsInvoker.fireMenuPressed(webView);
            return true;
        }

        return false;
    }

    /**
     * Same as handleMenu, but for code 30.
     */
    public boolean handleSearch() {
        String url = webView.getUrl();
        if (url != null && searchEnabled) {
            JsInvoker.fireSearchPressed(webView);
            return true;
        }
        return false;
    }

    /**
     * Forwards the report only when a URL is loaded and code 40 is registered. The return value
     * says whether the page received it.
     */
    public boolean fireDownloadProgress(String report) {
        String url = webView.getUrl();
        if (url != null && progressEnabled) {
            JsInvoker.fireProgressChanged(webView, report);
            return true;
        }
        return false;
    }

    public void setLoadingVisible(boolean visible) {
        JsInvoker.setReloadBarVisible(webView, Boolean.valueOf(visible));
    }

    public void onSessionIdChanged(String sessionId) {
        Log2.debug("onSessionIDChanged and sessionID is :" + sessionId);
        TaskRunner.postToMain(new SessionChangeTask(this, sessionId));
    }

    public SessionInfoProvider getSessionInfo() {
        return bridgeManager.getInfoModule();

    }

    public WindowModule getWebController() {
        return bridgeManager.getWindowModule();
    }

    public void handleBoolState(boolean boolState) {
        return;
    }

    public void handleIntState(int intState) {
        return;
    }

    public void reloadPage() {
        getWebController().reload();
    }

    /**
     * Records the error code and loads the error page only if the view is not already showing it.
     * The cache mode is switched to no-cache for this loadUrl call and set back to normal right
     * after.
     */
    public void showErrorPage(int errorcode) {
        if (webView != null) {
            this.errorCode = errorcode;
            if (!errorPageUrl.equals(webView.getUrl())) {
                webView.stopLoading();
                Log.i("WebUIFragment", "show client error page");
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadUrl(errorPageUrl);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
            }
        }
    }

    public void showLongToast(String message) {
        ToastUtils.showToast(getActivity().getApplicationContext(), message,
                Toast.LENGTH_LONG);
    }

    public void showToast(String message, int duration) {
        ToastUtils.showToast(getActivity().getApplicationContext(), message, duration);
    }

    public boolean isErrorPageUrl(String url) {
        // errorPageUrl is the receiver, so a null url simply gives false.
        return errorPageUrl.equals(url);
    }

    public void onRegisterCallback(String code) {

    }

    public void onUnregisterCallback(String code) {

    }

    public boolean isPermissionNeeded() {
        Log2.debug("isPermissionNeed isFromHome is :" + fromHome);
        // Always returns true; fromHome is only logged.
        return true;
    }

    public void onPageSettled() {

    }

    /**
     * Replays saved codes only for the entry whose key equals the current loadingUrl, and only if
     * PermissionChecker permits that URL to register listeners. Entries are kept after replay, so
     * each later finish of the same URL registers them again.
     */
    public void notifyFailedRegists() {
        if (failedRegists != null) {
            Set<Map.Entry<String, HashSet<String>>> entrySet = failedRegists
                    .entrySet();
            Iterator<Map.Entry<String, HashSet<String>>> it = entrySet.iterator();
            while (it.hasNext()) {
                Map.Entry<String, HashSet<String>> entry = it.next();
                String url = entry.getKey();
                if (url.equals(loadingUrl)
                        && PermissionChecker.isUrlPermitted(url,
                        "registNativeStateListener")) {
                    Log2.debug("fail url is : " + url);
                    HashSet<String> codeSet = entry.getValue();
                    Iterator<String> codeIt = codeSet.iterator();
                    while (codeIt.hasNext()) {
                        String code = codeIt.next();

                        registerNativeStateListener(code);
                    }
                }

            }
        }

    }

    /**
     * Adds the code to the set stored under the current loadingUrl, creating the map and the set
     * on first use. A repeated code collapses into the set.
     */
    public void saveFailedRegist(String code) {
        Log2.debug("saveFailedRegist is : " + code);
        if (failedRegists == null) {
            failedRegists = new Hashtable();
        }
        HashSet hashSet = (HashSet) failedRegists.get(loadingUrl);
        if (failedRegists.get(loadingUrl) == null) {
            hashSet = new HashSet();
            hashSet.add(code);
            failedRegists.put(loadingUrl, hashSet);
        } else {
            hashSet.add(code);
        }

    }


    public Context getHostContext() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment has no activity.
        return activity == null ? null : activity.getApplicationContext();
    }

    public Context getContext() {
        return getActivity();
    }

    public WebView getWebView() {
        return webView;
    }

    // the page that starts a download or gets its reports
    public String getReferer() {
        return currentUrl;
    }

    public void handleMessage(String msg) {
        showLongToast(msg);
    }

    // download reports reach the page when it registered for progress (40)
    public void onDownloadProgress(String report) {
        fireDownloadProgress(report);
    }

    // 1 setting the wallpaper, 2 set, 3 failed
    public void notifyWallpaperState(int state) {
        handleIntState(state);
    }

    public void showErrorMessage(int errorType) {
    }

    public void requestPermission() {
    }

    public void onPageStarted(String data) {
    }
}
