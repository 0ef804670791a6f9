package com.daldato.webview.api;

public abstract interface SessionInfoProvider {
    public abstract String getSessionID(boolean isAllRefresh);

    public abstract String getUrlArgs(String data);
}
