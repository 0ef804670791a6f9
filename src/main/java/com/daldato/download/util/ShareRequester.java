/*
 * Handles two page actions: sharing content, optionally with a downloaded file attached, and
 * sending requests for a URL in the background. Requests are tracked per URL in pendingRequests,
 * so a new request for a URL whose task is still running is dropped. Each attempt goes through
 * sendRequestInternal with a RetryState. The third call carrying the same RetryState reports
 * failure to the page instead of submitting. Once detached, sendRequestInternal does nothing.
 */
package com.daldato.download.util;

import android.net.Uri;

import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.webview.bridge.JsInvoker;
import com.daldato.webui.WebUIFragment;
import com.daldato.webview.util.BitmapUtils;
import com.daldato.webview.util.Log2;
import com.daldato.util.TaskRunner;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareRequester {
    WebUIFragment host;

    /**
     * Time of the last accepted share in milliseconds; shares within one second of it are ignored.
     */
    private long lastShareTime = 0L;
    /**
     * Maps a request URL to the Future of its submitted task; an entry is removed only when a
     * later request for that URL finds it done.
     */
    Hashtable pendingRequests;

    public ShareRequester(WebUIFragment host) {
        this.pendingRequests = new Hashtable();
        this.host = host;
    }

    public void handleMiscShare(String msg) {
        Log2.debug("miscShare msg is :" + msg);
        long now = System.currentTimeMillis();
        // Accepted at 5000 ms, a call at 5800 is ignored and one at 6001 goes through; the time is
        // stored before parsing, so even a bad message starts the window.
        if (now - lastShareTime > 1000) {
            lastShareTime = now;
            try {
                JSONObject jo = new JSONObject(msg);
                Uri imageUri = null;
                String uri = jo.optString("uri");
                if (!"".equals(uri)) {
                    // The uri is looked up as a download URL; a file is attached only if the
                    // records know a path and the file exists, otherwise the share has no
                    // attachment.
                    String path = DownloadRecords.getInstance().getFilePathByUrl(uri);
                    do {
                        if (path == null) {
                            break;
                        }
                        File file = new File(path);
                        if (file.exists()) {
                            imageUri = Uri.fromFile(file);
                        }

                    } while (false);
                }
                String subject = jo.optString("subject");
                String title = jo.optString("title");
                String content = jo.optString("body");
                BitmapUtils.share(host.getHostContext(), imageUri, subject, title, content);
            } catch (JSONException e) {
                Log2.error(e.getMessage());
            } catch (Exception e) {
                Log2.error(e.getMessage());
            }

        }
    }

    /**
     * Sends a request in the background unless one for the same url is still
     * running.
     *
     * @param requestUrl       the url
     * @param appendArgs       the args to append
     * @param keepSessionId    keep the current session id; false makes a new one
     * @param appendSession    append the common args and the session id to the url
     * @param requestMethod    method
     * @param encodeParams     put the args into the url instead of a POST body
     */
    public synchronized void sendRequest(String requestUrl, String appendArgs,
                                         boolean keepSessionId, boolean appendSession, String requestMethod,
                                         boolean encodeParams) {
        // A finished future is dropped so the URL can be sent again; an unfinished one turns this
        // call into a no-op.
        if (pendingRequests.containsKey(requestUrl)) {
            Future future = (Future) pendingRequests.get(requestUrl);
            if (!future.isDone()) {
                return;
            }
            pendingRequests.remove(requestUrl);
        }
        // Each call starts a fresh RetryState, so its count begins at zero.
        sendRequestInternal(requestUrl, appendArgs, keepSessionId,
                appendSession, new RetryState(), requestMethod, encodeParams, false);
    }

    public synchronized void sendRequestWithFlags(String requestUrl, String appendArgs,
                                                  boolean keepSessionId, boolean appendSession, String method, boolean encodeParams,
                                                  boolean urlEncodeResult) {
        if (pendingRequests.containsKey(requestUrl)) {
            Future future = (Future) pendingRequests.get(requestUrl);
            if (!future.isDone()) {
                return;
            }
            pendingRequests.remove(requestUrl);
        }
        // Same as sendRequest, except that the caller also chooses whether the result is
        // URL-encoded.
        sendRequestInternal(requestUrl, appendArgs, keepSessionId,
                appendSession, new RetryState(), method, encodeParams, urlEncodeResult);
    }

    final void sendRequestInternal(String requestUrl, String appendArgs,
                                   boolean keepSessionId, boolean appendSession,
                                   RetryState retryState, String requestMethod, boolean encodeParams,
                                   boolean urlEncodeResult) {
        Log2.debug("requestMethod is :" + requestMethod + " url is :" + requestUrl + " appendArgs is :" + appendSession + " encodeAppend is :" + encodeParams + " encodeResult is :" + urlEncodeResult);
        if (requestUrl == null || host == null) {
            return;
        }

        // The count goes up before the check, so with a fresh state the first two calls submit and
        // the third call with the same state reports failure to the page.
        retryState.count++;

        if (retryState.count >= 3) {
            JsInvoker.fireAsyncContentFail(host.getWebView(), null, requestUrl);
        } else {
            Future future = TaskRunner.submit(new RequestTask(this, requestUrl,
                    appendSession, keepSessionId, appendArgs, encodeParams,
                    requestMethod, retryState, urlEncodeResult));

            // The stored future lets sendRequest skip duplicates while this task runs; it replaces
            // any earlier entry for the URL.
            pendingRequests.put(requestUrl, future);
        }
    }

    /**
     * Detaches the requester
     */
    public void detach() {
        this.host = null;
    }
}
