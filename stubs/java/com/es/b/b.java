package com.es.b;

/**
 * Stand-in for the ad library's ad request: the ad slot id a recommend list shows.
 */
public class b {
    public final String a;

    public b(String slotId) {
        a = slotId;
    }
}
