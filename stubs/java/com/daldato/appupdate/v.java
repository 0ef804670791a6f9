package com.daldato.appupdate;

/**
 * Stand-in for the update library's install listener: apk not found, invalid apk, version too
 * old, ready to install.
 */
public interface v {
    void c();

    void d();

    void e();

    void f();
}
