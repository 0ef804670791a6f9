/*
 * Wraps AlarmManager to start and stop a repeating broadcast that is identified only by its action
 * string. A lazily created singleton holds the application context. setRepeatingAlarm and
 * cancelAlarm each rebuild the same PendingIntent (request code 0, no extras), so a cancel matches
 * the alarm that was set for the same action.
 */
package com.ixrolia.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {

    /**
     * Created on the first getInstance call, without locking.
     */
    private static AlarmScheduler instance;
    
    private Context appContext;

    public static AlarmScheduler getInstance(Context context) {
        
        if (instance == null) {
            instance = new AlarmScheduler(context);
        }
        
        return instance;
    }
    
    private AlarmScheduler(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity or
        // receiver context.
        appContext = context.getApplicationContext();
    }
    
    public void setRepeatingAlarm(String action, long start, long interval) {
        Intent intent = new Intent(action);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
                intent, 0);

        AlarmManager am = (AlarmManager) appContext
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock time start, in ms, and wakes the device; later fires
        // repeat every interval ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, start, interval,
                alarmIntent);
    }

    public void cancelAlarm(String action) {
        Intent intent = new Intent(action);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
                intent, 0);

        AlarmManager am = (AlarmManager) appContext
                .getSystemService(Context.ALARM_SERVICE);

        am.cancel(alarmIntent);
    }
}
