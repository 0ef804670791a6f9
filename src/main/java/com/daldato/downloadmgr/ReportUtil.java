/*
 * Static reporting hook taking a key and message; its body does nothing.
 */
package com.daldato.downloadmgr;

public class ReportUtil {

    public static void report(final String key, final String msg) {
    }
}
