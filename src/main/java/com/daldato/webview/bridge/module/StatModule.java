/*
 * Statistics reporting exposed to page scripts, forwarded to static StatReporter methods after a
 * checkPermission call. The module holds no helper of its own, so destory() has nothing to
 * release. Each report method has a short alias (re, ri, rs, ra) that checks the same permission
 * name and makes the same StatReporter call.
 */
package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.webview.stat.StatReporter;

public class StatModule extends BaseModule {
    private WebUIFragment host;

    @Override
    public String descriptor() {
        return "dianxin_stat";
    }

    @Override
    public void destory() {
    }

    public StatModule(WebUIFragment host) {
        this.host = host;
    }

    /**
     * Returns false on refusal; otherwise it returns StatReporter's result.
     */
    public boolean reportEvent(String eventName, int prefId) {
        if (!checkPermission(host, "reportEvent"))
            return false; else
            return StatReporter.reportEvent(eventName, prefId);
    }

    /**
     * The two-argument and three-argument forms share the reportEvent permission.
     */
    public boolean reportEvent(String eventName, String arg, int prefId) {
        if (!checkPermission(host, "reportEvent")) {
            return false;
        } else {
            return StatReporter.reportEvent(eventName, arg,  prefId);
        }
    }

    /**
     * The void report methods give the page no sign of refusal.
     */
    public void reportStart() {
        if (!checkPermission(host, "reportStart"))
            return; else {
            StatReporter.reportStart();
            return;
        }
    }

    public void reportAlive() {
        if (!checkPermission(host, "reportAlive"))
            return; else {
            StatReporter.reportAlive();
            return;
        }
    }

    /**
     * This is checked under the permission name performRequest, so granting that name enables both
     * this method and ri.
     */
    public void reportImmediate(String message) {
        if (!checkPermission(host, "performRequest"))
            return; else {
            StatReporter.reportImmediate(message);
            return;
        }
    }

    // Short aliases of the methods above, callable from page scripts
    public boolean re(String category, int prefId) {
        if (!checkPermission(host, "reportEvent"))
            return false; else
            return StatReporter.reportEvent(category,prefId);
    }

    public boolean re(String category, String arg, int prefId) {
        if (!checkPermission(host, "reportEvent")) {
            return false;
        } else {
            return StatReporter.reportEvent(category, arg, prefId);
        }
    }

    public void ri(String message) {
        if (!checkPermission(host, "performRequest"))
            return; else {
            StatReporter.reportImmediate(message);
            return;
        }
    }

    public void rs() {
        if (!checkPermission(host, "reportStart"))
            return; else {
            StatReporter.reportStart();
            return;
        }
    }

    public void ra() {
        if (!checkPermission(host, "reportAlive"))
            return; else {
            StatReporter.reportAlive();
            return;
        }
    }
}
