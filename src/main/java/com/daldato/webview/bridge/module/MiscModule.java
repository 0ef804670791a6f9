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

    public void getAsyncContent(String object, boolean isPostRequest, boolean followRedirects) {
        if (!checkPermission(host, "getAsyncContent")) {
            return;
        } else {
            miscActions.sendRequest(object, null, isPostRequest, followRedirects, "get", false);
            return;
        }
    }

    public void getAsyncContent(String object, String userAgentProfile, boolean isPostRequest, boolean followRedirects, String contentType, boolean asyncCallback) {
        if (!checkPermission(host, "getAsyncContent")) {
            return;
        } else {
            miscActions.sendRequest(object, userAgentProfile, isPostRequest, followRedirects, contentType, asyncCallback);
            return;
        }
    }

    public void getAsyncContent(String objectName, String object, boolean isPostRequest, boolean followRedirects, String contentType, boolean additionalInfo, boolean asyncCallback) {
        if (!checkPermission(host, "getAsyncContent")) {
            return;
        } else {
            miscActions.sendRequestWithFlags(objectName, object, isPostRequest, followRedirects, contentType, additionalInfo, asyncCallback);
            return;
        }
    }

    @Override
    public void destory() {
        miscActions.detach();
    }
}
