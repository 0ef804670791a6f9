/*
 * Contract for getting a session id and URL arguments; InfoModule implements it.
 */
package com.daldato.webview.api;

public abstract interface SessionInfoProvider {
    public abstract String getSessionID(boolean keepCurrent);

    public abstract String getUrlArgs(String url);
}
