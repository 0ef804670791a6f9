/*
 * Runs on a TaskRunner thread after a notification is shown. It reports one "notifyin" event to
 * StatReporter under the notification's channel, or under "homepage" when the channel is null or
 * empty.
 */
package com.ixrolia.app.alarm;

import com.daldato.webview.stat.StatReporter;

class NotifyStatTask implements Runnable {
    final DxNotificationManager owner;
    final String channel;

    NotifyStatTask(DxNotificationManager owner, String channel) {
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public void run() {
        String statChannel = (channel == null || channel.length() == 0) ? "homepage"
                : channel;
        StatReporter.report("notifyin", statChannel, 1);
    }
}
