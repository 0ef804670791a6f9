/*
 * Orders WakeUserMessage entries ascending by day, so handleConfig treats the smallest-day entry
 * as the exact-match one. It is a raw Comparator that casts both arguments.
 */
package com.ixrolia.app.alarm;

import java.util.Comparator;

final class WakeUserDayComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareByDay((WakeUserMessage) o1, (WakeUserMessage) o2);
    }
    
    public int compareByDay(WakeUserMessage message, WakeUserMessage message2){
        // For days 3 and 7 it returns −4, so the 3-day entry sorts first.
        return message.day - message2.day;
    }
}
