/*
 * Mutable retry counter, starting at zero, passed along with re-sent requests.
 */
package com.daldato.download.util;

class RetryState {
    int count = 0;
}
