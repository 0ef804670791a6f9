package com.daldato.appupdate;

import java.util.Map;

/**
 * Stand-in for the update library's check listener: network error, update available, no update.
 */
public interface d {
    void a();

    void a(int versionCode, String versionName, String description, int priority, Map nodes);

    void b();
}
