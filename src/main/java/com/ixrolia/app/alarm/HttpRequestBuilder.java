/*
 * Builds Apache HttpClient requests and clients, routing a request through the system proxy when
 * the active network is not Wi-Fi. createRequest asks getProxyHost and getProxyPort. Each looks up
 * the platform proxy on its own, through the old static android.net.Proxy getters before Jelly
 * Bean or through a reflectively found getProxy(Context, String) from then on. A proxy is applied
 * only when a host and a positive port both come back.
 */
package com.ixrolia.app.alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;

public class HttpRequestBuilder {
    private static final String TAG = "OnlineUtilites";

    public static Object createRequest(Context context, String url, boolean get) {
        Object result = null;
        String proxyHost = null;
        int proxyPort = -1;

        ConnectivityManager cmgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, info stays null and the proxy lookup
        // is skipped.
        NetworkInfo info = (cmgr == null) ? null : cmgr.getActiveNetworkInfo();

        boolean useProxy = false;
        
        /* 获取代理地址 */
        if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
            proxyHost = getProxyHost(context, url);
            proxyPort = getProxyPort(context, url);
            
            if (proxyHost != null && proxyPort > 0) {
                useProxy = true;
            }
        }
        
        try {
            if (get) {
                // The URL round-trips through platform-default bytes decoded as UTF-8. A URL the
                // constructor rejects is logged, and null is returned.
                result = new HttpGet(new String(url.getBytes(), "UTF-8"));
            } else {
                result = new HttpPost(new String(url.getBytes(), "UTF-8"));
            } 
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        if (result == null) {
            return null;
        }

        if (!useProxy) {
            return result;
        }

        // The proxy is set on this request's params, not on the client, so only this request is
        // routed through it.
        ConnRouteParams.setDefaultProxy(((HttpRequest) result).getParams(),
                new HttpHost(proxyHost, proxyPort));

        return result;
    }

    /**
     * The client the requests above are executed with: 20 s to connect and to read.
     */
    public static org.apache.http.client.HttpClient createHttpClient() {
        org.apache.http.params.HttpParams params = new org.apache.http.params.BasicHttpParams();
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, 20000);
        org.apache.http.params.HttpConnectionParams.setSoTimeout(params, 20000);
        return new org.apache.http.impl.client.DefaultHttpClient(params);
    }

    /**
     * Returns null when there is no proxy, when it is NO_PROXY, or when the reflection or the
     * address cast fails.
     */
    public static String getProxyHost(Context context, String url) {
        String host = null;
        Proxy proxy = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            /* If current SDK is lower than 4.1, use old way. */
            host = android.net.Proxy.getHost(context);
        } else {
            try {
                /* getProxy is looked up by reflection. */
                Method method = android.net.Proxy.class.getDeclaredMethod(
                        "getProxy", Context.class, String.class);
                if (method != null) {
                    proxy = (Proxy) method.invoke(null, context, url);
                }
            } catch (Exception e) {
            }
            
            if (proxy != null) {
                // Compared by identity with the NO_PROXY singleton.
                if (proxy == Proxy.NO_PROXY) {
                    host = null;
                } else {
                    InetSocketAddress isa;
                    try {
                        // An address that is not an InetSocketAddress throws here and is caught,
                        // leaving host null.
                        isa = (InetSocketAddress) proxy.address();
                        host = isa.getHostName();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return host;
    }

    /**
     * Mirrors getProxyHost and returns -1 in the same cases; the pre-4.1 getter's value is
     * returned as is.
     */
    public static int getProxyPort(Context context, String url) {
        int port = -1;
        Proxy proxy = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            /* If current SDK is lower than 4.1, use old way. */
            port = android.net.Proxy.getPort(context);
        } else {
            try {
                /* getProxy is looked up by reflection. */
                Method method = android.net.Proxy.class.getDeclaredMethod(
                        "getProxy", Context.class, String.class);
                if (method != null) {
                    proxy = (Proxy) method.invoke(null, context, url);
                }
            } catch (Exception e) {
            }

            if (proxy != null) {
                if (proxy == Proxy.NO_PROXY) {
                    port = -1;
                } else {
                    InetSocketAddress isa;
                    try {
                        isa = (InetSocketAddress) proxy.address();
                        port = isa.getPort();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return port;
    }
}
