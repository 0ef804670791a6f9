package com.ixrolia.app.alarm;

/**
 * A plain holder filled by DxNotificationManager.parseResponse; fields that are never set keep
 * their Java defaults (0 or null).
 */
public class PromoConfig {
    int errcode;
    long time;
    long modifiedTime;
    long contentModified;
    int times;
    long next;
    String id;
    String title;
    String description;
    String icon;
    int action;
    int type;
    String channel;
    String message;
    /**
     * Sorted ascending by day; null when the config had no usable entries.
     */
    WakeUserMessage[] wakeUsers;
}
