/*
 * Holds one wake-user message and the idle-day count it applies to, parsed from a "wakeuser"
 * entry.
 */
package com.ixrolia.app.alarm;

public class WakeUserMessage {
    int day;
    String message;
}
