/*
 * Request methods, each carrying the exact string written to request_method.
 */
package com.daldato.downloadmgr;

public enum HttpMethod {

    GET("GET"), POST("POST");

    private String value;

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
