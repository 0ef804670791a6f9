package com.daldato.appupdate;

/**
 * Stand-in for the update library's download request listener: download started, no update to
 * download.
 */
public interface ac {
    void g();

    void h();
}
