/*
 * Mutable attempt count shared by every retry of one preload request.
 */
package com.ixrolia.app.content;

class RetryCounter {
    int attempts;

    RetryCounter() {
        attempts = 0;
    }
}
