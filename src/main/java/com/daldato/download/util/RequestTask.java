/*
 * Performs one asynchronous HTTP request for a web page and reports the outcome to the page's
 * WebView. It builds the URL, optionally with session arguments, and turns a flat JSON object of
 * parameters into either query arguments or a POST form. The request is executed with a client
 * from HttpRequestBuilder, and the body is read, with gzip unwrapped. Results go to JsInvoker
 * keyed by the original url, which is also the key removed from the owner's pendingRequests on
 * success or failure. A 403 status, or a body containing "status":403, re-sends the request
 * through the owner with the same RetryState.
 */
package com.daldato.download.util;

import com.ixrolia.app.alarm.HttpRequestBuilder;
import com.daldato.webview.util.Log2;
import com.daldato.webview.bridge.JsInvoker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

class RequestTask implements Runnable {
    /**
     * The original URL as given. It, not the expanded fullUrl, is used in every callback and as
     * the pendingRequests key.
     */
    final String url;
    final boolean appendSession;
    /**
     * Passed to getSessionID when the session is appended.
     */
    final boolean keepSessionId;
    /**
     * JSON object text whose top-level keys become request parameters.
     */
    final String params;
    /**
     * True puts the parameters in the query string. False sends them as a form body, and only for
     * POST.
     */
    final boolean encodeParams;
    final String httpMethod;
    /**
     * Carried unchanged into any re-sent request. This class never reads or changes its count.
     */
    final RetryState retryState;
    /**
     * If true, the whole body is URL-encoded before it is handed to the page.
     */
    final boolean urlEncodeResult;
    final ShareRequester owner;

    RequestTask(ShareRequester owner, String url, boolean appendSession,
            boolean keepSessionId, String params, boolean encodeParams, String httpMethod,
            RetryState retryState, boolean urlEncodeResult) {
        this.owner = owner;
        this.url = url;
        this.appendSession = appendSession;
        this.keepSessionId = keepSessionId;
        this.params = params;
        this.encodeParams = encodeParams;
        this.httpMethod = httpMethod;
        this.retryState = retryState;
        this.urlEncodeResult = urlEncodeResult;
    }

    @Override
    public void run() {
        InputStream is = null;
        // With no host, WebView or context, the task does nothing at all: no callback is fired and
        // the URL stays in pendingRequests.
        if (owner.host != null && owner.host.getWebView() != null
                && owner.host.getContext() != null) {
            String fullUrl = url;

            if (appendSession) {
                // Replaces the URL with whatever getUrlArgs returns for it, then appends the
                // session ID as sid.
                fullUrl = owner.host.getSessionInfo().getUrlArgs(url) + "&sid="
                        + owner.host.getSessionInfo().getSessionID(keepSessionId);
            }

            HashMap<String, String> params = new HashMap<String, String>();
            try {
                if (this.params != null && this.params.length() > 0) {
                    // Each top-level value is read with getString, so numbers and booleans arrive
                    // as their text, and nested objects or arrays arrive as JSON text.
                    JSONObject json = new JSONObject(this.params.trim());
                    if (json != null) {
                        JSONArray arrays = json.names();
                        Log2.debug("json:" + arrays.toString());
                        int len = arrays.length();
                        String key = "";
                        String value = "";
                        for (int i = 0; i < len; i++) {
                            key = arrays.getString(i);
                            value = json.getString(key);
                            Log2.debug("key is :" + key + " value is :" + value);
                            params.put(key, value);
                        }
                    }

                    // encode params in the url directly
                    if (encodeParams) {
                        // HashMap iteration order is undefined, so the order of query arguments
                        // can differ between runs.
                        StringBuilder builder = new StringBuilder();
                        for (Entry<String, String> entry : params.entrySet()) {
                            String key = entry.getKey();
                            Log2.debug("key is :" + key + "\n url is :" + url + "\n contain is :"
                                    + url.contains(key));
                            String value = entry.getValue();
                            builder.append(URLEncoder.encode(key, "UTF-8")).append("=");
                            builder.append(URLEncoder.encode(value, "UTF-8"));
                            builder.append("&");
                        }
                        String paramsString = builder.toString();

                        String baseUrl = fullUrl;
                        if (baseUrl.contains("?")) {
                            if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
                                baseUrl += "&";
                            }
                        } else {
                            baseUrl += "?";
                        }

                        if (paramsString.endsWith("&")) {
                            paramsString = paramsString.substring(0, paramsString.length() - 1);
                        }
                        fullUrl = baseUrl + paramsString;
                    }
                }
            } catch (Exception e) {
                // A parse or encoding failure is only printed. The request still goes out with the
                // URL and parameters built so far.
                e.printStackTrace();
            }

            // The last argument is true unless httpMethod equals post, ignoring case.
            HttpRequestBase httpRequest = (HttpRequestBase) HttpRequestBuilder.createRequest(owner.host.getContext(),
                    fullUrl, httpMethod == null || !httpMethod.equalsIgnoreCase("post"));
            // No request could be built, so the page gets a failure callback and the URL is
            // cleared from pendingRequests.
            if (httpRequest == null) {
                JsInvoker.fireAsyncContentFail(owner.host.getWebView(), null, url);
                owner.pendingRequests.remove(url);
                return;
            }

            // A 20-second socket read timeout, in milliseconds.
            httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                    new Integer(20000));
            httpRequest.addHeader("Accept-Encoding", "gzip, deflate");

