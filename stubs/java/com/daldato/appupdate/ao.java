package com.daldato.appupdate;

import android.content.Intent;

/**
 * Stand-in for the update library's market entry; c is the intent that opens the market.
 */
public class ao {
    public final Intent c;

    ao(Intent c) {
        this.c = c;
    }
}
