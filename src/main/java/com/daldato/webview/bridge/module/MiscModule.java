/*
 * Sharing and asynchronous requests exposed to page scripts. Both are handed to a ShareRequester
 * built for the host fragment after a checkPermission call. All three getAsyncContent overloads
 * use the permission name getAsyncContent, so one grant covers every form.
 */
package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.download.util.ShareRequester;

public class MiscModule extends BaseModule {
    private final String moduleName = "dianxin_misc";
    private ShareRequester miscActions;
    private WebUIFragment host;

    public MiscModule(WebUIFragment host) {
        miscActions = new ShareRequester(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_misc";
    }

    public void miscShare(String url) {
        if (!checkPermission(host, "miscShare")) {
            return;
        } else {
            miscActions.handleMiscShare(url);
            return;
        }
    }

    /**
     * Shortest form: it sends null params, the method "get" and encodeParams false.
     */
    public void getAsyncContent(String url, boolean keepSessionId, boolean appendSession) {
        if (!checkPermission(host, "getAsyncContent")) {
            return;
        } else {
            miscActions.sendRequest(url, null, keepSessionId, appendSession, "get", false);
            return;
        }
    }

    /**
     * The six-argument form passes every value unchanged to sendRequest.
     */
    public void getAsyncContent(String url, String params, boolean keepSessionId, boolean appendSession, String method, boolean encodeParams) {
        if (!checkPermission(host, "getAsyncContent")) {
            return;
        } else {
            miscActions.sendRequest(url, params, keepSessionId, appendSession, method, encodeParams);
            return;
        }
    }

    /**
     * Only this overload carries urlEncodeResult, and it goes through sendRequestWithFlags instead
     * of sendRequest.
     */
    public void getAsyncContent(String url, String params, boolean keepSessionId, boolean appendSession, String method, boolean encodeParams, boolean urlEncodeResult) {
        if (!checkPermission(host, "getAsyncContent")) {
            return;
        } else {
            miscActions.sendRequestWithFlags(url, params, keepSessionId, appendSession, method, encodeParams, urlEncodeResult);
            return;
        }
    }

    @Override
    public void destory() {
        miscActions.detach();
    }
}