            // Unencoded parameters are only sent for POST, as a UTF-8 form body. A GET without
            // encodeParams carries none of them.
            if (!encodeParams && this.params != null && this.params.length() > 0) {
                if (httpRequest instanceof HttpPost) {
                    try {
                        Iterator<Entry<String, String>> iter = params.entrySet().iterator();
                        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                        while (iter.hasNext()) {
                            Entry<String, String> entry = iter.next();
                            String key = entry.getKey();
                            Log2.debug("key is :" + key + "\n url is :" + url + "\n contain is :"
                                    + url.contains(key));
                            String value = entry.getValue();
                            formparams.add(new BasicNameValuePair(key, value));
                        }
                        UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(formparams, "UTF-8");
                        ((HttpPost) httpRequest).setEntity(uefe);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            HttpClient httpClient = HttpRequestBuilder.createHttpClient();

            try {
                HttpResponse response = httpClient.execute(httpRequest);
                StatusLine statusLine = response.getStatusLine();
                Log2.debug("response status is :" + statusLine.toString());
                // A 304 reaches the page as a status callback with the code, not as a body.
                if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    JsInvoker.fireAsyncContentStatus(owner.host.getWebView(), HttpStatus.SC_NOT_MODIFIED, url);
                    return;
                } else if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    // A 403 re-sends the whole request through the owner with the same parameters
                    // and RetryState, and ends this task without a callback.
                    owner.sendRequestInternal(url, this.params, false, appendSession, retryState,
                            httpMethod, encodeParams, urlEncodeResult);
                    return;
                } else {

                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    Header contentEncoding = entity.getContentEncoding();
                    String encoding = contentEncoding != null ? contentEncoding.getValue() : "";
                    // Only a Content-Encoding that mentions gzip is unwrapped. Other encodings are
                    // read as raw bytes.
                    boolean bGzip = encoding != null && encoding.indexOf("gzip") != -1;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream iis = bGzip ? new GZIPInputStream(is) : is;

                    byte[] buf = new byte[1024];
                    int count = 0;
                    while ((count = iis.read(buf)) != -1) {
                        baos.write(buf, 0, count);
                    }
                    baos.close();
                    // Decoded with the platform default charset.
                    String resultStr = baos.toString();
                    // This is a plain text match, so a body containing "status":403 with no space
                    // is treated like an HTTP 403 and re-sent.
                    if (resultStr.indexOf("\"status\":403") != -1) {
                        owner.sendRequestInternal(url, this.params, false, appendSession, retryState,
                                httpMethod, encodeParams, urlEncodeResult);
                        return;
                    }

                    if (urlEncodeResult) {
                        resultStr = URLEncoder.encode(resultStr, "UTF-8");
                    }
                    Log2.debug("response resultStr is :" + resultStr.toString());
                    // The host may have gone while the request ran. The URL is removed from
                    // pendingRequests either way.
                    if (owner.host != null && owner.host.getWebView() != null) {
                        JsInvoker.fireAsyncContentSuccess(owner.host.getWebView(), resultStr, url);
                        Log2.debug("response resultStr is :" + resultStr.toString() + " url is :" + url);
                    }
                    owner.pendingRequests.remove(url);
                }
            } catch (Exception e) {
                // Aborting releases the connection before the failure callback. Any network, I/O,
                // gzip or encoding error lands here.
                httpRequest.abort();
                e.printStackTrace();
                Log2.debug("webOnAsyncContentFail.....");
                JsInvoker.fireAsyncContentFail(owner.host.getWebView(), null, url);
                owner.pendingRequests.remove(url);
            } finally {
                try {
                    // Runs on every exit after the request is sent, including the 304 and 403
                    // returns.
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
