/*
 * Keeps one process-wide manager that loads a URL in the background, retries failed loads and
 * records the outcome in the same private preferences file that SharedPrefs uses. Building the
 * instance cancels and re-registers a repeating six-hour alarm. startPreload makes a fresh
 * RetryCounter and starts an attempt. PreloadProgressListener then either records success or calls
 * retryPreload, which posts a PreloadRunnable that starts the next attempt. The preloading flag is
 * shared with the listener: it blocks a second concurrent load, and the listener clears it on
 * every outcome.
 */
package com.ixrolia.app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.daldato.webview.util.NetworkUtils;
import com.daldato.util.TaskRunner;
import com.daldato.core.webui.PageLoader;
import com.ixrolia.app.alarm.AlarmScheduler;
import com.ixrolia.app.config.AppConfig;

public class PreloadManager {
    private static PreloadManager instance;

    private Context context;

    private boolean alarmScheduled = false;

    /**
     * Package-private so PreloadProgressListener can clear it when a load finishes, times out or
     * fails.
     */
    boolean preloading = false;

    private PreloadManager(Context context) {
        this.context = context;
        initAlarm();
    }

    public static PreloadManager getInstance(Context context) {
        if (instance == null) {
            // Later calls return this instance and ignore their Context argument, so the first
            // caller's Context is kept for the life of the process.
            instance = new PreloadManager(context);
        }
        return instance;
    }

    private void saveLong(String key, long value) {
        SharedPreferences.Editor edit = context.getApplicationContext()
                .getSharedPreferences("com.daldato.wallpaper_preferences", Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        // commit writes synchronously, so the value is stored before the method returns.
        edit.commit();
    }

    void recordPreloadTime(long time) {
        // Negative times are dropped, which leaves the previously stored time in place.
        if (time >= 0) {
            saveLong("pref_preload_time", time);
        }
    }

    void savePreloadResult(boolean success) {
        if (AppConfig.DEBUG) {
            Log.d("DXHOT3", "success is : " + success);
        }
        SharedPreferences.Editor edit = context.getApplicationContext().
                getSharedPreferences("com.daldato.wallpaper_preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("pref_preload", success);
        edit.commit();
    }

    /**
     * Returns null when this key has never been stored.
     */
    public static String getHomePagePermission(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("com.daldato.wallpaper_preferences",
                        Context.MODE_PRIVATE).getString("pref_home_page_permission", null);
    }

    private void initAlarm() {
        rescheduleAlarm();
    }

    // Repeats every six hours
    private void rescheduleAlarm() {
        cancelAlarm();
        // cancelAlarm always resets alarmScheduled, so this branch always runs. The first firing
        // is 21,600,000 ms (six hours) from now, and it repeats at that interval.
        if (!alarmScheduled) {
            long startTime = System.currentTimeMillis() + 21600000L;
            AlarmScheduler.getInstance(context).setRepeatingAlarm(
                    "com.daldato.dxhot.intent.PRELOAD", startTime,
                    21600000L);
            alarmScheduled = true;
        }
    }

    public void cancelAlarm() {
        // A RuntimeException from the scheduler is swallowed, and the flag is reset either way.
        try {
            AlarmScheduler.getInstance(context).cancelAlarm("com.daldato.dxhot.intent.PRELOAD");
        } catch (RuntimeException ignored) {
        }
        alarmScheduled = false;
    }

    public void startPreload(String url, PreloadCallback callback) {
        startPreloadAttempt(url, callback, new RetryCounter());
    }

    final void startPreloadAttempt(String url, PreloadCallback callback, RetryCounter retryState) {
        // A null URL or a load already in flight makes the call a no-op, and the callback is then
        // never invoked for this request.
        if (url != null && !preloading) {
            preloading = true;
            // Counted before loading, so the first attempt leaves attempts at 1.
            retryState.attempts++;
            PageLoader loader = new PageLoader(context);
            loader.setListener(new PreloadProgressListener(PreloadManager.this, loader, callback, retryState));
            loader.load(url);
        }
    }

    // Schedules another attempt while fewer than three have been made
    final boolean retryPreload(String url, PreloadCallback callback, RetryCounter retryState) {
        boolean retried;
        // Because each load is counted before it starts, this allows three loads in total: after
        // the third, attempts is 3 and the check fails. No retry is scheduled while the network
        // check reports none.
        if (retryState.attempts < 3 && NetworkUtils.isNetworkAvailable()) {
            // The next attempt runs through PreloadRunnable on the main thread and shares the same
            // RetryCounter.
            TaskRunner.postToMain(new PreloadRunnable(this, url, callback, retryState));
            retried = true;
        } else {
            retried = false;
        }
        return retried;
    }
}
